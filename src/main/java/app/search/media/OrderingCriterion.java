/*
 * Holds an ordering column expression and a direction string, both fixed at construction.
 */
package app.search.media;

public class OrderingCriterion {
    private final String column;
    private final String direction;

    /**
     * Delegates with an empty direction.
     */
    public OrderingCriterion(String column) {
        this(column, "");
    }

    public String getColumn() {
        return column;
    }

    public String getDirection() {
        return direction;
    }

    @Override
    public String toString() {
        // Joins column and direction for logging.
        return "MediaOrderingCriterion using " + column + " " + direction;
    }

    public OrderingCriterion(String column, String direction) {
        this.column = column;
        this.direction = direction;
    }
}
