// Stands in for the IMG.LY PhotoEditor SDK's ColorAsset (ly.img.android.pesdk.backend.model.config), which is not
// served: one colour of the editor's palettes (brush, text, sticker ink and tint), as an ARGB int.
package ly.img.android.pesdk.backend.model.config;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

public class ColorAsset implements Parcelable {
    private final int color;

    /** Transparent. */
    public ColorAsset() {
        this(Color.TRANSPARENT);
    }

    public ColorAsset(int color) {
        this.color = color;
    }

    protected ColorAsset(Parcel in) {
        this.color = in.readInt();
    }

    public int getColor() {
        return color;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return color == ((ColorAsset) o).color;
    }

    @Override
    public int hashCode() {
        return color;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(color);
    }

    public static final Parcelable.Creator<ColorAsset> CREATOR = new Parcelable.Creator<ColorAsset>() {
        @Override
        public ColorAsset createFromParcel(Parcel source) {
            return new ColorAsset(source);
        }

        @Override
        public ColorAsset[] newArray(int size) {
            return new ColorAsset[size];
        }
    };
}
