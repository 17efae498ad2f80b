package com.altarel.IMP.activity.gallery;

/**
 * The question a configuration asks when a story ends: its texts and what each answer does.
 */
public final class PostrollPopupInfo {
    private final String title;
    private final String message;
    private final String confirmActionText;
    private final String cancelActionText;
    private final Runnable confirmActionRunnable;
    private final Runnable cancelActionRunnable;

    public PostrollPopupInfo(String title, String message, String confirmActionText, String cancelActionText,
                             Runnable confirmActionRunnable, Runnable cancelActionRunnable) {
        this.title = title;
        this.message = message;
        this.confirmActionText = confirmActionText;
        this.cancelActionText = cancelActionText;
        this.confirmActionRunnable = confirmActionRunnable;
        this.cancelActionRunnable = cancelActionRunnable;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getConfirmActionText() {
        return confirmActionText;
    }

    public String getCancelActionText() {
        return cancelActionText;
    }

    public Runnable getConfirmActionRunnable() {
        return confirmActionRunnable;
    }

    public Runnable getCancelActionRunnable() {
        return cancelActionRunnable;
    }
}
