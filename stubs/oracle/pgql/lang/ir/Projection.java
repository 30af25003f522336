// Stand-in for the PGQL parser's IR, written from this project's callers.
package oracle.pgql.lang.ir;

import java.util.List;

import oracle.pgql.lang.util.AbstractQueryExpressionVisitor;

/** The SELECT list. SELECT * gives a VarRef for each named vertex and edge of the pattern. */
public class Projection {

  private final boolean distinct;
  private final List<ExpAsVar> elements;

  public Projection(boolean distinct, List<ExpAsVar> elements) {
    this.distinct = distinct;
    this.elements = elements;
  }

  public boolean isDistinct() {
    return distinct;
  }

  public List<ExpAsVar> getElements() {
    return elements;
  }

  public void accept(AbstractQueryExpressionVisitor visitor) {
    visitor.visit(this);
  }
}
