// Stand-in for the PGQL parser: its checked exception, written from this project's callers.
package oracle.pgql.lang;

/** A PGQL error: a syntax error (the message names line and column), an unknown label or variable. */
public class PgqlException extends Exception {

  private static final long serialVersionUID = 1L;

  public PgqlException(String message) {
    super(message);
  }
}
