// Stand-in for the PGQL parser's IR, written from this project's callers.
package oracle.pgql.lang.ir;

import java.util.Objects;

/** A name with an optional schema (null when not given), e.g. HR.G or G. */
public class SchemaQualifiedName {

  private final String schemaName;
  private final String name;

  public SchemaQualifiedName(String schemaName, String name) {
    this.schemaName = schemaName;
    this.name = name;
  }

  public String getSchemaName() {
    return schemaName;
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof SchemaQualifiedName)) {
      return false;
    }
    SchemaQualifiedName other = (SchemaQualifiedName) o;
    return Objects.equals(schemaName, other.schemaName) && Objects.equals(name, other.name);
  }

  @Override
  public int hashCode() {
    return Objects.hash(schemaName, name);
  }

  @Override
  public String toString() {
    return (schemaName == null ? "" : PgqlUtils.printIdentifier(schemaName) + ".") + PgqlUtils.printIdentifier(name);
  }
}
