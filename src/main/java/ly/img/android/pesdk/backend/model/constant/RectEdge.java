package ly.img.android.pesdk.backend.model.constant;

import ly.img.android.pesdk.backend.model.chunk.MultiRect;

/**
 * Provides functions around the different sides and edges of an axis aligned {@link MultiRect}
 *
 * @see MultiRect
 */

public enum RectEdge {
  /**
   * Corners take both coordinates from rect edges. The horizontal neighbour is the corner on the
   * same top or bottom line. The vertical neighbour is the corner on the same left or right line.
   */
  TOP_LEFT {
    @Override
    public float getPosX(MultiRect rect) {
      return rect.getLeft();
    }

    @Override
    public float getPosY(MultiRect rect) {
      return rect.getTop();
    }

    @Override
    public RectEdge horizontalNeighborEdge() {
      return TOP_RIGHT;
    }

    @Override
    public RectEdge verticalNeighborEdge() {
      return BOTTOM_LEFT;
    }

    @Override
    public RectEdge opposite() {
      return BOTTOM_RIGHT;
    }
  },

  /**
   * Sides use the center along their own axis. For example, TOP on a rect from x 0 to 100 sits at
   * x 50, y = top.
   */
  TOP {
    @Override
    public float getPosX(MultiRect rect) {
      return rect.centerX();
    }

    @Override
    public float getPosY(MultiRect rect) {
      return rect.getTop();
    }

    @Override
    public RectEdge horizontalNeighborEdge() {
      return RIGHT;
    }

    @Override
    public RectEdge verticalNeighborEdge() {
      return LEFT;
    }

    @Override
    public RectEdge opposite() {
      return BOTTOM;
    }
  },

  /**
   * x is the left edge and y is the vertical center. For example, top 20 and bottom 60 give y 40.
   */
  LEFT {
    @Override
    public float getPosX(MultiRect rect) {
      return rect.getLeft();
    }

    @Override
    public float getPosY(MultiRect rect) {
      return rect.centerY();
    }

    @Override
    public RectEdge horizontalNeighborEdge() {
      return BOTTOM;
    }

    @Override
    public RectEdge verticalNeighborEdge() {
      return TOP;
    }

    @Override
    public RectEdge opposite() {
      return RIGHT;
    }
  },

  /**
   * RIGHT mirrors LEFT: x is the right edge and y is the vertical center.
   */
  RIGHT {
    @Override
    public float getPosX(MultiRect rect) {
      return rect.getRight();
    }

    @Override
    public float getPosY(MultiRect rect) {
      return rect.centerY();
    }

    @Override
    public RectEdge horizontalNeighborEdge() {
      return BOTTOM;
    }

    @Override
    public RectEdge verticalNeighborEdge() {
      return TOP;
    }

    @Override
    public RectEdge opposite() {
      return LEFT;
    }
  },

  /**
   * BOTTOM mirrors TOP: x is the horizontal center and y is the bottom edge.
   */
  BOTTOM {
    @Override
    public float getPosX(MultiRect rect) {
      return rect.centerX();
    }

    @Override
    public float getPosY(MultiRect rect) {
      return rect.getBottom();
    }

    @Override
    public RectEdge horizontalNeighborEdge() {
      return RIGHT;
    }

    @Override
    public RectEdge verticalNeighborEdge() {
      return LEFT;
    }

    @Override
    public RectEdge opposite() {
      return TOP;
    }
  },

  TOP_RIGHT {
    @Override
    public float getPosX(MultiRect rect) {
      return rect.getRight();
    }

    @Override
    public float getPosY(MultiRect rect) {
      return rect.getTop();
    }

    @Override
    public RectEdge horizontalNeighborEdge() {
      return TOP_LEFT;
    }

    @Override
    public RectEdge verticalNeighborEdge() {
      return BOTTOM_RIGHT;
    }

    @Override
    public RectEdge opposite() {
      return BOTTOM_LEFT;
    }
  },

  BOTTOM_RIGHT {
    @Override
    public float getPosX(MultiRect rect) {
      return rect.getRight();
    }

    @Override
    public float getPosY(MultiRect rect) {
      return rect.getBottom();
    }

    @Override
    public RectEdge horizontalNeighborEdge() {
      return BOTTOM_LEFT;
    }

    @Override
    public RectEdge verticalNeighborEdge() {
      return TOP_RIGHT;
    }

    @Override
    public RectEdge opposite() {
      return TOP_LEFT;
    }
  },

  BOTTOM_LEFT {
    @Override
    public float getPosX(MultiRect rect) {
      return rect.getLeft();
    }

    @Override
    public float getPosY(MultiRect rect) {
      return rect.getBottom();
    }

    @Override
    public RectEdge horizontalNeighborEdge() {
      return BOTTOM_RIGHT;
    }

    @Override
    public RectEdge verticalNeighborEdge() {
      return TOP_LEFT;
    }

    @Override
    public RectEdge opposite() {
      return TOP_RIGHT;
    }
  };

  /**
   * Quick access to all edges/corners
   */
  public static final RectEdge[] EDGES = new RectEdge[]{
      TOP_LEFT,
      TOP_RIGHT,
      BOTTOM_RIGHT,
      BOTTOM_LEFT
  };

  /**
   * Quick access to all sides
   */
  public static final RectEdge[] SIDES = new RectEdge[]{
      TOP,
      LEFT,
      RIGHT,
      BOTTOM
  };

  /**
   * Quick access to all edges/corners and sides
   */
  public static final RectEdge[] EDGES_AND_SIDES = new RectEdge[]{
      TOP_LEFT,
      TOP_RIGHT,
      BOTTOM_RIGHT,
      BOTTOM_LEFT,
      TOP,
      LEFT,
      RIGHT,
      BOTTOM
  };

  /**
   * Holds the corners plus only LEFT and RIGHT; TOP and BOTTOM are left out. The corners come
   * first, in the same order as EDGES.
   */
  public static final RectEdge[] EDGES_AND_HORIZONTAL_SIDES = new RectEdge[]{
      TOP_LEFT,
      TOP_RIGHT,
      BOTTOM_RIGHT,
      BOTTOM_LEFT,
      LEFT,
      RIGHT,
  };

  /**
   * Gets the current x position of this edge from the given {@link MultiRect}
   *
   * @param rect the {@link MultiRect} to read the values
   * @return the x position of this edge
   */
  public abstract float getPosX(MultiRect rect);

  /**
   * Gets the current y position of this edge from the given {@link MultiRect}
   *
   * @param rect the {@link MultiRect} to read the values
   * @return the y position of this edge
   */
  public abstract float getPosY(MultiRect rect);

  /**
   * The returned position of this method is {x0, y0}
   *
   * @see RectEdge#getPosX(MultiRect)
   * @see RectEdge#getPosY(MultiRect)
   */
  public final float[] getPos(MultiRect rect) {
    // Allocates a new two-element array on every call; getPos(rect, posBuffer) reuses a caller
    // array instead.
    return new float[]{getPosX(rect), getPosY(rect)};
  }

  /**
   * Sets the given x and y position as new values of the {@link MultiRect}
   *
   * @param rect the {@link MultiRect} to write the values
   * @param x    the x position of the edge
   * @param y    the y position of the edge
   */
  public void setPos(MultiRect rect, float x, float y) {
    // Passes this edge to the rect, so MultiRect decides which of its sides x and y update.
    rect.setEdgeValue(this, x, y);
  }

  /**
   * The returned position of this method is {x0, y0}
   *
   * @see RectEdge#getPos(MultiRect)
   */
  public float[] getPos(MultiRect rect, float[] posBuffer) {
    // posBuffer needs at least two elements: index 0 gets x and index 1 gets y. The same array is
    // returned.
    posBuffer[0] = getPosX(rect);
    posBuffer[1] = getPosY(rect);
    return posBuffer;
  }

  /**
   * @return The closest horizontal {@link RectEdge} neighbor to the current one
   */
  public abstract RectEdge horizontalNeighborEdge();

  /**
   * @return The closest vertical {@link RectEdge} neighbor to the current one
   */
  public abstract RectEdge verticalNeighborEdge();

  /**
   * @return The opposite {@link RectEdge} to the current one
   */
  public abstract RectEdge opposite();
}
