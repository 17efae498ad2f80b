/*
 * Builds the step for one pending item; TransferRunner treats a null step as nothing to do.
 */
package transfer;

public interface StepFactory<ST extends TransferStep, PT extends PendingItem> {
    ST createStep(PT currentItem);
}
