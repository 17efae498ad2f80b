// Stands in for the IMG.LY PhotoEditor SDK's CustomPatchFrameAsset (ly.img.android.pesdk.backend.frame), which is
// not served: a frame built from four image groups, top, left, right and bottom, in a layout mode.
package ly.img.android.pesdk.backend.frame;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class CustomPatchFrameAsset implements Parcelable {
    public final FrameLayoutMode layoutMode;
    public final FrameImageGroup topGroup;
    public final FrameImageGroup leftGroup;
    public final FrameImageGroup rightGroup;
    public final FrameImageGroup bottomGroup;

    public CustomPatchFrameAsset(FrameLayoutMode layoutMode, FrameImageGroup topGroup, FrameImageGroup leftGroup,
                                 FrameImageGroup rightGroup, FrameImageGroup bottomGroup) {
        this.layoutMode = layoutMode;
        this.topGroup = topGroup;
        this.leftGroup = leftGroup;
        this.rightGroup = rightGroup;
        this.bottomGroup = bottomGroup;
    }

    protected CustomPatchFrameAsset(Parcel in) {
        layoutMode = FrameLayoutMode.values()[in.readInt()];
        topGroup = in.readParcelable(FrameImageGroup.class.getClassLoader());
        leftGroup = in.readParcelable(FrameImageGroup.class.getClassLoader());
        rightGroup = in.readParcelable(FrameImageGroup.class.getClassLoader());
        bottomGroup = in.readParcelable(FrameImageGroup.class.getClassLoader());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CustomPatchFrameAsset)) return false;
        CustomPatchFrameAsset other = (CustomPatchFrameAsset) o;
        return layoutMode == other.layoutMode && Objects.equals(topGroup, other.topGroup)
                && Objects.equals(leftGroup, other.leftGroup) && Objects.equals(rightGroup, other.rightGroup)
                && Objects.equals(bottomGroup, other.bottomGroup);
    }

    @Override
    public int hashCode() {
        return Objects.hash(layoutMode, topGroup, leftGroup, rightGroup, bottomGroup);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(layoutMode.ordinal());
        dest.writeParcelable(topGroup, flags);
        dest.writeParcelable(leftGroup, flags);
        dest.writeParcelable(rightGroup, flags);
        dest.writeParcelable(bottomGroup, flags);
    }

    public static final Creator<CustomPatchFrameAsset> CREATOR = new Creator<CustomPatchFrameAsset>() {
        @Override
        public CustomPatchFrameAsset createFromParcel(Parcel in) {
            return new CustomPatchFrameAsset(in);
        }

        @Override
        public CustomPatchFrameAsset[] newArray(int size) {
            return new CustomPatchFrameAsset[size];
        }
    };
}
