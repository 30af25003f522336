/*
 * Stand-in, not the real driver: the connection type of the database's JDBC driver, which cannot
 * be had here. OracleDriver hands out connections that implement it over an in-memory H2
 * database. It declares only the one call the project makes beyond java.sql.Connection; all the
 * other vendor extensions of the real interface (proxy sessions, statement caching, vendor types,
 * notifications, ...) are left out.
 */
package oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

public interface OracleConnection extends Connection {

  /**
   * The session's time zone offset, such as "+05:30" or "-07:00" (the stand-in reads it from the
   * H2 session, which follows the JVM's default time zone).
   */
  String getSessionTimeZoneOffset() throws SQLException;
}
