/*
 * A mutable record for one collection entry. The constructor fixes the score, owning collection
 * info, author, description, view type and the two URLs. The timing fields and kind start unset
 * and are filled in afterwards through setters.
 */
package app.collection;

import com.gallavio.client.collection.ItemInfo;
import com.gallavio.client.collection.ViewTypes;

import org.joda.time.DateTime;

public class ItemRecord {

    private double score;

    private String description;

    private DateTime startTime;

    private DateTime endTime;

    private DateTime modifiedTime;

    private long duration;

    /**
     * Being transient, this field is skipped by Java serialization. Being final, it is only ever
     * assigned by the constructor.
     */
    private final transient ItemInfo collection;

    private String kind;

    private String author;

    private ViewTypes.ViewType viewType;

    private String thumbnailUrl;

    private String sourceUrl;

    public ItemRecord(double score, ItemInfo collection, String author,
                      String description, ViewTypes.ViewType viewType,
                      String thumbnailUrl, String sourceUrl) {
        this.score = score;
        this.collection = collection;
        this.author = author;
        this.description = description;
        this.viewType = viewType;
        this.thumbnailUrl = thumbnailUrl;
        this.sourceUrl = sourceUrl;
    }

    public double getScore() {
        return this.score;
    }

    public String getDescription() {
        return this.description;
    }

    public DateTime getStartTime() {
        return this.startTime;
    }

    public ItemInfo getCollection() {
        return this.collection;
    }

    public DateTime getEndTime() {
        return this.endTime;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getAuthor() {
        return author;
    }

    public DateTime getModifiedTime() {
        return modifiedTime;
    }

    public ViewTypes.ViewType getViewType() {
        return this.viewType;
    }

    public void setStartTime(DateTime startTime) {
        this.startTime = startTime;
    }

    /**
     * The boxed Long is unboxed into the primitive field, so passing null throws
     * NullPointerException.
     */
    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public void setEndTime(DateTime endTime) {
        this.endTime = endTime;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public void setModifiedTime(DateTime modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

}
