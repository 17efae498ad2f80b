/*
 * A crypto provider with no setup or teardown that always reports itself ready and enabled.
 */
package app.media4;

final class DefaultPolicy extends CryptoProvider {

    public DefaultPolicy() {
        // do nothing
    }

    @Override
    public void close() {
        // do nothing
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
