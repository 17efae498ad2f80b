/*
 * Collects the views of the fra_folders_search layout under a LinearLayout root. These are a
 * toolbar, an AppCompat SearchView, a results RecyclerView, a searching layout and image, an
 * empty-query layout, and an empty-results child wrapped in FullSourceFilterResultsBinding.
 * inflate builds the tree and passes it to bind. bind checks seven ids in order and breaks out at
 * the first absent one, so only a complete set reaches the private constructor. A failure is
 * reported as a NullPointerException carrying the missing id's resource name.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;

import views.ViewBinder;

public final class FragmentFoldersSearchBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout foldersEmptySearchQuery;

  /**
   * A nested binding built from the folders_empty_search_view child; its inner views are reached
   * through this object rather than by id.
   */
  @NonNull
  public final FullSourceFilterResultsBinding foldersEmptySearchView;

  @NonNull
  public final RecyclerView foldersSearchRecyclerview;

  @NonNull
  public final Toolbar foldersSearchToolbar;

  /**
   * This is the androidx.appcompat SearchView, not android.widget.SearchView, so code that reads
   * it must use the AppCompat type.
   */
  @NonNull
  public final SearchView foldersSearchView;

  @NonNull
  public final RelativeLayout foldersSearching;

  @NonNull
  public final ImageView foldersSearchingImage;

  private FragmentFoldersSearchBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout foldersEmptySearchQuery,
      @NonNull FullSourceFilterResultsBinding foldersEmptySearchView,
      @NonNull RecyclerView foldersSearchRecyclerview, @NonNull Toolbar foldersSearchToolbar,
      @NonNull SearchView foldersSearchView, @NonNull RelativeLayout foldersSearching,
      @NonNull ImageView foldersSearchingImage) {
    this.rootView = rootView;
    this.foldersEmptySearchQuery = foldersEmptySearchQuery;
    this.foldersEmptySearchView = foldersEmptySearchView;
    this.foldersSearchRecyclerview = foldersSearchRecyclerview;
    this.foldersSearchToolbar = foldersSearchToolbar;
    this.foldersSearchView = foldersSearchView;
    this.foldersSearching = foldersSearching;
    this.foldersSearchingImage = foldersSearchingImage;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * The inflater is told not to attach, so the view is added exactly once, here, and only when
   * asked. A null parent with attachToParent true fails at addView.
   */
  @NonNull
  public static FragmentFoldersSearchBinding inflate(@NonNull LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fra_folders_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFoldersSearchBinding bind(@NonNull View rootView) {
    // Set before each lookup, so after a break it still names the id that returned null.
    int id;
    missingId: {
      id = R.id.folders_empty_search_query;
      LinearLayout foldersEmptySearchQuery = (LinearLayout) ViewBinder.findChildViewById(rootView, id);
      if (foldersEmptySearchQuery == null) {
        break missingId;
      }

      id = R.id.folders_empty_search_view;
      View foldersEmptySearchView = ViewBinder.findChildViewById(rootView, id);
      if (foldersEmptySearchView == null) {
        break missingId;
      }
      // Created only once the child is known to be non-null; it runs before the remaining lookups,
      // which still run in the same order.
      FullSourceFilterResultsBinding binding_foldersEmptySearchView = FullSourceFilterResultsBinding.bind(foldersEmptySearchView);

      id = R.id.folders_search_recyclerview;
      RecyclerView foldersSearchRecyclerview = (RecyclerView) ViewBinder.findChildViewById(rootView, id);
      if (foldersSearchRecyclerview == null) {
        break missingId;
      }

      id = R.id.folders_search_toolbar;
      Toolbar foldersSearchToolbar = (Toolbar) ViewBinder.findChildViewById(rootView, id);
      if (foldersSearchToolbar == null) {
        break missingId;
      }

      id = R.id.folders_search_view;
      // The cast fails with ClassCastException if the view under this id is a different SearchView
      // class.
      SearchView foldersSearchView = (SearchView) ViewBinder.findChildViewById(rootView, id);
      if (foldersSearchView == null) {
        break missingId;
      }

      id = R.id.folders_searching;
      RelativeLayout foldersSearching = (RelativeLayout) ViewBinder.findChildViewById(rootView, id);
      if (foldersSearching == null) {
        break missingId;
      }

      id = R.id.folders_searching_image;
      ImageView foldersSearchingImage = (ImageView) ViewBinder.findChildViewById(rootView, id);
      if (foldersSearchingImage == null) {
        break missingId;
      }

      return new FragmentFoldersSearchBinding((LinearLayout) rootView, foldersEmptySearchQuery,
          binding_foldersEmptySearchView, foldersSearchRecyclerview, foldersSearchToolbar,
          foldersSearchView, foldersSearching, foldersSearchingImage);
    }
    // Example: with folders_searching absent, the five earlier lookups succeed, id equals
    // R.id.folders_searching, and the message ends with that resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
