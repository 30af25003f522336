/*
 * Gives each database user a separate cache, keyed by the connection's database URL and user name
 * together, so that every connection of one user on one database shares a cache. Subclasses decide
 * how a new cache is built.
 */
package oracle.pg.rdbms.pgql.pgview.metadata;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.pg.rdbms.pgql.PgqlToSqlException;

/**
 * One cache per database user, chosen by the connection's database URL and user name.
 */
public abstract class CacheMap<U extends Cache<V>, V> {

  protected final Map<Cache.CacheKey, U> userCaches = new ConcurrentHashMap<>();

  protected U getUserCache(Connection conn) {
    // computeIfAbsent on a ConcurrentHashMap runs the builder atomically, so threads that race on
    // a new user still end up with one shared cache.
    return userCaches.computeIfAbsent(new Cache.CacheKey(getConnectionURL(conn), getUserName(conn)),
        key -> buildUserCache());
  }

  protected static String getURL(Cache.CacheKey key) {
    // Part 0 is the URL because getUserCache builds each key as URL first and user name second.
    return key.parts[0];
  }

  protected static String getConnectionURL(Connection conn) {
    try {
      return conn.getMetaData().getURL();
    } catch (SQLException ex) {
      throw new PgqlToSqlException(ex);
    }
  }

  private static String getUserName(Connection conn) {
    try {
      return conn.getMetaData().getUserName();
    } catch (SQLException ex) {
      throw new PgqlToSqlException(ex);
    }
  }

  protected abstract U buildUserCache();
}
