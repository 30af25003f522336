/*
 * Checks the SQL helpers of DbmsUtils and PgqlUtils, some as pure string functions and some
 * against a test database reached through GraphTypeTest.connect. One test reads result elements
 * out of a row of grouped columns; the other covers quoting, hints, query wrapping, long literals,
 * bind values and facts about the connection.
 */
package oracle.pg.rdbms.pgql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;

import oracle.pgql.lang.PgqlException;

import org.junit.jupiter.api.Test;

/**
 * SQL and result helpers.
 */
class DbmsUtilsTest
{
  @Test
  void resultElementsFollowTheTypeCode() throws Exception
  {
    try (Connection conn = GraphTypeTest.connect("j9");
        PreparedStatement ps = conn.prepareStatement(
            "SELECT 2 AS T, CAST(NULL AS VARCHAR2(10)) AS S, 42 AS N, CAST(NULL AS TIMESTAMP) AS D, "
                + "6 AS T2, 'Y' AS S2, CAST(NULL AS NUMBER) AS N2, CAST(NULL AS TIMESTAMP) AS D2, "
                + "99 AS T3 FROM SYS.DUAL");
        ResultSet rs = ps.executeQuery())
    {
      rs.next();
      // The select lays out groups of four columns that start at 1, 5 and 9; the descriptor's
      // index 1 points at the first group, from which 42 is read.
      PgqlResultElement num = DbmsUtils.getPgqlResultElement(rs,
          new PgqlColumnDescriptor("n", PgqlColumnDescriptor.Type.VALUE, 1));
      assertEquals(42, num.getValue());
      assertEquals("n", num.getVarName());
      assertEquals(Boolean.TRUE, DbmsUtils.readObjFromResultSet(rs, 5));
      // The group at column 9 starts with 99, which the reader rejects with a PgqlException.
      assertThrows(PgqlException.class, () -> DbmsUtils.readObjFromResultSet(rs, 9));
      // A VERTEX descriptor is refused here, even though the same column yields a plain value.
      assertThrows(PgqlException.class, () -> DbmsUtils.getPgqlResultElement(rs,
          new PgqlColumnDescriptor("v", PgqlColumnDescriptor.Type.VERTEX, 1)));
    }
  }

  @Test
  void sqlTextHelpers() throws SQLException
  {
    assertEquals("n'it''s'", DbmsUtils.escapeAndEnquoteLiteral("it's"));
    assertEquals("parallel(4) append dynamic_sampling(3) ", DbmsUtils.buildHint(4, 3, true, false));
    assertEquals("a\tb\\", PgqlUtils.unescapePgqlString("a\\tb\\\\"));
    assertThrows(PgqlToSqlException.class, () -> PgqlUtils.unescapePgqlString("a\\'"));
    // The embedded double quote is dropped rather than doubled.
    assertEquals("\"ab\"", PgqlUtils.escapeAndEnquoteIdentifier("a\"b"));
    // With one bind value present, the requested degree 8 comes back as 1.
    assertEquals(1, DbmsUtils.getParallelSafeValueForPTT(8, Arrays.asList((Object) 1)));

    String query = "WITH FUNCTION shortest_path_function RETURN NUMBER IS BEGIN RETURN 1; END;\n"
        + "END shortest_path_function;\nSELECT 1 FROM SYS.DUAL";
    assertTrue(DbmsUtils.hasWithClause(query));
    // Only the final SELECT is wrapped, so the WITH FUNCTION block stays in front; the limit 5
    // becomes ROWNUM <= 5, and a parallel(2) hint is added.
    assertEquals("WITH FUNCTION shortest_path_function RETURN NUMBER IS BEGIN RETURN 1; END;\n"
        + "END shortest_path_function;\nSELECT /*+ parallel(2) */ * FROM(SELECT 1 FROM SYS.DUAL)\nWHERE ROWNUM <= 5",
        DbmsUtils.getQueryWrapper(query, 5, 2, 2).toString());

    try (Connection conn = GraphTypeTest.connect("j9sql"))
    {
      // 8000 characters go as three to_clob pieces that the database joins again.
      String longString = "x'".repeat(4000);
      // Each repeated unit holds a single quote, so the pieces must escape it for LENGTH to still
      // count 8000.
      try (PreparedStatement ps = conn.prepareStatement(
          "SELECT LENGTH(" + DbmsUtils.splitClobInChunks(longString) + ") FROM SYS.DUAL");
          ResultSet rs = ps.executeQuery())
      {
        rs.next();
        assertEquals(8000, rs.getInt(1));
      }
      try (PreparedStatement ps = conn.prepareStatement("SELECT ?, ?, ? FROM SYS.DUAL"))
      {
        Timestamp ts = Timestamp.valueOf("2020-01-02 03:04:05");
        DbmsUtils.setBindValues(ps, Arrays.asList("a", 7L, ts));
        try (ResultSet rs = ps.executeQuery())
        {
          rs.next();
          assertEquals("a", rs.getString(1));
          assertEquals(7L, rs.getLong(2));
          assertEquals(ts, rs.getTimestamp(3));
        }
        // An element of a type the method does not handle, such as a plain Object, makes
        // setBindValues throw SQLException.
        assertThrows(SQLException.class, () -> DbmsUtils.setBindValues(ps, Arrays.asList(new Object())));
      }
      assertEquals("\"hr\"", DbmsUtils.sanitizeGraphOwner(conn, "hr"));
      // These expect the test database to have no OPG patch and an extended maximum string size.
      assertEquals(DbmsUtils.OPG_PATCH_NOT_INSTALLED, DbmsUtils.getOpgVersion(conn));
      assertTrue(DbmsUtils.isMaxStringSizeExtended(conn));
    }
  }
}
