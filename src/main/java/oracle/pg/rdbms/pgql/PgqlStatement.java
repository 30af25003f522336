package oracle.pg.rdbms.pgql;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.List;

import oracle.pg.rdbms.pgql.pgview.PgViewModifyTrans;
import oracle.pg.rdbms.pgql.pgview.metadata.MetadataConnector;
import oracle.pg.rdbms.pgql.pgview.util.Pair;
import oracle.pgql.lang.Pgql;
import oracle.pgql.lang.PgqlException;
import oracle.pgql.lang.PgqlResult;
import oracle.pgql.lang.ddl.propertygraph.CreatePropertyGraph;
import oracle.pgql.lang.ddl.propertygraph.DropPropertyGraph;
import oracle.pgql.lang.ir.SchemaQualifiedName;

/**
 * Runs PGQL statements on the graphs of a PgqlConnection: CREATE and DROP PROPERTY GRAPH for PG
 * view graphs, SELECT, whose rows getResultSet gives, and INSERT, UPDATE and DELETE.
 */
public class PgqlStatement
{
  private static final String FILL_PTT = "INSERT /*+ ";

  private final PgqlConnection pgqlConn;
  private PreparedStatement sqlStmt;
  private ResultSet resultSet;

  PgqlStatement(PgqlConnection pgqlConn)
  {
    this.pgqlConn = pgqlConn;
  }

  /**
   * @return true when the statement is a query, whose rows getResultSet gives
   */
  public boolean execute(String pgql) throws PgqlException
  {
    return execute(pgql, null);
  }

  /**
   * @param options flags and values that control the translation, e.g. "MAX_PATH_LEN=3"
   * @return true when the statement is a query, whose rows getResultSet gives
   */
  public boolean execute(String pgql, String options) throws PgqlException
  {
    close();
    PgqlSqlTrans sqlTrans;
    if (PgqlTranslator.translationCache.containsTranslation(pgqlConn, pgql, null, options))
    {
      sqlTrans = PgqlTranslator.translationCache.getTranslation(pgqlConn, pgql, null, options).first;
    }
    else
    {
      PgqlResult result = new Pgql().parse(pgql, new MetadataProvider(pgqlConn));
      switch (result.getStatementType())
      {
      case CREATE_PROPERTY_GRAPH:
        CreatePropertyGraph createGraph = (CreatePropertyGraph) result.getStatement();
        if (!createGraph.getOptions().contains("PG_VIEW"))
        {
          throw new PgqlException("Only PG view graphs can be created: add OPTIONS (PG_VIEW)");
        }
        MetadataConnector.createPgView(pgqlConn.getJdbcConnection(),
            PgqlTranslator.getSchema(pgqlConn, createGraph.getGraphName()), createGraph);
        return false;
      case DROP_PROPERTY_GRAPH:
        SchemaQualifiedName graphName = ((DropPropertyGraph) result.getStatement()).getGraphName();
        String schemaName = PgqlTranslator.getSchema(pgqlConn, graphName);
        Connection conn = pgqlConn.getJdbcConnection();
        MetadataConnector.dropPgView(conn, schemaName, graphName.getName());
        PgqlTranslator.translationCache.deleteGraphTranslations(conn, schemaName, graphName.getName());
        return false;
      default:
        sqlTrans = PgqlTranslator.translate(pgqlConn, result.getGraphQuery(), pgql, options);
      }
    }
    return run(sqlTrans, options);
  }

  /**
   * A query's single statement is kept open for its rows; a modification's statements run in order,
   * with the options of setModifyOptions: each statement's timeout, and the hints of the statement
   * that fills the temporary table of matches. An insertion block ends with "? := cnt;", an out
   * parameter after its bind values.
   */
  private boolean run(PgqlSqlTrans sqlTrans, String options)
  {
    ModifyContext modifyCtx = null;
    if (sqlTrans instanceof PgViewModifyTrans)
    {
      modifyCtx = new ModifyContext();
      PgqlUtils.setModifyOptions(modifyCtx, options);
    }
    try
    {
      for (Pair<String, List<Object>> statement : sqlTrans.getStatements())
      {
        String sql = statement.first;
        if (modifyCtx == null)
        {
          sqlStmt = pgqlConn.getJdbcConnection().prepareStatement(sql);
          DbmsUtils.setBindValues(sqlStmt, statement.second);
          resultSet = sqlStmt.executeQuery();
          return true;
        }
        if (sql.startsWith(FILL_PTT))
        {
          sql = FILL_PTT + DbmsUtils.buildHint(DbmsUtils.getParallelSafeValueForPTT(modifyCtx.parallel,
              statement.second), modifyCtx.dynamicSampling, false, false) + sql.substring(FILL_PTT.length());
        }
        boolean block = sql.startsWith("DECLARE");
        sqlStmt = block ? pgqlConn.getJdbcConnection().prepareCall(sql) : pgqlConn.getJdbcConnection().prepareStatement(sql);
        DbmsUtils.setBindValues(sqlStmt, statement.second);
        if (block)
        {
          ((CallableStatement) sqlStmt).registerOutParameter(statement.second.size() + 1, Types.NUMERIC);
        }
        sqlStmt.setQueryTimeout(modifyCtx.timeout);
        sqlStmt.execute();
        close();
      }
      return false;
    }
    catch (SQLException ex)
    {
      // A failed modification drops its temporary table of matches, else the next one could not
      // create it again in this session.
      List<Pair<String, List<Object>>> statements = sqlTrans.getStatements();
      Pair<String, List<Object>> last = statements.get(statements.size() - 1);
      if (modifyCtx != null && last.first.startsWith("DROP TABLE"))
      {
        try (Statement drop = pgqlConn.getJdbcConnection().createStatement())
        {
          drop.execute(last.first);
        }
        catch (SQLException dropEx)
        {
          ex.addSuppressed(dropEx);
        }
      }
      throw new PgqlToSqlException(ex);
    }
  }

  /**
   * The rows of the last query, with columns named by its select aliases.
   */
  public ResultSet getResultSet()
  {
    return resultSet;
  }

  public void close()
  {
    DbmsUtils.quietlyCloseResultSetAndStmt(resultSet, sqlStmt);
    resultSet = null;
    sqlStmt = null;
  }
}
