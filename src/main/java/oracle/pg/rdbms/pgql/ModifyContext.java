package oracle.pg.rdbms.pgql;

/**
 * Options of a modify query, read where its statements run: the query timeout of each statement,
 * and the hints of the statement that fills the temporary table of matches.
 */
public class ModifyContext
{
  public int timeout;         // query timeout in seconds of each statement, 0 for none

  public int parallel;        // parallel degree of the fill statement, 0 for no hint

  public int dynamicSampling; // dynamic sampling level of the fill statement, 2 for no hint

  public ModifyContext()
  {
    resetOptions();
  }

  void resetOptions()
  {
    this.timeout = DbmsUtils.DEFAULT_TIMEOUT;
    this.parallel = DbmsUtils.DEFAULT_PARALLEL;
    this.dynamicSampling = DbmsUtils.DEFAULT_DS;
  }

  void setOptionsFromSystemProperties()
  {
    this.timeout = PgqlUtils.extractIntProperty("oracle.pg.rdbms.pgql.timeout", this.timeout);
    this.parallel = PgqlUtils.extractIntProperty("oracle.pg.rdbms.pgql.parallel", this.parallel);
    this.dynamicSampling = PgqlUtils.extractIntProperty("oracle.pg.rdbms.pgql.dynamicSampling", this.dynamicSampling);
  }

  /**
   * @param options the upper-cased options string, e.g. "TIMEOUT=30,PARALLEL=4,DYNAMIC_SAMPLING=6"
   */
  void setOptionsFromString(String options)
  {
    this.timeout = PgqlUtils.extractIntOptionValue(options, "TIMEOUT=", this.timeout);
    this.parallel = PgqlUtils.extractIntOptionValue(options, "PARALLEL=", this.parallel);
    this.dynamicSampling = PgqlUtils.extractIntOptionValue(options, "DYNAMIC_SAMPLING=", this.dynamicSampling);
  }

  @Override
  public String toString()
  {
    StringBuffer s = new StringBuffer("");
    s.append("        timeout=[").append(this.timeout).append("]").append("\n");
    s.append("       parallel=[").append(this.parallel).append("]").append("\n");
    s.append("dynamicSampling=[").append(this.dynamicSampling).append("]").append("\n");
    return s.toString();
  }
}
