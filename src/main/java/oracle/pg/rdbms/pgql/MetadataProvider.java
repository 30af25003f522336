/*
 * Supplies PGQL graph schema metadata for PG View graphs by reading vertex and edge labels and
 * their property names through MetadataConnector over the PgqlConnection's JDBC connection. The
 * public getGraphSchema overloads work out a schema and graph name, taking them from the
 * connection when none is given, and then call the private lookup. That lookup returns null when
 * no PG View of that name exists, and the public methods turn this into an empty Optional. Every
 * property is given the type string UNKNOWN.
 */
package oracle.pg.rdbms.pgql;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import oracle.pg.rdbms.pgql.pgview.metadata.MetadataConnector;
import oracle.pgql.lang.ir.SchemaQualifiedName;
import oracle.pgql.lang.metadata.AbstractMetadataProvider;
import oracle.pgql.lang.metadata.EdgeLabel;
import oracle.pgql.lang.metadata.GraphSchema;
import oracle.pgql.lang.metadata.Property;
import oracle.pgql.lang.metadata.VertexLabel;

public class MetadataProvider extends AbstractMetadataProvider {

    private final PgqlConnection pgqlConn;

    public MetadataProvider(PgqlConnection pgqlConn) {
        this.pgqlConn = pgqlConn;
    }

    public Optional<GraphSchema> getGraphSchema() {
        return Optional.ofNullable(getGraphSchema(pgqlConn.getSchema(), pgqlConn.getGraph()));
    }

    public Optional<GraphSchema> getGraphSchema(SchemaQualifiedName graphName) {
        // An unqualified graph name falls back to the connection's current schema.
        String schemaName = graphName.getSchemaName() == null ? pgqlConn.getSchema() : graphName.getSchemaName();
        return Optional.ofNullable(getGraphSchema(schemaName, graphName.getName()));
    }

    private GraphSchema getGraphSchema(String schemaName, String graphName) {
        if (MetadataConnector.existsPgView(pgqlConn.getJdbcConnection(), schemaName, graphName)) {
            MetadataConnector metadataConnector = new MetadataConnector(pgqlConn.getJdbcConnection(), schemaName, graphName);
            // Property names are fetched separately for each label and become the property list of
            // that label.
            List<VertexLabel> vertexLabels = metadataConnector.getAllVertexLabels().stream()
                    .map(x -> new VertexLabel(x, metadataConnector.getVertexPropertiesForLabel(x).stream().map(p -> new Property(p, "UNKNOWN")).collect(Collectors.toList())))
                    .collect(Collectors.toList());
            List<EdgeLabel> edgeLabels = metadataConnector.getAllEdgeLabels().stream()
                    .map(x -> new EdgeLabel(x, metadataConnector.getEdgePropertiesForLabel(x).stream().map(p -> new Property(p, "UNKNOWN")).collect(Collectors.toList())))
                    .collect(Collectors.toList());
            return new GraphSchema(vertexLabels, edgeLabels);
        }
        return null;
    }
}
