/*
 * Callback for a finished media library query, receiving the library, the query, its typed results
 * and any exception.
 */
package app.media4;

import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaObject;
import com.altarel.IMP.medialibrary.MediaPropertyQuery;

import java.util.List;

public interface MediaQueryCallback<T extends MediaObject>
{
    public void onQueryComplete(MediaLibrary medialibrary, MediaPropertyQuery query, List<T> results, Exception error);
}
