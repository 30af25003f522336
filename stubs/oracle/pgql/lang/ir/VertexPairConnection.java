// Stand-in for the PGQL parser's IR, written from this project's callers.
package oracle.pgql.lang.ir;

/**
 * An edge or path between two vertices. src is the source whatever the arrow: (a)<-[e]-(b) has
 * src b, dst a and direction INCOMING.
 */
public abstract class VertexPairConnection extends QueryVariable {

  private QueryVertex src;
  private QueryVertex dst;
  private Direction direction;

  protected VertexPairConnection(QueryVertex src, QueryVertex dst, String name, boolean anonymous,
      Direction direction) {
    super(name, anonymous);
    this.src = src;
    this.dst = dst;
    this.direction = direction;
  }

  public QueryVertex getSrc() {
    return src;
  }

  public void setSrc(QueryVertex src) {
    this.src = src;
  }

  public QueryVertex getDst() {
    return dst;
  }

  public void setDst(QueryVertex dst) {
    this.dst = dst;
  }

  public Direction getDirection() {
    return direction;
  }

  public void setDirection(Direction direction) {
    this.direction = direction;
  }
}
