// Stand-in for the PGQL parser's DDL IR, written from this project's callers.
package oracle.pgql.lang.ddl.propertygraph;

import java.util.List;

import oracle.pgql.lang.ir.SchemaQualifiedName;

/**
 * An edge table: SOURCE [KEY (cols) REFERENCES] alias, DESTINATION [KEY (cols) REFERENCES] alias.
 * The source/destination keys are null when the short form (no KEY) is used.
 */
public class EdgeTable extends ElementTable {

  private final VertexTable sourceVertexTable;
  private final List<String> sourceKey;
  private final VertexTable destinationVertexTable;
  private final List<String> destinationKey;

  public EdgeTable(SchemaQualifiedName tableName, String tableAlias, List<String> key, List<Label> labels,
      VertexTable sourceVertexTable, List<String> sourceKey, VertexTable destinationVertexTable,
      List<String> destinationKey) {
    super(tableName, tableAlias, key, labels);
    this.sourceVertexTable = sourceVertexTable;
    this.sourceKey = sourceKey;
    this.destinationVertexTable = destinationVertexTable;
    this.destinationKey = destinationKey;
  }

  public VertexTable getSourceVertexTable() {
    return sourceVertexTable;
  }

  public List<String> getSourceKey() {
    return sourceKey;
  }

  public VertexTable getDestinationVertexTable() {
    return destinationVertexTable;
  }

  public List<String> getDestinationKey() {
    return destinationKey;
  }
}
