/*
 * Tests INSERT, UPDATE and DELETE run through a PgqlStatement on a PG view graph, along with the
 * translator's statement list, the modify options and the error paths. townGraph builds and fills
 * the people, towns and lives tables, defines the TOWNS graph over them and makes it the
 * connection's default graph. rows reads the first two columns of a plain SQL query back as one
 * string.
 */
package oracle.pg.rdbms.pgql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import oracle.pg.rdbms.pgql.pgview.metadata.MetadataConnector;
import oracle.pg.rdbms.pgql.pgview.translation.ModifyTranslator;
import oracle.pg.rdbms.pgql.pgview.util.Pair;
import oracle.pgql.lang.Pgql;
import oracle.pgql.lang.ir.modify.ModifyQuery;

import org.junit.jupiter.api.Test;

/**
 * INSERT, UPDATE and DELETE on a PG view graph; modify options.
 */
class ModifyTest
{
  /**
   * Makes the town graph on a database of its own, with edges whose foreign keys make a vertex
   * deletion fail unless its edges go first.
   */
  static PgqlConnection townGraph(String db) throws Exception
  {
    Connection conn = GraphTypeTest.connect(db);
    try (Statement stmt = conn.createStatement())
    {
      stmt.execute("CREATE TABLE people (id NUMBER(9) PRIMARY KEY, name VARCHAR2(20), age NUMBER(9))");
      stmt.execute("CREATE TABLE towns (id NUMBER(9) PRIMARY KEY, name VARCHAR2(20))");
      stmt.execute("CREATE TABLE lives (id NUMBER(9) PRIMARY KEY, pid NUMBER(9) REFERENCES people,"
          + " tid NUMBER(9) REFERENCES towns)");
      stmt.execute("INSERT INTO people VALUES (1, 'Ann', 30), (2, 'Bob', 40), (3, 'Cid', 50)");
      stmt.execute("INSERT INTO towns VALUES (10, 'Rome'), (20, 'Oslo')");
      // Persons 1 and 2 live in town 10 and person 3 lives in town 20; the results below follow
      // from these rows.
      stmt.execute("INSERT INTO lives VALUES (100, 1, 10), (200, 2, 10), (300, 3, 20)");
    }
    PgqlConnection pgqlConn = PgqlConnection.getConnection(conn);
    pgqlConn.createStatement().execute("CREATE PROPERTY GRAPH towns VERTEX TABLES ("
        + " people KEY (id) LABEL person PROPERTIES (id, name, age), towns KEY (id) LABEL town)"
        + " EDGE TABLES (lives KEY (id) SOURCE KEY (pid) REFERENCES people"
        + " DESTINATION KEY (tid) REFERENCES towns LABEL lives_in) OPTIONS (PG_VIEW)");
    // With the default graph set, the PGQL below needs no ON clause.
    pgqlConn.setGraph("TOWNS");
    return pgqlConn;
  }

  /**
   * Gives each row as first:second, with rows separated by one space, and the empty string when
   * there are none; it uses the wrapped JDBC connection, so it sees what the modifications wrote.
   */
  static String rows(PgqlConnection pgqlConn, String sql) throws SQLException
  {
    StringBuilder rows = new StringBuilder();
    try (Statement stmt = pgqlConn.getJdbcConnection().createStatement(); ResultSet rs = stmt.executeQuery(sql))
    {
      while (rs.next())
      {
        rows.append(rows.length() == 0 ? "" : " ").append(rs.getString(1)).append(':').append(rs.getString(2));
      }
    }
    return rows.toString();
  }

  @Test
  void updateAndDeleteChangeTheMatchedRows() throws Exception
  {
    PgqlConnection pgqlConn = townGraph("j3");
    PgqlStatement stmt = pgqlConn.createStatement();
    // The variable has the name of the key column.
    stmt.execute("UPDATE id SET (id.age = id.age + 1, id.name = id.name || '!')"
        + " FROM MATCH (id:person) -[:lives_in]-> (t:town) WHERE t.name = 'Rome'");
    // Persons 1 and 2 match through town 10 and get a ! suffix; person 3, in town 20, keeps its
    // name.
    assertEquals("1:Ann! 2:Bob! 3:Cid", rows(pgqlConn, "SELECT id, name FROM people ORDER BY id"));
    // Ages go from 30 and 40 to 31 and 41, while 50 stays.
    assertEquals("1:31 2:41 3:50", rows(pgqlConn, "SELECT id, age FROM people ORDER BY id"));

    // Ann and Rome go, with Ann's edge and every edge into Rome (the foreign keys check the order).
    stmt.execute("DELETE p, t FROM MATCH (p:person) -[:lives_in]-> (t:town) WHERE p.id = 1");
    // Edges 100 and 200 both go, because 100 binds to the deleted person and 200 ends in the
    // deleted town 10; person 2 stays, although it lived in town 10.
    assertEquals("2:Bob! 3:Cid", rows(pgqlConn, "SELECT id, name FROM people ORDER BY id"));
    assertEquals("20:Oslo", rows(pgqlConn, "SELECT id, name FROM towns ORDER BY id"));
    assertEquals("300:3", rows(pgqlConn, "SELECT id, pid FROM lives ORDER BY id"));

    // An edge of either direction is deleted from the table that it binds to.
    stmt.execute("DELETE e FROM MATCH (p:person) -[e:lives_in]- (t:town)");
    // The one remaining edge, 300, matches and is deleted, while its end vertices stay.
    assertEquals("", rows(pgqlConn, "SELECT id, pid FROM lives"));
    assertEquals("2:Bob! 3:Cid", rows(pgqlConn, "SELECT id, name FROM people ORDER BY id"));
  }

  @Test
  void insertRunsAsOneBlock() throws Exception
  {
    PgqlConnection pgqlConn = townGraph("j3insert");
    // The only match is town 20, so person 4 and edge 400 are inserted once, and the edge's source
    // comes from the key just inserted.
    String pgql = "INSERT VERTEX p LABELS (person) PROPERTIES (p.id = 4, p.name = 'Dan'),"
        + " EDGE e BETWEEN p AND t LABELS (lives_in) PROPERTIES (e.id = 400) FROM MATCH (t:town) WHERE t.id = 20";
    pgqlConn.createStatement().execute(pgql);
    List<Pair<String, List<Object>>> statements =
        PgqlTranslator.translationCache.getTranslation(pgqlConn, pgql, null, null).first.getStatements();
    // The temporary table has one column for each inserted property and one, T_0, for the matched
    // town's key, which the block uses as the edge's TID.
    assertEquals("CREATE PRIVATE TEMPORARY TABLE ORA$PTT_MATCH_QUERY (\"P.ID\" NUMERIC, \"P.NAME\""
        + " CHARACTER VARYING(20), \"E.ID\" NUMERIC, \"T_0\" NUMERIC) ON COMMIT PRESERVE DEFINITION",
        statements.get(0).first);
    // For each row the block inserts the vertex and returns its key into P_ID, which the edge
    // insert then uses as PID; a null key raises an error, and cnt, assigned to the final ?,
    // counts every inserted element.
    assertEquals("""
        DECLARE
          curs  SYS_REFCURSOR;
          cnt   NUMBER := 0;
          "P.ID"  "HR"."PEOPLE"."ID"%type;
          "P.NAME"  "HR"."PEOPLE"."NAME"%type;
          "P_ID"  "HR"."PEOPLE"."ID"%type;
          "E.ID"  "HR"."LIVES"."ID"%type;
          "T_0"  "HR"."LIVES"."TID"%type;
          "E_ID"  "HR"."LIVES"."ID"%type;
        BEGIN
          open curs for
            'SELECT "P.ID", "P.NAME", "E.ID", "T_0"
             FROM ORA$PTT_MATCH_QUERY';
          fetch curs into "P.ID", "P.NAME", "E.ID", "T_0";
          while curs%FOUND loop
            INSERT INTO "HR"."PEOPLE"("ID", "NAME")
              VALUES("P.ID", "P.NAME")
              RETURNING "ID" INTO "P_ID";
            if "P_ID" IS NULL  then
              raise_application_error(-20000, 'Cannot insert element P. Please, provide non-null key values.');
            end if;
            cnt := cnt + 1;
            INSERT INTO "HR"."LIVES"("ID", "PID", "TID")
              VALUES("E.ID", "P_ID", "T_0")
              RETURNING "ID" INTO "E_ID";
            if "E_ID" IS NULL  then
              raise_application_error(-20000, 'Cannot insert element E. Please, provide non-null key values.');
            end if;
            cnt := cnt + 1;
            fetch curs into "P.ID", "P.NAME", "E.ID", "T_0";
          end loop;
          close curs;
          ? := cnt;
        END;
        """, statements.get(2).first);
    assertEquals("DROP TABLE ORA$PTT_MATCH_QUERY", statements.get(3).first);

    // A PGQL bind variable in an insertion without a pattern becomes a bind value of the block.
    ModifyQuery insert = (ModifyQuery) new Pgql().parse("INSERT VERTEX p LABELS (person) PROPERTIES (p.id = 5, p.name = ?)")
        .getGraphQuery();
    // The translator is called directly with a MetadataConnector for HR.TOWNS and one bind value;
    // with no pattern, the block is the first statement.
    Pair<String, List<Object>> block = ModifyTranslator.translateModify(insert,
        new MetadataConnector(pgqlConn.getJdbcConnection(), "HR", "TOWNS"), new BindValueInfo(Arrays.asList("Eve")),
        QueryContext.getQueryContext(pgqlConn)).getStatements().get(0);
    // The literal 5 is written into the SQL, while the bind variable stays a ? and its value
    // travels in second.
    assertTrue(block.first.contains("VALUES(5, ?)"), block.first);
    assertEquals(Arrays.asList("Eve"), block.second);
  }

  @Test
  void modifyOptions()
  {
    ModifyContext ctx = new ModifyContext();
    PgqlUtils.setModifyOptions(ctx, null);
    // With no option string and no system property, timeout and parallel are 0 and dynamic
    // sampling is 2.
    assertEquals("0 0 2", ctx.timeout + " " + ctx.parallel + " " + ctx.dynamicSampling);
    System.setProperty("oracle.pg.rdbms.pgql.parallel", "4");
    try
    {
      PgqlUtils.setModifyOptions(ctx, null);
      assertEquals("0 4 2", ctx.timeout + " " + ctx.parallel + " " + ctx.dynamicSampling);
      PgqlUtils.setModifyOptions(ctx, "timeout=30,dynamic_sampling=6");
      // The option string sets timeout and dynamic sampling, while parallel still comes from the
      // property.
      assertEquals("30 4 6", ctx.timeout + " " + ctx.parallel + " " + ctx.dynamicSampling);
    }
    finally
    {
      // System properties are shared by the whole JVM, so the property is cleared even when an
      // assertion fails.
      System.clearProperty("oracle.pg.rdbms.pgql.parallel");
    }
  }

  @Test
  void modifyErrors() throws Exception
  {
    PgqlConnection pgqlConn = townGraph("j3errors");
    PgqlStatement stmt = pgqlConn.createStatement();
    PgqlToSqlException twoLabels = assertThrows(PgqlToSqlException.class,
        () -> stmt.execute("INSERT VERTEX v LABELS (person, town) PROPERTIES (v.id = 9)"));
    // A vertex insertion on this graph takes a single label; two make the translation fail with a
    // message that counts them.
    assertTrue(twoLabels.getMessage().contains("2 labels"), twoLabels.getMessage());

    // The parser, given the graph's schema, knows the labels; without it the translator checks them.
    String noTable = "INSERT VERTEX v LABELS (animal) PROPERTIES (v.id = 9)";
    PgqlToSqlException noLabel = assertThrows(PgqlToSqlException.class,
        () -> PgqlTranslator.translate(pgqlConn, new Pgql().parse(noTable).getGraphQuery(), noTable, null));
    assertTrue(noLabel.getMessage().contains("Label ANIMAL does not exist"), noLabel.getMessage());

    IllegalArgumentException noProperty = assertThrows(IllegalArgumentException.class,
        () -> stmt.execute("UPDATE t SET (t.age = 3) FROM MATCH (t:town)"));
    // Towns has no age column, and this is refused with IllegalArgumentException rather than
    // PgqlToSqlException.
    assertTrue(noProperty.getMessage().contains("T.AGE does not exist for table TOWNS"), noProperty.getMessage());

    // A modification that fails in the database leaves no temporary table behind for the next one.
    assertThrows(PgqlToSqlException.class, () -> stmt.execute("UPDATE p SET (p.id = 1) FROM MATCH (p:person)"));
    stmt.execute("UPDATE p SET (p.age = p.age * 2) FROM MATCH (p:person)");
    // Every age is doubled from 30, 40 and 50, which also shows that the rejected update setting
    // every id to 1 changed nothing.
    assertEquals("1:60 2:80 3:100", rows(pgqlConn, "SELECT id, age FROM people ORDER BY id"));
  }
}
