/*
 * Adds a string id to the base item. Equality, hashing and asset lookup all rest on that id. The
 * constructors taking an int resolve the title as a string resource through the app context when
 * the item is built. The parcel form writes the base title and image source first and the id last,
 * and the Parcel constructor reads them back in that same order.
 */
package ly.img.android.pesdk.ui.panels.item;

import android.os.Parcel;

import androidx.annotation.NonNull;

import ly.img.android.AppContext;
import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.model.config.AbstractAsset;
import ly.img.android.pesdk.linker.ConfigMap;

/**
 * Two items are equal only when they have the same runtime class and the same id. Their titles and
 * thumbnails are not compared.
 */
public abstract class AbstractIdItem extends AbstractItem {
    @NonNull
    protected final String itemId;

    protected AbstractIdItem(String itemId) {
        this(itemId, null);
    }

    protected AbstractIdItem(String itemId, String title) {
        this(itemId, title, null);
    }

    protected AbstractIdItem(String itemId, String title, ImageSource thumbnailImageSource) {
        super(title, thumbnailImageSource);
        this.itemId = itemId;
    }

    protected AbstractIdItem(String itemId, int title) {
        // Resolves the string resource at construction, so the stored title does not follow a
        // later change of locale.
        this(itemId, AppContext.getAppContext().getString(title), null);
    }

    protected AbstractIdItem(String itemId, int title, ImageSource thumbnailImageSource) {
        this(itemId, AppContext.getAppContext().getString(title), thumbnailImageSource);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Checking the exact class keeps items of different subclasses unequal even when they
        // share an id.
        if (o == null || getClass() != o.getClass()) return false;

        AbstractIdItem that = (AbstractIdItem) o;

        return getItemId().equals(that.getItemId());
    }

    /**
     * Returns a hash code value.
     *
     * @return a hash code value for this object.
     * @see Object#equals(Object)
     */
    @Override
    public int hashCode() {
        // Consistent with equals, because both use only the item id.
        return getItemId().hashCode();
    }

    /**
     * Looks up the asset whose id matches this item's id, for example the asset stored under a
     * blend mode's name.
     */
    public <T extends AbstractAsset> T resolveAsset(ConfigMap<T> assetConfigMap) {
        return assetConfigMap.getById(getItemId());
    }

    @NonNull
    public String getItemId() {
        return itemId;
    }

    // _________________________________________ PARCEL _________________________________________

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after super.writeToParcel, which matches the Parcel constructor reading the id
        // after the base fields.
        dest.writeString(this.itemId);
    }

    protected AbstractIdItem(Parcel in) {
        super(in);
        this.itemId = in.readString();
    }
}
