package oracle.pg.rdbms.pgql;

/**
 * Unchecked failure of a PGQL to SQL translation or of the SQL it runs.
 */
public class PgqlToSqlException extends RuntimeException
{
  public PgqlToSqlException(String message)
  {
    super(message);
  }

  public PgqlToSqlException(Throwable cause)
  {
    super(cause);
  }
}
