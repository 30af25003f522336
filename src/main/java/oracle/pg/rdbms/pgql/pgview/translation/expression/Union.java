package oracle.pg.rdbms.pgql.pgview.translation.expression;

/**
 * Both queries' rows, duplicates kept; the queries have the same columns.
 */
public class Union extends TableExpression {

    private final TableExpression left;
    private final TableExpression right;

    public Union(TableExpression left, TableExpression right) {
        this.left = left;
        this.right = right;
    }

    @Override
    public String prettyPrint() {
        return left.prettyPrint() + "\nUNION ALL\n" + right.prettyPrint();
    }
}
