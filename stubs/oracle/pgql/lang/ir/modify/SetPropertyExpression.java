// Stand-in for the PGQL parser's IR, written from this project's callers.
package oracle.pgql.lang.ir.modify;

import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.util.AbstractQueryExpressionVisitor;

/** v.p = exp, in PROPERTIES (...) of an insertion or SET (...) of an update. */
public class SetPropertyExpression {

  private final QueryExpression.PropertyAccess propertyAccess;
  public QueryExpression valueExpression;

  public SetPropertyExpression(QueryExpression.PropertyAccess propertyAccess, QueryExpression valueExpression) {
    this.propertyAccess = propertyAccess;
    this.valueExpression = valueExpression;
  }

  public QueryExpression.PropertyAccess getPropertyAccess() {
    return propertyAccess;
  }

  public QueryExpression getValueExpression() {
    return valueExpression;
  }

  public void accept(AbstractQueryExpressionVisitor visitor) {
    visitor.visit(this);
  }
}
