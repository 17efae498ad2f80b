/*
 * Base for upload tasks, each holding the UploadManager singleton from construction. A task takes
 * a sequential "UL" name when started and is removed from that manager when cancelled.
 * isReadyToUpload gates uploading on the network, a bound transfer and the target device's state.
 */
package app.media4;

import com.altarel.IMP.device.Device;

public abstract class UploadTransfer extends TransferTask {
    
    protected static int uploadCount = 0;

    protected UploadManager scheduler;
    
    protected UploadTransfer() {
        super();
        this.scheduler = UploadManager.getInstance();
    }
    
    @Override
    public void cancel() {
        super.cancel();
        scheduler.removeUpload(this);
    }

    @Override
    public void run() {
        
    }
    
    @Override
    public void startTransfer() {
        super.startTransfer();
        // The counter is static and shared by all uploads, so the increment is locked on the
        // class. Uploads started one after another get UL0, UL1 and so on.
        synchronized (UploadTransfer.class) {
            name = "UL" + uploadCount++;
        }
        if (transfer != null) {
            transfer.onRequest(label, altUrl, requestHeaders);
        }
    }

    public boolean isReadyToUpload() {
        if (!NetworkMonitor.getInstance().isConnected4() || transfer == null) {
            RtLog2.verbose("RP-Transfer", "upload waiting for network");
            return false;
        }
        
        TransferManager transferManager = TransferManager.getInstance();
        // While the TransferManager shuts down, the upload counts as ready without checking the
        // target device.
        if (transferManager.isShuttingDown()) {
            return true;
        }
        
        String destUuid = transfer.getTargetDeviceId();
        Device destDevice = DeviceManager.getInstance().getDeviceByKey(destUuid);
        
        if (destDevice != null && destDevice.getState() == 3) {
            return true;
        } else {
            RtLog2.verbose("RP-Transfer", "upload waiting for cloud");
            return false;
        }
    }
}
