/*
 * Shows text messages as custom centered toasts and mutes them while the app is suspended. The
 * single instance registers with NotificationCenter for app.suspending and app.resumed when
 * created; suspending mutes toasts and records the notify_when_interrupted preference, resuming
 * unmutes and clears that flag. Suspension is checked when a message is requested and again on the
 * UI thread just before showing, so a toast posted before suspension is dropped. release
 * unregisters and clears the instance, so the next getInstance registers a fresh one.
 */
package app.media4;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.altarel.IMP.ui.application.ApplicationState;

import app.resources.LayoutIds;
import app.resources.ResourceIds;

public final class ToastNotifier implements NotificationHandler {
    private static ToastNotifier instance;
    private boolean notifyWhenInterrupted = false;
    private boolean suspended = false;
    private Context context;
    /**
     * Incremented only by onMessageSuppressed and starts at 0 for each new instance.
     */
    private int messageCount;

    private ToastNotifier() {
        context = (ApplicationState.getInstance()).getApplicationContext();
        messageCount = 0;
        NotificationCenter.getInstance().addObserver(this, "app.suspending");
        NotificationCenter.getInstance().addObserver(this, "app.resumed");
    }

    /**
     * Does nothing when no instance exists; exceptions raised while unregistering are ignored.
     */
    public static void release() {
        if (instance != null) {
            try {
                instance.unregister();
            } catch (Exception ignored) {
            }
        }

    }

    private void unregister() {
        NotificationCenter.getInstance().removeObserver(this, "app.resumed");
        NotificationCenter.getInstance().removeObserver(this, "app.suspending");
        // Clearing last makes the next getInstance build and register a new notifier.
        clearInstance();
    }

    private void showToast(final String message) {
        ApplicationState applicationState = ApplicationState.getInstance();
        applicationState.runOnUiThread(new Runnable() {
            public void run() {
                if (!ToastNotifier.this.isSuspended()) {
                    // "layout_inflater" is the system service name for a LayoutInflater.
                    LayoutInflater inflater = (LayoutInflater)ToastNotifier.this.context.getSystemService("layout_inflater");
                    View layout = inflater.inflate(LayoutIds.toast, (ViewGroup) null);
                    TextView text = (TextView)layout.findViewById(ResourceIds.toastText);
                    text.setText(message);
                    Toast toast = new Toast(ToastNotifier.this.context);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    // Duration 1 is Toast.LENGTH_LONG.
                    toast.setDuration(1);
                    toast.setView(layout);
                    toast.show();
                }

            }
        });
    }

    private static synchronized void clearInstance() {
        instance = null;
    }

    public static synchronized ToastNotifier getInstance() {
        if (instance == null) {
            instance = new ToastNotifier();
        }

        return instance;
    }

    /**
     * Reads the default shared preferences on each call and gives true when the key was never
     * stored.
     */
    private boolean isNotifyEnabled() {
        ApplicationState applicationState = ApplicationState.getInstance();
        Context context = applicationState.getApplicationContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean("notify_when_interrupted", true);
    }

    /**
     * The string lookup runs on the calling thread; an unknown ID throws
     * Resources.NotFoundException.
     */
    public synchronized void showMessage(int messageId) {
        if (!this.isSuspended()) {
            Resources resources = this.context.getResources();
            String message = resources.getString(messageId);
            this.showToast(message);
        }

    }

    public synchronized void showMessage(String message) {
        // Null and empty strings are ignored.
        if (!this.isSuspended() && message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    public synchronized void setNotifyWhenInterrupted(boolean notify) {
        notifyWhenInterrupted = notify;
    }

    public synchronized void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    /**
     * Not synchronized itself: each setter takes the lock separately, so the two updates are not
     * one atomic step.
     */
    @Override
    public void handleNotification(String name, Object sender, Object data) {
        if (name.equals("app.suspending")) {
            setSuspended(true);
            setNotifyWhenInterrupted(isNotifyEnabled());
        } else if (name.equals("app.resumed")) {
            setSuspended(false);
            setNotifyWhenInterrupted(false);
        }

    }

    public synchronized boolean isSuspended() {
        return suspended;
    }

    public synchronized boolean isNotifyWhenInterrupted() {
        return notifyWhenInterrupted;
    }

    /** Counts a message that was dropped because toasts were suspended. */
    public synchronized void onMessageSuppressed() {
        messageCount++;
    }

    /** How many messages were dropped while suspended since this notifier was created. */
    public synchronized int getSuppressedMessageCount() {
        return messageCount;
    }
}
