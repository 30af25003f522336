/*
 * Stand-in, not the real driver: the JDBC objects that OracleDriver hands out. They are
 * java.lang.reflect.Proxy wrappers around H2's Connection, Statement, PreparedStatement,
 * CallableStatement, ResultSet and DatabaseMetaData. They rewrite the SQL the H2 database cannot
 * take (see OracleDialect), turn H2's error codes into the database's, make every statement an
 * OracleStatement, and accept procedural blocks (DECLARE/BEGIN ... END, WITH FUNCTION queries)
 * without running them: this is a plain stand-in, no block is executed, binds and out parameters
 * are taken and never read, and a WITH FUNCTION query gives no columns and no rows. Only the calls
 * the project makes are handled; all others go to H2 as they are. Left out: everything else the
 * real driver adds (vendor types, REF CURSORs, LOBs of its own, statement caching, ...). Exceptions
 * from ResultSetMetaData and ParameterMetaData come from H2 untranslated.
 */
package oracle.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.h2.tools.SimpleResultSet;

final class Wrappers {

  private Wrappers() {
  }

  static OracleConnection connection(Connection h2, String schema, String url) {
    ConnectionHandler handler = new ConnectionHandler(h2, schema, url);
    handler.proxy = (OracleConnection) make(handler, OracleConnection.class);
    return handler.proxy;
  }

  private static Object make(InvocationHandler handler, Class<?>... types) {
    return Proxy.newProxyInstance(Wrappers.class.getClassLoader(), types, handler);
  }

  /** Every statement is an OracleStatement, whatever JDBC type it also has. */
  private static Object statement(InvocationHandler handler, Class<?> type) {
    return type == Statement.class
        ? make(handler, OracleStatement.class)
        : make(handler, OracleStatement.class, type);
  }

  /** What all wrappers share: the statements' identifier rules, and calling H2 with translated errors. */
  private abstract static class Handler implements InvocationHandler {
    final Object target;

    Handler(Object target) {
      this.target = target;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      if (method.getName().equals("isSimpleIdentifier") || method.getName().equals("enquoteIdentifier")) {
        return InvocationHandler.invokeDefault(proxy,
            OracleStatement.class.getDeclaredMethod(method.getName(), method.getParameterTypes()), args);
      }
      return handle(proxy, method, args);
    }

    abstract Object handle(Object proxy, Method method, Object[] args) throws Throwable;

    Object call(Method method, Object[] args, String sql) throws Throwable {
      try {
        return method.invoke(target, args);
      } catch (InvocationTargetException e) {
        Throwable cause = e.getCause();
        if (cause instanceof SQLException) {
          throw OracleDialect.translate((SQLException) cause, sql);
        }
        throw cause;
      }
    }
  }

  private static final class ConnectionHandler extends Handler {
    final Connection h2;
    final String schema;
    final String url;
    OracleConnection proxy;

    ConnectionHandler(Connection h2, String schema, String url) {
      super(h2);
      this.h2 = h2;
      this.schema = schema;
      this.url = url;
    }

    @Override
    Object handle(Object p, Method method, Object[] args) throws Throwable {
      switch (method.getName()) {
      case "getSessionTimeZoneOffset":
        try (Statement s = h2.createStatement();
            ResultSet rs = s.executeQuery("SELECT TO_CHAR(CURRENT_TIMESTAMP, 'TZH:TZM') FROM DUAL")) {
          rs.next();
          return rs.getString(1);
        }
      case "createStatement":
        return statement(new StatementHandler((Statement) call(method, args, null), null), Statement.class);
      case "prepareStatement":
      case "prepareCall": {
        String sql = (String) args[0];
        Class<?> type = method.getName().equals("prepareCall") ? CallableStatement.class : PreparedStatement.class;
        OracleDialect.Kind kind = OracleDialect.kindOf(sql);
        if (kind != OracleDialect.Kind.SQL) {
          return statement(new BlockHandler(kind), type);
        }
        args[0] = OracleDialect.rewrite(sql);
        return statement(new StatementHandler((Statement) call(method, args, sql), sql), type);
      }
      case "getMetaData":
        return make(new MetaDataHandler(this, (DatabaseMetaData) call(method, args, null)), DatabaseMetaData.class);
      default:
        return call(method, args, null);
      }
    }
  }

  /** Statement, PreparedStatement and CallableStatement over H2's. */
  private static final class StatementHandler extends Handler {
    final String preparedSql;

    StatementHandler(Statement h2, String preparedSql) {
      super(h2);
      this.preparedSql = preparedSql;
    }

    @Override
    Object handle(Object proxy, Method method, Object[] args) throws Throwable {
      String name = method.getName();
      String sql = preparedSql;
      if ((name.equals("execute") || name.equals("executeQuery")) && args != null && args[0] instanceof String) {
        sql = (String) args[0];
        OracleDialect.Kind kind = OracleDialect.kindOf(sql);
        if (kind != OracleDialect.Kind.SQL) {
          return blockResult(name, kind);
        }
      }
      Object result = call(method, args, sql);
      return result instanceof ResultSet ? resultSet(result) : result;
    }
  }

  /** What execute and executeQuery give for a block that ran nothing. */
  private static Object blockResult(String method, OracleDialect.Kind kind) {
    if (method.equals("execute")) {
      return kind == OracleDialect.Kind.BLOCK_QUERY;
    }
    SimpleResultSet rs = new SimpleResultSet(); // no columns, no rows
    rs.setAutoClose(false);
    return resultSet(rs);
  }

  private static Object resultSet(Object h2) {
    return make(new ResultSetHandler(h2), ResultSet.class);
  }

  /**
   * A PreparedStatement or CallableStatement for a procedural block: binds and out parameters are
   * taken, and executing runs nothing.
   */
  private static final class BlockHandler extends Handler {
    final OracleDialect.Kind kind;

    BlockHandler(OracleDialect.Kind kind) {
      super(null);
      this.kind = kind;
    }

    @Override
    Object handle(Object proxy, Method method, Object[] args) throws Throwable {
      String name = method.getName();
      return name.equals("execute") || name.equals("executeQuery") ? blockResult(name, kind) : null;
    }
  }

  private static final class ResultSetHandler extends Handler {

    ResultSetHandler(Object h2) {
      super(h2);
    }

    @Override
    Object handle(Object proxy, Method method, Object[] args) throws Throwable {
      return call(method, args, null);
    }
  }

  private static final class MetaDataHandler extends Handler {
    final ConnectionHandler connection;

    MetaDataHandler(ConnectionHandler connection, DatabaseMetaData h2) {
      super(h2);
      this.connection = connection;
    }

    @Override
    Object handle(Object proxy, Method method, Object[] args) throws Throwable {
      switch (method.getName()) {
      case "getUserName":
        return connection.schema;
      case "getURL":
        return connection.url;
      default:
        Object result = call(method, args, null);
        return result instanceof ResultSet ? resultSet(result) : result;
      }
    }
  }
}
