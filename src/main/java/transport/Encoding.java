/*
 * Value object naming an encoding, compared and hashed by its name alone.
 */
package transport;

import androidx.annotation.NonNull;

public final class Encoding {
    private final String name;

    private Encoding(@NonNull String name) {
        // The @NonNull annotation is not enforced at runtime, so a null name is rejected here with
        // a NullPointerException.
        if (name == null) {
            throw new NullPointerException("name is null");
        } else {
            this.name = name;
        }
    }

    public static Encoding of(@NonNull String name) {
        return new Encoding(name);
    }

    public String getName() {
        return this.name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof Encoding)) {
            return false;
        } else {
            Encoding encoding = (Encoding) o;
            return this.name.equals(encoding.name);
        }
    }

    @Override
    public int hashCode() {
        // Equal names give equal hashes, which matches equals; XOR with a constant does not change
        // that.
        return this.name.hashCode() ^ 1000003;
    }

    @NonNull
    @Override
    public String toString() {
        return "Encoding{name=\"" + this.name + "\"}";
    }
}
