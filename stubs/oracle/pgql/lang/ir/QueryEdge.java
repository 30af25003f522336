// Stand-in for the PGQL parser's IR, written from this project's callers.
package oracle.pgql.lang.ir;

import oracle.pgql.lang.util.AbstractQueryExpressionVisitor;

/** An edge: -[e]-> OUTGOING, <-[e]- INCOMING (src is the right-hand vertex), -[e]- ANY. */
public class QueryEdge extends VertexPairConnection {

  public QueryEdge(QueryVertex src, QueryVertex dst, String name, boolean anonymous, Direction direction) {
    super(src, dst, name, anonymous, direction);
  }

  /** direction != ANY */
  public boolean isDirected() {
    return getDirection() != Direction.ANY;
  }

  @Override
  public VariableType getVariableType() {
    return VariableType.EDGE;
  }

  @Override
  public void accept(AbstractQueryExpressionVisitor visitor) {
    visitor.visit(this);
  }
}
