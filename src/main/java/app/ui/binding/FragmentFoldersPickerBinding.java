/*
 * Binds the fra_folders_picker layout under a LinearLayout root: breadcrumbs, an empty-state text,
 * a RecyclerView, a spinner and a hint text. inflate creates the tree and delegates to bind, which
 * resolves five ids one after another. The binding is built only when all five are present;
 * otherwise bind throws, naming the first missing id.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;

import moe.feng.common.view.breadcrumbs.BreadcrumbsView;

import views.ViewBinder;

public final class FragmentFoldersPickerBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final BreadcrumbsView breadcrumbsView;

  @NonNull
  public final TextView foldersPickerEmptyView;

  @NonNull
  public final RecyclerView foldersPickerRecyclerview;

  @NonNull
  public final ProgressBar foldersPickerSpinner;

  @NonNull
  public final TextView selectLabelHint;

  private FragmentFoldersPickerBinding(@NonNull LinearLayout rootView,
      @NonNull BreadcrumbsView breadcrumbsView, @NonNull TextView foldersPickerEmptyView,
      @NonNull RecyclerView foldersPickerRecyclerview,
      @NonNull ProgressBar foldersPickerSpinner, @NonNull TextView selectLabelHint) {
    this.rootView = rootView;
    this.breadcrumbsView = breadcrumbsView;
    this.foldersPickerEmptyView = foldersPickerEmptyView;
    this.foldersPickerRecyclerview = foldersPickerRecyclerview;
    this.foldersPickerSpinner = foldersPickerSpinner;
    this.selectLabelHint = selectLabelHint;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * parent may be null only when attachToParent is false, because true calls parent.addView on it
   * after the unattached inflate.
   */
  @NonNull
  public static FragmentFoldersPickerBinding inflate(@NonNull LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fra_folders_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFoldersPickerBinding bind(@NonNull View rootView) {
    int id;
    // Lookups break out of this labeled block on the first null, so the return inside it is
    // reached only with every view found.
    missingId: {
      id = R.id.breadcrumbs_view;
      BreadcrumbsView breadcrumbsView = (BreadcrumbsView) ViewBinder.findChildViewById(rootView, id);
      if (breadcrumbsView == null) {
        break missingId;
      }

      // Cast to TextView: in this layout the empty state is a plain text view, not a nested
      // binding as in the folders layout.
      id = R.id.folders_picker_empty_view;
      TextView foldersPickerEmptyView = (TextView) ViewBinder.findChildViewById(rootView, id);
      if (foldersPickerEmptyView == null) {
        break missingId;
      }

      id = R.id.folders_picker_recyclerview;
      RecyclerView foldersPickerRecyclerview = (RecyclerView) ViewBinder.findChildViewById(rootView, id);
      if (foldersPickerRecyclerview == null) {
        break missingId;
      }

      id = R.id.folders_picker_spinner;
      ProgressBar foldersPickerSpinner = (ProgressBar) ViewBinder.findChildViewById(rootView, id);
      if (foldersPickerSpinner == null) {
        break missingId;
      }

      id = R.id.select_label_hint;
      TextView selectLabelHint = (TextView) ViewBinder.findChildViewById(rootView, id);
      if (selectLabelHint == null) {
        break missingId;
      }

      // The root cast runs only after all five lookups succeed, so a wrong root type throws
      // ClassCastException rather than the missing-view error.
      return new FragmentFoldersPickerBinding((LinearLayout) rootView, breadcrumbsView,
          foldersPickerEmptyView, foldersPickerRecyclerview, foldersPickerSpinner, selectLabelHint);
    }
    // Example: if select_label_hint is missing, the four earlier checks pass, id is
    // R.id.select_label_hint, and the exception message ends with its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
