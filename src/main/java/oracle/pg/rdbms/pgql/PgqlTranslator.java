package oracle.pg.rdbms.pgql;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.pg.rdbms.pgql.pgview.metadata.MetadataConnector;
import oracle.pg.rdbms.pgql.pgview.metadata.TranslationCache;
import oracle.pg.rdbms.pgql.pgview.translation.ModifyTranslator;
import oracle.pg.rdbms.pgql.pgview.translation.QueryTranslator;
import oracle.pg.rdbms.pgql.pgview.util.Pair;
import oracle.pgql.lang.ir.GraphQuery;
import oracle.pgql.lang.ir.QueryType;
import oracle.pgql.lang.ir.SchemaQualifiedName;
import oracle.pgql.lang.ir.modify.ModifyQuery;

/**
 * Translates parsed PGQL queries into SQL for the graph they name, and keeps the translations.
 */
public class PgqlTranslator
{
  static final TranslationCache translationCache = new TranslationCache();

  /**
   * Tells whether the graph's PG view metadata tables exist under the owner.
   */
  static boolean containsGraphMetadata(Connection conn, String graphOwner, String graphName)
  {
    return MetadataConnector.existsPgView(conn, graphOwner, graphName);
  }

  /**
   * The schema of a graph name, the connection's when the name has none or there is no name.
   */
  static String getSchema(PgqlConnection pgqlConn, SchemaQualifiedName graphName)
  {
    return graphName == null || graphName.getSchemaName() == null ? pgqlConn.getSchema() : graphName.getSchemaName();
  }

  /**
   * Translates a SELECT or modify query on the graph of its ON clause, else on the connection's
   * graph, and caches the translation under the PGQL text and options.
   */
  static PgqlSqlTrans translate(PgqlConnection pgqlConn, GraphQuery query, String pgql, String options)
  {
    SchemaQualifiedName name = query.getGraphName();
    String schemaName = getSchema(pgqlConn, name);
    String graphName = name == null ? pgqlConn.getGraph() : name.getName();

    QueryContext ctx = QueryContext.getQueryContext(pgqlConn);
    ctx.updateGraphInfo(schemaName, graphName, null);
    if (ctx.graphType != GraphType.PG_VIEWS)
    {
      throw new PgqlToSqlException("Graph " + schemaName + "." + graphName + " of type " + ctx.graphType
          + " cannot be queried here");
    }
    PgqlUtils.setQueryOptions(ctx, options);

    MetadataConnector metadataConnector = new MetadataConnector(pgqlConn.getJdbcConnection(), schemaName, graphName);
    BindValueInfo bvInfo = new BindValueInfo(Collections.emptyList());
    PgqlSqlTrans sqlTrans;
    if (query.getQueryType() == QueryType.SELECT)
    {
      String sql = bvInfo.processBindVariables(
          QueryTranslator.translateQuery(query, metadataConnector, ctx).prettyPrint(), 0);
      String wrapped = DbmsUtils.getQueryWrapper(sql, DbmsUtils.DEFAULT_PARALLEL, DbmsUtils.DEFAULT_DS).toString();
      List<Pair<String, List<Object>>> statements = new ArrayList<>();
      statements.add(new Pair<>(wrapped, bvInfo.getSqlBvList(0)));
      sqlTrans = new PgqlSqlTrans(statements);
    }
    else
    {
      // The modify options are set where the statements run (PgqlStatement.run), on cache hits too.
      sqlTrans = ModifyTranslator.translateModify((ModifyQuery) query, metadataConnector, bvInfo, ctx);
    }
    translationCache.cacheTranslation(pgqlConn, schemaName, graphName, pgql, null, options, sqlTrans, bvInfo);
    return sqlTrans;
  }
}
