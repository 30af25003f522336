/*
 * Holds one result value together with its variable name, its column kind and a numeric type code;
 * the PgqlResultElement interface gives out only the name and the value.
 */
package oracle.pg.rdbms.pgql;

/**
 * A PGQL result value with its column kind and type code.
 */
public class PgqlResultElementImpl implements PgqlResultElement
{
  private final PgqlColumnDescriptor.Type elementType;
  private final int valueType;
  private final String varName;
  private final Object value;

  public PgqlResultElementImpl(PgqlColumnDescriptor.Type elementType, int valueType, String varName, Object value)
  {
    this.elementType = elementType;
    this.valueType = valueType;
    this.varName = varName;
    this.value = value;
  }

  @Override
  public String getVarName()
  {
    return varName;
  }

  @Override
  public Object getValue()
  {
    return value;
  }

}
