/*
 * Exposes the views of the fra_folders layout under a FrameLayout root: a breadcrumb view, a
 * folder RecyclerView, a spinner, a text view, an empty-subfolder LinearLayout, and two child
 * views wrapped in nested binding objects. inflate builds the tree and hands it to bind. bind
 * verifies seven ids in a fixed order before the private constructor assigns the final fields. The
 * first id that is not found stops the binding and is reported in a NullPointerException, so
 * callers never get a binding with null fields.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;

import moe.feng.common.view.breadcrumbs.BreadcrumbsView;

import views.ViewBinder;

public final class FragmentFoldersBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final BreadcrumbsView breadcrumbsView;

  /**
   * Holds the binding built by SourceViewPlaceholderBinding.bind for the folders_empty_root_view
   * child, not the raw view.
   */
  @NonNull
  public final SourceViewPlaceholderBinding folderEmptyRootView;

  @NonNull
  public final LinearLayout folderEmptySubfolderView;

  /**
   * Likewise a nested binding, built by CallToActionBinding.bind from the
   * folders_no_connection_view child.
   */
  @NonNull
  public final CallToActionBinding folderNoConnectionView;

  @NonNull
  public final RecyclerView foldersRecyclerview;

  @NonNull
  public final ProgressBar foldersSpinner;

  @NonNull
  public final TextView textView;

  private FragmentFoldersBinding(@NonNull FrameLayout rootView,
      @NonNull BreadcrumbsView breadcrumbsView,
      @NonNull SourceViewPlaceholderBinding folderEmptyRootView,
      @NonNull LinearLayout folderEmptySubfolderView,
      @NonNull CallToActionBinding folderNoConnectionView,
      @NonNull RecyclerView foldersRecyclerview, @NonNull ProgressBar foldersSpinner,
      @NonNull TextView textView) {
    this.rootView = rootView;
    this.breadcrumbsView = breadcrumbsView;
    this.folderEmptyRootView = folderEmptyRootView;
    this.folderEmptySubfolderView = folderEmptySubfolderView;
    this.folderNoConnectionView = folderNoConnectionView;
    this.foldersRecyclerview = foldersRecyclerview;
    this.foldersSpinner = foldersSpinner;
    this.textView = textView;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * The inflater gets attachToParent false, so parent is used only for layout parameters. The view
   * is added by hand afterward, which needs a non-null parent when the flag is true.
   */
  @NonNull
  public static FragmentFoldersBinding inflate(@NonNull LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fra_folders, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFoldersBinding bind(@NonNull View rootView) {
    // Keeps the id being looked up so the error after the block can name it.
    int id;
    missingId: {
      id = R.id.breadcrumbs_view;
      BreadcrumbsView breadcrumbsView = (BreadcrumbsView) ViewBinder.findChildViewById(rootView, id);
      if (breadcrumbsView == null) {
        break missingId;
      }

      id = R.id.folders_empty_root_view;
      View foldersEmptyRootView = ViewBinder.findChildViewById(rootView, id);
      if (foldersEmptyRootView == null) {
        break missingId;
      }
      // Runs only after the null check above, so the nested bind always receives a non-null view.
      SourceViewPlaceholderBinding binding_foldersEmptyRootView = SourceViewPlaceholderBinding.bind(foldersEmptyRootView);

      id = R.id.folders_empty_subfolder_view;
      LinearLayout foldersEmptySubfolderView = (LinearLayout) ViewBinder.findChildViewById(rootView, id);
      if (foldersEmptySubfolderView == null) {
        break missingId;
      }

      id = R.id.folders_no_connection_view;
      View foldersNoConnectionView = ViewBinder.findChildViewById(rootView, id);
      if (foldersNoConnectionView == null) {
        break missingId;
      }
      CallToActionBinding binding_foldersNoConnectionView = CallToActionBinding.bind(foldersNoConnectionView);

      id = R.id.folders_recyclerview;
      RecyclerView foldersRecyclerview = (RecyclerView) ViewBinder.findChildViewById(rootView, id);
      if (foldersRecyclerview == null) {
        break missingId;
      }

      id = R.id.folders_spinner;
      ProgressBar foldersSpinner = (ProgressBar) ViewBinder.findChildViewById(rootView, id);
      if (foldersSpinner == null) {
        break missingId;
      }

      // This id is plain R.id.textView, unlike the prefixed ids above; renaming it in the layout
      // means changing it here too.
      id = R.id.textView;
      TextView textView = (TextView) ViewBinder.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      return new FragmentFoldersBinding((FrameLayout) rootView, breadcrumbsView,
          binding_foldersEmptyRootView, foldersEmptySubfolderView, binding_foldersNoConnectionView,
          foldersRecyclerview, foldersSpinner, textView);
    }
    // If every earlier view is present but textView is absent, id is R.id.textView and the message
    // names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
