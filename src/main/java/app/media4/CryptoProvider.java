package app.media4;

import android.content.Context;
import android.os.Build;

public abstract class CryptoProvider
{
    public static CryptoProvider create(Context context, String serialNumber)
    {
        // Falls back to DefaultPolicy only when Build.FINGERPRINT is null; otherwise a
        // DeviceCryptoProvider gets the context and serial number.
        return Build.FINGERPRINT == null ? new DefaultPolicy() : new DeviceCryptoProvider(context, serialNumber);
    }

    /**
     * Returns true if this provider is ready to be used.
     * 
     * @return true if so, false otherwise.
     */
    public abstract boolean isReady();

    /**
     * Returns true if this provider is enabled.
     * 
     * @return true if so, false otherwise.
     */
    public abstract boolean isEnabled();

    /**
     * Closes the provider.
     */
    public abstract void close();
}
