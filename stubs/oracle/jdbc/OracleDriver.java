/*
 * Stand-in, not the real driver: the database and its JDBC driver cannot be had here, so this
 * java.sql.Driver serves jdbc:oracle: URLs with an in-memory H2 database in H2's compatibility
 * mode for this dialect (registered through META-INF/services/java.sql.Driver).
 * - One H2 database per distinct URL (user and password in the URL aside), shared by every
 *   connection to it and kept while the JVM runs.
 * - The user name is the schema (unquoted names upper-cased: user hr works in schema HR); the
 *   schema is created if missing and made the connection's current schema. Passwords are not
 *   checked and privileges are not modelled: every user may read and write every schema.
 * - SYS.DUAL, SYS.ALL_TABLES (OWNER, TABLE_NAME, TEMPORARY; the tables of all schemas but H2's
 *   INFORMATION_SCHEMA) and a TO_CLOB function exist, and reach unqualified names too.
 * - See OracleDialect for the SQL rewrites and error codes, Wrappers for the JDBC objects.
 * Left out: the network, the rest of the data dictionary, procedural blocks (accepted, not run),
 * database and driver version numbers of their own (DatabaseMetaData reports H2's).
 */
package oracle.jdbc;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleDriver implements Driver {

  private static final String URL_PREFIX = "jdbc:oracle:";
  /** jdbc:oracle:thin:user/password@rest: prefix, user, password, rest. */
  private static final Pattern URL_WITH_USER = Pattern.compile("(jdbc:oracle:[^:@]+:)([^/@]+)(?:/[^@]*)?(@.*)");
  private static final String H2_SETTINGS = ";MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;DB_CLOSE_DELAY=-1";
  private static final String[] SETUP = {
    "CREATE SCHEMA IF NOT EXISTS SYS",
    "CREATE TABLE IF NOT EXISTS SYS.DUAL (DUMMY VARCHAR2(1))",
    "INSERT INTO SYS.DUAL (DUMMY) SELECT 'X' WHERE NOT EXISTS (SELECT 1 FROM SYS.DUAL)",
    "CREATE OR REPLACE VIEW SYS.ALL_TABLES AS"
        + " SELECT TABLE_SCHEMA AS OWNER, TABLE_NAME,"
        + " CASE TABLE_TYPE WHEN 'GLOBAL TEMPORARY' THEN 'Y' ELSE 'N' END AS TEMPORARY"
        + " FROM INFORMATION_SCHEMA.TABLES"
        + " WHERE TABLE_TYPE IN ('BASE TABLE', 'GLOBAL TEMPORARY') AND TABLE_SCHEMA <> 'INFORMATION_SCHEMA'",
    "CREATE ALIAS IF NOT EXISTS SYS.TO_CLOB FOR '" + OracleDriver.class.getName() + ".toClob'",
  };
  /** URL without user and password -> H2 URL of its database. */
  private static final Map<String, String> DATABASES = new HashMap<>();

  static {
    try {
      DriverManager.registerDriver(new OracleDriver());
    } catch (SQLException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  @Override
  public Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url)) {
      return null;
    }
    String user = info == null ? null : info.getProperty("user");
    String key = url;
    Matcher m = URL_WITH_USER.matcher(url);
    if (m.matches()) {
      user = user == null ? m.group(2) : user;
      key = m.group(1) + m.group(3);
    }
    if (user == null || user.isEmpty()) {
      throw new SQLException("ORA-01017: invalid username/password; logon denied", "28000", 1017);
    }
    String schema = OracleDialect.userToSchema(user);
    Connection h2 = open(database(key));
    try (Statement s = h2.createStatement()) {
      s.execute("CREATE SCHEMA IF NOT EXISTS " + OracleDialect.quote(schema));
      s.execute("SET SCHEMA " + OracleDialect.quote(schema));
      s.execute("SET SCHEMA_SEARCH_PATH SYS");
    } catch (SQLException e) {
      h2.close();
      throw e;
    }
    return Wrappers.connection(h2, schema, url);
  }

  private static synchronized String database(String key) throws SQLException {
    String h2Url = DATABASES.get(key);
    if (h2Url == null) {
      h2Url = "jdbc:h2:mem:oracle_stand_in_" + (DATABASES.size() + 1) + H2_SETTINGS;
      try (Connection c = open(h2Url); Statement s = c.createStatement()) {
        for (String sql : SETUP) {
          s.execute(sql);
        }
      }
      DATABASES.put(key, h2Url);
    }
    return h2Url;
  }

  private static Connection open(String h2Url) throws SQLException {
    Properties props = new Properties();
    props.setProperty("user", "sa");
    props.setProperty("password", "");
    return new org.h2.Driver().connect(h2Url, props);
  }

  /** TO_CLOB(text): called by H2 for the SYS.TO_CLOB function. */
  public static Clob toClob(Connection conn, String text) throws SQLException {
    if (text == null) {
      return null;
    }
    Clob clob = conn.createClob();
    clob.setString(1, text);
    return clob;
  }

  @Override
  public boolean acceptsURL(String url) {
    return url != null && url.startsWith(URL_PREFIX);
  }

  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return new DriverPropertyInfo[0];
  }

  @Override
  public int getMajorVersion() {
    return 1;
  }

  @Override
  public int getMinorVersion() {
    return 0;
  }

  @Override
  public boolean jdbcCompliant() {
    return false;
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }
}
