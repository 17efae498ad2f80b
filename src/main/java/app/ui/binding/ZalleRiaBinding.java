/*
 * Binds the email invitation card: a MaterialCardView root holding change, save and verify
 * buttons, an icon, a loading progress bar, title and main text, and three LinearLayouts, two of
 * them named for saving and verifying the email. Only the three-argument inflate is offered, so
 * callers pass a parent (or null) and the attach flag explicitly. inflate always inflates
 * unattached, optionally calls addView, then hands the view to bind, which checks ten ids in
 * sequence and throws on the first one absent.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.widget.ContentLoadingProgressBar;

import com.ethiotelecom.androidsync.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textview.MaterialTextView;

import views.ViewBinder;

public final class ZalleRiaBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton changeButton;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final LinearLayout layout;

  @NonNull
  public final MaterialTextView mainText;

  @NonNull
  public final ContentLoadingProgressBar progress;

  @NonNull
  public final MaterialButton saveButton;

  @NonNull
  public final LinearLayout saveEmailLayout;

  @NonNull
  public final MaterialTextView title;

  @NonNull
  public final MaterialButton verifyButton;

  @NonNull
  public final LinearLayout verifyEmailLayout;

  /**
   * Every view passed in is non-null by the time bind calls this. Several share a type (three
   * buttons, three LinearLayouts, two MaterialTextViews), so argument order is what keeps each
   * view in its field.
   */
  private ZalleRiaBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialButton changeButton, @NonNull ImageView icon, @NonNull LinearLayout layout,
      @NonNull MaterialTextView mainText, @NonNull ContentLoadingProgressBar progress,
      @NonNull MaterialButton saveButton, @NonNull LinearLayout saveEmailLayout,
      @NonNull MaterialTextView title, @NonNull MaterialButton verifyButton,
      @NonNull LinearLayout verifyEmailLayout) {
    this.rootView = rootView;
    this.changeButton = changeButton;
    this.icon = icon;
    this.layout = layout;
    this.mainText = mainText;
    this.progress = progress;
    this.saveButton = saveButton;
    this.saveEmailLayout = saveEmailLayout;
    this.title = title;
    this.verifyButton = verifyButton;
    this.verifyEmailLayout = verifyEmailLayout;
  }

  @NonNull
  public static ZalleRiaBinding inflate(@NonNull LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // With parent null, attachToParent must be false, since addView would then be called on null.
    View root = inflater.inflate(R.layout.vw_email_invitation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ZalleRiaBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Order: change button, icon, layout, main text, progress, save button, save-email layout,
      // title, verify button, verify-email layout; id tracks the current step so the error names
      // exactly the first one not found.
      id = R.id.email_invitation_change_button;
      MaterialButton changeButton = ViewBinder.findChildViewById(rootView, id);
      if (changeButton == null) {
        break missingId;
      }

      id = R.id.email_invitation_icon;
      ImageView icon = ViewBinder.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.email_invitation_layout;
      LinearLayout layout = ViewBinder.findChildViewById(rootView, id);
      if (layout == null) {
        break missingId;
      }

      id = R.id.email_invitation_main_text;
      MaterialTextView mainText = ViewBinder.findChildViewById(rootView, id);
      if (mainText == null) {
        break missingId;
      }

      // From here on, a missing view means the four earlier lookups already succeeded, and their
      // results are discarded when the block exits.
      id = R.id.email_invitation_progress;
      ContentLoadingProgressBar progress = ViewBinder.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.email_invitation_save_button;
      MaterialButton saveButton = ViewBinder.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.email_invitation_save_email_layout;
      LinearLayout saveEmailLayout = ViewBinder.findChildViewById(rootView, id);
      if (saveEmailLayout == null) {
        break missingId;
      }

      id = R.id.email_invitation_title;
      MaterialTextView title = ViewBinder.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.email_invitation_verify_button;
      MaterialButton verifyButton = ViewBinder.findChildViewById(rootView, id);
      if (verifyButton == null) {
        break missingId;
      }

      id = R.id.email_invitation_verify_email_layout;
      LinearLayout verifyEmailLayout = ViewBinder.findChildViewById(rootView, id);
      if (verifyEmailLayout == null) {
        break missingId;
      }

      return new ZalleRiaBinding((MaterialCardView) rootView, changeButton, icon, layout,
          mainText, progress, saveButton, saveEmailLayout, title, verifyButton, verifyEmailLayout);
    }
    // Reached only through a break; getResourceName turns the numeric id into its resource name
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
