/*
 * Wraps a gRPC load-balancer helper so that subclasses override only the calls they need to
 * change. Every other call shown here, including subchannel creation, the logger, the scheduler
 * and d() and e(), goes unchanged to whatever delegate() returns at that moment.
 */
package app.grpc.forwarding;

import com.google.common.base.MoreObjects;

import io.grpc.ChannelLogger;
import io.grpc.LoadBalancer;
import io.grpc.w0_2;

import java.util.concurrent.ScheduledExecutorService;

public abstract class ForwardingHelper extends LoadBalancer.Helper {
    @Override
    public LoadBalancer.Subchannel createSubchannel(final LoadBalancer.CreateSubchannelArgs args) {
        return delegate().createSubchannel(args);
    }

    @Override
    public ChannelLogger getChannelLogger() {
        return delegate().getChannelLogger();
    }

    @Override
    public ScheduledExecutorService getScheduledExecutorService() {
        return delegate().getScheduledExecutorService();
    }

    @Override
    public w0_2 d() {
        return delegate().d();
    }

    @Override
    public void e() {
        delegate().e();
    }

    /**
     * Subclasses supply the wrapped helper. It is read afresh on every forwarded call and in
     * toString, so it must be non-null whenever any of these run.
     */
    protected abstract LoadBalancer.Helper delegate();

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("delegate", delegate())
                .toString();
    }
}
