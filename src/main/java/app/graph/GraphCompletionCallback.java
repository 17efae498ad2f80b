/*
 * Adapts a finished GraphRequestBatch to CaptchaManager.complete. It forwards the listener, access
 * token, cancellation flag, the three sets and the owner captured at construction, together with
 * the batch. The flag and sets are held by reference, so any change other holders make before the
 * batch finishes is what complete sees.
 */
package app.graph;

import com.facebook.AccessToken;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public final class GraphCompletionCallback implements GraphRequestBatch.Callback {
    public final CaptchaManager.Callback listener;
    public final AccessToken accessToken;
    /**
     * Shared with whoever created this callback, so a cancellation set there before completion
     * reaches complete through this same instance.
     */
    public final AtomicBoolean cancelled;
    public final Set pendingRequests;
    public final Set completedRequests;
    public final Set deniedPermissions;
    public final CaptchaManager owner;

    public GraphCompletionCallback(CaptchaManager.Callback listener, AccessToken accessToken, AccessToken.a_2 callback,
                                   AtomicBoolean cancelled, Set pendingRequests, Set completedRequests, Set deniedPermissions,
                                   CaptchaManager owner) {
        this.listener = listener;
        this.accessToken = accessToken;
        this.cancelled = cancelled;
        this.pendingRequests = pendingRequests;
        this.completedRequests = completedRequests;
        this.deniedPermissions = deniedPermissions;
        this.owner = owner;
    }

    @Override
    public final void onBatchCompleted(GraphRequestBatch batch) {
        CaptchaManager.complete(listener, accessToken, null, cancelled, pendingRequests, completedRequests, deniedPermissions, owner, batch);
    }
}
