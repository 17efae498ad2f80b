/*
 * Supplies the three transfer kinds from PlatformLocator: upload and download come from their own
 * getters, and sync uses the default transfer provider.
 */
package app.provider;

import app.dialog.PlatformLocator;
import app.transfer3.Transfer2;
import app.transfer3.TransferProvider;

public class ProviderFactory implements TransferProvider {
    @Override
    public Transfer2 upload() {
        return PlatformLocator.getUploads();
    }

    @Override
    public Transfer2 download() {
        return PlatformLocator.getDownloads();
    }

    @Override
    public Transfer2 sync() {
        return PlatformLocator.getTransferProviderDefault();
    }
}
