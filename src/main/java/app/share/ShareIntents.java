/*
 * Holds a required main share intent and a possibly empty list of extra intents. Both are
 * null-checked, and the list is exposed read-only.
 */
package app.share;

import android.content.Intent;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.List;

public class ShareIntents {

    private final Intent mainIntent;
    private final List<Intent> optionsIntents;

    public ShareIntents(Intent mainIntent) {
        // Defaults to an empty list, so hasOptionsIntents returns false.
        this(mainIntent, Collections.<Intent>emptyList());
    }

    public boolean hasOptionsIntents() {
        return !optionsIntents.isEmpty();
    }

    public ShareIntents(Intent mainIntent, List<Intent> optionsIntents) {
        if (mainIntent == null) {
            throw new IllegalArgumentException("mainIntent cannot be null");
        }
        if (optionsIntents == null) {
            throw new IllegalArgumentException("optionsIntents cannot be null");
        }
        this.mainIntent = mainIntent;
        // unmodifiableList wraps rather than copies, so later changes to the caller's list still
        // show through.
        this.optionsIntents = Collections.unmodifiableList(optionsIntents);
    }

    @NonNull
    public Intent getMainIntent() {
        return mainIntent;
    }

    @NonNull
    public List<Intent> getOptionsIntents() {
        return optionsIntents;
    }
}
