// Stands in for the IMG.LY PhotoEditor SDK's stopwatch that BitmapUtils names FoldersViewState (ly.img.android.pesdk.utils),
// which is not served: it times a labelled step and logs how long it took.
package ly.img.android.pesdk.utils;

import android.os.SystemClock;
import android.util.Log;

public class FoldersViewState {
    private String label = "";
    private long startedAt;

    public void start(String label) {
        this.label = label;
        startedAt = SystemClock.elapsedRealtime();
    }

    public void stop() {
        Log.d("PESDK", label + ": " + (SystemClock.elapsedRealtime() - startedAt) + " ms");
    }
}
