package com.altarel.IMP.realtimes;

import java.io.Serializable;

/**
 * One scene of a story: a segment of a media item and whether the user keeps it in the story.
 */
public class SceneSelection implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Segment segment;
    private boolean selected;

    public SceneSelection(Segment segment, boolean selected) {
        this.segment = segment;
        this.selected = selected;
    }

    public SceneSelection(SceneSelection other) {
        this(other.segment, other.selected);
    }

    public Segment getSegment() {
        return segment;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * A scene can play only once its segment has a media item attached.
     */
    public boolean isAvailable() {
        return segment != null && segment.getMediaItem() != null;
    }

    public boolean isEnabled() {
        return isAvailable();
    }

    /**
     * The same scene with the same choice.
     */
    public boolean isSameAs(SceneSelection other) {
        return equals(other);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SceneSelection)) {
            return false;
        }
        SceneSelection other = (SceneSelection) obj;
        return selected == other.selected
                && (segment == other.segment || (segment != null && other.segment != null && segment.isEquivalentTo(other.segment)));
    }

    @Override
    public int hashCode() {
        return (segment != null ? segment.getMediaItemGPID() == null ? 0 : segment.getMediaItemGPID().hashCode() : 0) * 31 + (selected ? 1 : 0);
    }
}
