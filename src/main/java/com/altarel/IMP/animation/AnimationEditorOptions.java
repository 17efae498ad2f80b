/*
 * Holds the editor options with their defaults and carries them between components as a
 * Parcelable. The Parcel constructor reads fields in exactly the order writeToParcel writes them,
 * so the two must change together. Export type, size, frame rate, repeat count and the media-store
 * flag have only getters, so they keep their defaults unless they are read from a parcel. The save
 * directory and file name can also be set.
 */
package com.altarel.IMP.animation;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Size;

/**
 * What the host asks of the animation editor: the export type and size, the frame rate it starts
 * with, how often a video repeats the frames, and where the result is saved.
 */
public class AnimationEditorOptions implements Parcelable {
    public static final int MIN_FRAMERATE = 2;
    public static final int MAX_FRAMERATE = 30;

    private AnimationExportType exportType = AnimationExportType.GIF;
    private Size animationSize = new Size(480, 270);
    private int defaultFrameRate = 10;
    private int videoRepeatCount = 1;
    private String saveDir;
    private boolean shouldAddToMediaStore;
    private String fileName;

    public AnimationEditorOptions() {
    }

    protected AnimationEditorOptions(Parcel in) {
        // The type travels as its ordinal, so reordering or inserting AnimationExportType
        // constants changes what a parcelled value means.
        exportType = AnimationExportType.values()[in.readInt()];
        // Width first, then height, matching writeToParcel.
        animationSize = new Size(in.readInt(), in.readInt());
        defaultFrameRate = in.readInt();
        videoRepeatCount = in.readInt();
        saveDir = in.readString();
        // Booleans travel as an int: 0 is false, anything else is true.
        shouldAddToMediaStore = in.readInt() != 0;
        fileName = in.readString();
    }

    /**
     * Parcelable requires this to rebuild instances from a parcel.
     */
    public static final Creator<AnimationEditorOptions> CREATOR = new Creator<AnimationEditorOptions>() {
        @Override
        public AnimationEditorOptions createFromParcel(Parcel in) {
            return new AnimationEditorOptions(in);
        }

        @Override
        public AnimationEditorOptions[] newArray(int size) {
            return new AnimationEditorOptions[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(exportType.ordinal());
        dest.writeInt(animationSize.getWidth());
        dest.writeInt(animationSize.getHeight());
        dest.writeInt(defaultFrameRate);
        dest.writeInt(videoRepeatCount);
        // writeString accepts null, so an unset directory or file name comes back as null.
        dest.writeString(saveDir);
        dest.writeInt(shouldAddToMediaStore ? 1 : 0);
        dest.writeString(fileName);
    }

    @Override
    public int describeContents() {
        // No file descriptors are parcelled.
        return 0;
    }

    public AnimationExportType getExportType() {
        return exportType;
    }

    public Size getAnimationSize() {
        return animationSize;
    }

    /**
     * Frames per second, between MIN_FRAMERATE and MAX_FRAMERATE.
     */
    public int getDefaultFrameRate() {
        return defaultFrameRate;
    }

    public int getVideoRepeatCount() {
        return videoRepeatCount;
    }

    public String getSaveDir() {
        return saveDir;
    }

    public void setSaveDir(String saveDir) {
        this.saveDir = saveDir;
    }

    public boolean getShouldAddToMediaStore() {
        return shouldAddToMediaStore;
    }

    /** The export file's name inside the save directory, or null for a generated name. */
    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
