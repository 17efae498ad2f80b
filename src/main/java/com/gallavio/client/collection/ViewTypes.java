package com.gallavio.client.collection;

/**
 * The kinds of item a collection shows, each with the media type name of the plugin that
 * renders it.
 */
public final class ViewTypes {

    public enum ViewType {
        PICTURE("picture"),
        VIDEO("video"),
        AUDIO("audio"),
        FILE("file");

        private final String mediaType;

        ViewType(String mediaType) {
            this.mediaType = mediaType;
        }

        public String getMediaType() {
            return mediaType;
        }
    }

    private ViewTypes() {
    }

    /** The view type of a server media type name; unknown names show as files. */
    public static ViewType fromString(String mediaType) {
        for (ViewType type : ViewType.values()) {
            if (type.mediaType.equals(mediaType)) {
                return type;
            }
        }
        return ViewType.FILE;
    }

    /** The view type with the given ordinal (as held by list adapters). */
    public static ViewType toViewType(int ordinal) {
        return ViewType.values()[ordinal];
    }
}
