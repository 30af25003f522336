package oracle.pg.rdbms.pgql;

import java.util.List;

import oracle.pg.rdbms.pgql.pgview.util.Pair;

/**
 * The SQL translation of one PGQL statement: the SQL statements to run in order, each with its
 * bind values.
 */
public class PgqlSqlTrans
{
  private final List<Pair<String, List<Object>>> statements;

  public PgqlSqlTrans(List<Pair<String, List<Object>>> statements)
  {
    this.statements = statements;
  }

  public List<Pair<String, List<Object>>> getStatements()
  {
    return statements;
  }
}
