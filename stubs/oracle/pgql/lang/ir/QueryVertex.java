// Stand-in for the PGQL parser's IR, written from this project's callers.
package oracle.pgql.lang.ir;

import oracle.pgql.lang.util.AbstractQueryExpressionVisitor;

public class QueryVertex extends QueryVariable {

  public QueryVertex(String name, boolean anonymous) {
    super(name, anonymous);
  }

  @Override
  public VariableType getVariableType() {
    return VariableType.VERTEX;
  }

  @Override
  public void accept(AbstractQueryExpressionVisitor visitor) {
    visitor.visit(this);
  }
}
