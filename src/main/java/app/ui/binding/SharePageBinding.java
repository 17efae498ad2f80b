/*
 * Binds the fra_share layout, whose root is a NestedScrollView, to four named groups (albums,
 * folders, links, sets), each with a FrameLayout section, a MaterialButton and a LinearLayout. It
 * also holds an empty-state LinearLayout, a loading ProgressBar and an included card wrapped in
 * FamilyCardBinding. inflate creates the tree and bind resolves every ID in order, throwing on the
 * first missing one.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;

import com.ethiotelecom.androidsync.R;
import com.google.android.material.button.MaterialButton;

import views.ViewBinder;

public final class SharePageBinding {
  @NonNull
  private final NestedScrollView rootView;

  /**
   * The four section fields come from IDs named fragment_shared_albums, fragment_shared_folders,
   * fragment_shared_links and fragment_shared_sets, not from IDs matching the field names, so
   * search by those IDs when tracing them in the layout.
   */
  @NonNull
  public final FrameLayout sharedAlbumsSection;

  @NonNull
  public final FrameLayout sharedFoldersSection;

  @NonNull
  public final FrameLayout sharedLinksSection;

  @NonNull
  public final FrameLayout sharedSetsSection;

  /**
   * Each more button pairs by name with one section; this binding attaches no click listeners to
   * any of them.
   */
  @NonNull
  public final MaterialButton sharedAlbumsMoreButton;

  @NonNull
  public final MaterialButton sharedFoldersMoreButton;

  @NonNull
  public final MaterialButton sharedLinksMoreButton;

  @NonNull
  public final MaterialButton sharedSetsMoreButton;

  @NonNull
  public final LinearLayout sharingPageEmpty;

  /**
   * familyCardLayout is a nested binding, so the card's views are reached through it rather than
   * as fields of this class.
   */
  @NonNull
  public final FamilyCardBinding familyCardLayout;

  @NonNull
  public final ProgressBar sharingPageLoading;

  @NonNull
  public final LinearLayout sharingPageSharedAlbumsLayout;

  @NonNull
  public final LinearLayout sharingPageSharedFoldersLayout;

  @NonNull
  public final LinearLayout sharingPageSharedLinksLayout;

  @NonNull
  public final LinearLayout sharingPageSharedSetsLayout;

  /**
   * Sixteen parameters, including the root, in bind's argument order. Runs of same-typed
   * neighbours (four FrameLayouts, four MaterialButtons, five LinearLayouts) mean a reordering
   * still compiles but puts views in the wrong fields.
   */
  private SharePageBinding(@NonNull NestedScrollView rootView,
      @NonNull FrameLayout sharedAlbumsSection, @NonNull FrameLayout sharedFoldersSection,
      @NonNull FrameLayout sharedLinksSection, @NonNull FrameLayout sharedSetsSection,
      @NonNull MaterialButton sharedAlbumsMoreButton,
      @NonNull MaterialButton sharedFoldersMoreButton,
      @NonNull MaterialButton sharedLinksMoreButton,
      @NonNull MaterialButton sharedSetsMoreButton, @NonNull LinearLayout sharingPageEmpty,
      @NonNull FamilyCardBinding familyCardLayout, @NonNull ProgressBar sharingPageLoading,
      @NonNull LinearLayout sharingPageSharedAlbumsLayout,
      @NonNull LinearLayout sharingPageSharedFoldersLayout,
      @NonNull LinearLayout sharingPageSharedLinksLayout,
      @NonNull LinearLayout sharingPageSharedSetsLayout) {
    this.rootView = rootView;
    this.sharedAlbumsSection = sharedAlbumsSection;
    this.sharedFoldersSection = sharedFoldersSection;
    this.sharedLinksSection = sharedLinksSection;
    this.sharedSetsSection = sharedSetsSection;
    this.sharedAlbumsMoreButton = sharedAlbumsMoreButton;
    this.sharedFoldersMoreButton = sharedFoldersMoreButton;
    this.sharedLinksMoreButton = sharedLinksMoreButton;
    this.sharedSetsMoreButton = sharedSetsMoreButton;
    this.sharingPageEmpty = sharingPageEmpty;
    this.familyCardLayout = familyCardLayout;
    this.sharingPageLoading = sharingPageLoading;
    this.sharingPageSharedAlbumsLayout = sharingPageSharedAlbumsLayout;
    this.sharingPageSharedFoldersLayout = sharingPageSharedFoldersLayout;
    this.sharingPageSharedLinksLayout = sharingPageSharedLinksLayout;
    this.sharingPageSharedSetsLayout = sharingPageSharedSetsLayout;
  }

  @NonNull
  public NestedScrollView getRoot() {
    // Returns the NestedScrollView root that bind cast and stored.
    return rootView;
  }

  @NonNull
  public static SharePageBinding inflate(@NonNull LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflater returns the new root rather than parent while still
    // using parent for layout params; the addView below needs a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.fra_share, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SharePageBinding bind(@NonNull View rootView) {
    int id;
    // IDs are checked section frames first, then the four more buttons, then empty state, family
    // card, loading and the four LinearLayouts. The first null in that order ends the block.
    missingId: {
      id = R.id.fragment_shared_albums;
      FrameLayout sharedAlbumsSection = (FrameLayout) ViewBinder.findChildViewById(rootView, id);
      if (sharedAlbumsSection == null) {
        break missingId;
      }

      id = R.id.fragment_shared_folders;
      FrameLayout sharedFoldersSection = (FrameLayout) ViewBinder.findChildViewById(rootView, id);
      if (sharedFoldersSection == null) {
        break missingId;
      }

      id = R.id.fragment_shared_links;
      FrameLayout sharedLinksSection = (FrameLayout) ViewBinder.findChildViewById(rootView, id);
      if (sharedLinksSection == null) {
        break missingId;
      }

      id = R.id.fragment_shared_sets;
      FrameLayout sharedSetsSection = (FrameLayout) ViewBinder.findChildViewById(rootView, id);
      if (sharedSetsSection == null) {
        break missingId;
      }

      id = R.id.shared_albums_section_more_button;
      MaterialButton sharedAlbumsMoreButton = (MaterialButton) ViewBinder.findChildViewById(rootView, id);
      if (sharedAlbumsMoreButton == null) {
        break missingId;
      }

      id = R.id.shared_folders_section_more_button;
      MaterialButton sharedFoldersMoreButton = (MaterialButton) ViewBinder.findChildViewById(rootView, id);
      if (sharedFoldersMoreButton == null) {
        break missingId;
      }

      id = R.id.shared_links_section_more_button;
      MaterialButton sharedLinksMoreButton = (MaterialButton) ViewBinder.findChildViewById(rootView, id);
      if (sharedLinksMoreButton == null) {
        break missingId;
      }

      id = R.id.shared_sets_section_more_button;
      MaterialButton sharedSetsMoreButton = (MaterialButton) ViewBinder.findChildViewById(rootView, id);
      if (sharedSetsMoreButton == null) {
        break missingId;
      }

      id = R.id.sharing_page_empty;
      LinearLayout sharingPageEmpty = (LinearLayout) ViewBinder.findChildViewById(rootView, id);
      if (sharingPageEmpty == null) {
        break missingId;
      }

      id = R.id.sharing_page_family_card_layout;
      View familyCardLayout = ViewBinder.findChildViewById(rootView, id);
      if (familyCardLayout == null) {
        break missingId;
      }
      // The card's own binding is built before the loading view and the four layouts are checked,
      // so a later missing ID drops it along with the exception.
      FamilyCardBinding binding_familyCardLayout = FamilyCardBinding.bind(familyCardLayout);

      id = R.id.sharing_page_loading;
      ProgressBar sharingPageLoading = (ProgressBar) ViewBinder.findChildViewById(rootView, id);
      if (sharingPageLoading == null) {
        break missingId;
      }

      id = R.id.sharing_page_shared_albums_layout;
      LinearLayout sharingPageSharedAlbumsLayout = (LinearLayout) ViewBinder.findChildViewById(rootView, id);
      if (sharingPageSharedAlbumsLayout == null) {
        break missingId;
      }

      id = R.id.sharing_page_shared_folders_layout;
      LinearLayout sharingPageSharedFoldersLayout = (LinearLayout) ViewBinder.findChildViewById(rootView, id);
      if (sharingPageSharedFoldersLayout == null) {
        break missingId;
      }

      id = R.id.sharing_page_shared_links_layout;
      LinearLayout sharingPageSharedLinksLayout = (LinearLayout) ViewBinder.findChildViewById(rootView, id);
      if (sharingPageSharedLinksLayout == null) {
        break missingId;
      }

      id = R.id.sharing_page_shared_sets_layout;
      LinearLayout sharingPageSharedSetsLayout = (LinearLayout) ViewBinder.findChildViewById(rootView, id);
      if (sharingPageSharedSetsLayout == null) {
        break missingId;
      }

      // All fifteen children were found; the NestedScrollView cast is the last step that can fail.
      return new SharePageBinding((NestedScrollView) rootView, sharedAlbumsSection,
          sharedFoldersSection, sharedLinksSection, sharedSetsSection, sharedAlbumsMoreButton,
          sharedFoldersMoreButton, sharedLinksMoreButton, sharedSetsMoreButton, sharingPageEmpty,
          binding_familyCardLayout, sharingPageLoading, sharingPageSharedAlbumsLayout,
          sharingPageSharedFoldersLayout, sharingPageSharedLinksLayout,
          sharingPageSharedSetsLayout);
    }
    // For instance, if only sharing_page_loading is missing, id was last set to
    // R.id.sharing_page_loading and the exception text carries its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
