/*
 * Builds the PL/SQL text that inserts one graph element into its table and reads the generated key
 * back into variables. Columns and values are added in pairs through addValue. addVariablesToBlock
 * has the enclosing InsertionBlock declare one variable per key column, named
 * variableName_keyColumn. prettyPrint emits an INSERT that returns the keys into those same
 * variables. It raises an error when any key comes back null and increments the block's cnt
 * counter.
 */
package oracle.pg.rdbms.pgql.pgview.translation.expression;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import oracle.pg.rdbms.pgql.DbmsUtils;
import oracle.pg.rdbms.pgql.PgqlUtils;

///
/// A class representing an INSERT statements into a VTB with a returning generated values to variables
///
public class ElementInsertion extends TableExpression {

    private final String variableName;
    private final String tableName;
    private final List<String> key;
    private final List<String> columns;
    private final List<String> values;

    public ElementInsertion(String variableName, String tableName,  List<String> key) {
        this.variableName = variableName;
        this.tableName = tableName;
        this.key = key;
        this.columns = new ArrayList<>();
        this.values = new ArrayList<>();
    }

    /**
     * The two lists grow in lockstep, so the i-th value lands in the i-th column of the generated
     * column list and VALUES list.
     */
    public void addValue(String value, String column) {
        values.add(value);
        columns.add(column);
    }

    public void addVariablesToBlock(InsertionBlock insertionBlock) {
        // Passing false means key variables are only declared and are not fetched from the match
        // cursor; each one takes its type from tableName.keyColumn%type, e.g. variable v with key
        // id gives a quoted v_id.
        key.forEach(keyColumn -> insertionBlock.addVariable(PgqlUtils.escapeAndEnquoteIdentifier(variableName + "_" +keyColumn),
                tableName, PgqlUtils.escapeAndEnquoteIdentifier(keyColumn), false));
    }

    public String getTableName() {
        return tableName;
    }

    @Override
    public String prettyPrint() {
        String keyCols = key.stream().map(PgqlUtils ::escapeAndEnquoteIdentifier).collect(Collectors.joining(", "));
        List<String> keyVars = key.stream()
                .map(keyColumn -> PgqlUtils.escapeAndEnquoteIdentifier(variableName +"_" + keyColumn))
                .collect(Collectors.toList());
        // Any single null key variable is enough to make the condition true and raise the error.
        String nullCheck = keyVars.stream().map(keyVar -> keyVar + " IS NULL ").collect(Collectors.joining(" or "));

        return  "    INSERT INTO " + tableName + "(" + String.join(", ", columns) + ")" +
                "\n      VALUES(" + String.join(", ", this.values)  + ")" +
                "\n      RETURNING " + keyCols + " INTO " + String.join(", ", keyVars) + ";" +
                "\n    if " + nullCheck + " then" +
                "\n      raise_application_error(-20000, " + DbmsUtils.escapeAndEnquoteLiteral("Cannot insert element " +
                this.variableName + ". Please, provide non-null key values.", false) +
                ");" +
                "\n    end if;" +
                "\n    cnt := cnt + 1;\n";
    }
}
