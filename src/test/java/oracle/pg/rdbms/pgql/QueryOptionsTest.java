/*
 * Checks that PgqlUtils.setQueryOptions fills a QueryContext in layers. Defaults come first, then
 * system properties with the prefix oracle.pg.rdbms.pgql., then the options string.
 */
package oracle.pg.rdbms.pgql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

/**
 * Query options: defaults, then system properties, then the options string.
 */
class QueryOptionsTest
{
  @Test
  void laterSourcesOverrideEarlierOnes() throws SQLException
  {
    try (Connection conn = GraphTypeTest.connect("j8"))
    {
      QueryContext ctx = QueryContext.getQueryContext(PgqlConnection.getConnection(conn));
      // A fresh context has useRW false; the defaults applied by setQueryOptions turn it on and
      // set maxPathLen to 0.
      assertFalse(ctx.useRW);
      PgqlUtils.setQueryOptions(ctx, null);
      assertTrue(ctx.useRW);
      assertEquals(0, ctx.maxPathLen);

      System.setProperty("oracle.pg.rdbms.pgql.maxPathLen", "4");
      System.setProperty("oracle.pg.rdbms.pgql.useIso", "yes");
      try
      {
        PgqlUtils.setQueryOptions(ctx, null);
        assertEquals(4, ctx.maxPathLen);
        // The property value "yes" does not switch useIso on.
        assertFalse(ctx.useIso);

        // Options are comma-separated name=value pairs using T and F. A bare name such as
        // ALL_EDGE_HASH sets its flag. Here 7 overrides the property's 4.
        PgqlUtils.setQueryOptions(ctx, "max_path_len=7,USE_RW=F,use_iso=T,ALL_EDGE_HASH");
        assertEquals(7, ctx.maxPathLen);
        assertFalse(ctx.useRW);
        // Options match in any case.
        assertTrue(ctx.useIso);
        assertTrue(ctx.allEdgeHash);
      }
      finally
      {
        // The properties are cleared in finally so that later tests in the same JVM do not see
        // them.
        System.clearProperty("oracle.pg.rdbms.pgql.maxPathLen");
        System.clearProperty("oracle.pg.rdbms.pgql.useIso");
      }
    }
  }
}
