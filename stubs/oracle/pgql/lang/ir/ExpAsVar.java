// Stand-in for the PGQL parser's IR, written from this project's callers.
package oracle.pgql.lang.ir;

import oracle.pgql.lang.util.AbstractQueryExpressionVisitor;

/**
 * A SELECT or GROUP BY item: an expression with a name. Without AS the item is anonymous and named
 * by the property name of a property access (n.name gives NAME), else by its toString().
 */
public class ExpAsVar extends QueryVariable {

  private final QueryExpression exp;

  public ExpAsVar(QueryExpression exp, String name, boolean anonymous) {
    super(name, anonymous);
    this.exp = exp;
  }

  public QueryExpression getExp() {
    return exp;
  }

  @Override
  public VariableType getVariableType() {
    return VariableType.EXP_AS_VAR;
  }

  @Override
  public void accept(AbstractQueryExpressionVisitor visitor) {
    visitor.visit(this);
  }
}
