package oracle.pg.rdbms.pgql.pgview.translation.expression;

import oracle.pgql.lang.ir.SchemaQualifiedName;

/**
 * Deletes the rows of one table whose key, as an element id, is among the matches in the
 * temporary table.
 */
public class ElementDeletion extends TableExpression {

    private final SchemaQualifiedName tableName;
    private final String compositeKey;
    private final String alias;

    /**
     * @param compositeKey the SQL expression that gives a row's element id
     * @param alias the quoted temporary table column that holds the element ids to delete
     */
    public ElementDeletion(SchemaQualifiedName tableName, String compositeKey, String alias) {
        this.tableName = tableName;
        this.compositeKey = compositeKey;
        this.alias = alias;
    }

    @Override
    public String prettyPrint() {
        return "DELETE FROM " + new TableReference(tableName, null).prettyPrint() +
                "\nWHERE " + compositeKey + " IN (SELECT " + alias + " FROM ORA$PTT_MATCH_QUERY)";
    }
}
