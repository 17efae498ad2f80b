/*
 * Supplies the push token asynchronously as a Play services Task.
 */
package app.dialog;

import com.google.android.gms.tasks.Task;

public interface PushTokenProvider {
    Task<String> getToken();
}
