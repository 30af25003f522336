// Stand-in for the PGQL parser's IR, written from this project's callers.
package oracle.pgql.lang.ir.modify;

import oracle.pgql.lang.util.AbstractQueryExpressionVisitor;

/** An INSERT, UPDATE or DELETE clause of a modify query. */
public interface Modification {

  void accept(AbstractQueryExpressionVisitor visitor);
}
