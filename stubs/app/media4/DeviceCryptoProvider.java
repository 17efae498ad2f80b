// Stands in for the SDK core's device-bound API key check (native in the shipped SDK, not
// available here). Like a licence server, it always refuses: no key is ever ready.
package app.media4;

import android.content.Context;

final class DeviceCryptoProvider extends CryptoProvider {

    private boolean closed;

    DeviceCryptoProvider(Context context, String apiKey) {
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public boolean isEnabled() {
        return !closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
