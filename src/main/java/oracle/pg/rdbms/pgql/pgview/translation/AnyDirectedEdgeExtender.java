/*
 * Expands each undirected edge of a pattern into an outgoing and an incoming alternative, giving
 * one variant per combination of choices. The static extendAnyDirectedEdges builds variants as
 * pairs of a connection list and a map from edge name to its directed replacement. An instance
 * built from one variant installs its connections into a graph pattern or query path through
 * replaceExtendedEdges, rewrites edge references in constraints and select expressions via visit,
 * and adds a source-not-equal-destination constraint for each incoming replacement.
 */
package oracle.pg.rdbms.pgql.pgview.translation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.pg.rdbms.pgql.pgview.util.Pair;
import oracle.pgql.lang.ir.Direction;
import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.GraphPattern;
import oracle.pgql.lang.ir.QueryEdge;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryPath;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.VertexPairConnection;
import oracle.pgql.lang.util.AbstractQueryExpressionVisitor;

/**
 * Extends edges with an incoming and outgoing edge. Used to translate ANY DIRECTION edges into
 * alternatives of outgoing and incoming edges.
 */
class AnyDirectedEdgeExtender extends AbstractQueryExpressionVisitor  {

    /**
     * The variant's connections and, by edge name, the directed edge replacing each undirected
     * one; both are read by visit and replaceExtendedEdges.
     */
    final List<VertexPairConnection> connections;
    final Map<String, QueryEdge> extendedEdges;

    public AnyDirectedEdgeExtender(Pair<List<VertexPairConnection>, Map<String, QueryEdge>> extension) {
        this.connections = extension.first;
        this.extendedEdges = extension.second;
    }

    /**
     * With n undirected edges the result holds 2^n variants, so two such edges give four. If none
     * is found, the input pair comes back alone.
     */
    static List<Pair<List<VertexPairConnection>, Map<String, QueryEdge>>> extendAnyDirectedEdges(Pair<List<VertexPairConnection>, Map<String, QueryEdge>> previousExtension) {
        List<Pair<List<VertexPairConnection>, Map<String, QueryEdge>>> extension = new ArrayList<>();
        List<VertexPairConnection> connections = previousExtension.first;
        Map<String, QueryEdge> extendedEdges = previousExtension.second;
        for (VertexPairConnection connection : connections) {
            if (connection.getVariableType() == QueryVariable.VariableType.EDGE && !((QueryEdge)connection).isDirected()) {
                // replace with incoming and outgoing edges
                connections.remove(connection);
                // The edge has already been removed from the input list itself, so each copy below
                // holds only the other connections; the return right after leaves the loop before
                // the changed list is iterated again.
                QueryEdge edge = (QueryEdge) connection;
                QueryEdge outgoingEdge = new QueryEdge(edge.getSrc(), edge.getDst(), edge.getName(), edge.isAnonymous(), Direction.OUTGOING);
                List<VertexPairConnection> connectionsOutgoing = new ArrayList<>(connections);
                connectionsOutgoing.add(outgoingEdge);
                Map<String, QueryEdge> extendedOutgoing = new HashMap<>(extendedEdges);
                extendedOutgoing.put(edge.getName(), outgoingEdge);
                extension.add(new Pair<>(connectionsOutgoing, extendedOutgoing));
                // The incoming alternative swaps the endpoints, so for an edge a-b the variants
                // hold a->b outgoing and b->a incoming, both under the original name.
                QueryEdge incomingEdge = new QueryEdge(edge.getDst(), edge.getSrc(), edge.getName(), edge.isAnonymous(), Direction.INCOMING);
                List<VertexPairConnection> connectionsIncoming = new ArrayList<>(connections);
                connectionsIncoming.add(incomingEdge);
                Map<String, QueryEdge> extendedIncoming = new HashMap<>(extendedEdges);
                extendedIncoming.put(edge.getName(), incomingEdge);
                extension.add(new Pair<>(connectionsIncoming, extendedIncoming));
                // return because another ANY DIRECTED edge could exist
                return extendAnyDirectedEdges(extension);
            }
        }
        // fixed point is reached: no more ANY DIRECTED edge was found
        extension.add(previousExtension);
        return extension;
    }

    /**
     * Expands each pair on its own and concatenates the results, recursing until no variant holds
     * an undirected edge.
     */
    private static List<Pair<List<VertexPairConnection>, Map<String, QueryEdge>>> extendAnyDirectedEdges(List<Pair<List<VertexPairConnection>, Map<String, QueryEdge>>> previousExtension) {
        List<Pair<List<VertexPairConnection>, Map<String, QueryEdge>>> extension = new ArrayList<>();
        for (Pair<List<VertexPairConnection>, Map<String, QueryEdge>> pair : previousExtension)
            extension.addAll(extendAnyDirectedEdges(pair));
        return extension;
    }

    @Override
    public void visit(QueryExpression.VarRef varRef) {
        // replace references of the original ANY DIRECTION edge with references to the new outgoing or incoming edge
        if (varRef.getVariable().getVariableType() == QueryVariable.VariableType.EDGE) {
            // The referenced edge object is changed in place to the endpoints and direction of its
            // replacement, so every expression pointing to it sees the directed form.
            QueryEdge edge = (QueryEdge)varRef.getVariable();
            if (extendedEdges.containsKey(edge.getName())) {
                QueryEdge extendedEdge = extendedEdges.get(edge.getName());
                edge.setSrc(extendedEdge.getSrc());
                edge.setDst(extendedEdge.getDst());
                edge.setDirection(extendedEdge.getDirection());
            }
        }
    }

    void replaceExtendedEdges(GraphPattern graphPattern, List<ExpAsVar> selectElements) {
        // A graph pattern takes the connections as a set, while the path overload keeps the list
        // order.
        graphPattern.setConnections(new HashSet<>(connections));
        replaceExtendedEdges(graphPattern.getConstraints());
        replaceExtendedEdges(selectElements);
    }

    void replaceExtendedEdges(QueryPath queryPath, List<ExpAsVar> selectElements) {
        queryPath.setConnections(connections);
        replaceExtendedEdges(queryPath.getConstraints());
        replaceExtendedEdges(selectElements);
    }

    private void replaceExtendedEdges(Set<QueryExpression> constraints) {
        for (QueryExpression exp : constraints) {
            exp.accept(this);
        }
        // Runs after the visits, so the added inequality constraints are not visited.
        eliminateSelfEdgesDuplicates(constraints);
    }

    private void replaceExtendedEdges(List<ExpAsVar> selectElements) {
        for (ExpAsVar exp : selectElements) {
            exp.getExp().accept(this);
        }
    }

    void eliminateSelfEdgesDuplicates(Collection<QueryExpression> constraints) {
        for (QueryEdge edge : extendedEdges.values()) {
            // A self-loop, with equal source and destination, would match both the outgoing and
            // the incoming variant; requiring them to differ in the incoming one keeps such an
            // edge only once.
            if (edge.getDirection() == Direction.INCOMING)
                constraints.add(new QueryExpression.RelationalExpression.NotEqual(
                        new QueryExpression.VarRef(edge.getSrc()), new QueryExpression.VarRef(edge.getDst())));
        }
    }
}
