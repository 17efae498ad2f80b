/*
 * Mutable integer 2D point with value equality and a bracketed text form.
 */
package app.media4;

public final class Point2 {

    public int x;
    public int y;

    public Point2(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public boolean equals(Object other) {
        return (other instanceof Point2) && (((Point2) other).x == this.x) && (((Point2) other).y == this.y);
    }

    @Override
    public int hashCode() {
        // Equal points hash equally; distinct ones can collide, e.g. (1,0) and (0,256) both give
        // 256.
        return (this.x << 8) + this.y;
    }

    @Override
    public String toString() {
        return "[" + this.x + ", " + this.y + "]";
    }
}
