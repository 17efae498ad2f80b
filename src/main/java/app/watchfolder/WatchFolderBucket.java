/*
 * Holds a media folder's numeric id and its display name.
 */
package app.watchfolder;

public class WatchFolderBucket {

    private Integer id;
    private String name;

    public WatchFolderBucket(Integer id, String name) {
        this.id = id;
        this.name = name;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Equality and hash use the id alone, so two rows for the same bucket with different names
     * count as one in a HashSet.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WatchFolderBucket bucket = (WatchFolderBucket) o;
        return id.equals(bucket.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "WatchFolderBucket{" +
                " id=" + id +
                ", name='" + name + '\'' +
                '}';
    }
}
