/*
 * Renders a base table as SQL text for other expressions to embed: the quoted table name, with the
 * quoted schema and a dot in front when a schema is set, and the quoted variable name as an alias
 * when a variable is given.
 */
package oracle.pg.rdbms.pgql.pgview.translation.expression;

import oracle.pg.rdbms.pgql.PgqlUtils;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.SchemaQualifiedName;

/**
 * A base table, schema-qualified and quoted, with the PGQL variable as its alias when one is given.
 */
public class TableReference extends TableExpression {

    private final SchemaQualifiedName tableName;
    private final QueryVariable variable;

    public TableReference(SchemaQualifiedName tableName, QueryVariable variable) {
        this.tableName = tableName;
        this.variable = variable;
    }

    @Override
    public String prettyPrint() {
        String table = PgqlUtils.escapeAndEnquoteIdentifier(tableName.getName());
        if (tableName.getSchemaName() != null) {
            table = PgqlUtils.escapeAndEnquoteIdentifier(tableName.getSchemaName()) + "." + table;
        }
        // A null variable, which the deletion and update statements pass, leaves the bare table
        // with no alias.
        return variable == null ? table : table + " " + PgqlUtils.escapeAndEnquoteIdentifier(variable.getName());
    }
}
