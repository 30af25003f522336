/*
 * Stand-in, not the real driver: the few translations the stand-in driver (OracleDriver) makes so
 * that an in-memory H2 database in its compatible mode can take the SQL the project sends to the
 * database. Left out: everything H2 cannot parse beyond the cases below. Procedural blocks are
 * recognised and not run; user privileges, the real data dictionary and the server's own error
 * texts are not modelled.
 */
package oracle.jdbc;

import java.sql.BatchUpdateException;
import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.SQLSyntaxErrorException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.api.ErrorCode;

final class OracleDialect {

  /** What a piece of SQL text is, as far as the stand-in cares. */
  enum Kind {
    /** Plain SQL, handed to H2. */
    SQL,
    /** A procedural block (DECLARE/BEGIN ... END, or an INSERT whose query has a WITH FUNCTION
     *  clause): accepted and not run. */
    BLOCK,
    /** A query starting with a WITH FUNCTION clause: accepted, not run, gives no rows. */
    BLOCK_QUERY
  }

  private static final int CI = Pattern.CASE_INSENSITIVE;
  private static final Pattern BLOCK = Pattern.compile("\\s*(?:DECLARE|BEGIN)\\b", CI);
  private static final Pattern WITH_FUNCTION = Pattern.compile("\\s*WITH\\s+(?:FUNCTION|PROCEDURE)\\b", CI);
  private static final Pattern INSERT_WITH_FUNCTION = Pattern.compile(
      "\\s*INSERT\\s+INTO\\s+[^\\s(]+\\s*(?:\\([^)]*\\)\\s*)?WITH\\s+(?:FUNCTION|PROCEDURE)\\b", CI);
  private static final Pattern PRIVATE_TEMP_TABLE = Pattern.compile("\\s*CREATE\\s+PRIVATE\\s+TEMPORARY\\s+TABLE\\b", CI);
  private static final Pattern ON_COMMIT = Pattern.compile("\\bON\\s+COMMIT\\s+PRESERVE\\s+DEFINITION\\b", CI);
  private static final Pattern QUOTED_NAME = Pattern.compile("\"([^\"]+)\"");

  private OracleDialect() {
  }

  /**
   * A user name is an identifier: unquoted it is upper-cased (user hr owns schema HR), quoted it
   * is kept as written.
   */
  static String userToSchema(String user) {
    if (user.length() >= 2 && user.startsWith("\"") && user.endsWith("\"")) {
      return user.substring(1, user.length() - 1);
    }
    return user.toUpperCase(java.util.Locale.ROOT);
  }

  static String quote(String identifier) {
    return "\"" + identifier.replace("\"", "\"\"") + "\"";
  }

  static Kind kindOf(String sql) {
    String masked = mask(sql);
    if (BLOCK.matcher(masked).lookingAt() || INSERT_WITH_FUNCTION.matcher(masked).lookingAt()) {
      return Kind.BLOCK;
    }
    if (WITH_FUNCTION.matcher(masked).lookingAt()) {
      return Kind.BLOCK_QUERY;
    }
    return Kind.SQL;
  }

  /**
   * CREATE PRIVATE TEMPORARY TABLE ... ON COMMIT PRESERVE DEFINITION becomes an H2 LOCAL TEMPORARY
   * TABLE, private to the session and kept until DROP TABLE or the end of the session, as H2 keeps
   * it by default. All other SQL passes unchanged.
   */
  static String rewrite(String sql) {
    String masked = mask(sql);
    Matcher create = PRIVATE_TEMP_TABLE.matcher(masked);
    if (!create.lookingAt()) {
      return sql;
    }
    StringBuilder out = new StringBuilder(sql);
    Matcher onCommit = ON_COMMIT.matcher(masked);
    if (onCommit.find(create.end())) {
      out.delete(onCommit.start(), onCommit.end());
    }
    int start = 0;
    while (Character.isWhitespace(masked.charAt(start))) {
      start++;
    }
    out.replace(start, create.end(), "CREATE LOCAL TEMPORARY TABLE");
    return out.toString();
  }

  /**
   * Gives H2's error the code the database would give: 904 invalid identifier (unknown column,
   * function, or package/schema in front of a call), 942 table or view does not exist, 955 name
   * already used by an existing object, 1 unique constraint violated, 1400 NULL into a NOT NULL
   * column, 12899 value too large for a column. 1704 (string literal too long) has no H2 case: H2
   * takes literals of any length. Other errors come back as H2 raised them, with H2's codes.
   */
  static SQLException translate(SQLException e, String sql) {
    int code = oracleCode(e, sql);
    if (code == 0) {
      return e;
    }
    String message = String.format("ORA-%05d: %s", code, e.getMessage());
    String state = e.getSQLState();
    SQLException t;
    if (e instanceof BatchUpdateException) {
      t = new BatchUpdateException(message, state, code, ((BatchUpdateException) e).getUpdateCounts(), e);
    } else if (e instanceof SQLSyntaxErrorException) {
      t = new SQLSyntaxErrorException(message, state, code, e);
    } else if (e instanceof SQLIntegrityConstraintViolationException) {
      t = new SQLIntegrityConstraintViolationException(message, state, code, e);
    } else if (e instanceof SQLDataException) {
      t = new SQLDataException(message, state, code, e);
    } else {
      t = new SQLException(message, state, code, e);
    }
    return t;
  }

  private static int oracleCode(SQLException e, String sql) {
    switch (e.getErrorCode()) {
    case ErrorCode.COLUMN_NOT_FOUND_1:
    case ErrorCode.FUNCTION_NOT_FOUND_1:
    case ErrorCode.FUNCTION_ALIAS_NOT_FOUND_1:
      return 904;
    case ErrorCode.SCHEMA_NOT_FOUND_1:
      return qualifiesCall(e, sql) ? 904 : 942;
    case ErrorCode.TABLE_OR_VIEW_NOT_FOUND_1:
    case ErrorCode.TABLE_OR_VIEW_NOT_FOUND_WITH_CANDIDATES_2:
    case ErrorCode.TABLE_OR_VIEW_NOT_FOUND_DATABASE_EMPTY_1:
    case ErrorCode.VIEW_NOT_FOUND_1:
      return 942;
    case ErrorCode.TABLE_OR_VIEW_ALREADY_EXISTS_1:
    case ErrorCode.VIEW_ALREADY_EXISTS_1:
    case ErrorCode.INDEX_ALREADY_EXISTS_1:
    case ErrorCode.SEQUENCE_ALREADY_EXISTS_1:
    case ErrorCode.FUNCTION_ALIAS_ALREADY_EXISTS_1:
      return 955;
    case ErrorCode.DUPLICATE_KEY_1:
      return 1;
    case ErrorCode.NULL_NOT_ALLOWED:
      return 1400;
    case ErrorCode.VALUE_TOO_LONG_2:
      return 12899;
    default:
      return 0;
    }
  }

  /**
   * An unknown schema is an unknown package (904) when the statement calls a function through it,
   * as in opg_apis.get_opg_version(); otherwise it stands in front of a table (942). Without the
   * statement's text it counts as a call.
   */
  private static boolean qualifiesCall(SQLException e, String sql) {
    Matcher name = QUOTED_NAME.matcher(String.valueOf(e.getMessage()));
    if (sql == null || !name.find()) {
      return true;
    }
    Pattern call = Pattern.compile("(?<![\\w$#])\"?" + Pattern.quote(name.group(1))
        + "\"?\\s*\\.\\s*\"?[\\w$#]+\"?\\s*(?:\\.\\s*\"?[\\w$#]+\"?\\s*)?\\(", CI);
    return call.matcher(mask(sql)).find();
  }

  /**
   * The text with comments (hints too) and string literals blanked out, same length, so that
   * patterns only see keywords and names.
   */
  static String mask(String sql) {
    char[] out = sql.toCharArray();
    int n = out.length;
    int i = 0;
    while (i < n) {
      char c = out[i];
      int end;
      if (c == '-' && i + 1 < n && out[i + 1] == '-') {
        end = sql.indexOf('\n', i);
        end = end < 0 ? n : end;
      } else if (c == '/' && i + 1 < n && out[i + 1] == '*') {
        end = sql.indexOf("*/", i + 2);
        end = end < 0 ? n : end + 2;
      } else if (c == '\'') {
        end = i + 1;
        while (end < n && !(sql.charAt(end) == '\'' && (end + 1 >= n || sql.charAt(end + 1) != '\''))) {
          end += sql.charAt(end) == '\'' ? 2 : 1;
        }
        end = Math.min(end + 1, n);
      } else if (c == '"') {
        end = sql.indexOf('"', i + 1);
        i = end < 0 ? n : end + 1;
        continue;
      } else {
        i++;
        continue;
      }
      java.util.Arrays.fill(out, i, end, ' ');
      i = end;
    }
    return new String(out);
  }
}
