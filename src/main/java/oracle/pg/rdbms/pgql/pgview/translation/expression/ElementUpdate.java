package oracle.pg.rdbms.pgql.pgview.translation.expression;

import java.util.ArrayList;
import java.util.List;

import oracle.pgql.lang.ir.SchemaQualifiedName;

/**
 * Updates the rows of one table whose element id is among the matches in the temporary table,
 * setting each column from the temporary table's column that holds its new value.
 */
public class ElementUpdate extends TableExpression {

    private final SchemaQualifiedName tableName;
    private final String alias;
    private String keyVariable;
    private final List<String> columns = new ArrayList<>();
    private final List<String> values = new ArrayList<>();

    /**
     * @param variable the PGQL text of the updated element; the element is found through alias
     * @param alias the quoted temporary table column that holds the element id of each match
     */
    public ElementUpdate(SchemaQualifiedName tableName, String variable, String alias) {
        this.tableName = tableName;
        this.alias = alias;
    }

    /**
     * Sets the SQL expression that gives a row's element id.
     */
    public void setKeyVariable(String keyVariable) {
        this.keyVariable = keyVariable;
    }

    public void addSetVariable(String column, String value) {
        columns.add(column);
        values.add(value);
    }

    @Override
    public String prettyPrint() {
        String table = new TableReference(tableName, null).prettyPrint();
        // A row matched more than once takes the values of one of its matches. The inline view
        // hides the temporary table's element columns, so that the key columns in keyVariable name
        // the updated table's even when a variable has a key column's name.
        String valueList = String.join(", ", values);
        return "UPDATE " + table +
                "\nSET (" + String.join(", ", columns) + ") = (SELECT " + valueList + " FROM (SELECT " + valueList +
                ", " + alias + " AS ORA$ELEMENT_ID FROM ORA$PTT_MATCH_QUERY)" +
                " WHERE ORA$ELEMENT_ID = " + keyVariable + " FETCH FIRST 1 ROWS ONLY)" +
                "\nWHERE " + keyVariable + " IN (SELECT " + alias + " FROM ORA$PTT_MATCH_QUERY)";
    }
}
