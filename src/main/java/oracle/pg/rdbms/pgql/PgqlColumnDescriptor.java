package oracle.pg.rdbms.pgql;

/**
 * Describes one column of a PGQL result: its name, its kind and the SQL column where its type
 * code starts.
 */
public class PgqlColumnDescriptor
{
  public enum Type
  {
    VERTEX, EDGE, VALUE
  }

  private final String colName;
  private final Type colType;
  private final int sqlOffset;

  public PgqlColumnDescriptor(String colName, Type colType, int sqlOffset)
  {
    this.colName = colName;
    this.colType = colType;
    this.sqlOffset = sqlOffset;
  }

  public String getColName()
  {
    return colName;
  }

  public Type getColType()
  {
    return colType;
  }

  public int getSqlOffset()
  {
    return sqlOffset;
  }
}
