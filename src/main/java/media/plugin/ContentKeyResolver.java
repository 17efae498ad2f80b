/*
 * Abstract hook that turns a storage Record into a string key.
 */
package media.plugin;

import com.gallavio.client.storage.Record;

public abstract class  ContentKeyResolver{
    public abstract String resolveKey(Record record);
}
