/*
 * Holds the shared state of a list entry: a title, an optional thumbnail image source, and enabled
 * and selected flags. Thumbnails are built on demand from the image source. Subclasses supply the
 * view type, which getLayout returns for any language id. Only the title and image source go
 * through a parcel, so enabled and selected return to their defaults, true and false, when an item
 * is rebuilt from one.
 */
package ly.img.android.pesdk.ui.panels.item;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.view.View;

import androidx.annotation.NonNull;

import ly.img.android.AppContext;
import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.ui.adapter.DataSourceAdapter;
import ly.img.android.pesdk.ui.adapter.DataSourceInterface;
import ly.img.android.pesdk.ui.viewholder.DefaultViewHolder;

public abstract class AbstractItem implements DataSourceInterface {
    private String title;
    protected boolean enabled = true;
    /** Whether the item is the chosen one of its list. */
    protected boolean selected = false;
    private ImageSource imageSource;

    /**
     * Leaves title and image source null. Thumbnail calls then return null, and getResourceId
     * returns 0.
     */
    protected AbstractItem() {
    }

    protected AbstractItem(String title) {
        this(title, null);
    }

    protected AbstractItem(String title, ImageSource thumbnailImageSource) {
        this.title = title;
        this.imageSource = thumbnailImageSource;
    }

    protected AbstractItem(int title) {
        this(AppContext.getAppContext().getString(title), null);
    }

    protected AbstractItem(int title, ImageSource thumbnailImageSource) {
        this(AppContext.getAppContext().getString(title), thumbnailImageSource);
    }

    @Override
    public int getLayout(String languageId) {
        // The languageId argument is ignored, so every language gets the same layout.
        return getItemViewType();
    }

    public String getTitle2() {
        return title;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean value) {
        enabled = value;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Bitmap getThumbnail() {
        // Passes -1 as the size, which loadBitmap forwards to the image source as both width and
        // height.
        return getThumbnailOfSize(-1);
    }

    public Bitmap getThumbnailOfSize(int resize) {
        return loadBitmap(resize);
    }

    public int getResourceId() {
        // 0 means no resource, both when no image source is set and as the trigger value checked
        // in getImageSource.
        return imageSource != null ? imageSource.getResourceId() : 0;
    }

    private Bitmap loadBitmap(int resize) {
        return imageSource != null ? imageSource.getBitmap(resize, resize, false) : null;
    }

    public ImageSource getImageSource() {
        // In this class getResourceId returns 0 whenever imageSource is null, so a source is
        // created here only when a subclass overrides getResourceId to return a nonzero id.
        if (this.imageSource == null && getResourceId() != 0) {
            this.imageSource = ImageSource.create(getResourceId());
        }
        return imageSource;
    }

    public boolean hasImageSource() {
        // Checks the field directly, so a source that getImageSource would create lazily is not
        // counted until getImageSource has run.
        return imageSource != null;
    }

    @Override
    public void bindView(View v) {
    }

    @Override
    @NonNull
    public Class<? extends DataSourceAdapter.ViewHolder> getViewHolderClass() {
        return DefaultViewHolder.class;
    }

    public abstract int getItemViewType();

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must match the Parcel constructor below: title first, then image source.
        dest.writeString(this.title);
        dest.writeParcelable(this.imageSource, flags);
    }

    protected AbstractItem(Parcel in) {
        this.title = in.readString();
        this.imageSource = in.readParcelable(ImageSource.class.getClassLoader());
    }
}
