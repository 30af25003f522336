/*
 * Tests SELECT on a PG view graph: grouping, ordering and limits, the id, label and has_label
 * functions, undirected two-edge patterns, and label errors from both the parser and the
 * translator. cityGraph builds five people living in three cities. rows flattens a result set into
 * one string that each test compares.
 */
package oracle.pg.rdbms.pgql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.pg.rdbms.pgql.pgview.metadata.MetadataConnector;
import oracle.pg.rdbms.pgql.pgview.translation.QueryTranslator;
import oracle.pgql.lang.Pgql;
import oracle.pgql.lang.PgqlException;

import org.junit.jupiter.api.Test;

/**
 * SELECT on a PG view graph, and its label errors.
 */
class PgViewQueryTest
{
  /**
   * The city graph on a database of its own: people, labelled person and adult, live in cities.
   */
  static PgqlConnection cityGraph(String db) throws Exception
  {
    Connection conn = GraphTypeTest.connect(db);
    try (Statement stmt = conn.createStatement())
    {
      stmt.execute("CREATE TABLE persons (id NUMBER(9), name VARCHAR2(20), age NUMBER(9))");
      stmt.execute("CREATE TABLE cities (id NUMBER(9), name VARCHAR2(20))");
      stmt.execute("CREATE TABLE lives (id NUMBER(9), pid NUMBER(9), cid NUMBER(9))");
      stmt.execute("INSERT INTO persons VALUES (1, 'Ann', 30), (2, 'Bob', 40), (3, 'Cid', 25), (4, 'Dan', 18),"
          + " (5, 'Eve', 50)");
      stmt.execute("INSERT INTO cities VALUES (10, 'Rome'), (20, 'Oslo'), (30, 'Lima')");
      // Rome holds Ann 30 and Bob 40, Oslo holds Cid 25 and Dan 18, and Lima holds Eve 50.
      stmt.execute("INSERT INTO lives VALUES (1, 1, 10), (2, 2, 10), (3, 3, 20), (4, 4, 20), (5, 5, 30)");
    }
    PgqlConnection pgqlConn = PgqlConnection.getConnection(conn);
    // persons carries two labels, person and adult, so has_label must look past the first one.
    pgqlConn.createStatement().execute("CREATE PROPERTY GRAPH g VERTEX TABLES ("
        + " persons KEY (id) LABEL person LABEL adult PROPERTIES (name, age), cities KEY (id) LABEL city PROPERTIES (name))"
        + " EDGE TABLES (lives KEY (id) SOURCE KEY (pid) REFERENCES persons"
        + " DESTINATION KEY (cid) REFERENCES cities LABEL lives_in NO PROPERTIES) OPTIONS (PG_VIEW)");
    return pgqlConn;
  }

  /**
   * The rows of a query, columns joined by ':', rows by ' '.
   */
  static String rows(PgqlConnection pgqlConn, String pgql, String options) throws PgqlException, SQLException
  {
    PgqlStatement stmt = pgqlConn.createStatement();
    // Precondition: pgql must be a query. A statement that gives no result set makes execute
    // return false and fails here. A null options string means no options.
    assertTrue(stmt.execute(pgql, options));
    StringBuilder rows = new StringBuilder();
    ResultSet rs = stmt.getResultSet();
    while (rs.next())
    {
      // A space goes before every row except the first; an empty result gives "".
      rows.append(rows.length() == 0 ? "" : " ");
      for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
      {
        // getString returns null for SQL NULL, which appends the text "null", as in
        // "Cid:null:null:null".
        rows.append(i == 1 ? "" : ":").append(rs.getString(i));
      }
    }
    stmt.close();
    return rows.toString();
  }

  @Test
  void selectGroupOrderLimit() throws Exception
  {
    PgqlConnection pgqlConn = cityGraph("j2");
    // The age filter drops Dan. Rome has 2 people (oldest 40), while Oslo (25) and Lima (50) have
    // 1 each. The tie at n=1 is ordered by city, so Lima comes before Oslo, and LIMIT 2 keeps Rome
    // and Lima.
    assertEquals("Rome:2:40 Lima:1:50", rows(pgqlConn, "SELECT c.name AS city, COUNT(*) AS n, MAX(p.age) AS oldest"
        + " FROM MATCH (c:city) -[:lives_in]- (p:person) ON g WHERE p.age > 20"
        + " GROUP BY c.name ORDER BY n DESC, city LIMIT 2", null));
    // Ann shares Rome with Bob. id gives the table name and key, "PERSONS(1)", and label gives
    // CITY.
    assertEquals("PERSONS(1):CITY:Bob", rows(pgqlConn, "SELECT id(p), label(c) AS l, q.name"
        + " FROM MATCH (p) -[:lives_in]-> (c) <-[:lives_in]- (q) ON g WHERE p.name = 'Ann' AND p <> q", null));
    // Label tests on two variables in one OR filter the rows, not the labels of the first.
    assertEquals("Lima Oslo Rome", rows(pgqlConn, "SELECT y.name FROM MATCH (x), (y) ON g"
        + " WHERE x.name = 'Rome' AND (has_label(x, 'PERSON') OR has_label(y, 'CITY')) ORDER BY y.name", null));
    // has_label sees every label of a table, not only the first.
    assertEquals("Eve:TRUE", rows(pgqlConn, "SELECT p.name, has_label(p, 'PERSON')"
        + " FROM MATCH (p) -[:lives_in]-> (c) ON g WHERE c.name = 'Lima'", null));
  }

  @Test
  void twoAnyDirectedEdges() throws Exception
  {
    PgqlConnection pgqlConn = PgViewPathTest.chainGraph("j2anydirected");
    // Adds edge 7, a self-loop on Eve. Fay's only edge, 5, makes b Eve, and e2 then runs over
    // Eve's edges 4, 5 and 7.
    pgqlConn.getJdbcConnection().createStatement().execute("INSERT INTO knows VALUES (7, 5, 5, 0)");
    // Fay's one edge leads back to Eve, then on over each of Eve's edges, the self-loop once.
    assertEquals("KNOWS(4) KNOWS(5) KNOWS(7)", rows(pgqlConn, "SELECT id(e2) AS e FROM MATCH (a) -[e1:knows]- (b)"
        + " -[e2:knows]- (c) ON chain WHERE a.name = 'Fay' ORDER BY e", null));
  }

  @Test
  void labelErrors() throws Exception
  {
    PgqlConnection pgqlConn = cityGraph("j2errors");
    PgqlStatement stmt = pgqlConn.createStatement();
    // The parser knows the graph's labels; without them the translator finds the label nowhere.
    assertThrows(PgqlException.class, () -> stmt.execute("SELECT a.name FROM MATCH (a:animal) ON g"));
    // Translating directly with a MetadataConnector for HR and G skips the parser's schema check.
    // The translator then fails with IllegalArgumentException, not PgqlException.
    IllegalArgumentException nowhere = assertThrows(IllegalArgumentException.class,
        () -> QueryTranslator.translateQuery(new Pgql().parse("SELECT a.name FROM MATCH (a:animal) ON g")
            .getGraphQuery(), new MetadataConnector(pgqlConn.getJdbcConnection(), "HR", "G"),
            QueryContext.getQueryContext(pgqlConn)));
    assertTrue(nowhere.getMessage().contains("ANIMAL"), nowhere.getMessage());
    // Variable a is required to be both person and city. This passes the parser and fails in
    // translation, with the message naming CITY.
    IllegalArgumentException contradicting = assertThrows(IllegalArgumentException.class,
        () -> stmt.execute("SELECT a.name FROM MATCH (a:person) -[:lives_in]-> (c), (a:city) ON g"));
    assertTrue(contradicting.getMessage().contains("CITY"), contradicting.getMessage());
  }
}
