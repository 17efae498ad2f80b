/*
 * Wraps an inflated card whose root is a MaterialCardView and exposes its backup image and label
 * as typed fields. bind is the only entry point. It looks up each child by ID, stops at the first
 * one that is missing and throws with that ID's resource name. The private constructor only stores
 * the results.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.ethiotelecom.androidsync.R;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textview.MaterialTextView;

import views.ViewBinder;

public final class CloudStatusCompleteBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialCardView cardView;

  @NonNull
  public final ImageView image;

  @NonNull
  public final MaterialTextView label;

  private CloudStatusCompleteBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialCardView cardView, @NonNull ImageView image,
      @NonNull MaterialTextView label) {
    this.rootView = rootView;
    this.cardView = cardView;
    this.image = image;
    this.label = label;
  }

  @NonNull
  public static CloudStatusCompleteBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // cardView is the root view itself cast to MaterialCardView, so cardView and the private
      // rootView field hold the same object.
      MaterialCardView cardView = (MaterialCardView) rootView;

      id = R.id.cloud_status_complete_backup_image;
      ImageView image = (ImageView) ViewBinder.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.cloud_status_complete_backup_label;
      MaterialTextView label = (MaterialTextView) ViewBinder.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      return new CloudStatusCompleteBinding((MaterialCardView) rootView, cardView, image, label);
    }
    // Reached only through a break, with id still set to the lookup that failed. For example, a
    // missing label leaves id at cloud_status_complete_backup_label, and that name goes into the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
