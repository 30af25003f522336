package oracle.pg.rdbms.pgql.pgview.metadata;

import java.sql.Connection;
import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.pg.rdbms.pgql.pgview.util.Pair;

/**
 * Values filed under a key of several strings, each kept with the time it was cached.
 */
public class Cache<V> {

  private final Map<CacheKey, Pair<V, OffsetDateTime>> entries = new ConcurrentHashMap<>();

  public void cacheValue(String[] key, V value) {
    entries.put(new CacheKey(key), new Pair<>(value, OffsetDateTime.now()));
  }

  public boolean containsKey(String... key) {
    return entries.containsKey(new CacheKey(key));
  }

  /**
   * Returns the value with the time it was cached, or null when the key is not cached.
   */
  public Pair<V, OffsetDateTime> get(Connection conn, String... key) {
    return entries.get(new CacheKey(key));
  }

  public void removeEntry(String... key) {
    entries.remove(new CacheKey(key));
  }

  /**
   * A key of several strings, equal when all of them are equal; null parts are allowed.
   */
  public static class CacheKey {
    final String[] parts;

    public CacheKey(String... parts) {
      this.parts = parts.clone();
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof CacheKey && Arrays.equals(parts, ((CacheKey) o).parts);
    }

    @Override
    public int hashCode() {
      return Arrays.hashCode(parts);
    }
  }
}
