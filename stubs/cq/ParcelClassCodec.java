// Stands in for the IMG.LY PhotoEditor SDK's parcel class codec (cq.ParcelClassCodec), which is not served: it
// writes the state's class name ahead of its fields and checks it on reading.
package cq;

import android.os.Parcel;

public final class ParcelClassCodec {
    private ParcelClassCodec() {}

    public static void write(Class<?> type, Parcel dest) {
        dest.writeString(type.getName());
    }

    public static void read(Class<?> type, Parcel in) {
        String name = in.readString();
        if (!type.getName().equals(name)) {
            throw new IllegalStateException("Parcel holds " + name + ", not " + type.getName());
        }
    }
}
