package app.media4;

import com.altarel.IMP.medialibrary.MediaPropertyQuery;

/**
 * A job of the media library's executor. Its type says how a queue treats a like job already
 * waiting: 1 always runs, 2 hands its newer query to the waiting job of the same owner, 3 is
 * dropped when the waiting job of the same owner has an equal query.
 */
public abstract class BaseTask implements Runnable {
    private final int type;
    private final Object id;
    private MediaPropertyQuery query;

    /**
     * @param id The owner of the job (the object that asked for it).
     */
    protected BaseTask(int type, Object id, MediaPropertyQuery query) {
        this.type = type;
        this.id = id;
        this.query = query;
    }

    public int getType() {
        return type;
    }

    public Object getId() {
        return id;
    }

    public MediaPropertyQuery getQuery() {
        return query;
    }

    public void setQuery(MediaPropertyQuery query) {
        this.query = query;
    }

    public String getDescription() {
        return getClass().getSimpleName() + (query != null ? " " + query : "");
    }
}
