/*
 * Checks that PgNativeQueryTranslator turns a parsed PGQL SELECT into SQL over GRAPH_TABLE and
 * rejects variable-length paths. Only parsing and translation run, so no database connection is
 * needed.
 */
package oracle.pg.rdbms.pgql.pgnative;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import oracle.pgql.lang.Pgql;
import oracle.pgql.lang.PgqlException;
import oracle.pgql.lang.ir.GraphQuery;

import org.junit.jupiter.api.Test;

/**
 * Translation of a parsed SELECT for a native graph.
 */
class PgNativeQueryTranslatorTest
{
  private static GraphQuery parse(String pgql) throws PgqlException
  {
    return new Pgql().parse(pgql).getGraphQuery();
  }

  @Test
  void twoHopQueryBecomesGraphTable() throws PgqlException
  {
    String sql = PgNativeQueryTranslator.translateQuery(parse("SELECT a.name AS aname, COUNT(*) AS cnt "
        + "FROM MATCH (a:Person)-[e:knows]->(b:Person)<-[f:worksAt]-(c:Company) ON mygraph "
        + "WHERE a.age > 30 GROUP BY a.name HAVING COUNT(*) > 1 ORDER BY cnt DESC LIMIT 10 OFFSET 5"));
    // Names are upper-cased. The incoming edge <-[f:worksAt]- becomes a second path written from C
    // to B. a.name is projected in COLUMNS as "A.NAME" and used outside by that quoted name. ORDER
    // BY cnt becomes COUNT(*), and LIMIT 10 OFFSET 5 becomes OFFSET 5 ROWS FETCH FIRST 10 ROWS
    // ONLY.
    assertEquals("SELECT \"A.NAME\" AS ANAME, COUNT(*) AS CNT FROM GRAPH_TABLE( MYGRAPH "
        + "MATCH (A IS PERSON)-[E IS KNOWS]->(B IS PERSON), (C IS COMPANY)-[F IS WORKSAT]->(B IS PERSON) "
        + "WHERE (A.AGE > 30) COLUMNS( A.NAME AS \"A.NAME\")) GROUP BY \"A.NAME\" HAVING (COUNT(*) > 1) "
        + "ORDER BY COUNT(*) DESC OFFSET 5 ROWS FETCH FIRST 10 ROWS ONLY", sql);
    // Bind variables keep their order, and COLUMNS is never empty.
    assertEquals("SELECT COUNT(*) AS C FROM GRAPH_TABLE( MYGRAPH MATCH (N IS PERSON) "
        + "WHERE (N.NAME = ?) and (N.AGE > ?) and (N.CITY = ?) COLUMNS( 1 AS ONE))", PgNativeQueryTranslator.translateQuery(
        parse("SELECT COUNT(*) AS c FROM MATCH (n:Person) ON mygraph WHERE n.name = ? AND n.age > ? AND n.city = ?")));
  }

  @Test
  void variableLengthPathIsRejected() throws PgqlException
  {
    GraphQuery query = parse("SELECT b.name FROM MATCH (a) -/:knows*/-> (b) ON g");
    // knows* is a variable-length path, so translation throws UnsupportedOperationException.
    assertThrows(UnsupportedOperationException.class, () -> PgNativeQueryTranslator.translateQuery(query));
  }
}
