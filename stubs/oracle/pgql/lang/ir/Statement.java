// Stand-in for the PGQL parser's IR, written from this project's callers.
package oracle.pgql.lang.ir;

/** A parsed statement: a query (SELECT or modify) or a DDL statement. */
public interface Statement {

  StatementType getStatementType();
}
