/*
 * Binds a LinearLayout root to an included placeholder layout, a hint TextView, a RecyclerView and
 * a ProgressBar. bind is the only way to construct it. There is no inflate or getRoot, so the
 * caller must already hold the inflated view and keep its own reference to the root.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;

import views.ViewBinder;

public final class ManualBackupBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final SourceViewPlaceholderBinding emptyView;

  @NonNull
  public final TextView hint;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final ProgressBar spinner;

  private ManualBackupBinding(@NonNull LinearLayout rootView,
      @NonNull SourceViewPlaceholderBinding emptyView, @NonNull TextView hint,
      @NonNull RecyclerView recyclerView, @NonNull ProgressBar spinner) {
    this.rootView = rootView;
    this.emptyView = emptyView;
    this.hint = hint;
    this.recyclerView = recyclerView;
    this.spinner = spinner;
  }

  @NonNull
  public static ManualBackupBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.fragment_manual_backup_empty_view;
      View emptyView = ViewBinder.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }
      // The empty view is an included layout, so it is wrapped in SourceViewPlaceholderBinding
      // rather than stored as a plain View.
      SourceViewPlaceholderBinding binding_emptyView = SourceViewPlaceholderBinding.bind(emptyView);

      id = R.id.fragment_manual_backup_hint;
      TextView hint = (TextView) ViewBinder.findChildViewById(rootView, id);
      if (hint == null) {
        break missingId;
      }

      id = R.id.fragment_manual_backup_recyclerview;
      RecyclerView recyclerView = (RecyclerView) ViewBinder.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.fragment_manual_backup_spinner;
      ProgressBar spinner = (ProgressBar) ViewBinder.findChildViewById(rootView, id);
      if (spinner == null) {
        break missingId;
      }

      // All four lookups succeeded; rootView must be a LinearLayout or this cast throws
      // ClassCastException.
      return new ManualBackupBinding((LinearLayout) rootView, binding_emptyView, hint, recyclerView,
          spinner);
    }
    // Only reached via a break, where id names the first of the four IDs, in lookup order, whose
    // view was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
