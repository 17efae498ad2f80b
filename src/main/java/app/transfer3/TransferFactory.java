/*
 * Lazily created singleton that builds upload, download and sync transfers from a settable
 * provider. It points each transfer at its destination before returning it.
 */
package app.transfer3;

import java.io.IOException;

public class TransferFactory {
    static private TransferFactory sInstance = null;
    private TransferProvider provider = null;
    
    /**
     * Protected, so subclasses are possible, but getInstance always builds this class.
     */
    protected TransferFactory() {
    }
    
    public static TransferFactory getInstance() {
        if (sInstance == null) {
            // lazy loading
            sInstance = new TransferFactory();
        }
        return sInstance;
    }
    
    public Transfer2 createUpload(String destination) throws IOException {
        // Stays null, and is returned as null, while no provider has been set. If the provider
        // returns null, setDestination throws NullPointerException.
        Transfer2 t = null;
        if (null != provider) {
            t = provider.upload();
            t.setDestination(destination);
        }
        return t;
    }

    public Transfer2 createDownload(String destination) throws IOException{
        Transfer2 t = null;
        if (null != provider) {
            t = provider.download();
            t.setDestination(destination);
        }
        return t;
    }

    public Transfer2 createSync(String destination) throws IOException {
        Transfer2 t = null;
        if (null != provider) {
            t = provider.sync();
            t.setDestination(destination);
        }
        return t;
    }

    /**
     * Replacing the provider affects only transfers created afterwards.
     */
    public void setProvider(TransferProvider p){
        provider = p;
    }

}
