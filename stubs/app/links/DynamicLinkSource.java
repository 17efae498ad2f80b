// Stand-in for the lookup of a pending Firebase Dynamic Link (a deferred deep link kept by
// Firebase; served by Maven Central but not wired in yet, and no such service here), under the names the splash screen
// uses. No deferred link is ever pending, so the lookup resolves to null and the splash goes on
// with the link of its own intent, if any.
package app.links;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class DynamicLinkSource {

    private static final DynamicLinkSource INSTANCE = new DynamicLinkSource();

    public static DynamicLinkSource getInstance() {
        return INSTANCE;
    }

    public Task<PendingLinkData> getDynamicLink(Intent intent) {
        return Tasks.forResult(null);
    }
}
