package oracle.pg.rdbms.pgql;

import java.sql.Connection;

import oracle.pg.rdbms.pgql.pgview.metadata.MetadataConnector;

/**
 * Entry points shared by the PGQL translations.
 */
public class PgqlTranslator
{
  /**
   * Tells whether the graph's PG view metadata tables exist under the owner.
   */
  static boolean containsGraphMetadata(Connection conn, String graphOwner, String graphName)
  {
    return MetadataConnector.existsPgView(conn, graphOwner, graphName);
  }
}
