// Stand-in for the PGQL parser's IR, written from this project's callers.
package oracle.pgql.lang.ir.modify;

public enum InsertionType {
  VERTEX_INSERTION, EDGE_INSERTION
}
