package app.bus;

import com.gallavio.util.bus.BusMessage;

/**
 * Static access to the {@link MessageBus} singleton.
 */
public class Bus {

    /**
     * Registers the handler for the given message type.
     */
    public static boolean register(Class eventType, MessageHandler object) {
        // Registration uses the exact class given, but delivery also matches messages of
        // subclasses.
        return MessageBus.getInstance().addHandler(eventType, object);
    }

    /**
     * Registers the handler for the given message type and notifies it.
     */
    public static boolean registerRegistrable(Class eventType, RegistrableHandler object) {
        // The handler's onRegistered is called only when registration adds it.
        return MessageBus.getInstance().registerRegistrable(eventType, object);
    }

    /**
     * Returns right away; dispatch happens later on the bus thread.
     */
    public static void post(BusMessage message) {
        MessageBus.getInstance().post(message);
    }

    /**
     * Returns false when the handler was not registered under this exact class.
     */
    public static boolean unregister(Class eventType, MessageHandler object) {
        return MessageBus.getInstance().removeHandler(eventType, object);
    }
}
