/*
 * Stand-in, not the real driver: the statement type of the database's JDBC driver, which cannot
 * be had here. Every Statement, PreparedStatement and CallableStatement that OracleDriver hands
 * out implements it. It keeps only the identifier rules the project relies on (isSimpleIdentifier
 * and enquoteIdentifier); the other vendor extensions of the real interface (row prefetch, column
 * type definitions, vendor bind types, ...) are left out, and reserved words are not checked.
 */
package oracle.jdbc;

import java.sql.SQLException;
import java.sql.Statement;

public interface OracleStatement extends Statement {

  /**
   * A simple identifier is an ASCII letter followed by letters, digits, '_', '$' or '#', at most
   * 128 characters in all. Such a name needs no quotes.
   */
  @Override
  default boolean isSimpleIdentifier(String identifier) throws SQLException {
    return identifier.matches("[A-Za-z][A-Za-z0-9_$#]{0,127}");
  }

  /**
   * With alwaysQuote false a simple identifier comes back unchanged (its case too). Otherwise the
   * name is wrapped in double quotes, unless it is already wrapped (and holds no other quote), in
   * which case it comes back as it is. A double quote inside the name, a NUL character, an empty
   * name or one longer than 128 characters is an SQLException.
   */
  @Override
  default String enquoteIdentifier(String identifier, boolean alwaysQuote) throws SQLException {
    if (!alwaysQuote && isSimpleIdentifier(identifier)) {
      return identifier;
    }
    String name = identifier;
    if (name.length() >= 2 && name.startsWith("\"") && name.endsWith("\"")) {
      name = name.substring(1, name.length() - 1);
    }
    if (name.isEmpty() || name.length() > 128 || name.indexOf('"') >= 0 || name.indexOf('\0') >= 0) {
      throw new SQLException("Invalid identifier: " + identifier);
    }
    return "\"" + name + "\"";
  }
}
