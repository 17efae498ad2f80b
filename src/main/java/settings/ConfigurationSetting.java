/*
 * Wraps a reader function over the controller's current Configuration. get applies it on demand,
 * and observe turns matching bus messages into a stream of re-read values. Subclasses supply the
 * change type and the reader.
 */
package settings;

import app.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import app.bus.MessageHandler;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.configuration.Configuration.ConfigurationChangeMessage;
import com.gallavio.client.controller.Controller;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Function;

/**
 * A value read from the configuration, followed through the change messages of its kind on the
 * bus: observe gives the current value first, then each new value.
 */
public class ConfigurationSetting<T> {

    private final int changeType;
    private final Function<Configuration, T> reader;

    public ConfigurationSetting(int changeType, Function<Configuration, T> reader) {
        this.changeType = changeType;
        this.reader = reader;
    }

    /**
     * Reads afresh on each call, with no caching. Anything thrown by the reader or by the
     * configuration lookup propagates.
     */
    public T get() throws Throwable {
        return reader.apply(Controller.getInstance().getConfiguration());
    }

    public Observable<T> observe() {
        return Observable.<T>create(emitter -> {
            MessageHandler handler = new MessageHandler() {
                @Override
                public void receiveMessage(BusMessage msg) {
                    // The handler is registered only for ConfigurationChangeMessage, so the cast
                    // holds. Messages of other change types are ignored.
                    if (((ConfigurationChangeMessage) msg).getChangeType() == changeType) {
                        try {
                            emitter.onNext(get());
                        } catch (Throwable e) {
                            // tryOnError does not rethrow when the subscriber has already
                            // disposed.
                            emitter.tryOnError(e);
                        }
                    }
                }

                @Override
                public boolean runOnSeparateThread() {
                    return false;
                }
            };
            Bus.register(ConfigurationChangeMessage.class, handler);
            // Disposing the subscription unregisters the handler, so it stops receiving messages.
            emitter.setCancellable(() -> Bus.unregister(ConfigurationChangeMessage.class, handler));
            // The current value is emitted after registering, so a change arriving in between is
            // not missed. distinctUntilChanged then drops a message that leaves the value
            // unchanged.
            emitter.onNext(get());
        }).distinctUntilChanged();
    }
}
