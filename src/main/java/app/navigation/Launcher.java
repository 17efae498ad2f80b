/*
 * Abstraction for starting activities, either for a result with a request code or plainly.
 */
package app.navigation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public interface Launcher {

    void startForResult(Activity activity, Intent intent, int requestCode);

    void start(Context context, Intent intent);
}
