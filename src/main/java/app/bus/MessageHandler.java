package app.bus;

import com.gallavio.util.bus.BusMessage;

/**
 * Interface for handling messages posted to the bus.
 */
public interface MessageHandler {

    /**
     * Receiving a message asynchronously. The action should be 
     * dispatched depending on the message type.
     */
    public void receiveMessage(BusMessage msg);
    
    /**
     * Returning true moves delivery to the worker pool; returning false keeps it on the bus
     * thread.
     */
    public boolean runOnSeparateThread();
}
