package oracle.pg.rdbms.pgql.pgview.translation.expression;

/**
 * A piece of SQL that stands where a table, a query or a statement may stand.
 */
public abstract class TableExpression {

    public abstract String prettyPrint();
}
