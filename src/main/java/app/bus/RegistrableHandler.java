/*
 * Bus handler that MessageBus.registerRegistrable notifies once, after a successful add.
 */
package app.bus;

public interface RegistrableHandler extends MessageHandler {
    void onRegistered();
}
