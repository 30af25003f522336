// Stand-in for the PGQL parser's IR, written from this project's callers.
package oracle.pgql.lang.ir;

public enum StatementType {
  SELECT, MODIFY, CREATE_PROPERTY_GRAPH, DROP_PROPERTY_GRAPH
}
