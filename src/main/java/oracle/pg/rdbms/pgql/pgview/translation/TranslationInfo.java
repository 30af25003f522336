package oracle.pg.rdbms.pgql.pgview.translation;

import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.pg.rdbms.pgql.QueryContext;
import oracle.pg.rdbms.pgql.pgview.translation.PathTranslator.PathAggregateInfo;
import oracle.pg.rdbms.pgql.pgview.util.Pair;
import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.VertexPairConnection;

/**
 * What the translation of one pattern needs to know about how its vertices are connected.
 */
class TranslationInfo {

  enum Position {
    SRC, DST
  }

  TranslationInfo(List<ExpAsVar> subSelectElems, Set<VertexPairConnection> connections,
      Set<QueryExpression> constraints, Map<QueryExpression.Aggregation, PathAggregateInfo> pathAggr,
      QueryContext ctx) {
    throw new UnsupportedOperationException("not yet");
  }

  Map<QueryVariable, List<Pair<VertexPairConnection, Position>>> getVertexConnections() {
    throw new UnsupportedOperationException("not yet");
  }

  Pair<VertexPairConnection, Position> getEdgeConnection(QueryVariable vertex) {
    throw new UnsupportedOperationException("not yet");
  }

  boolean needVertexEdgeJoin(QueryVariable vertex) {
    throw new UnsupportedOperationException("not yet");
  }
}
