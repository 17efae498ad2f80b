/*
 * Wraps a NotificationCompat.Builder so that every setter returns the wrapper for chaining, and
 * build hands back the platform Notification. Most setters pass straight through. Two add logic:
 * one maps a DownloadProgress, or its absence, onto the builder's progress bar, and one loads the
 * large icon from a file path.
 */
package app.transfer.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;

import com.gallavio.util.DownloadProgress;

public class NotificationBuilderWrapper {
    private final NotificationCompat.Builder builder;

    private NotificationBuilderWrapper(NotificationCompat.Builder builder) {
        this.builder = builder;
    }

    /**
     * The only way to create a wrapper. Every setter changes the given builder in place, so
     * settings made through the wrapper also show up on that builder.
     */
    public static NotificationBuilderWrapper of(NotificationCompat.Builder builder) {
        return new NotificationBuilderWrapper(builder);
    }

    public NotificationBuilderWrapper setContentTitle(String title) {
        this.builder.setContentTitle(title);
        return this;
    }

    public NotificationBuilderWrapper setSmallIcon(int icon) {
        this.builder.setSmallIcon(icon);
        return this;
    }

    public NotificationBuilderWrapper setSubText(String text) {
        this.builder.setSubText(text);
        return this;
    }

    /**
     * Shows a moving bar with no fixed position; while indeterminate is true, the platform ignores
     * the max of 100 and the value of 0.
     */
    public NotificationBuilderWrapper setIndeterminate() {
        this.builder.setProgress(100, 0, true);
        return this;
    }

    /**
     * A present progress fills the bar by its percent out of 100, so a percent of 42 draws a bar
     * 42% full. A null progress falls back to the same indeterminate bar as setIndeterminate.
     */
    public NotificationBuilderWrapper setProgress(DownloadProgress progress) {
        if (progress != null) {
            this.builder.setProgress(100, progress.getPercent(), false);
        } else {
            this.builder.setProgress(100, 0, true);
        }
        return this;
    }

    /**
     * The file is decoded again on each call. A null path, or a file BitmapFactory cannot decode
     * (it then returns null), leaves the notification without a large icon.
     */
    public NotificationBuilderWrapper setLargeIcon(String thumbPath) {
        if (thumbPath != null) {
            Bitmap largeIcon = BitmapFactory.decodeFile(thumbPath);
            this.builder.setLargeIcon(largeIcon);
        } else {
            this.builder.setLargeIcon((Bitmap) null);
        }
        return this;
    }

    public NotificationBuilderWrapper setOngoing(boolean ongoing) {
        this.builder.setOngoing(ongoing);
        return this;
    }

    public NotificationBuilderWrapper setContentText(String text) {
        this.builder.setContentText(text);
        return this;
    }

    public NotificationBuilderWrapper setContentIntent(PendingIntent intent) {
        this.builder.setContentIntent(intent);
        return this;
    }

    public NotificationBuilderWrapper setDeleteIntent(PendingIntent intent) {
        this.builder.setDeleteIntent(intent);
        return this;
    }

    public NotificationBuilderWrapper addAction(NotificationCompat.Action action) {
        this.builder.addAction(action);
        return this;
    }

    public Notification build() {
        return this.builder.build();
    }
}
