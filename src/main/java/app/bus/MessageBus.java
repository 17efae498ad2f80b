package app.bus;

import com.gallavio.util.Logger;
import com.gallavio.util.bus.BusMessage;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Dispatches posted messages to the handlers registered for their type.
 *
 * The bus dispatcher is executed on a dedicated single thread,
 * meaning {@link MessageHandler#receiveMessage(BusMessage)} runs
 * on the bus thread by default. Handlers that ask to run on a separate
 * thread receive their messages on a worker pool instead.
 */
public class MessageBus {

    /**
     * Fixed worker count of twice the CPU count, for example 8 workers on 4 cores.
     */
    private static final int poolSize =
            Runtime.getRuntime().availableProcessors() * 2;

    /**
     * Created lazily by the synchronized getInstance.
     */
    private static MessageBus instance = null;


    /**
     * Contains the MessageHandler for each message type. The key of
     * this hashmap is the message type, meaning a class which
     * extends BusMessage, while the value is a collection of
     * References to the handlers.
     */
    private final Map<Class, Vector<WeakReference<MessageHandler>>> handlers =
            new ConcurrentHashMap<>();

    /**
     * Toggles trace logging of sends, queue size, dispatch and registration.
     */
    private boolean debug = false;
    /**
     * The bus executor's work queue, kept as a field so its size can be logged.
     */
    private final LinkedBlockingQueue queue = new LinkedBlockingQueue<>();

    private final ThreadPoolExecutor busExecutor;
    private final ThreadPoolExecutor workerPool;

    /**
     * This class is a singleton, so the constructor is private.
     */
    private MessageBus() {
        // A single thread runs dispatches, so messages are dispatched in the order they were
        // posted.
        this.busExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, queue);
        // Core and max sizes are equal, and the unbounded queue holds tasks while all workers are
        // busy.
        this.workerPool = new ThreadPoolExecutor(poolSize,
                poolSize, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
    }

    /**
     * Sending the message to all the registered components.
     */
    private void dispatch(final BusMessage message) {
        dispatchToHandlers(message);
    }

    private void dispatchToHandlers(BusMessage message) {
        // Iterating a ConcurrentHashMap key set does not throw if handlers register during
        // dispatch.
        for (Class handlerType : handlers.keySet()) {
            // Matching uses isInstance, so a handler registered for a superclass also gets
            // subclass messages. A message matching several keys is delivered once per matching
            // list.
            if (handlerType.isInstance(message)) {
                final Vector<WeakReference<MessageHandler>> handlersList =
                        handlers.get(handlerType);
                if (handlersList == null) {
                    continue;
                }
                // Handlers read from a copy, so registering or removing handlers during delivery
                // does not change this pass.
                final Vector<WeakReference<MessageHandler>> copy =
                        (Vector<WeakReference<MessageHandler>>) handlersList.clone();
                notifyHandlers(message, copy);
            }
        }
    }

    private void notifyHandlers(final BusMessage message, final Vector<WeakReference<MessageHandler>> hndlrs) {
        for (WeakReference<MessageHandler> ref : hndlrs) {
            final MessageHandler handler = ref.get();
            // The dispatch time is reset before each handler, so the logged delay measures how
            // long that handler waited.
            message.setDispatchTime(System.currentTimeMillis());
            // Handlers that have been garbage collected are skipped but remain in the list.
            if (handler == null) {
                continue;
            }

            if (debug && Logger.isLoggable(3)) {
                Logger.trace(
                        "Bus",
                        "Dispatching message: " + message + " to handler: " + handler +
                                " on separate thread: " + handler.runOnSeparateThread() +
                                " after " + (message.getDispatchTime() - message.getSentTime()) + " msec");
            }
            // This is checked on every delivery, so a handler may switch between inline and pooled
            // delivery.
            if (handler.runOnSeparateThread()) {
                deliverAsync(message, handler);
            } else {
                deliverInline(message, handler);
            }
        }
    }

    /**
     * Runs on the bus thread, so a slow handler delays all later messages. Errors are caught so
     * the remaining handlers still get the message.
     */
    private void deliverInline(BusMessage message, MessageHandler handler) {
        try {
            handler.receiveMessage(message);
        } catch (Throwable e) {
            Logger.errorWithCause("Bus", MessageBus::getDispatchErrorMessage, e);
        }
    }

    /**
     * The returned Future is ignored; errors are logged inside deliverOnWorker. Ordering across
     * workers is not guaranteed.
     */
    private void deliverAsync(BusMessage message, MessageHandler handler) {
        workerPool.submit(() -> deliverOnWorker(handler, message));
    }

    /**
     * Returns null when the handler is not registered for this exact class or has been collected.
     */
    private MessageHandler findHandler(Class handlerClass, MessageHandler handler) {
        MessageHandler handlerToRemove = null;
        synchronized (handlers) {
            final WeakReference<MessageHandler> toRemove = findRef(handlerClass, handler);
            if (toRemove != null) {
                handlerToRemove = toRemove.get();
            }
        }
        return handlerToRemove;
    }

    /**
     * Matches by identity, not equals. The lock is reentrant, so callers already holding it can
     * call this.
     */
    private WeakReference<MessageHandler> findRef(Class handlerClass, MessageHandler handler) {
        synchronized (handlers) {
            final Vector<WeakReference<MessageHandler>> handlersList = handlers
                    .get(handlerClass);
            if (handlersList != null) {
                for (WeakReference<MessageHandler> ref : handlersList) {
                    if (handler == ref.get()) {
                        return ref;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Get an instance of this class.
     */
    public static synchronized MessageBus getInstance() {
        if (instance == null) {
            instance = new MessageBus();
        }
        return instance;
    }

    private static String getDispatchErrorMessage() {
        return "Error dispatching message on Bus thread";
    }

    private static String getSeparateThreadErrorMessage(BusMessage message) {
        return "Error dispatching message " + message + " on separate thread";
    }

    /**
     * Catches Throwable so a failing handler is logged instead of being lost in the unread Future.
     */
    private static void deliverOnWorker(MessageHandler handler, BusMessage message) {
        try {
            handler.receiveMessage(message);
        } catch (Throwable e) {
            Logger.errorWithCause("Bus",
                    () -> MessageBus.getSeparateThreadErrorMessage(message),
                    e);
        }
    }

    private static String getRegisterMessage(MessageHandler handler, Class handlerClass) {
        return "registerMessageHandler " +
                handler +
                " for " +
                handlerClass;
    }

    /**
     * Registers a RegistrableHandler and notifies it of registration.
     *
     * @param handlerClass the message class this handler should receive
     * @param handler      the RegistrableHandler instance to register
     * @return true if the handler was successfully added
     */
    public boolean registerRegistrable(Class handlerClass, RegistrableHandler handler) {
        // onRegistered runs on the caller's thread, and only when the handler was newly added.
        boolean added = addHandler(handlerClass, handler);
        if (added) {
            handler.onRegistered();
        }
        return added;
    }

    /**
     * Thread safe message post: application pieces can publish messages from any
     * thread.
     * The message will be enqueued and dispatched on dedicated bus thread
     * in order to avoid making the sender wait while the message is being
     * delivered to all subscribers.
     */
    public void post(final BusMessage message) {
        if (debug) {
            Logger.traceWith("Bus",
                    () -> MessageBus.getSendLogMessage(message));
            Logger.traceWith("Bus", this::getQueueSizeMessage);
        }
        // The sent time is stamped even when the message is then dropped.
        message.setSentTime(System.currentTimeMillis());
        // After the executor shuts down, messages are dropped without logging.
        if (busExecutor.isShutdown()) {
            return;
        }
        try {
            // A rejected task is logged and the message is lost; post never throws.
            busExecutor.execute(() -> dispatch(message));
        } catch (Throwable e) {
            Logger.errorWithCause("Bus",
                    MessageBus::getTaskFailedMessage,
                    e);
        }
    }

    private static String getTaskFailedMessage() {
        return "Failed to execute task";
    }

    private static String getSendLogMessage(BusMessage message) {
        return "Send message: " + message;
    }

    private String getQueueSizeMessage() {
        return "Messages queue size: " + queue.size();
    }

    public boolean toggleDebug() {
        this.debug = !debug;
        return debug;
    }

    /**
     * Unregisters from this bus a component that was registered with the specified
     * message Handler class.
     */
    public boolean removeHandler(Class handlerClass, MessageHandler handler) {
        // Removes only from the list for this exact class, matched by identity. An emptied list
        // stays in the map.
        if (debug) {
            Logger.traceWith("Bus",
                    () -> MessageBus.getUnregisterMessage(handlerClass));
        }
        synchronized (handlers) {
            final Vector<WeakReference<MessageHandler>> handlersList = handlers
                    .get(handlerClass);
            if (handlersList == null) {
                return false;
            }
            WeakReference<MessageHandler> res = findRef(handlerClass, handler);
            if (res != null) {
                handlersList.remove(res);
                return true;
            }
            return false;
        }
    }

    private static String getUnregisterMessage(Class handlerClass) {
        return "unregister message handler for type " + handlerClass;
    }

    /**
     * Registers a handler for the given message class.
     *
     * @param handler is the handler receiving the messages
     * @return false if the handler was already registered for that class
     */
    public boolean addHandler(Class handlerClass, MessageHandler handler) {
        // Registration holds only a weak reference, so callers must keep the handler reachable to
        // go on receiving messages.
        if (debug) {
            Logger.traceWith("Bus",
                    () -> MessageBus.getRegisterMessage(handler, handlerClass));
        }
        // If the component is already registered with the given handler class
        // don't register it again.
        MessageHandler handlerToAdd = findHandler(handlerClass, handler);
        // Returns false for a handler already registered under this class by identity.
        // Registration under other classes is allowed.
        if (handlerToAdd != null) {
            return false;
        }
        synchronized (handlers) {
            // Registering to the Bus.
            Vector<WeakReference<MessageHandler>> handlersList = handlers
                    .get(handlerClass);
            // A list is created the first time a class is registered.
            if (handlersList == null) {
                handlersList = new Vector<WeakReference<MessageHandler>>();
                handlers.put(handlerClass, handlersList);
            }
            final WeakReference<MessageHandler> ref = new WeakReference<>(handler);
            handlersList.add(ref);
        }
        return true;
    }
}
