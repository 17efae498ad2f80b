/*
 * Callback that receives the list of server feature capabilities to act on.
 */
package app.features;

import com.gallavio.client.controller.ServerCaps;

import java.util.List;

public interface FeatureListener {
    void handleFeatures(List<ServerCaps.Feature> features);

}
