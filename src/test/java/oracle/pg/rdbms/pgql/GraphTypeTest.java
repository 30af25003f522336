/*
 * Checks how a graph's type is found from the tables in its schema, and the table names that
 * QueryContext and the helpers build from a graph name. connect takes the database name to use,
 * and each test passes its own.
 */
package oracle.pg.rdbms.pgql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/**
 * Graph type and table names.
 */
class GraphTypeTest
{
  static Connection connect(String db) throws SQLException
  {
    return DriverManager.getConnection("jdbc:oracle:thin:@//localhost:1521/" + db, "hr", "hr");
  }

  @Test
  void graphTypeFollowsTheTablesThatExist() throws SQLException
  {
    try (Connection conn = connect("j7"); Statement stmt = conn.createStatement())
    {
      // A table with the VT$ suffix marks SCH as a PG schema graph and one with ELEM_TABLE$ marks
      // VIEWG as a PG view graph; NONE has neither, so its type is null.
      stmt.execute("CREATE TABLE \"SCHVT$\" (VID NUMBER)");
      stmt.execute("CREATE TABLE \"SCHGE$\" (EID NUMBER)");
      stmt.execute("CREATE TABLE \"VIEWG_ELEM_TABLE$\" (ET_NAME VARCHAR2(128))");

      assertEquals(GraphType.PG_SCHEMA, PgqlUtils.getGraphType(conn, "HR", "SCH"));
      assertEquals(GraphType.PG_VIEWS, PgqlUtils.getGraphType(conn, "HR", "VIEWG"));
      assertNull(PgqlUtils.getGraphType(conn, "HR", "NONE"));
      // The lower-case graph name still finds both SCH tables.
      assertEquals(2, PgqlUtils.countPgSchemaTables(conn, "HR", "sch"));

      QueryContext ctx = QueryContext.getQueryContext(PgqlConnection.getConnection(conn));
      ctx.updateGraphInfo("HR", "SCH", null);
      // For a schema graph all four names come from the graph name and a suffix, including the GT$
      // and VD$ tables, which were never created.
      assertEquals("\"HR\".SCHVT$", ctx.vtTab);
      assertEquals("\"HR\".SCHGE$", ctx.geTab);
      assertEquals("\"HR\".SCHGT$", ctx.gtTab);
      assertEquals("\"HR\".SCHVD$", ctx.vdTab);
      ctx.updateGraphInfo("HR", "VIEWG", null);
      // For a view graph the vertex table name is cleared.
      assertNull(ctx.vtTab);
      assertThrows(PgqlToSqlException.class, () -> ctx.updateGraphInfo("HR", "NONE", null));

      // This overload takes the table names as given and leaves graphName unset.
      QueryContext old = QueryContext.getQueryContext(conn, "G", "HR", "GE", "GT", "VT", "VD");
      assertEquals("G", old.pgqlConn.getGraph());
      assertEquals("VT", old.vtTab);
      assertNull(old.graphName);

      assertThrows(PgqlToSqlException.class, () -> PgqlUtils.getEdgeTabName(conn, "HR", "a b"));
      assertEquals("\"ORA$PTT_G$SHORTEST\"", PgqlUtils.getTemporaryTabName(conn, "g", "shortest"));
      assertEquals("\"hr\".\"GVT$\"", DbmsUtils.getTableForSuffix(conn, "hr", "G", "VT$"));
    }
  }
}
