// Stand-in for the PGQL parser's IR, written from this project's callers.
package oracle.pgql.lang.ir.modify;

import java.util.List;

import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.util.AbstractQueryExpressionVisitor;

/** v SET (v.p = exp, ...); the element is a VarRef to a pattern variable. */
public class Update {

  private final QueryExpression.VarRef element;
  private final List<SetPropertyExpression> setPropertyExpressions;

  public Update(QueryExpression.VarRef element, List<SetPropertyExpression> setPropertyExpressions) {
    this.element = element;
    this.setPropertyExpressions = setPropertyExpressions;
  }

  public QueryExpression.VarRef getElement() {
    return element;
  }

  public List<SetPropertyExpression> getSetPropertyExpressions() {
    return setPropertyExpressions;
  }

  public void accept(AbstractQueryExpressionVisitor visitor) {
    visitor.visit(this);
  }
}
