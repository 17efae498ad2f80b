/*
 * Screen contract that receives the vector of connected external services.
 */
package app.display;

import java.util.Vector;

import app.dropped.ExternalService;

public interface ConnectionsScreen extends BaseScreen {
    void setMyConnections(Vector<ExternalService> services);
}
