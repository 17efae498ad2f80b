/*
 * Gives typed access to the fra_folder_links layout under a FrameLayout root: a progress bar, a
 * RecyclerView, and two child views wrapped in their own binding classes. inflate creates the tree
 * and calls bind, and bind checks every required id in turn before calling the private
 * constructor. A missing id ends in a NullPointerException that names that id.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;

import views.ViewBinder;

public final class FragmentFolderLinksBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Stores the binding built from the child view, not the view itself; the child's inner views are
   * reached through this object.
   */
  @NonNull
  public final SourceViewPlaceholderBinding folderLinksEmpty;

  @NonNull
  public final CallToActionBinding folderLinksNoConnection;

  @NonNull
  public final ProgressBar folderLinksProgress;

  @NonNull
  public final RecyclerView folderLinksRecyclerview;

  private FragmentFolderLinksBinding(@NonNull FrameLayout rootView,
      @NonNull SourceViewPlaceholderBinding folderLinksEmpty,
      @NonNull CallToActionBinding folderLinksNoConnection,
      @NonNull ProgressBar folderLinksProgress, @NonNull RecyclerView folderLinksRecyclerview) {
    this.rootView = rootView;
    this.folderLinksEmpty = folderLinksEmpty;
    this.folderLinksNoConnection = folderLinksNoConnection;
    this.folderLinksProgress = folderLinksProgress;
    this.folderLinksRecyclerview = folderLinksRecyclerview;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * parent may be null only when attachToParent is false, since true calls parent.addView. The
   * inflater is always told not to attach, so the view is added here exactly once.
   */
  @NonNull
  public static FragmentFolderLinksBinding inflate(@NonNull LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fra_folder_links, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFolderLinksBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in the order of the fields, and a null result breaks out with id still set to
    // the lookup that failed.
    missingId: {
      id = R.id.folder_links_empty;
      View folderLinksEmpty = ViewBinder.findChildViewById(rootView, id);
      if (folderLinksEmpty == null) {
        break missingId;
      }
      // Built only after the null check, so SourceViewPlaceholderBinding.bind is never given null;
      // it runs before the later lookups are tried.
      SourceViewPlaceholderBinding binding_folderLinksEmpty = SourceViewPlaceholderBinding.bind(folderLinksEmpty);

      id = R.id.folder_links_no_connection;
      View folderLinksNoConnection = ViewBinder.findChildViewById(rootView, id);
      if (folderLinksNoConnection == null) {
        break missingId;
      }
      CallToActionBinding binding_folderLinksNoConnection = CallToActionBinding.bind(folderLinksNoConnection);

      id = R.id.folder_links_progress;
      ProgressBar folderLinksProgress = (ProgressBar) ViewBinder.findChildViewById(rootView, id);
      if (folderLinksProgress == null) {
        break missingId;
      }

      id = R.id.folder_links_recyclerview;
      RecyclerView folderLinksRecyclerview = (RecyclerView) ViewBinder.findChildViewById(rootView, id);
      if (folderLinksRecyclerview == null) {
        break missingId;
      }

      // The cast assumes the layout root is a FrameLayout; any other root type throws
      // ClassCastException here, after all lookups have succeeded.
      return new FragmentFolderLinksBinding((FrameLayout) rootView, binding_folderLinksEmpty,
          binding_folderLinksNoConnection, folderLinksProgress, folderLinksRecyclerview);
    }
    // Example: if folder_links_progress is absent, the two earlier lookups pass, id equals
    // R.id.folder_links_progress, and the message ends with that resource's full name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
