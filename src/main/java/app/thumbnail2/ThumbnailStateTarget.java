/*
 * Receives transfer activity and reset calls for thumbnail state display.
 */
package app.thumbnail2;

public interface ThumbnailStateTarget {
    void setUploading(boolean uploading);

    void setDownloading(boolean downloading);

    void reset();
}
