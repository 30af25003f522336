package oracle.pg.rdbms.pgql.pgview;

import java.util.ArrayList;
import java.util.List;

import oracle.pg.rdbms.pgql.PgqlSqlTrans;
import oracle.pg.rdbms.pgql.pgview.util.Pair;

/**
 * The translation of a modify query on a PG view graph, run in order: the statements that create
 * and fill the temporary table of matches (absent without a pattern), every statement of every
 * modify clause, then the drop of the temporary table.
 */
public class PgViewModifyTrans extends PgqlSqlTrans {

  public PgViewModifyTrans(List<Pair<String, List<Object>>> patternTranslation,
      List<List<Pair<String, List<Object>>>> modifications, Pair<String, List<Object>> dropTranslation) {
    super(new ArrayList<>());
    if (patternTranslation != null) {
      getStatements().addAll(patternTranslation);
    }
    modifications.forEach(getStatements()::addAll);
    if (dropTranslation != null) {
      getStatements().add(dropTranslation);
    }
  }
}
