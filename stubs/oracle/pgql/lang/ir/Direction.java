// Stand-in for the PGQL parser's IR, written from this project's callers.
package oracle.pgql.lang.ir;

/** The arrow of an edge or path as written; src/dst are always the edge's source and destination. */
public enum Direction {
  OUTGOING, INCOMING, ANY
}
