// Stand-in for the PGQL parser's IR, written from this project's callers.
package oracle.pgql.lang.ir;

import java.util.Set;

import oracle.pgql.lang.util.AbstractQueryExpressionVisitor;

/**
 * The MATCH patterns: vertices (all outer vertices, including edge and path endpoints), connections
 * (edges and paths), and constraints (one has_label call or OR of them per labelled element, then
 * the WHERE clause split at top-level ANDs). The sets are mutable LinkedHashSets.
 */
public class GraphPattern {

  private final Set<QueryVertex> vertices;
  private Set<VertexPairConnection> connections;
  private final Set<QueryExpression> constraints;

  public GraphPattern(Set<QueryVertex> vertices, Set<VertexPairConnection> connections,
      Set<QueryExpression> constraints) {
    this.vertices = vertices;
    this.connections = connections;
    this.constraints = constraints;
  }

  public Set<QueryVertex> getVertices() {
    return vertices;
  }

  public Set<VertexPairConnection> getConnections() {
    return connections;
  }

  public void setConnections(Set<VertexPairConnection> connections) {
    this.connections = connections;
  }

  public Set<QueryExpression> getConstraints() {
    return constraints;
  }

  public void accept(AbstractQueryExpressionVisitor visitor) {
    visitor.visit(this);
  }
}
