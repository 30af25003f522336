// Stand-in for the PGQL parser's IR, written from this project's callers.
package oracle.pgql.lang.ir;

import java.util.List;
import java.util.Set;

import oracle.pgql.lang.util.AbstractQueryExpressionVisitor;

/**
 * A variable-length path between src and dst (outer pattern vertices), VariableType.PATH.
 * Its inner pattern is one hop repeated getMinHops()..getMaxHops() times (max -1: unbounded):
 * getVertices() = [hop source, hop destination] (anonymous inner vertices), getConnections() =
 * [the hop's QueryEdge from the first to the second, direction as the path's], getConstraints()
 * = the hop's label constraints (has_label on the inner edge). Like an edge, src is the source
 * whatever the arrow. Reachability -/:L* /-> has goal REACHES and an anonymous inner edge;
 * ANY / ANY SHORTEST (a) -[e:L]->{1,3} (b) have goal ANY / SHORTEST and the inner edge carries
 * the name the user gave (usable outside the path in aggregations, e.g. COUNT(e), SUM(e.w)).
 */
public class QueryPath extends VertexPairConnection {

  public enum PathFindingGoal {
    REACHES, ANY, SHORTEST
  }

  private final List<QueryVertex> vertices;
  private List<VertexPairConnection> connections;
  private final Set<QueryExpression> constraints;
  private final long minHops;
  private final long maxHops;
  private final PathFindingGoal pathFindingGoal;

  public QueryPath(QueryVertex src, QueryVertex dst, String name, boolean anonymous, Direction direction,
      List<QueryVertex> vertices, List<VertexPairConnection> connections, Set<QueryExpression> constraints,
      long minHops, long maxHops, PathFindingGoal pathFindingGoal) {
    super(src, dst, name, anonymous, direction);
    this.vertices = vertices;
    this.connections = connections;
    this.constraints = constraints;
    this.minHops = minHops;
    this.maxHops = maxHops;
    this.pathFindingGoal = pathFindingGoal;
  }

  public List<QueryVertex> getVertices() {
    return vertices;
  }

  public List<VertexPairConnection> getConnections() {
    return connections;
  }

  public void setConnections(List<VertexPairConnection> connections) {
    this.connections = connections;
  }

  public Set<QueryExpression> getConstraints() {
    return constraints;
  }

  public long getMinHops() {
    return minHops;
  }

  /** -1 when unbounded (* , + , {n,}). */
  public long getMaxHops() {
    return maxHops;
  }

  public PathFindingGoal getPathFindingGoal() {
    return pathFindingGoal;
  }

  /** True for ANY / ANY SHORTEST: the inner variables may be named and used outside the path. */
  public boolean allowsNamedVariables() {
    return pathFindingGoal != PathFindingGoal.REACHES;
  }

  @Override
  public VariableType getVariableType() {
    return VariableType.PATH;
  }

  @Override
  public void accept(AbstractQueryExpressionVisitor visitor) {
    visitor.visit(this);
  }
}
