// Stand-in for the PGQL parser: the result of a parse, written from this project's callers.
package oracle.pgql.lang;

import oracle.pgql.lang.ir.GraphQuery;
import oracle.pgql.lang.ir.Statement;
import oracle.pgql.lang.ir.StatementType;

public class PgqlResult {

  private final Statement statement;

  public PgqlResult(Statement statement) {
    this.statement = statement;
  }

  /** A SelectQuery, ModifyQuery, CreatePropertyGraph or DropPropertyGraph. */
  public Statement getStatement() {
    return statement;
  }

  public StatementType getStatementType() {
    return statement.getStatementType();
  }

  /** The query for SELECT and MODIFY, else null. */
  public GraphQuery getGraphQuery() {
    return statement instanceof GraphQuery ? (GraphQuery) statement : null;
  }
}
