/*
 * Binds a placeholder view for a source screen: a NestedScrollView root with a loading
 * ProgressBar, an inner LinearLayout, an image, and title and placeholder labels. With no inflate
 * method here, the caller provides the root. bind either returns a binding with all five children
 * or throws naming the first id it could not find.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;

import com.ethiotelecom.androidsync.R;

import views.ViewBinder;

public final class SourceViewPlaceholderBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final LinearLayout container;

  @NonNull
  public final ImageView image;

  @NonNull
  public final TextView placeholderLabel;

  @NonNull
  public final TextView titleLabel;

  private SourceViewPlaceholderBinding(@NonNull NestedScrollView rootView,
      @NonNull ProgressBar progressBar, @NonNull LinearLayout container, @NonNull ImageView image,
      @NonNull TextView placeholderLabel, @NonNull TextView titleLabel) {
    this.rootView = rootView;
    this.progressBar = progressBar;
    this.container = container;
    this.image = image;
    this.placeholderLabel = placeholderLabel;
    this.titleLabel = titleLabel;
  }

  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SourceViewPlaceholderBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The progress bar id uses a different prefix from the other four, but the view must still
      // exist under the given root for bind to succeed.
      id = R.id.sourceview_loading_progressbar;
      ProgressBar progressBar = ViewBinder.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.sourceviewplaceholder_container;
      LinearLayout container = ViewBinder.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.sourceviewplaceholder_imgPlaceholder;
      ImageView image = ViewBinder.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      // placeholderLabel and titleLabel are both TextViews, so the ids used here are all that
      // decide which field each view lands in.
      id = R.id.sourceviewplaceholder_lblPlaceholder;
      TextView placeholderLabel = ViewBinder.findChildViewById(rootView, id);
      if (placeholderLabel == null) {
        break missingId;
      }

      id = R.id.sourceviewplaceholder_lblTitle;
      TextView titleLabel = ViewBinder.findChildViewById(rootView, id);
      if (titleLabel == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a NestedScrollView, even when all children
      // were found.
      return new SourceViewPlaceholderBinding((NestedScrollView) rootView, progressBar, container,
          image, placeholderLabel, titleLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
