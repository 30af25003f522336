package oracle.pg.rdbms.pgql;

/**
 * Options of a modify query.
 */
public class ModifyContext
{
  void resetOptions()
  {
    throw new UnsupportedOperationException("not yet");
  }

  void setOptionsFromSystemProperties()
  {
    throw new UnsupportedOperationException("not yet");
  }

  void setOptionsFromString(String options)
  {
    throw new UnsupportedOperationException("not yet");
  }
}
