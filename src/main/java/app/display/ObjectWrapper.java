/*
 * Wraps any object so that equality and hashing follow the wrapped value, with two null values
 * counting as equal and hashing to 0.
 */
package app.display;

public class ObjectWrapper {
    private Object value;
    public ObjectWrapper(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact getClass comparison means a subclass instance never equals a plain
        // ObjectWrapper, and a raw value never equals its wrapper.
        if (o == null || getClass() != o.getClass()) return false;

        ObjectWrapper that = (ObjectWrapper) o;

        return value != null ? value.equals(that.value) : that.value == null;
    }

    @Override
    public int hashCode() {
        return value != null ? value.hashCode() : 0;
    }
}
