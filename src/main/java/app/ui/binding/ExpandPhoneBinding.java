/*
 * Builds a binding for the fraexpandphone layout, whose LinearLayout root contains four included
 * sub-layouts, each wrapped in its own binding class. inflate creates the view tree and hands it
 * to bind. bind finds each included root by ID, binds it at once with the matching child binding,
 * and stores all four through the private constructor once every lookup succeeds. getRoot returns
 * the LinearLayout root.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.ethiotelecom.androidsync.R;

import views.ViewBinder;

public final class ExpandPhoneBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CleanupFailedBinding cleanupFailedLayout;

  @NonNull
  public final ExpandphoneCleanupPerformedBinding cleanupPerformedLayout;

  @NonNull
  public final ExpandphoneAlertBinding clearLayout;

  @NonNull
  public final ExpandphoneProgressBinding progressLayout;

  private ExpandPhoneBinding(@NonNull LinearLayout rootView,
      @NonNull CleanupFailedBinding cleanupFailedLayout,
      @NonNull ExpandphoneCleanupPerformedBinding cleanupPerformedLayout,
      @NonNull ExpandphoneAlertBinding clearLayout,
      @NonNull ExpandphoneProgressBinding progressLayout) {
    this.rootView = rootView;
    this.cleanupFailedLayout = cleanupFailedLayout;
    this.cleanupPerformedLayout = cleanupPerformedLayout;
    this.clearLayout = clearLayout;
    this.progressLayout = progressLayout;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ExpandPhoneBinding inflate(@NonNull LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build layout params from parent
    // while still returning the new root instead of parent. Attaching is then done by hand, and a
    // true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.fraexpandphone, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ExpandPhoneBinding bind(@NonNull View rootView) {
    int id;
    // IDs are checked in the order failed, performed, clear, progress, and the first null ends the
    // block, so only that ID is reported.
    missingId: {
      id = R.id.expandphone_cleanup_failed_layout;
      View cleanupFailedLayout = ViewBinder.findChildViewById(rootView, id);
      if (cleanupFailedLayout == null) {
        break missingId;
      }
      // The included view is bound before the next ID is looked up. A child binding can therefore
      // already exist when a later lookup fails, and it is then dropped along with the exception.
      CleanupFailedBinding binding_cleanupFailedLayout = CleanupFailedBinding.bind(cleanupFailedLayout);

      id = R.id.expandphone_cleanup_performed_layout;
      View cleanupPerformedLayout = ViewBinder.findChildViewById(rootView, id);
      if (cleanupPerformedLayout == null) {
        break missingId;
      }
      ExpandphoneCleanupPerformedBinding binding_cleanupPerformedLayout = ExpandphoneCleanupPerformedBinding.bind(cleanupPerformedLayout);

      id = R.id.expandphone_clear_layout;
      View clearLayout = ViewBinder.findChildViewById(rootView, id);
      if (clearLayout == null) {
        break missingId;
      }
      ExpandphoneAlertBinding binding_clearLayout = ExpandphoneAlertBinding.bind(clearLayout);

      id = R.id.expandphone_progress_layout;
      View progressLayout = ViewBinder.findChildViewById(rootView, id);
      if (progressLayout == null) {
        break missingId;
      }
      ExpandphoneProgressBinding binding_progressLayout = ExpandphoneProgressBinding.bind(progressLayout);

      return new ExpandPhoneBinding((LinearLayout) rootView, binding_cleanupFailedLayout,
          binding_cleanupPerformedLayout, binding_clearLayout, binding_progressLayout);
    }
    // id still holds the ID of the lookup that broke out, for example expandphone_progress_layout
    // if only the progress view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
