/*
 * A background task that turns the media library's sticker items into one StickerGroup per
 * category. doInBackground sorts the given categories by id and queries the library with a
 * predicate on the device-id property. It files each item by its artist id under the category of
 * that name, then builds the groups. onPostExecute delivers the list and the failure flag to the
 * listener on the main thread.
 */
package app.media4;

import android.os.AsyncTask;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaPropertyQuery;
import com.altarel.IMP.stickers.model.StickerCategory;
import com.altarel.realtimes.Sticker;
import com.altarel.realtimes.StickerGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class StickerLoader extends AsyncTask<ArrayList<StickerCategory>, Integer, ArrayList<StickerGroup>>
{
    
    public interface StickerListener
    {
        public abstract void onStickersLoaded(ArrayList<StickerGroup> stickerGroups, boolean hasError);
    }
    
    /**
     * Held weakly so a pending task does not keep the listener alive; a collected listener gets no
     * callback.
     */
    private final WeakReference<StickerListener> listener;
    
    /**
     * Set only when an exception ends doInBackground; a null category list returns null with this
     * still false.
     */
    private boolean failed;
    
    public StickerLoader(StickerListener listener)
    {
        this.listener = new WeakReference<>(listener);
    }
    
    @Override
    protected ArrayList<StickerGroup> doInBackground(ArrayList<StickerCategory>... params)
    {
        try
        {
            HashMap<String, StickerCategory> categoriesMap = new HashMap<>();
            
            final ArrayList<StickerCategory> categories = params[0];
            
            if (categories == null)
            {
                return null;
            }
            
            // Sorts the caller's list in place, and this order becomes the order of the resulting
            // groups.
            Collections.sort(categories, new Comparator<StickerCategory>()
            {
                @Override
                public int compare(StickerCategory lhs, StickerCategory rhs)
                {
                    return lhs.id - rhs.id;
                }
            });
            
            // Keyed by name, so when two categories share a name, the later one in id order wins.
            for (StickerCategory category : categories)
            {
                categoriesMap.put(category.name, category);
            }
            
            MediaLibrary ml = MediaLibrary.getInstance();
            MediaPropertyQuery query = new MediaPropertyQuery(0);
            MediaPropertyPredicate predicate;
            predicate = new MediaPropertyPredicate("sandbox_rts", MediaEntity.PROPERTY_DEVICE_ID, 0);
            query.addPredicate(predicate);
            
            List<MediaItem> items = ml.queryItems(query);
            
            HashMap<String, ArrayList<Sticker>> stickers = new HashMap<>();
            
            for (MediaItem item : items)
            {
                // The artist id is looked up as a category name; items whose value names no known
                // category are skipped.
                String category = item.getArtistId();
                StickerCategory cat = categoriesMap.get(category);
                if (cat == null)
                {
                    continue;
                }
                
                ArrayList<Sticker> stickerList = stickers.get(category);
                if (stickerList == null)
                {
                    stickerList = new ArrayList<>();
                    stickers.put(category, stickerList);
                }
                Sticker sticker = new Sticker(item.getFlags(), item.getTitle(), category, item.getAssetUrl().getPath());
                stickerList.add(sticker);
            }
            
            // Cancellation is checked only once, after the query and grouping, so a cancelled task
            // still runs the whole query.
            if (isCancelled())
            {
                return null;
            }
            
            ArrayList<StickerGroup> stickerGroups = new ArrayList<>();
            
            for (StickerCategory category : categories)
            {
                // A category with no matching items gets null here and is left out of the result.
                final ArrayList<Sticker> categoryItems = stickers.get(category.name);
                if (categoryItems == null)
                {
                    continue;
                }
                Collections.sort(categoryItems, new Comparator<Sticker>()
                {
                    @Override
                    public int compare(Sticker lhs, Sticker rhs)
                    {
                        return lhs.getId() - rhs.getId();
                    }
                });
                // The second argument is the resource path of the lowest-id sticker. The list is
                // never empty, because one exists only after a sticker was added.
                StickerGroup group = new StickerGroup(category.name, categoryItems.get(0).getResourcePath(),
                    categoryItems);
                stickerGroups.add(group);
            }
            
            return stickerGroups;
        }
        catch (Exception e)
        {
            failed = true;
        }
        return null;
    }
    
    @Override
    protected void onPostExecute(ArrayList<StickerGroup> result)
    {
        super.onPostExecute(result);
        
        // A cancelled task never calls back, even when it has a finished result.
        if (!isCancelled())
        {
            StickerListener listener = this.listener.get();
            if (listener != null)
            {
                listener.onStickersLoaded(result, failed);
            }
        }
    }
}
