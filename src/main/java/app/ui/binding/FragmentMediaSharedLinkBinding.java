/*
 * Holds the progress bar and RecyclerView of the fra_media_shared_link layout under a FrameLayout
 * root. inflate creates the tree, and bind looks up both ids and throws for the first one missing.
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

public final class FragmentMediaSharedLinkBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ProgressBar mediaListProgress;

  @NonNull
  public final RecyclerView mediaListRecyclerview;

  private FragmentMediaSharedLinkBinding(@NonNull FrameLayout rootView,
      @NonNull ProgressBar mediaListProgress, @NonNull RecyclerView mediaListRecyclerview) {
    this.rootView = rootView;
    this.mediaListProgress = mediaListProgress;
    this.mediaListRecyclerview = mediaListRecyclerview;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * parent must be non-null when attachToParent is true, since the view is then added with
   * parent.addView after inflating unattached.
   */
  @NonNull
  public static FragmentMediaSharedLinkBinding inflate(@NonNull LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fra_media_shared_link, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMediaSharedLinkBinding bind(@NonNull View rootView) {
    int id;
    // A null from either lookup breaks out of this block. The progress bar is checked first, so if
    // both are missing only media_list_progress is reported.
    missingId: {
      id = R.id.media_list_progress;
      ProgressBar mediaListProgress = (ProgressBar) ViewBinder.findChildViewById(rootView, id);
      if (mediaListProgress == null) {
        break missingId;
      }

      id = R.id.media_list_recyclerview;
      RecyclerView mediaListRecyclerview = (RecyclerView) ViewBinder.findChildViewById(rootView, id);
      if (mediaListRecyclerview == null) {
        break missingId;
      }

      // The root is cast to FrameLayout here, after both lookups, so a different root type throws
      // ClassCastException.
      return new FragmentMediaSharedLinkBinding((FrameLayout) rootView, mediaListProgress,
          mediaListRecyclerview);
    }
    // Reached only by a break: id still holds the failed lookup's id, which getResourceName
    // converts into the name shown in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
