package ly.img.android.pesdk.ui.adapter;

import android.os.Parcelable;
import android.view.View;

import androidx.annotation.NonNull;

/**
 * An entry of a tool panel's list: the layout it is shown with, the view holder that binds it, and
 * whether it can be used and selected.
 */
public interface DataSourceInterface extends Parcelable {

    /** The layout resource of the entry's row. */
    int getLayout(String languageId);

    @NonNull
    Class<? extends DataSourceAdapter.ViewHolder> getViewHolderClass();

    boolean isEnabled();

    void setEnabled(boolean enabled);

    /** Whether a click selects the entry (and unselects the one before). */
    default boolean isSelectable() {
        return false;
    }

    /** Called with the entry's row view once it is bound. */
    void bindView(View view);

    /** Called when the entry's row is bound: by default the entry binds its view. */
    default void onBind(View view) {
        bindView(view);
    }
}
