package oracle.pg.rdbms.pgql;

import oracle.pgql.lang.PgqlException;

/**
 * Runs PGQL statements on the graphs of a PgqlConnection.
 */
public class PgqlStatement
{
  private final PgqlConnection pgqlConn;

  PgqlStatement(PgqlConnection pgqlConn)
  {
    this.pgqlConn = pgqlConn;
  }

  public boolean execute(String pgql) throws PgqlException
  {
    throw new UnsupportedOperationException("not yet");
  }

  public void close() throws PgqlException
  {
    throw new UnsupportedOperationException("not yet");
  }
}
