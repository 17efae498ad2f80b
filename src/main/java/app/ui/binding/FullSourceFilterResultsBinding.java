/*
 * Binds an already-inflated layout whose root is a LinearLayout holding a filter-results
 * LinearLayout; with no inflate method here, the caller inflates or finds the root view itself and
 * passes it to bind.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.ethiotelecom.androidsync.R;

import views.ViewBinder;

public final class FullSourceFilterResultsBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout filterResults;

  private FullSourceFilterResultsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout filterResults) {
    this.rootView = rootView;
    this.filterResults = filterResults;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FullSourceFilterResultsBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block lets a missing view jump to the throw below; id still holds the resource
    // that was not found, and getResourceName turns it into a readable name for the message.
    missingId: {
      id = R.id.fullsource_filter_results;
      LinearLayout filterResults = ViewBinder.findChildViewById(rootView, id);
      if (filterResults == null) {
        break missingId;
      }

      return new FullSourceFilterResultsBinding((LinearLayout) rootView, filterResults);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
