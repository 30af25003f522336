// Stand-in for the PGQL parser's DDL IR, written from this project's callers.
package oracle.pgql.lang.ddl.propertygraph;

import oracle.pgql.lang.ir.SchemaQualifiedName;
import oracle.pgql.lang.ir.Statement;
import oracle.pgql.lang.ir.StatementType;

/** DROP PROPERTY GRAPH g. */
public class DropPropertyGraph implements Statement {

  private final SchemaQualifiedName graphName;

  public DropPropertyGraph(SchemaQualifiedName graphName) {
    this.graphName = graphName;
  }

  public SchemaQualifiedName getGraphName() {
    return graphName;
  }

  @Override
  public StatementType getStatementType() {
    return StatementType.DROP_PROPERTY_GRAPH;
  }
}
