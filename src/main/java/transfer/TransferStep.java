/*
 * One executable transfer action that reports its outcome synchronously.
 */
package transfer;

import com.gallavio.transfer.TransferResult;

public interface TransferStep {
    TransferResult execute();
}
