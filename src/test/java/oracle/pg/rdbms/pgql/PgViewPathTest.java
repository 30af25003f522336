/*
 * Tests path queries on a chain graph: quantified reachability, ANY SHORTEST with aggregates over
 * the path's edges, and the SQL produced for an unbounded path. chainGraph links persons
 * 1→2→3→4→5→6 and adds a shortcut edge 1→3. Each edge has a weight w: 5, 7, 1, 2, 3, and 20 on the
 * shortcut.
 */
package oracle.pg.rdbms.pgql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/**
 * Path queries on a PG view graph: reachability, ANY SHORTEST with aggregations, and the unbounded path.
 */
class PgViewPathTest
{
  /**
   * The tables have no primary keys, so every vertex and edge table gets an explicit KEY, and both
   * edge ends use KEY ... REFERENCES.
   */
  static PgqlConnection chainGraph(String db) throws Exception
  {
    Connection conn = GraphTypeTest.connect(db);
    try (Statement stmt = conn.createStatement())
    {
      stmt.execute("CREATE TABLE persons (id NUMBER(9), name VARCHAR2(20))");
      stmt.execute("CREATE TABLE knows (id NUMBER(9), p1 NUMBER(9), p2 NUMBER(9), w NUMBER(9))");
      stmt.execute("INSERT INTO persons VALUES (1, 'Ann'), (2, 'Bob'), (3, 'Cid'), (4, 'Dan'), (5, 'Eve'),"
          + " (6, 'Fay')");
      stmt.execute("INSERT INTO knows VALUES (1, 1, 2, 5), (2, 2, 3, 7), (3, 3, 4, 1), (4, 4, 5, 2), (5, 5, 6, 3),"
          + " (6, 1, 3, 20)");
    }
    PgqlConnection pgqlConn = PgqlConnection.getConnection(conn);
    pgqlConn.createStatement().execute("CREATE PROPERTY GRAPH chain VERTEX TABLES (persons KEY (id) LABEL person)"
        + " EDGE TABLES (knows KEY (id) SOURCE KEY (p1) REFERENCES persons DESTINATION KEY (p2) REFERENCES persons"
        + " LABEL knows PROPERTIES (w)) OPTIONS (PG_VIEW)");
    return pgqlConn;
  }

  @Test
  void reachability() throws Exception
  {
    PgqlConnection pgqlConn = chainGraph("paths");
    // From Ann within 1 to 3 hops: Bob (1), Cid (1 via the shortcut), Dan (2), Eve (3 via
    // 1→3→4→5). Fay needs at least 4 hops, so she is left out.
    assertEquals("Bob Cid Dan Eve", PgViewQueryTest.rows(pgqlConn, "SELECT b.name FROM MATCH (a:person)"
        + " -/:knows{1,3}/-> (b) ON chain WHERE a.name = 'Ann' ORDER BY b.name", null));
    // knows* also matches zero hops, so Ann reaches herself; MAX_PATH_LEN=1 then stops after Bob
    // and Cid.
    assertEquals("Ann Bob Cid", PgViewQueryTest.rows(pgqlConn, "SELECT b.name FROM MATCH (a:person)"
        + " -/:knows*/-> (b) ON chain WHERE a.name = 'Ann' ORDER BY b.name", "MAX_PATH_LEN=1"));
    // Exactly two hops against the edge direction: Cid is reached from Ann (1→2→3), and Dan from
    // Ann (1→3→4) and from Bob (2→3→4).
    assertEquals("Cid:Ann Dan:Ann Dan:Bob", PgViewQueryTest.rows(pgqlConn, "SELECT a.name, b.name AS bn FROM MATCH (a)"
        + " <-/:knows{2}/- (b) ON chain WHERE a.name IN ('Cid', 'Dan') ORDER BY a.name, bn", null));
  }

  @Test
  void aggregationOverAnyShortestPath() throws Exception
  {
    PgqlConnection pgqlConn = chainGraph("pathaggr");
    // The shortest path is the one with the fewest hops. Cid takes the shortcut: 1 hop, total 20.
    // Dan is then 20+1=21 over 2 hops, Eve 23 over 3 hops, and Fay 26 over 4 hops.
    assertEquals("Bob:1:5 Cid:1:20 Dan:2:21 Eve:3:23 Fay:4:26", PgViewQueryTest.rows(pgqlConn, "SELECT b.name, COUNT(e) AS hops,"
        + " SUM(e.w) AS total FROM MATCH ANY SHORTEST (a:person) -[e:knows]->{1,4} (b) ON chain"
        + " WHERE a.name = 'Ann' ORDER BY b.name", null));
    // A NULL hop value is skipped, and LISTAGG of numbers gives text on paths of every length.
    pgqlConn.getJdbcConnection().createStatement().execute("UPDATE knows SET w = NULL WHERE id = 2");
    // From Bob, every path starts with edge 2, whose w is now NULL. Cid's path holds only that
    // edge, so every aggregate is null. Fay's path has the values 1, 2 and 3, which gives MIN 1,
    // MAX 3 and "1,2,3".
    assertEquals("Cid:null:null:null Dan:1:1:1 Eve:1:2:1,2 Fay:1:3:1,2,3", PgViewQueryTest.rows(pgqlConn,
        "SELECT b.name, MIN(e.w), MAX(e.w), LISTAGG(e.w, ',') FROM MATCH ANY SHORTEST (a:person) -[e:knows]->{1,4} (b)"
        + " ON chain WHERE a.name = 'Bob' ORDER BY b.name", null));
  }

  @Test
  void unboundedPathUsesTheWithClause() throws Exception
  {
    PgqlConnection pgqlConn = chainGraph("pathfunction");
    String pgql = "SELECT b.name FROM MATCH (a:person) -/:knows+/-> (b) ON chain WHERE a.name = 'Ann'";
    // The stand-in runs no PL/SQL, so the query gives no rows; its text is what is checked.
    assertEquals("", PgViewQueryTest.rows(pgqlConn, pgql, null));
    // The same query text with null options finds the translation that the previous execute stored
    // in the cache.
    String sql = PgqlTranslator.translationCache.getTranslation(pgqlConn, pgql, null, null).first
        .getStatements().get(0).first;
    // The function definition comes before the query's SELECT, inside its WITH clause.
    assertTrue(sql.startsWith("WITH FUNCTION shortest_path_function("), sql);
    assertTrue(sql.contains("END shortest_path_function;\nSELECT "), sql);
    // The function receives the source and destination tables with their key columns, then a query
    // text as a string literal.
    assertTrue(sql.contains("shortest_path_function('PERSONS', \"SRC\".\"ID\", 'PERSONS', \"DST\".\"ID\", 'SELECT "), sql);
    assertTrue(sql.contains(", 1) AS HOPS"), sql);
    // The outer query does not scan KNOWS under alias E; edges are read only through the query
    // text handed to the function.
    assertFalse(PgqlTranslator.translationCache.getTranslation(pgqlConn, pgql, null, null).first
        .getStatements().get(0).first.contains("FROM \"HR\".\"KNOWS\" \"E\""), sql);
  }
}
