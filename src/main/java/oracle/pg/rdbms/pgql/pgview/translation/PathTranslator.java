package oracle.pg.rdbms.pgql.pgview.translation;

import java.util.Map;

import oracle.pg.rdbms.pgql.QueryContext;
import oracle.pg.rdbms.pgql.pgview.metadata.MetadataConnector;
import oracle.pg.rdbms.pgql.pgview.translation.expression.TableExpression;
import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.QueryPath;
import oracle.pgql.lang.ir.QueryVariable;

/**
 * Translates path patterns into tables of the vertex pairs they connect.
 */
class PathTranslator {

  static class PathAggregateInfo {
    PathAggregateInfo(QueryPath path, int index, String column) {
      throw new UnsupportedOperationException("not yet");
    }
  }

  static boolean isPathVertex(ExpAsVar expAsVar) {
    throw new UnsupportedOperationException("not yet");
  }

  static boolean useWithClause(QueryPath path) {
    throw new UnsupportedOperationException("not yet");
  }

  static TableExpression translatePath(QueryPath path, Map<QueryVariable, String> conf,
      MetadataConnector metadataConnector, TranslationInfo translationInfo, QueryContext ctx) {
    throw new UnsupportedOperationException("not yet");
  }
}
