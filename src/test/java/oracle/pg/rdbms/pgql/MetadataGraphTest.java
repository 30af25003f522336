/*
 * Tests the metadata graph PROPERTY_GRAPH_METADATA, which a query names with ON and which can only
 * be made once the temp_* views exist. It also tests the cache of translated queries, using
 * PgViewGraphTest's social tables. The first test shows the metadata graph being created on demand
 * and removed by GraphMetadataHandler.dropGraph; the second shows a cached translation outliving a
 * change to the graph's label table until DROP PROPERTY GRAPH.
 */
package oracle.pg.rdbms.pgql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;

import oracle.pg.rdbms.pgql.pgview.GraphMetadataHandler;
import oracle.pg.rdbms.pgql.pgview.metadata.MetadataConnector;
import oracle.pgql.lang.PgqlException;

import org.junit.jupiter.api.Test;

/**
 * The metadata graph, and the translation cache.
 */
class MetadataGraphTest
{
  /**
   * What the views block makes for the graph SOCIAL of HR; the stand-in runs no PL/SQL.
   */
  private static final String[] VIEWS = {
      "CREATE TABLE temp_property_graphs AS SELECT 'HR' AS OWNER, 'SOCIAL' AS GRAPH_NAME FROM DUAL",
      "CREATE VIEW temp_vertex_tables AS SELECT 'HR' AS OWNER, 'SOCIAL' AS GRAPH_NAME, et_name AS VERTEX_TABLE_ALIAS,"
          + " table_name AS TABLE_NAME FROM \"SOCIAL_ELEM_TABLE$\" WHERE et_type = 'VERTEX'",
      "CREATE VIEW temp_edge_tables AS SELECT 'HR' AS OWNER, 'SOCIAL' AS GRAPH_NAME, t.et_name AS EDGE_TABLE_ALIAS,"
          + " t.table_name AS TABLE_NAME, t1.vt_name AS SOURCE_TABLE_ALIAS, t2.vt_name AS DESTINATION_TABLE_ALIAS"
          + " FROM \"SOCIAL_ELEM_TABLE$\" t, \"SOCIAL_SRC_DST_KEY$\" t1, \"SOCIAL_SRC_DST_KEY$\" t2"
          + " WHERE t.et_type = 'EDGE' AND t1.key_type = 'EDGE_SOURCE' AND t1.et_name = t.et_name"
          + " AND t2.key_type = 'EDGE_DESTINATION' AND t2.et_name = t.et_name",
      "CREATE VIEW temp_vertex_key_columns AS SELECT 'HR' AS OWNER, 'SOCIAL' AS GRAPH_NAME, et_name AS VERTEX_TABLE_ALIAS,"
          + " column_name AS COLUMN_NAME, column_number AS ORDINAL_POSITION FROM \"SOCIAL_KEY$\" WHERE key_type = 'VERTEX'",
      "CREATE VIEW temp_edge_key_columns AS SELECT 'HR' AS OWNER, 'SOCIAL' AS GRAPH_NAME, et_name AS EDGE_TABLE_ALIAS,"
          + " column_name AS COLUMN_NAME, column_number AS ORDINAL_POSITION FROM \"SOCIAL_KEY$\" WHERE key_type = 'EDGE'",
      "CREATE VIEW temp_vertex_labels AS SELECT 'HR' AS OWNER, 'SOCIAL' AS GRAPH_NAME, et_name AS VERTEX_TABLE_ALIAS,"
          + " label_name AS LABEL_NAME FROM \"SOCIAL_LABEL$\" WHERE et_type = 'VERTEX'",
      "CREATE VIEW temp_edge_labels AS SELECT 'HR' AS OWNER, 'SOCIAL' AS GRAPH_NAME, et_name AS EDGE_TABLE_ALIAS,"
          + " label_name AS LABEL_NAME FROM \"SOCIAL_LABEL$\" WHERE et_type = 'EDGE'",
      "CREATE VIEW temp_labels AS SELECT DISTINCT 'HR' AS OWNER, 'SOCIAL' AS GRAPH_NAME, label_name AS LABEL_NAME"
          + " FROM \"SOCIAL_LABEL$\"",
      "CREATE VIEW temp_label_properties AS SELECT DISTINCT 'HR' AS OWNER, 'SOCIAL' AS GRAPH_NAME,"
          + " label_name AS LABEL_NAME, property_name AS PROPERTY_NAME FROM \"SOCIAL_PROPERTY$\"" };

  @Test
  void metadataGraphListsTheGraphsAndTheirVertexTables() throws Exception
  {
    try (Connection conn = PgViewGraphTest.socialTables("j4"); Statement sql = conn.createStatement())
    {
      PgqlConnection pgqlConn = PgqlConnection.getConnection(conn);
      pgqlConn.createStatement().execute(PgViewGraphTest.CREATE_GRAPH);
      // The pattern follows has_vertex_table edges from each property_graph vertex to its
      // vertex_table vertices; ordering by tab puts CITIES before PERSONS.
      String query = "SELECT g.graph_name AS graph, v.table_name AS tab FROM MATCH (g:property_graph)"
          + " -[:has_vertex_table]-> (v:vertex_table) ON property_graph_metadata ORDER BY tab";
      // Before the views exist, the metadata graph cannot be made, and none is left behind.
      PgqlToSqlException early =
          assertThrows(PgqlToSqlException.class, () -> PgViewQueryTest.rows(pgqlConn, query, null));
      // The message names the owner and the graph in upper case.
      assertEquals("Graph HR.PROPERTY_GRAPH_METADATA does not exist", early.getMessage());
      assertFalse(MetadataConnector.existsPgView(conn, "HR", "PROPERTY_GRAPH_METADATA"));
      // Each view takes one kind of fact (graphs, element tables, keys, labels, properties) from
      // the SOCIAL graph's $-suffixed tables, with owner HR and graph SOCIAL fixed as constants.
      for (String view : VIEWS)
      {
        sql.execute(view);
      }
      // Rows come back as graph:table pairs joined by spaces; the metadata graph is made during
      // this query and stays afterwards.
      assertEquals("SOCIAL:CITIES SOCIAL:PERSONS", PgViewQueryTest.rows(pgqlConn, query, null));
      assertTrue(MetadataConnector.existsPgView(conn, "HR", "PROPERTY_GRAPH_METADATA"));

      // dropGraph takes no connection and no name, yet it removes the metadata graph created
      // through this connection.
      GraphMetadataHandler.dropGraph();
      assertFalse(MetadataConnector.existsPgView(conn, "HR", "PROPERTY_GRAPH_METADATA"));
    }
  }

  @Test
  void translationsAreReusedUntilTheGraphIsDropped() throws Exception
  {
    try (Connection conn = PgViewGraphTest.socialTables("j10"); Statement sql = conn.createStatement())
    {
      PgqlConnection pgqlConn = PgqlConnection.getConnection(conn);
      PgqlStatement stmt = pgqlConn.createStatement();
      stmt.execute(PgViewGraphTest.CREATE_GRAPH);
      sql.execute("INSERT INTO persons VALUES (1, 'Ann', 30)");
      String query = "SELECT p.name FROM MATCH (p:person) ON social";
      // The first run translates the query and stores that translation in the cache.
      assertEquals("Ann", PgViewQueryTest.rows(pgqlConn, query, null));

      // A new translation would fail now that the label is gone; the cached one still runs.
      sql.execute("DELETE FROM \"SOCIAL_LABEL$\" WHERE label_name = 'PERSON'");
      assertEquals("Ann", PgViewQueryTest.rows(pgqlConn, query, null));

      // Dropping the graph discards its cached translations, and creating it again restores the
      // PERSON label.
      stmt.execute("DROP PROPERTY GRAPH social");
      stmt.execute(PgViewGraphTest.CREATE_GRAPH);
      // With the label removed again before any run, the query must be translated anew, and that
      // translation fails with a PgqlException.
      sql.execute("DELETE FROM \"SOCIAL_LABEL$\" WHERE label_name = 'PERSON'");
      assertThrows(PgqlException.class, () -> stmt.execute(query));
    }
  }
}
