package oracle.pg.rdbms.pgql;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.pg.rdbms.pgql.pgview.GraphMetadataHandler;

/**
 * Per-translation state: the connection, graph identity, version-gated feature flags, tuning
 * options and the query-block counter.
 */
public class QueryContext
{
  public final PgqlConnection pgqlConn; // handle to the database
  // Names for the backing table types based on the names of the graph passed in:
  String   geTab;         // name of the graph's edge table
  String   gtTab;         // name of the graph's $GT table
  String   vtTab;         // name of the graph's vertex table
  String   vdTab;         // name of the graph's $VD table

  public String    graphName;        // name of the graph we're querying
  public String    schemaName;       // current schema name from which we're querying

  public final int dbVersion;        // version of database we're querying
  public final double opgVersion;    // version of opg we're querying

  public boolean       projNullProps; // project null properties

  public boolean       useVLCol;      // use vertex label column

  public boolean       useGtTab;      // use $GT table

  public boolean       useVdTab;      // use $VD table

  public boolean       useIso;        // enable snapshot isolation for this query

  public boolean       useRW;

  public boolean       useDistRW;

  public boolean       allEdgeHash;   // if true, use hash join for every edge

  public boolean       allEdgeNL;     // if true, use nested loop join for every edge

  public boolean       allVertexHash; // if true, use hash join verification for every vertex

  public boolean       allVertexNL;   // if true, use nestedloop join verification for every vertex

  public int           maxPathLen;    // maximum number of hops to generate

  public boolean       addDefaultNull; // add default null label and property predicates

  // State variable to track the number of PGQL queries that have been
  // analyzed: this count affects the naming of all the query blocks
  // in the translation.
  private int          qbIdCntr;

  public boolean       useExtdSize;

  public GraphType     graphType;
    
  public boolean reversePath; /* Reversing path instead of cycle if possible */

  public boolean pushSrcHops; /* Push source side hops predicates perf enhance */
  
  public boolean pushDstHops; /* Push dest side hops predicates perf enhance */
  
  /**
   * The graph and schema go to pgqlConn only. This object's graphName and schemaName stay null,
   * and the table names are stored exactly as passed.
   */
  private QueryContext(Connection conn, String graphName, String schemaName, String geTab, String gtTab, String vtTab, String vdTab)
  {
      this(PgqlConnection.getConnection(conn));
      this.pgqlConn.setGraph(graphName);
      this.pgqlConn.setSchema(schemaName);

      this.geTab = geTab;
      this.gtTab = gtTab;
      this.vtTab = vtTab;
      this.vdTab = vdTab;
  }
  
  @Deprecated
  public static QueryContext getQueryContext(Connection conn, String graphName, String schemaName, String geTab, String gtTab, String vtTab, String vdTab)
  {
    return new QueryContext(conn, graphName, schemaName, geTab, gtTab, vtTab, vdTab);
  }

  /**
   * dbVersion and opgVersion must be assigned before the isSupported calls below, which read them.
   */
  private QueryContext(PgqlConnection pgqlConn)
  {
      this.pgqlConn = pgqlConn;
    this.dbVersion = DbmsUtils.getDatabaseMajorVersion(pgqlConn.getJdbcConnection());
    this.opgVersion = DbmsUtils.getOpgVersion(pgqlConn.getJdbcConnection());

    this.schemaName = null;
    this.graphName = null;

      this.projNullProps = PgqlUtils.DbFeature.PROJECT_NULL_PROPERTIES.isSupported(dbVersion, opgVersion);
      this.useVLCol = PgqlUtils.DbFeature.VERTEX_LABELS.isSupported(dbVersion, opgVersion);

    this.geTab = null;
    this.gtTab = null;
    this.vtTab = null;
    this.vdTab = null;
    this.useGtTab = PgqlUtils.DbFeature.POPULATE_DISTINCT_PG_TABLES.isSupported(dbVersion, opgVersion);
    this.useVdTab = PgqlUtils.DbFeature.POPULATE_DISTINCT_PG_TABLES.isSupported(dbVersion, opgVersion);
    this.useIso = false;
    // The constructor default is false, but setQueryOptions resets it to true.
    this.useRW = false;
    this.useDistRW = false;
    this.allEdgeHash = false;
    this.allEdgeNL = false;
    this.allVertexHash = false;
    this.allVertexNL = false;
    this.maxPathLen = 0;
    this.addDefaultNull = true;

    // Starts at -1 so the first getNextQbId returns 0.
    this.qbIdCntr = -1;
    this.useExtdSize = DbmsUtils.isMaxStringSizeExtended(pgqlConn.getJdbcConnection());
    this.graphType = GraphType.PG_SCHEMA;

    this.reversePath = true;
    this.pushSrcHops = true;
    this.pushDstHops = false;
  }

  public static QueryContext getQueryContext(PgqlConnection pgqlConn)
  {
    return new QueryContext(pgqlConn);
  }

  @Override
  public String toString()
  {
    StringBuffer s = new StringBuffer("");
      s.append("     dbVersion=[").append(this.dbVersion).append("]").append("\n");
      s.append("    opgVersion=[").append(this.opgVersion).append("]").append("\n");
      s.append("    schemaName=[").append(this.schemaName).append("]").append("\n");
    s.append("     graphName=[").append(this.graphName).append("]").append("\n");
    s.append(" projNullProps=[").append(this.projNullProps).append("]").append("\n");
    s.append("      useVLCol=[").append(this.useVLCol).append("]").append("\n");
    s.append("         geTab=[").append(this.geTab).append("]").append("\n");
    s.append("         gtTab=[").append(this.gtTab).append("]").append("\n");
    s.append("         vtTab=[").append(this.vtTab).append("]").append("\n");
    s.append("         vdTab=[").append(this.vdTab).append("]").append("\n");
    s.append("      useGtTab=[").append(this.useGtTab).append("]").append("\n");
    s.append("      useVdTab=[").append(this.useVdTab).append("]").append("\n");
    s.append("        useIso=[").append(this.useIso).append("]").append("\n");
    s.append("         useRW=[").append(this.useRW).append("]").append("\n");
    s.append("     useDistRW=[").append(this.useDistRW).append("]").append("\n");
    s.append("   allEdgeHash=[").append(this.allEdgeHash).append("]").append("\n");
    s.append("     allEdgeNL=[").append(this.allEdgeNL).append("]").append("\n");
    s.append(" allVertexHash=[").append(this.allVertexHash).append("]").append("\n");
    s.append("   allVertexNL=[").append(this.allVertexNL).append("]").append("\n");
    s.append("    maxPathLen=[").append(this.maxPathLen).append("]").append("\n");
    s.append("addDefaultNull=[").append(this.addDefaultNull).append("]").append("\n");
    s.append("      qbIdCntr=[").append(this.qbIdCntr).append("]").append("\n");
    s.append("   useExtdSize=[").append(this.useExtdSize).append("]").append("\n");
    s.append("     graphType=[").append(this.graphType).append("]").append("\n");
    s.append("   reversePath=[").append(this.reversePath).append("]").append("\n");
    s.append("   pushSrcHops=[").append(this.pushSrcHops).append("]").append("\n");
    s.append("   pushDstHops=[").append(this.pushDstHops).append("]").append("\n");
    return s.toString();
  }

  /**
   * Pre-increment gives 0, 1, 2 and so on. The ids feed query-block naming, so the order of calls
   * matters.
   */
  public int getNextQbId()
  {
    this.qbIdCntr++;

    return(this.qbIdCntr);
  }

  void updateGraphInfo(String schemaName, String graphName, GraphType createType)
  {
    this.schemaName = schemaName;
    this.graphName = graphName;

    // A null createType means an existing graph is being opened, so its type is resolved from the
    // database. Equality is case-sensitive, and a null graphName throws here.
    if( createType == null) 
    {
      if (graphName.equals("PROPERTY_GRAPH_METADATA"))
      {
        try {
          this.graphType = GraphMetadataHandler.graphMetadataInitiator(this.pgqlConn.getJdbcConnection(), schemaName);
        } catch (SQLException e) {
          throw new PgqlToSqlException(e);
        }
      } else
      {
        this.graphType = PgqlUtils.getGraphType(this.pgqlConn.getJdbcConnection(), schemaName, graphName);
      }

      if(this.graphType == null)
      {
        throw new PgqlToSqlException("Graph " + schemaName + "." + graphName + " does not exist");
      }
    } 
    else 
    {
      // When a type is given, the existence lookup is skipped.
      this.graphType = createType;
    }

    // Must run after graphType is set, because the table names depend on it.
    updatePGSchemaTableNames();
  }

  // Sets names of PG schema tables; called when graph has been opened
  private void updatePGSchemaTableNames()
  {
    // Only PG_SCHEMA graphs have backing tables. Any other type clears the names so none are left
    // over from a previously opened graph.
    if(this.graphType == GraphType.PG_SCHEMA)
    {
      try 
      {
        this.geTab = PgqlUtils.getEdgeTabName(this.pgqlConn.getJdbcConnection(), this.schemaName, this.graphName);
        this.gtTab = PgqlUtils.getSkeletonTabName(this.pgqlConn.getJdbcConnection(), this.schemaName, this.graphName);
        this.vtTab = PgqlUtils.getVertexTabName(this.pgqlConn.getJdbcConnection(), this.schemaName, this.graphName);
        this.vdTab = PgqlUtils.getDistinctVertexTabName(this.pgqlConn.getJdbcConnection(), this.schemaName, this.graphName);
      }
      catch (SQLException ex)
      {
        throw new PgqlToSqlException(ex);
      }
    }
    else
    {
      this.geTab = null;
      this.gtTab = null;
      this.vtTab = null;
      this.vdTab = null;
    }
  }
}
