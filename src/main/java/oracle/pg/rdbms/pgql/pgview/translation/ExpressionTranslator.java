package oracle.pg.rdbms.pgql.pgview.translation;

import java.util.Map;

import oracle.pg.rdbms.pgql.pgview.metadata.MetadataConnector;
import oracle.pg.rdbms.pgql.pgview.translation.PathTranslator.PathAggregateInfo;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpression.PropertyAccess;
import oracle.pgql.lang.ir.QueryVariable;

/**
 * Translates PGQL expressions into SQL over the tables a pattern's variables are bound to.
 */
class ExpressionTranslator {

  static class SubSelectTransOptions {
    SubSelectTransOptions(Map<QueryVariable, String> conf, MetadataConnector metadataConnector,
        boolean isWhere, TranslationInfo translationInfo) {
      throw new UnsupportedOperationException("not yet");
    }
  }

  static class QueryExpTransOptions {
    QueryExpTransOptions(boolean aggregate, boolean isGroupOrOrderBy, boolean isWhere,
        Map<QueryExpression.Aggregation, PathAggregateInfo> pathAggregations) {
      throw new UnsupportedOperationException("not yet");
    }
  }

  static QueryExpression translateForSubSelect(QueryExpression exp, SubSelectTransOptions options) {
    throw new UnsupportedOperationException("not yet");
  }

  static String translateQueryExpression(QueryExpression exp, QueryExpTransOptions options) {
    throw new UnsupportedOperationException("not yet");
  }

  static String escapePropertyAccess(PropertyAccess propertyAccess) {
    throw new UnsupportedOperationException("not yet");
  }

  static QueryExpression escapeCommas(QueryExpression exp) {
    throw new UnsupportedOperationException("not yet");
  }

  static QueryExpression escapeKeyColumnForPath(QueryVariable variable, String keyColumn, String table,
      MetadataConnector metadataConnector) {
    throw new UnsupportedOperationException("not yet");
  }

  static String aggregateIfRequired(String column, boolean aggregate) {
    throw new UnsupportedOperationException("not yet");
  }

  static QueryVariable getQueryVariable(QueryVariable variable) {
    throw new UnsupportedOperationException("not yet");
  }

  static QueryVariable getQueryVariable(QueryExpression.VarRef varRef) {
    throw new UnsupportedOperationException("not yet");
  }
}
