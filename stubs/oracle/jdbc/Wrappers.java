/*
 * Stand-in, not the real driver: the JDBC objects that OracleDriver hands out. They are
 * java.lang.reflect.Proxy wrappers around H2's Connection, Statement, PreparedStatement,
 * CallableStatement, ResultSet and DatabaseMetaData. They rewrite the SQL the H2 database cannot
 * take (see OracleDialect), turn H2's error codes into the database's, make every statement an
 * OracleStatement, and accept procedural blocks (DECLARE/BEGIN ... END, WITH FUNCTION queries)
 * without running them: this is a plain stand-in, no block is executed, out parameters read as
 * NULL, and a WITH FUNCTION query gives no columns and no rows. Left out: everything else the real
 * driver adds (vendor types, REF CURSORs, LOBs of its own, statement caching, ...). Exceptions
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

  private static Object defaultValue(Class<?> type) {
    if (type == boolean.class) {
      return Boolean.FALSE;
    } else if (type == char.class) {
      return '\0';
    } else if (type == byte.class) {
      return (byte) 0;
    } else if (type == short.class) {
      return (short) 0;
    } else if (type == int.class) {
      return 0;
    } else if (type == long.class) {
      return 0L;
    } else if (type == float.class) {
      return 0F;
    } else if (type == double.class) {
      return 0D;
    }
    return null;
  }

  /** What all wrappers share: Object's methods, unwrap, and calling H2 with translated errors. */
  private abstract static class Handler implements InvocationHandler {
    final Object target;

    Handler(Object target) {
      this.target = target;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      if (method.getDeclaringClass() == Object.class) {
        switch (method.getName()) {
        case "equals":
          return proxy == args[0];
        case "hashCode":
          return System.identityHashCode(proxy);
        default:
          return "stand-in " + method.getDeclaringClass().getSimpleName() + " over " + target;
        }
      }
      switch (method.getName()) {
      case "unwrap":
        if (((Class<?>) args[0]).isInstance(proxy)) {
          return proxy;
        }
        break;
      case "isWrapperFor":
        if (((Class<?>) args[0]).isInstance(proxy)) {
          return true;
        }
        break;
      case "isSimpleIdentifier":
      case "enquoteIdentifier":
        if (proxy instanceof OracleStatement) {
          return InvocationHandler.invokeDefault(proxy,
              OracleStatement.class.getDeclaredMethod(method.getName(), method.getParameterTypes()), args);
        }
        break;
      default:
        break;
      }
      return handle(proxy, method, args);
    }

    abstract Object handle(Object proxy, Method method, Object[] args) throws Throwable;

    Object call(Method method, Object[] args, String sql) throws Throwable {
      if (target == null) {
        throw new SQLException("Not supported by the stand-in: " + method.getName());
      }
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
        return statement(new StatementHandler(this, (Statement) call(method, args, null), null), Statement.class);
      case "prepareStatement":
      case "prepareCall": {
        String sql = (String) args[0];
        Class<?> type = method.getName().equals("prepareCall") ? CallableStatement.class : PreparedStatement.class;
        OracleDialect.Kind kind = OracleDialect.kindOf(sql);
        if (kind != OracleDialect.Kind.SQL) {
          return statement(new BlockHandler(this, kind), type);
        }
        args[0] = OracleDialect.rewrite(sql, h2.getAutoCommit());
        return statement(new StatementHandler(this, (Statement) call(method, args, sql), sql), type);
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
    final ConnectionHandler connection;
    final String preparedSql;
    /** Set when the last execute call was a procedural block, which ran nothing. */
    OracleDialect.Kind lastBlock;
    Object lastResultSet;
    Object lastResultSetProxy;

    StatementHandler(ConnectionHandler connection, Statement h2, String preparedSql) {
      super(h2);
      this.connection = connection;
      this.preparedSql = preparedSql;
    }

    @Override
    Object handle(Object proxy, Method method, Object[] args) throws Throwable {
      String name = method.getName();
      switch (name) {
      case "getConnection":
        return connection.proxy;
      case "execute":
      case "executeQuery":
      case "executeUpdate":
      case "executeLargeUpdate":
      case "addBatch":
        if (args != null && args.length > 0 && args[0] instanceof String) {
          String sql = (String) args[0];
          OracleDialect.Kind kind = OracleDialect.kindOf(sql);
          if (kind != OracleDialect.Kind.SQL) {
            if (!name.equals("addBatch")) {
              lastBlock = kind;
            }
            return blockResult(proxy, name, kind);
          }
          lastBlock = null;
          args[0] = OracleDialect.rewrite(sql, connection.h2.getAutoCommit());
          return wrap(proxy, call(method, args, sql));
        }
        lastBlock = null;
        return wrap(proxy, call(method, args, preparedSql));
      case "getResultSet":
        if (lastBlock != null) {
          return lastBlock == OracleDialect.Kind.BLOCK_QUERY ? emptyResultSet(proxy) : null;
        }
        break;
      case "getUpdateCount":
        if (lastBlock != null) {
          return -1;
        }
        break;
      case "getLargeUpdateCount":
        if (lastBlock != null) {
          return -1L;
        }
        break;
      case "getMoreResults":
        if (lastBlock != null) {
          lastBlock = OracleDialect.Kind.BLOCK; // no more results: no result set, update count -1
          return false;
        }
        break;
      default:
        break;
      }
      return wrap(proxy, call(method, args, preparedSql));
    }

    Object wrap(Object proxy, Object result) {
      if (!(result instanceof ResultSet)) {
        return result;
      }
      if (result != lastResultSet) {
        lastResultSet = result;
        lastResultSetProxy = resultSet(result, proxy);
      }
      return lastResultSetProxy;
    }
  }

  /** What execute, executeQuery, executeUpdate and addBatch give for a block that ran nothing. */
  private static Object blockResult(Object statement, String method, OracleDialect.Kind kind) {
    switch (method) {
    case "execute":
      return kind == OracleDialect.Kind.BLOCK_QUERY;
    case "executeQuery":
      return emptyResultSet(statement);
    case "executeUpdate":
      return 0;
    case "executeLargeUpdate":
      return 0L;
    default:
      return null;
    }
  }

  /** No columns, no rows. */
  private static Object emptyResultSet(Object statement) {
    SimpleResultSet rs = new SimpleResultSet();
    rs.setAutoClose(false);
    return resultSet(rs, statement);
  }

  private static Object resultSet(Object h2, Object statement) {
    return make(new ResultSetHandler(h2, statement), ResultSet.class);
  }

  /**
   * A PreparedStatement or CallableStatement for a procedural block: binds and out parameters are
   * accepted, executing runs nothing, out parameters read as NULL (0, false).
   */
  private static final class BlockHandler extends Handler {
    final ConnectionHandler connection;
    final OracleDialect.Kind kind;
    boolean closed;

    BlockHandler(ConnectionHandler connection, OracleDialect.Kind kind) {
      super(null);
      this.connection = connection;
      this.kind = kind;
    }

    @Override
    Object handle(Object proxy, Method method, Object[] args) throws Throwable {
      String name = method.getName();
      switch (name) {
      case "getConnection":
        return connection.proxy;
      case "close":
        closed = true;
        return null;
      case "isClosed":
        return closed;
      case "execute":
      case "executeQuery":
      case "executeUpdate":
      case "executeLargeUpdate":
        return blockResult(proxy, name, kind);
      case "executeBatch":
        return new int[0];
      case "executeLargeBatch":
        return new long[0];
      case "getResultSet":
        return kind == OracleDialect.Kind.BLOCK_QUERY ? emptyResultSet(proxy) : null;
      case "getUpdateCount":
        return -1;
      case "getLargeUpdateCount":
        return -1L;
      case "wasNull":
        return true;
      case "unwrap":
        throw new SQLException("Not a wrapper for " + args[0]);
      default:
        return defaultValue(method.getReturnType());
      }
    }
  }

  private static final class ResultSetHandler extends Handler {
    final Object statement;

    ResultSetHandler(Object h2, Object statement) {
      super(h2);
      this.statement = statement;
    }

    @Override
    Object handle(Object proxy, Method method, Object[] args) throws Throwable {
      if (method.getName().equals("getStatement")) {
        return statement;
      }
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
      case "getConnection":
        return connection.proxy;
      case "getUserName":
        return connection.schema;
      case "getURL":
        return connection.url;
      default:
        Object result = call(method, args, null);
        if (result instanceof ResultSet) {
          return resultSet(result, null);
        }
        return result;
      }
    }
  }
}
