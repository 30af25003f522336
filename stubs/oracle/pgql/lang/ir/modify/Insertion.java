// Stand-in for the PGQL parser's IR, written from this project's callers.
package oracle.pgql.lang.ir.modify;

import oracle.pgql.lang.util.AbstractQueryExpressionVisitor;

public interface Insertion {

  InsertionType getInsertionType();

  void accept(AbstractQueryExpressionVisitor visitor);
}
