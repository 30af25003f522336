/*
 * Caches PGQL-to-SQL translations, each paired with its bind value info, in per-connection user
 * caches obtained from the inherited getUserCache. Each entry is keyed by five strings: the
 * connection's schema and graph, the PGQL text, the match options and the options. Each user cache
 * also keeps a GraphTranslations index from a graph schema and name to the keys cached for that
 * graph. cacheTranslation fills that index, so deleteGraphTranslations can drop every translation
 * recorded against one graph in each user cache whose URL matches the given connection.
 */
package oracle.pg.rdbms.pgql.pgview.metadata;

import java.sql.Connection;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import oracle.pg.rdbms.pgql.BindValueInfo;
import oracle.pg.rdbms.pgql.PgqlConnection;
import oracle.pg.rdbms.pgql.PgqlSqlTrans;
import oracle.pg.rdbms.pgql.pgview.util.Pair;

public class TranslationCache extends CacheMap<TranslationCache.UserTranslationCache, Pair<PgqlSqlTrans, BindValueInfo>> {

  public void cacheTranslation(PgqlConnection pgqlConn, String graphSchema, String graphName, String pgql,
      String matchOptions, String options, PgqlSqlTrans sqlTrans, BindValueInfo bvInfo) {
    UserTranslationCache userCache = getUserCache(pgqlConn.getJdbcConnection());
    // The key uses the connection's schema and graph, while the graph index uses graphSchema and
    // graphName, so deleting by graph finds this entry through the index rather than through the
    // key.
    userCache.cacheValue(new String[] { pgqlConn.getSchema(), pgqlConn.getGraph(), pgql, matchOptions, options },
        new Pair<>(sqlTrans, bvInfo));
    userCache.graphTranslations.cacheTranslation(pgqlConn, graphSchema, graphName, pgql, matchOptions, options);
  }

  public boolean containsTranslation(PgqlConnection pgqlConn, String pgql, String matchOptions, String options) {
    UserTranslationCache userCache = getUserCache(pgqlConn.getJdbcConnection());
    return userCache.containsKey(pgqlConn.getSchema(), pgqlConn.getGraph(), pgql, matchOptions, options);
  }

  public Pair<PgqlSqlTrans, BindValueInfo> getTranslation(PgqlConnection pgqlConn, String pgql, String matchOptions,
      String options) {
    UserTranslationCache userCache = getUserCache(pgqlConn.getJdbcConnection());
    // The cache hands back the stored pair wrapped with an OffsetDateTime; only the translation
    // and its bind info are returned.
    Pair<Pair<PgqlSqlTrans, BindValueInfo>, OffsetDateTime> translation = userCache
        .get(pgqlConn.getJdbcConnection(), pgqlConn.getSchema(), pgqlConn.getGraph(), pgql, matchOptions, options);

    return translation.first;
  }

  public void deleteGraphTranslations(Connection conn, String graphSchema, String graphName) {
    for (Cache.CacheKey key : userCaches.keySet()) {
      // Only user caches whose URL equals the URL of conn are searched; caches under other URLs
      // keep their entries.
      if (getURL(key).equals(getConnectionURL(conn))) {
        UserTranslationCache userCache = userCaches.get(key);
        if (userCache.graphTranslations.containsKey(graphSchema, graphName)) {
          // Each recorded five-string key is removed from the translation cache first, then the
          // graph's index entry, so a later cacheTranslation for this graph starts a new empty
          // list.
          for (Pair<Connection, String[]> pair : userCache.graphTranslations.get(conn, graphSchema, graphName).first) {
            userCache.removeEntry(pair.second);
          }
          userCache.graphTranslations.removeEntry(graphSchema, graphName);
        }
      }
    }
  }

  @Override
  protected UserTranslationCache buildUserCache() {
    return new UserTranslationCache();
  }

  static class UserTranslationCache extends Cache<Pair<PgqlSqlTrans, BindValueInfo>> {
    private final GraphTranslations graphTranslations = new GraphTranslations();

    private static class GraphTranslations extends Cache<List<Pair<Connection, String[]>>> {

      public void cacheTranslation(PgqlConnection pgqlConn, String graphSchema, String graphName, String pgql,
          String matchOptions, String options) {
        if (!containsKey(graphSchema, graphName)) {
          cacheValue(new String[] { graphSchema, graphName }, new ArrayList<>());
        }

        Connection conn = pgqlConn.getJdbcConnection();
        List<Pair<Connection, String[]>> list = get(conn, graphSchema, graphName).first;
        list.add(new Pair<>(conn,
            new String[] { pgqlConn.getSchema(), pgqlConn.getGraph(), pgql, matchOptions, options }));
      }

    }
  }
}
