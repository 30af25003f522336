// Stand-in for the PGQL parser's DDL IR, written from this project's callers.
package oracle.pgql.lang.ddl.propertygraph;

import java.util.List;

import oracle.pgql.lang.ir.SchemaQualifiedName;
import oracle.pgql.lang.ir.Statement;
import oracle.pgql.lang.ir.StatementType;

/** CREATE PROPERTY GRAPH g VERTEX TABLES (...) [EDGE TABLES (...)] [OPTIONS (...)]. */
public class CreatePropertyGraph implements Statement {

  private final SchemaQualifiedName graphName;
  private final List<VertexTable> vertexTables;
  private final List<EdgeTable> edgeTables;
  private final List<String> options;

  public CreatePropertyGraph(SchemaQualifiedName graphName, List<VertexTable> vertexTables,
      List<EdgeTable> edgeTables, List<String> options) {
    this.graphName = graphName;
    this.vertexTables = vertexTables;
    this.edgeTables = edgeTables;
    this.options = options;
  }

  public SchemaQualifiedName getGraphName() {
    return graphName;
  }

  public List<VertexTable> getVertexTables() {
    return vertexTables;
  }

  /** Empty when there is no EDGE TABLES clause. */
  public List<EdgeTable> getEdgeTables() {
    return edgeTables;
  }

  /** The OPTIONS words upper case, e.g. [PG_VIEW]; empty when none. */
  public List<String> getOptions() {
    return options;
  }

  @Override
  public StatementType getStatementType() {
    return StatementType.CREATE_PROPERTY_GRAPH;
  }
}
