/*
 * Binds the fra_securelink layout, rooted in a NestedScrollView, to twenty child views. Three
 * setting rows each consist of a RelativeLayout, a subtitle TextView, a SwitchMaterial and a
 * LinearLayout container; the rest are two ImageViews, a RecyclerView, a MaterialButton, three
 * LinearLayout sections and a ProgressBar. inflate builds the tree and passes it to bind, which
 * finds each view by ID in a fixed order and throws on the first one absent. Every public field is
 * final and set once by the private constructor.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

import views.ViewBinder;

public final class SecureLinkFragmentBinding {
  @NonNull
  private final NestedScrollView rootView;

  /**
   * The collaboration, expiration and password rows are each held as the same four fields: row
   * layout, subtitle, switch and switch container.
   */
  @NonNull
  public final RelativeLayout collaborationLayout;

  @NonNull
  public final TextView collaborationSubtitle;

  @NonNull
  public final SwitchMaterial collaborationSwitch;

  @NonNull
  public final LinearLayout collaborationSwitchContainer;

  @NonNull
  public final RelativeLayout expirationLayout;

  @NonNull
  public final TextView expirationSubtitle;

  @NonNull
  public final SwitchMaterial expirationSwitch;

  @NonNull
  public final LinearLayout expirationSwitchContainer;

  @NonNull
  public final RecyclerView membersList;

  @NonNull
  public final RelativeLayout passwordLayout;

  @NonNull
  public final TextView passwordSubtitle;

  @NonNull
  public final SwitchMaterial passwordSwitch;

  @NonNull
  public final LinearLayout passwordSwitchContainer;

  /**
   * proHookExpiration and proHookPassword are bound as standalone ImageViews; nothing in this
   * class ties them to the expiration or password switch.
   */
  @NonNull
  public final ImageView proHookExpiration;

  @NonNull
  public final ImageView proHookPassword;

  @NonNull
  public final MaterialButton removeShareButton;

  @NonNull
  public final LinearLayout secureLinkContent;

  @NonNull
  public final LinearLayout secureLinkMembersSection;

  @NonNull
  public final ProgressBar secureLinkProgress;

  @NonNull
  public final LinearLayout secureLinkSharingSection;

  /**
   * Parameter order must match the argument order in bind's final constructor call. Several
   * neighbours share a type (three RelativeLayouts, three TextViews, three SwitchMaterials, two
   * ImageViews, six LinearLayouts), so a swap would still compile yet store views in the wrong
   * fields.
   */
  private SecureLinkFragmentBinding(@NonNull NestedScrollView rootView,
      @NonNull RelativeLayout collaborationLayout, @NonNull TextView collaborationSubtitle,
      @NonNull SwitchMaterial collaborationSwitch,
      @NonNull LinearLayout collaborationSwitchContainer, @NonNull RelativeLayout expirationLayout,
      @NonNull TextView expirationSubtitle, @NonNull SwitchMaterial expirationSwitch,
      @NonNull LinearLayout expirationSwitchContainer, @NonNull RecyclerView membersList,
      @NonNull RelativeLayout passwordLayout, @NonNull TextView passwordSubtitle,
      @NonNull SwitchMaterial passwordSwitch, @NonNull LinearLayout passwordSwitchContainer,
      @NonNull ImageView proHookExpiration, @NonNull ImageView proHookPassword,
      @NonNull MaterialButton removeShareButton, @NonNull LinearLayout secureLinkContent,
      @NonNull LinearLayout secureLinkMembersSection, @NonNull ProgressBar secureLinkProgress,
      @NonNull LinearLayout secureLinkSharingSection) {
    this.rootView = rootView;
    this.collaborationLayout = collaborationLayout;
    this.collaborationSubtitle = collaborationSubtitle;
    this.collaborationSwitch = collaborationSwitch;
    this.collaborationSwitchContainer = collaborationSwitchContainer;
    this.expirationLayout = expirationLayout;
    this.expirationSubtitle = expirationSubtitle;
    this.expirationSwitch = expirationSwitch;
    this.expirationSwitchContainer = expirationSwitchContainer;
    this.membersList = membersList;
    this.passwordLayout = passwordLayout;
    this.passwordSubtitle = passwordSubtitle;
    this.passwordSwitch = passwordSwitch;
    this.passwordSwitchContainer = passwordSwitchContainer;
    this.proHookExpiration = proHookExpiration;
    this.proHookPassword = proHookPassword;
    this.removeShareButton = removeShareButton;
    this.secureLinkContent = secureLinkContent;
    this.secureLinkMembersSection = secureLinkMembersSection;
    this.secureLinkProgress = secureLinkProgress;
    this.secureLinkSharingSection = secureLinkSharingSection;
  }

  @NonNull
  public NestedScrollView getRoot() {
    // Returns the NestedScrollView root, the view a caller attaches itself when inflating with
    // attachToParent false.
    return rootView;
  }

  @NonNull
  public static SecureLinkFragmentBinding inflate(@NonNull LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflating against parent with attachToRoot false gives layout params from parent but returns
    // the new root, which bind needs. The manual addView then attaches it and requires parent to
    // be non-null.
    View root = inflater.inflate(R.layout.fra_securelink, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SecureLinkFragmentBinding bind(@NonNull View rootView) {
    int id;
    // Every step sets id before searching, so a break leaves id naming the failed view. Lookups
    // run alphabetically by ID name, from collaboration_layout to secure_link_sharing_section, and
    // that order decides which ID is reported when several are missing.
    missingId: {
      id = R.id.collaboration_layout;
      RelativeLayout collaborationLayout = (RelativeLayout) ViewBinder.findChildViewById(rootView, id);
      if (collaborationLayout == null) {
        break missingId;
      }

      id = R.id.collaboration_subtitle;
      TextView collaborationSubtitle = (TextView) ViewBinder.findChildViewById(rootView, id);
      if (collaborationSubtitle == null) {
        break missingId;
      }

      id = R.id.collaboration_switch;
      SwitchMaterial collaborationSwitch = (SwitchMaterial) ViewBinder.findChildViewById(rootView, id);
      if (collaborationSwitch == null) {
        break missingId;
      }

      id = R.id.collaboration_switch_container;
      LinearLayout collaborationSwitchContainer = (LinearLayout) ViewBinder.findChildViewById(rootView, id);
      if (collaborationSwitchContainer == null) {
        break missingId;
      }

      id = R.id.expiration_layout;
      RelativeLayout expirationLayout = (RelativeLayout) ViewBinder.findChildViewById(rootView, id);
      if (expirationLayout == null) {
        break missingId;
      }

      id = R.id.expiration_subtitle;
      TextView expirationSubtitle = (TextView) ViewBinder.findChildViewById(rootView, id);
      if (expirationSubtitle == null) {
        break missingId;
      }

      id = R.id.expiration_switch;
      SwitchMaterial expirationSwitch = (SwitchMaterial) ViewBinder.findChildViewById(rootView, id);
      if (expirationSwitch == null) {
        break missingId;
      }

      id = R.id.expiration_switch_container;
      LinearLayout expirationSwitchContainer = (LinearLayout) ViewBinder.findChildViewById(rootView, id);
      if (expirationSwitchContainer == null) {
        break missingId;
      }

      // membersList is looked up like any other child; no adapter or layout manager is set here,
      // so the caller has to configure it.
      id = R.id.members_list;
      RecyclerView membersList = (RecyclerView) ViewBinder.findChildViewById(rootView, id);
      if (membersList == null) {
        break missingId;
      }

      id = R.id.password_layout;
      RelativeLayout passwordLayout = (RelativeLayout) ViewBinder.findChildViewById(rootView, id);
      if (passwordLayout == null) {
        break missingId;
      }

      id = R.id.password_subtitle;
      TextView passwordSubtitle = (TextView) ViewBinder.findChildViewById(rootView, id);
      if (passwordSubtitle == null) {
        break missingId;
      }

      id = R.id.password_switch;
      SwitchMaterial passwordSwitch = (SwitchMaterial) ViewBinder.findChildViewById(rootView, id);
      if (passwordSwitch == null) {
        break missingId;
      }

      id = R.id.password_switch_container;
      LinearLayout passwordSwitchContainer = (LinearLayout) ViewBinder.findChildViewById(rootView, id);
      if (passwordSwitchContainer == null) {
        break missingId;
      }

      id = R.id.pro_hook_expiration;
      ImageView proHookExpiration = (ImageView) ViewBinder.findChildViewById(rootView, id);
      if (proHookExpiration == null) {
        break missingId;
      }

      id = R.id.pro_hook_password;
      ImageView proHookPassword = (ImageView) ViewBinder.findChildViewById(rootView, id);
      if (proHookPassword == null) {
        break missingId;
      }

      id = R.id.remove_share_button;
      MaterialButton removeShareButton = (MaterialButton) ViewBinder.findChildViewById(rootView, id);
      if (removeShareButton == null) {
        break missingId;
      }

      id = R.id.secure_link_content;
      LinearLayout secureLinkContent = (LinearLayout) ViewBinder.findChildViewById(rootView, id);
      if (secureLinkContent == null) {
        break missingId;
      }

      id = R.id.secure_link_members_section;
      LinearLayout secureLinkMembersSection = (LinearLayout) ViewBinder.findChildViewById(rootView, id);
      if (secureLinkMembersSection == null) {
        break missingId;
      }

      id = R.id.secure_link_progress;
      ProgressBar secureLinkProgress = (ProgressBar) ViewBinder.findChildViewById(rootView, id);
      if (secureLinkProgress == null) {
        break missingId;
      }

      id = R.id.secure_link_sharing_section;
      LinearLayout secureLinkSharingSection = (LinearLayout) ViewBinder.findChildViewById(rootView, id);
      if (secureLinkSharingSection == null) {
        break missingId;
      }

      // Reached only when all twenty lookups returned non-null; the root cast then requires
      // rootView to be a NestedScrollView.
      return new SecureLinkFragmentBinding((NestedScrollView) rootView, collaborationLayout,
          collaborationSubtitle, collaborationSwitch, collaborationSwitchContainer, expirationLayout,
          expirationSubtitle, expirationSwitch, expirationSwitchContainer, membersList,
          passwordLayout, passwordSubtitle, passwordSwitch, passwordSwitchContainer,
          proHookExpiration, proHookPassword, removeShareButton, secureLinkContent, secureLinkMembersSection, secureLinkProgress,
          secureLinkSharingSection);
    }
    // Example: if pro_hook_password is missing but every earlier view exists, id is
    // R.id.pro_hook_password and the message ends with its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
