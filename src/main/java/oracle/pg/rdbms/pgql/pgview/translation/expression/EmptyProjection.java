package oracle.pg.rdbms.pgql.pgview.translation.expression;

import java.util.List;
import java.util.stream.Collectors;

import oracle.pg.rdbms.pgql.PgqlUtils;
import oracle.pgql.lang.ir.ExpAsVar;

/**
 * A query with the given columns, all NULL, that returns no rows; it stands for a pattern that
 * no table can match.
 */
public class EmptyProjection extends TableExpression {

    private final List<ExpAsVar> selectElements;

    public EmptyProjection(List<ExpAsVar> selectElements) {
        this.selectElements = selectElements;
    }

    @Override
    public String prettyPrint() {
        String columns = selectElements.isEmpty() ? "1" : selectElements.stream()
                .map(x -> "NULL AS " + PgqlUtils.escapeAndEnquoteIdentifier(x.getName()))
                .collect(Collectors.joining(", "));
        return "SELECT " + columns + "\nFROM SYS.DUAL\nWHERE 1 <> 1";
    }
}
