// Stands in for the IMG.LY PhotoEditor SDK's FrameImageGroup (ly.img.android.pesdk.backend.frame), which is not
// served: one side of a patch frame, a start image, a middle image tiled or stretched, and an end image.
package ly.img.android.pesdk.backend.frame;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

import ly.img.android.pesdk.backend.decoder.ImageSource;

public class FrameImageGroup implements Parcelable {
    public final ImageSource startSource;
    public final ImageSource midSource;
    public final ImageSource endSource;
    public final FrameTileMode midTileMode;

    public FrameImageGroup(ImageSource midSource, FrameTileMode midTileMode) {
        this(null, midSource, midTileMode, null);
    }

    public FrameImageGroup(ImageSource startSource, ImageSource midSource, FrameTileMode midTileMode, ImageSource endSource) {
        this.startSource = startSource;
        this.midSource = midSource;
        this.midTileMode = midTileMode;
        this.endSource = endSource;
    }

    protected FrameImageGroup(Parcel in) {
        startSource = in.readParcelable(ImageSource.class.getClassLoader());
        midSource = in.readParcelable(ImageSource.class.getClassLoader());
        endSource = in.readParcelable(ImageSource.class.getClassLoader());
        midTileMode = FrameTileMode.values()[in.readInt()];
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FrameImageGroup)) return false;
        FrameImageGroup other = (FrameImageGroup) o;
        return Objects.equals(startSource, other.startSource) && Objects.equals(midSource, other.midSource)
                && Objects.equals(endSource, other.endSource) && midTileMode == other.midTileMode;
    }

    @Override
    public int hashCode() {
        return Objects.hash(startSource, midSource, endSource, midTileMode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(startSource, flags);
        dest.writeParcelable(midSource, flags);
        dest.writeParcelable(endSource, flags);
        dest.writeInt(midTileMode.ordinal());
    }

    public static final Creator<FrameImageGroup> CREATOR = new Creator<FrameImageGroup>() {
        @Override
        public FrameImageGroup createFromParcel(Parcel in) {
            return new FrameImageGroup(in);
        }

        @Override
        public FrameImageGroup[] newArray(int size) {
            return new FrameImageGroup[size];
        }
    };
}
