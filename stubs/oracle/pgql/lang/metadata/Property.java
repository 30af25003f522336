// Stand-in for the PGQL parser's metadata SPI, written from this project's callers.
package oracle.pgql.lang.metadata;

/** A property of a label with its type name (e.g. "UNKNOWN"). */
public class Property {

  private final String name;
  private final String type;

  public Property(String name, String type) {
    this.name = name;
    this.type = type;
  }

  public String getName() {
    return name;
  }

  public String getType() {
    return type;
  }
}
