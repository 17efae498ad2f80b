/*
 * Binds a MaterialCardView root to one ImageView and three MaterialTextViews held as public final
 * fields. bind checks the four IDs in a fixed order. It either returns a binding whose four fields
 * were all found, or throws naming the first ID with no view.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.ethiotelecom.androidsync.R;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textview.MaterialTextView;

import views.ViewBinder;

public final class CloudStatusSourceInfoBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ImageView image;

  @NonNull
  public final MaterialTextView itemsNum;

  @NonNull
  public final MaterialTextView size;

  @NonNull
  public final MaterialTextView sourceName;

  private CloudStatusSourceInfoBinding(@NonNull MaterialCardView rootView,
      @NonNull ImageView image, @NonNull MaterialTextView itemsNum,
      @NonNull MaterialTextView size, @NonNull MaterialTextView sourceName) {
    this.rootView = rootView;
    this.image = image;
    this.itemsNum = itemsNum;
    this.size = size;
    this.sourceName = sourceName;
  }

  @NonNull
  public static CloudStatusSourceInfoBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its ID in id before searching, so any break leaves id naming the view that
    // was not found.
    missingId: {
      id = R.id.cloud_status_source_info_image;
      ImageView image = (ImageView) ViewBinder.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.cloud_status_source_info_items_num;
      MaterialTextView itemsNum = (MaterialTextView) ViewBinder.findChildViewById(rootView, id);
      if (itemsNum == null) {
        break missingId;
      }

      id = R.id.cloud_status_source_info_size;
      MaterialTextView size = (MaterialTextView) ViewBinder.findChildViewById(rootView, id);
      if (size == null) {
        break missingId;
      }

      id = R.id.cloud_status_source_info_source_name;
      MaterialTextView sourceName = (MaterialTextView) ViewBinder.findChildViewById(rootView, id);
      if (sourceName == null) {
        break missingId;
      }

      // The root cast runs only after all four children are found. A root that is not a
      // MaterialCardView fails here with ClassCastException rather than with the missing-view
      // message.
      return new CloudStatusSourceInfoBinding((MaterialCardView) rootView, image, itemsNum, size,
          sourceName);
    }
    // getResourceName turns the numeric ID into its resource name for the exception text. Only the
    // first missing ID in lookup order is reported, even if later ones are also absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
