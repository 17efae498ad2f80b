/*
 * Binds a LinearLayout root to its required cleanup-failed TextView, found by resource id and
 * exposed as a final field.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ethiotelecom.androidsync.R;

import views.ViewBinder;

public final class CleanupFailedBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView cleanupFailedText;

  private CleanupFailedBinding(@NonNull LinearLayout rootView,
      @NonNull TextView cleanupFailedText) {
    this.rootView = rootView;
    this.cleanupFailedText = cleanupFailedText;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CleanupFailedBinding bind(@NonNull View rootView) {
    // The lookup runs under the given root view.
    TextView cleanupFailedText = (TextView) ViewBinder.findChildViewById(rootView, R.id.expandphone_cleanup_failed_txt);
    // A missing child fails at once, with the resource name of the missing id in the message,
    // rather than leaving a null field.
    if (cleanupFailedText == null) {
      String missingId =
          rootView.getResources().getResourceName(R.id.expandphone_cleanup_failed_txt);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    // The cast throws ClassCastException if the root is not a LinearLayout.
    return new CleanupFailedBinding((LinearLayout) rootView, cleanupFailedText);
  }
}
