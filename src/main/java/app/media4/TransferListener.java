/*
 * Receives a TransferTask's start, completion and failure, the last with its exception.
 */
package app.media4;

public interface TransferListener {
    
    public void onCompleted(TransferTask task);
    
    public void onFailed(TransferTask task, Exception error);
    
    public void onStarted(TransferTask task);
}
