/*
 * Exposes a single getter that supplies a NetworkConstraint.
 */
package app.network2;

import com.gallavio.network.NetworkConstraint;

public interface NetworkConstraintSource {
    NetworkConstraint getConstraint();
}
