/*
 * Supplies the upload, download and sync transfers that TransferFactory hands out.
 */
package app.transfer3;

public interface TransferProvider {

    public Transfer2 upload();

    public Transfer2 download();

    public Transfer2 sync();

}
