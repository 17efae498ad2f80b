/*
 * Contract for a state that reports whether it is enabled and accepts a Configuration.
 */
package app.display;

import com.gallavio.client.configuration.Configuration;

public interface ConfigurableState {
    boolean isEnabled();
    void applyConfiguration(Configuration configuration);
}
