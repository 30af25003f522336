// Stand-in for the PGQL parser's IR, written from this project's callers.
package oracle.pgql.lang.ir;

public enum QueryType {
  SELECT, MODIFY
}
