/*
 * Drains a transfer queue one item at a time: a selector picks the next item for the current
 * network status and constraint, a factory builds a step for it, and the step's result decides
 * whether the item is marked done or requeued and whether the loop goes on. Once the loop ends, a
 * retry may be scheduled depending on the queue's state.
 */
package transfer;

import app.network2.NetworkConstraintSource;
import app.network2.NetworkStatusObserver;

import com.gallavio.transfer.TransferResult;
import com.gallavio.util.Logger;

import java.util.concurrent.TimeUnit;

public class TransferRunner<ST extends TransferStep, PT extends PendingItem> {
    /**
     * Unit for the fixed retry delay of 10, so retries come after 10 minutes.
     */
    public static final TimeUnit retryUnit = TimeUnit.MINUTES;
    protected final TransferSelector<PT> selector;
    protected final TransferQueue<PT> queue;
    protected final NetworkStatusObserver networkStatusSource;
    protected final NetworkConstraintSource constraintSource;
    protected final StepFactory<ST, PT> stepFactory;
    protected final RetryScheduler retryScheduler;
    protected final String logTag;

    public TransferRunner(StepFactory<ST, PT> stepFactory,
                          TransferQueue<PT> queue,
                          NetworkStatusObserver networkStatusSource,
                          NetworkConstraintSource constraintSource,
                          RetryScheduler retryScheduler,
                          String logTag) {

        this.selector = new TransferSelector<>(queue);
        this.stepFactory = stepFactory;
        this.queue = queue;
        this.networkStatusSource = networkStatusSource;
        this.constraintSource = constraintSource;
        this.retryScheduler = retryScheduler;
        this.logTag = logTag;
    }

    private PT selectNext() {
        return selector.selectNext(networkStatusSource.getStatus(), constraintSource.getConstraint());
    }

    private static String completionMessage(TransferResult result) {
        return "Transfer completed with result: " + result;
    }

    private static String executingAllMessage() {
        return "Executing all pending transfers";
    }

    private static String noMoreMessage() {
        return "No more pending transfers";
    }

    private static String executingMessage(PendingItem item) {
        return "Executing " + item;
    }

    /**
     * A retry is scheduled only while the queue reports processing or is empty.
     */
    private void scheduleRetry() {
        if (queue.isProcessing() || queue.isEmpty())
            retryScheduler.schedule(10, retryUnit);
    }

    /**
     * A null step is reported as NOT_REQUIRED, which handleResult treats as done.
     */
    private TransferResult runStep(PT currentItem) {
        Logger.info(logTag, () -> executingMessage(currentItem));
        ST step = stepFactory.createStep(currentItem);
        if (step != null) return step.execute();
        else return TransferResult.NOT_REQUIRED;
    }

    /**
     * Returns true when runAll may move on to another item. Done-type results continue; the
     * storage, email and terms cases requeue the item only when its flag is first set, so a repeat
     * of the same block does not requeue it again, and then stop the loop, as do unrecoverable
     * errors and unknown results.
     */
    protected boolean handleResult(TransferResult result, PT currentItem) {
        Logger.info(logTag, () -> completionMessage(result));

        switch (result) {
            case SUCCESS:
            case NOT_REQUIRED:
            case EXCEEDS_MAX_SIZE:
                queue.markDone(currentItem);
                return true;

            case STORAGE_FULL:
                if (!currentItem.isStorageFull()) {
                    currentItem.setStorageFull(true);
                    queue.requeue(currentItem);
                }
                return false;

            case MANDATORY_EMAIL_NOT_SET:
                if (!currentItem.isEmailNotSet()) {
                    currentItem.setEmailNotSet(true);
                    queue.requeue(currentItem);
                }
                return false;

            case TERMS_AND_CONDITION_NOT_ACCEPTED:
                if (!currentItem.isTermsNotAccepted()) {
                    currentItem.setTermsNotAccepted(true);
                    queue.requeue(currentItem);
                }
                return false;

            // FAILED flags and requeues the item yet keeps the loop going, unlike
            // NOT_RECOVERABLE_ERROR below.
            case FAILED:
                currentItem.setFailed(true);
                queue.requeue(currentItem);
                return true;

            case NOT_RECOVERABLE_ERROR:
                currentItem.setFailed(true);
                queue.requeue(currentItem);
                return false;

            default:
                return false;
        }
    }

    /**
     * Loops until the selector yields null or a result stops the run; returns true when items ran
     * out and false when a result halted it. Example: SUCCESS then STORAGE_FULL gives one
     * markDone, one requeue and false.
     */
    public final boolean runAll() {
        Logger.info(logTag, () -> executingAllMessage());

        boolean completed = true;

        PT currentItem = selectNext();
        while (completed && currentItem != null) {
            TransferResult result = runStep(currentItem);
            completed = handleResult(result, currentItem);
            if (completed) currentItem = selectNext();
        }

        // Runs whether the loop ended early or finished.
        scheduleRetry();

        Logger.info(logTag, () -> noMoreMessage());

        return completed;
    }
}
