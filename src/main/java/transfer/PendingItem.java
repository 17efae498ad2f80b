/*
 * Contract for a queued transfer item: flags recording why it stopped (storage full, terms, email,
 * failure) plus readiness and completion queries.
 */
package transfer;

public interface PendingItem {
    void setStorageFull(boolean storageFull);

    boolean isStorageFull();

    void setTermsNotAccepted(boolean notAccepted);

    boolean isCompleted();

    boolean isReadyToRun();

    boolean isTermsNotAccepted();

    void setFailed(boolean failed);

    void setEmailNotSet(boolean notSet);

    boolean isEmailNotSet();
}
