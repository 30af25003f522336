// Stand-in for the PGQL parser's DDL IR, written from this project's callers.
package oracle.pgql.lang.ddl.propertygraph;

/** col [AS name]: the column and the property name (the column name when no AS). */
public class Property {

  private final String columnName;
  private final String propertyName;

  public Property(String columnName, String propertyName) {
    this.columnName = columnName;
    this.propertyName = propertyName;
  }

  public String getColumnName() {
    return columnName;
  }

  public String getPropertyName() {
    return propertyName;
  }
}
