/*
 * Binds the fra_shared_links layout: a FrameLayout root holding an included placeholder, an
 * included call-to-action layout, a ProgressBar and a RecyclerView. inflate builds the view tree
 * and passes it to bind. bind wraps the two included roots in SourceViewPlaceholderBinding and
 * CallToActionBinding and stores the two plain views directly. Any missing ID aborts with an
 * exception naming it.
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

public final class SharedLinksBinding2 {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final SourceViewPlaceholderBinding emptyView;

  /**
   * noConnection is bound through CallToActionBinding, so its inner views are reached through that
   * nested binding.
   */
  @NonNull
  public final CallToActionBinding noConnection;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final RecyclerView recyclerView;

  private SharedLinksBinding2(@NonNull FrameLayout rootView,
      @NonNull SourceViewPlaceholderBinding emptyView,
      @NonNull CallToActionBinding noConnection, @NonNull ProgressBar progress,
      @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.emptyView = emptyView;
    this.noConnection = noConnection;
    this.progress = progress;
    this.recyclerView = recyclerView;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SharedLinksBinding2 inflate(@NonNull LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that the returned view is the new FrameLayout and not parent, while
    // parent still supplies layout params. A true attachToParent then adds it by hand and needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.fra_shared_links, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SharedLinksBinding2 bind(@NonNull View rootView) {
    int id;
    // Lookup order is empty view, no-connection view, progress, recycler view. id tracks the
    // current step, so the throw after the block names the first absent one.
    missingId: {
      id = R.id.shared_links_empty_view;
      View emptyView = ViewBinder.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }
      // The placeholder is bound before the no-connection view is looked up, so it is built even
      // when a later lookup fails.
      SourceViewPlaceholderBinding binding_emptyView = SourceViewPlaceholderBinding.bind(emptyView);

      id = R.id.shared_links_no_connection;
      View noConnection = ViewBinder.findChildViewById(rootView, id);
      if (noConnection == null) {
        break missingId;
      }
      CallToActionBinding binding_noConnection = CallToActionBinding.bind(noConnection);

      id = R.id.shared_links_progress;
      ProgressBar progress = (ProgressBar) ViewBinder.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.shared_links_recyclerview;
      RecyclerView recyclerView = (RecyclerView) ViewBinder.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // The root must be a FrameLayout; any other type throws ClassCastException here, after all
      // children were found.
      return new SharedLinksBinding2((FrameLayout) rootView, binding_emptyView, binding_noConnection,
          progress, recyclerView);
    }
    // getResourceName yields the package-qualified name. For a missing progress view, for example,
    // the message names shared_links_progress.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
