/*
 * Forwards each GraphResponse to GraphRequest.c_2.b with null as the first argument.
 */
package app.graph;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

public final class GraphResponseCallback implements GraphRequest.b_2 {
    public GraphResponseCallback(GraphRequest.d_2 callback) {
    }

    @Override
    public final void b(GraphResponse response) {
        GraphRequest.c_2.b(null, response);
    }
}
