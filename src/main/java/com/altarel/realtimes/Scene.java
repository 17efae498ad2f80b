package com.altarel.realtimes;

import com.altarel.realtimes.sdksupport.SceneProxy;

import java.io.Serializable;

/**
 * A part of a media item shown in a story: the item, where the part starts and how long it lasts,
 * and whether the story uses it.
 */
public class Scene implements Serializable {
    private static final long serialVersionUID = 1L;

    private final MediaItem mediaItem;
    private final long startTime;
    private final long duration;
    private boolean selected;

    public Scene(MediaItem mediaItem, long startTime, long duration) {
        this.mediaItem = mediaItem;
        this.startTime = startTime;
        this.duration = duration;
    }

    public MediaItem getMediaItem() {
        return mediaItem;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getDuration() {
        return duration;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    SceneProxy toProxy() {
        return new SceneProxy(mediaItem.toProxy(), startTime, duration, selected);
    }

    static Scene fromProxy(SceneProxy proxy) {
        Scene scene = new Scene(MediaItem.fromProxy(proxy.getMediaItem()), proxy.getStartTime(), proxy.getDuration());
        scene.selected = proxy.isSelected();
        return scene;
    }
}
