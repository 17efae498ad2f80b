package app.cast;

/**
 * Receives route discovery state changes and can stop discovery; also exposes the current route.
 */
public interface CastDiscoveryListener {

    //Listener that is notfied of discovery state change
    void setDiscoveryState(int discoveryState);

    CastSession getCastRoute();

    int getStatusCode(int connectionResult);

    void stopDiscovery();

}
