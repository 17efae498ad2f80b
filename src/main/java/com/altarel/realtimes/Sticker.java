package com.altarel.realtimes;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * Defines an RealTimes story options sticker resource.
 */
public final class Sticker implements Parcelable {
    private int id;
    private String name;
    private int resourceId;
    private String resourcePath;
    private String groupName;

    /**
     * resourceId is left at 0 here; only a parceled sticker can carry a non-zero value.
     */
    public Sticker(int id, @NonNull String name, @NonNull String groupName, String resourcePath) {
        this.id = id;
        this.name = name;
        this.groupName = groupName;
        this.resourcePath = resourcePath;
    }

    /**
     * Gets sticker group name.
     * @return sticker group name.
     */
    @NonNull
    public String getGroupName() { return groupName; }

    /**
     * Gets sticker id.
     * @return sticker id.
     */
    public int getId() {
        return id;
    }

    /**
     * Gets sticker name.
     * @return sticker name.
     */
    @NonNull
    public String getName() {
        return name;
    }

    /**
     * Gets sticker resource id.
     * @return sticker resource id.
     */
    public int getResourceId() {
        return resourceId;
    }

    /**
     * Gets sticker resource path.
     * @return sticker path.
     */
    public String getResourcePath() {
        return resourcePath;
    }

    public static final Creator<Sticker> CREATOR = new Creator<Sticker>() {
        @Override
        public Sticker createFromParcel(Parcel in) {
            return new Sticker(in);
        }

        @Override
        public Sticker[] newArray(int size) {
            return new Sticker[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * The read order must match writeToParcel exactly: id, name, resourceId, resourcePath,
     * groupName. A new field goes in the same place in both.
     */
    protected Sticker(Parcel in) {
        id = in.readInt();
        name = in.readString();
        resourceId = in.readInt();
        resourcePath = in.readString();
        groupName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(resourceId);
        dest.writeString(resourcePath);
        dest.writeString(groupName);
    }

}
