package oracle.pg.rdbms.pgql.pgview.translation.expression;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Creates the private temporary table that holds the matches of a modify query's pattern. The
 * columns come in the order they are added, each name once.
 */
public class CreatePtt extends TableExpression {

    private final Map<String, String> columns = new LinkedHashMap<>();

    public void addColumn(String name, String type) {
        columns.putIfAbsent(name, type);
    }

    @Override
    public String prettyPrint() {
        // The table must outlive the commits of the statements that fill and read it; the modify
        // translation drops it at the end.
        return "CREATE PRIVATE TEMPORARY TABLE ORA$PTT_MATCH_QUERY (" +
                columns.entrySet().stream().map(c -> c.getKey() + " " + c.getValue()).collect(Collectors.joining(", ")) +
                ") ON COMMIT PRESERVE DEFINITION";
    }
}
