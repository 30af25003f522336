// Stand-in for the PGQL parser's IR, written from this project's callers.
package oracle.pgql.lang.ir.modify;

import java.util.List;

import oracle.pgql.lang.ir.QueryEdge;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.util.AbstractQueryExpressionVisitor;

/** INSERT EDGE e BETWEEN a AND b: the edge has src a, dst b, direction OUTGOING. */
public class EdgeInsertion extends AbstractInsertion {

  private final QueryEdge edge;

  public EdgeInsertion(QueryEdge edge, List<QueryExpression> labels, List<SetPropertyExpression> properties) {
    super(labels, properties);
    this.edge = edge;
  }

  public QueryEdge getEdge() {
    return edge;
  }

  @Override
  public InsertionType getInsertionType() {
    return InsertionType.EDGE_INSERTION;
  }

  @Override
  public void accept(AbstractQueryExpressionVisitor visitor) {
    visitor.visit(this);
  }
}
