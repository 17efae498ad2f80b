/*
 * Base for subchannels that wrap another subchannel. Address lookup, the internal subchannel, e(),
 * f() and start all go straight to delegate(), so a subclass can intercept, for example, the state
 * listener passed to start while leaving the rest intact.
 */
package app.grpc.forwarding;

import com.google.common.base.MoreObjects;

import io.grpc.EquivalentAddressGroup;
import io.grpc.LoadBalancer;

import java.util.List;

public abstract class ForwardingSubchannel extends LoadBalancer.Subchannel {
    @Override
    public List<EquivalentAddressGroup> getAllAddresses() {
        return delegate().getAllAddresses();
    }

    @Override
    public Object getInternalSubchannel() {
        return delegate().getInternalSubchannel();
    }

    @Override
    public void e() {
        delegate().e();
    }

    @Override
    public void f() {
        delegate().f();
    }

    @Override
    public void start(final LoadBalancer.SubchannelStateListener listener) {
        delegate().start(listener);
    }

    /**
     * The wrapped subchannel is fetched on every call and in toString, so it must stay non-null
     * for the wrapper's lifetime.
     */
    protected abstract LoadBalancer.Subchannel delegate();

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("delegate", delegate())
                .toString();
    }
}
