package oracle.pg.rdbms.pgql;

/**
 * One value of a PGQL result row.
 */
public interface PgqlResultElement
{
  String getVarName();

  Object getValue();
}
