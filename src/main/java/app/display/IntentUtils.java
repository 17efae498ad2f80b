/*
 * Adds intent flags so the started activity begins a fresh task and clears the old one.
 */
package app.display;

import android.content.Intent;

public class IntentUtils {

    public static void addNewTaskFlags(Intent intent) {
        // Android applies FLAG_ACTIVITY_CLEAR_TASK only together with FLAG_ACTIVITY_NEW_TASK, so
        // both flags are required.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
