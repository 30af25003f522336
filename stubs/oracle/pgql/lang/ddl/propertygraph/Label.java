// Stand-in for the PGQL parser's DDL IR, written from this project's callers.
package oracle.pgql.lang.ddl.propertygraph;

import java.util.List;

/**
 * A label of an element table with its properties, one of:
 * PROPERTIES ARE ALL COLUMNS [EXCEPT (cols)] (also the default when no property clause is given):
 * isAllColumns() true, getProperties() null, getExceptColumns() the EXCEPT list (empty when none);
 * PROPERTIES (col [AS name], ...): getProperties() that list; NO PROPERTIES: an empty list.
 */
public class Label {

  private final String name;
  private final boolean allColumns;
  private final List<String> exceptColumns;
  private final List<Property> properties;

  public Label(String name, boolean allColumns, List<String> exceptColumns, List<Property> properties) {
    this.name = name;
    this.allColumns = allColumns;
    this.exceptColumns = exceptColumns;
    this.properties = properties;
  }

  public String getName() {
    return name;
  }

  public boolean isAllColumns() {
    return allColumns;
  }

  public List<String> getExceptColumns() {
    return exceptColumns;
  }

  /** Null when isAllColumns(). */
  public List<Property> getProperties() {
    return properties;
  }
}
