package com.altarel.realtimes;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines an RealTimes story options sticker group resource.
 */
public final class StickerGroup implements Parcelable {
    private int titleId;
    private int iconId;
    private String title;
    private String iconPath;
    private List<Sticker> stickers;

    /**
     * Construct a sticker group.
     * @param titleId Title id sting.
     * @param iconId Icon id drawable.
     * @param stickers List of stickers belonging to the group.
     */
    public StickerGroup(int titleId, int iconId, @NonNull List<Sticker> stickers) {
        // The list is copied, so later changes to the caller's list do not affect the group.
        this.stickers = new ArrayList<>(stickers);
        this.iconId = iconId;
        this.titleId = titleId;
    }

    /**
     * Construct a sticker group.
     * @param titleId Title id string.
     * @param stickers List of stickers belonging to the group.
     */
    public StickerGroup(int titleId, @NonNull List<Sticker> stickers) {
        this.stickers = new ArrayList<>(stickers);
        // stickers must be non-empty, or get(0) throws. The icon comes from the first sticker: its
        // resourcePath, or its resourceId where it has no path.
        this.iconId = stickers.get(0).getResourceId();
        this.iconPath = stickers.get(0).getResourcePath();
        this.titleId = titleId;
    }

    /**
     * The titleId parameter holds the title text. This constructor leaves titleId and iconId at 0,
     * while the int constructors leave title null, and the one with an icon id iconPath too.
     */
    public StickerGroup(String titleId, String iconPath, @NonNull ArrayList<Sticker> stickers) {
        this.title = titleId;
        this.iconPath = iconPath;
        this.stickers = new ArrayList<>(stickers);
    }

    /**
     * Gets sticker group icon resource id.
     * @return sticker icon resource id.
     */
    public int getIconId() {
        return iconId;
    }

    /**
     * Gets sticker group icon resource path.
     * @return sticker icon resource path.
     */
    public String getIconPath() {
        return iconPath;
    }

    /**
     * Gets stickers in this group
     * @return List of group stickers.
     */
    @NonNull
    public List<Sticker> getStickers() {
        // Returns the internal list, so changes to it change this group.
        return stickers;
    }

    /**
     * Gets sticker group title.
     * @return sticker group title.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Gets sticker group title string resource id.
     * @return sticker group title resource id.
     */
    public int getTitleId() {
        return titleId;
    }

    public static final Creator<StickerGroup> CREATOR = new Creator<StickerGroup>() {
        @Override
        public StickerGroup createFromParcel(Parcel in) {
            return new StickerGroup(in);
        }

        @Override
        public StickerGroup[] newArray(int size) {
            return new StickerGroup[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The read order mirrors writeToParcel: stickers, iconId, titleId, title, iconPath.
     */
    protected StickerGroup(Parcel in) {
        stickers = in.createTypedArrayList(Sticker.CREATOR);
        iconId = in.readInt();
        titleId = in.readInt();
        title = in.readString();
        iconPath = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(stickers);
        dest.writeInt(iconId);
        dest.writeInt(titleId);
        dest.writeString(title);
        dest.writeString(iconPath);
    }
}
