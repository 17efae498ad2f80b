// Stands in for the IMG.LY PhotoEditor SDK's EventTracker (ly.img.android.pesdk.backend.model.state.manager), which
// is not served: the base of the app's editor analytics trackers, a state that travels with the settings list.
package ly.img.android.pesdk.backend.model.state.manager;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class EventTracker extends StateObservable<Enum<?>> implements Parcelable {

    protected EventTracker() {
        super();
    }

    protected EventTracker(Parcel in) {
        super(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
