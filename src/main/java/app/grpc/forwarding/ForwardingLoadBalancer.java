/*
 * Base for load balancers that wrap another balancer. Resolved addresses, name-resolution errors
 * and the query about empty address lists all pass unchanged to delegate(), so a subclass
 * overrides only the behaviour it alters.
 */
package app.grpc.forwarding;

import com.google.common.base.MoreObjects;

import io.grpc.LoadBalancer;
import io.grpc.Status;

public abstract class ForwardingLoadBalancer extends LoadBalancer {
    @Override
    public boolean canHandleEmptyAddressListFromNameResolution() {
        return delegate().canHandleEmptyAddressListFromNameResolution();
    }

    @Override
    public void handleNameResolutionError(final Status error) {
        delegate().handleNameResolutionError(error);
    }

    @Override
    public void handleResolvedAddresses(final ResolvedAddresses resolvedAddresses) {
        delegate().handleResolvedAddresses(resolvedAddresses);
    }

    /**
     * It is called again on each forwarded call rather than cached, so the wrapped balancer may be
     * swapped.
     */
    protected abstract LoadBalancer delegate();

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("delegate", delegate())
                .toString();
    }
}
