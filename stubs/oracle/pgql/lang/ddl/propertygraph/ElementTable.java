// Stand-in for the PGQL parser's DDL IR, written from this project's callers.
package oracle.pgql.lang.ddl.propertygraph;

import java.util.List;

import oracle.pgql.lang.ir.SchemaQualifiedName;

/**
 * A vertex or edge table of CREATE PROPERTY GRAPH: the base table, its alias (default: the table
 * name without schema), the KEY columns (null when not given) and the labels (at least one; default
 * one label named as the alias with all columns as properties).
 */
public abstract class ElementTable {

  private final SchemaQualifiedName tableName;
  private final String tableAlias;
  private final List<String> key;
  private final List<Label> labels;

  protected ElementTable(SchemaQualifiedName tableName, String tableAlias, List<String> key, List<Label> labels) {
    this.tableName = tableName;
    this.tableAlias = tableAlias;
    this.key = key;
    this.labels = labels;
  }

  public SchemaQualifiedName getTableName() {
    return tableName;
  }

  public String getTableAlias() {
    return tableAlias;
  }

  /** Key column names, null when no KEY clause is given. */
  public List<String> getKey() {
    return key;
  }

  public List<Label> getLabels() {
    return labels;
  }
}
