/*
 * Pager adapter that builds one preview fragment per item of an ItemCollection, picking the
 * fragment from the media type plugin for the item's view type. Fragments made through getItem are
 * kept by position so getOrCreateFragment can reuse them, and destroyItem drops that entry along
 * with the position recorded by instantiateItem. When the plugin's canDelete() is true, the
 * fragment also gets a resource whose bitmap is fetched only when its supplier is called.
 */
package app.gallery;

import android.content.Context;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.display.VersionHolder;

import com.gallavio.android.activities.CollectionItemPreviewFragment;
import com.gallavio.client.collection.ItemCollection;
import com.gallavio.client.collection.ViewTypes;
import com.gallavio.util.BitmapUtils;

import media.plugin.MediaTypePlugin;
import media.plugin.MediaTypePluginManager;

import java.util.HashMap;

public class CollectionPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Maps each object returned by instantiateItem to its page position; destroyItem removes the
     * entry.
     */
    private final HashMap<Object, Integer> itemPositions = new HashMap<>();
    private final SparseArray<Fragment> fragments = new SparseArray<>();
    private final ItemCollection collection;
    private final Long collectionId;
    private final Context context;

    public CollectionPagerAdapter(Context context, FragmentManager fm,
        ItemCollection collection, Long collectionId) {
        super(fm);
        this.collection = collection;
        this.collectionId = collectionId;
        this.context = context;
    }

    private static Object keyFor(String tag) {
        // Runs only when the supplier built in bindResource is invoked, not when the fragment is
        // created.
        return BitmapUtils.INSTANCE.downloadBitmap(tag);
    }

    // Creates the fragment for the page at the given position and remembers it.
    @Override public Fragment getItem(int position) {
        final CollectionItemPreviewFragment fragment = createFragment(position);
        fragments.put(position, fragment);
        return fragment;
    }

    protected void bindResource(CollectionItemPreviewFragment previewFragment, int position) {
        String key = collection.getItemKey(position);
        // The item key is preferred; the tag is used only when the key is null.
        String tag = key != null ? key : collection.getItemTag(position);
        final VersionHolder.ValueSupplier supplier = () -> keyFor(tag);
        previewFragment.setResource(
            new VersionHolder((String) null).setSupplier(supplier));
    }

    public CollectionItemPreviewFragment createFragment(int position) {
        MediaTypePlugin plugin = MediaTypePluginManager.getPlugin(ViewTypes.toViewType(collection.getItemViewType(position).ordinal()).getMediaType());
        // The plugin's source key is cast to a preview fragment, so each plugin reached here must
        // supply one; it is tagged with the collection id and page position.
        CollectionItemPreviewFragment fragment = ((CollectionItemPreviewFragment) plugin.getSourceKey()).withCollectionId(
            collectionId).withPosition(position);
        if (plugin.canDelete()) {
            bindResource(fragment, position);
        }
        return fragment;
    }

    @Override public void destroyItem(ViewGroup container, int position, Object object) {
        itemPositions.remove(object);
        fragments.remove(position);
        try {
            // An IllegalStateException from the base class is swallowed, so the cache removals
            // above stand either way.
            super.destroyItem(container, position, object);
        } catch (IllegalStateException ignored) {
        }
    }

    public Fragment getOrCreateFragment(int position) {
        Fragment existingFragment = fragments.get(position);
        // Creating through getItem(position) also caches the new fragment.
        return existingFragment == null ? getItem(position) : existingFragment;
    }

    @Override public int getCount() {
        return collection.getItemsCount();
    }

    @Override public Object instantiateItem(ViewGroup container, int position) {
        Object item = super.instantiateItem(container, position);
        itemPositions.put(item, position);
        return item;
    }
}
