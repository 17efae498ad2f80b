/*
 * Holds typed references to the views of the fra_email_validation layout, whose root is a
 * LinearLayout. Callers either call inflate, which builds the layout and then delegates to bind,
 * or call bind directly on an existing root view. bind looks up each required child by id, and
 * only a full set of found children reaches the private constructor. Every field is final and set
 * once, so a binding describes one fixed view tree, and any missing child makes bind throw instead
 * of returning a partly filled binding.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.widget.ContentLoadingProgressBar;

import com.ethiotelecom.androidsync.R;
import com.google.android.material.button.MaterialButton;

import views.ViewBinder;

public final class FragmentEmailValidationBinding {
  /**
   * The root view given to bind, cast to LinearLayout; it is exposed only through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnChangeEmailAddress;

  @NonNull
  public final CardView emailValidationCard;

  @NonNull
  public final ImageView emailValidationIcon;

  /**
   * Refers to the same object as rootView, since bind assigns the root itself here rather than
   * looking up a child.
   */
  @NonNull
  public final LinearLayout emailValidationLayout;

  @NonNull
  public final TextView emailValidationMainEmailText;

  @NonNull
  public final ContentLoadingProgressBar emailValidationProgress;

  @NonNull
  public final Button emailValidationSendEmailButton;

  @NonNull
  public final TextView emailValidationText;

  private FragmentEmailValidationBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnChangeEmailAddress, @NonNull CardView emailValidationCard,
      @NonNull ImageView emailValidationIcon, @NonNull LinearLayout emailValidationLayout,
      @NonNull TextView emailValidationMainEmailText,
      @NonNull ContentLoadingProgressBar emailValidationProgress,
      @NonNull Button emailValidationSendEmailButton, @NonNull TextView emailValidationText) {
    this.rootView = rootView;
    this.btnChangeEmailAddress = btnChangeEmailAddress;
    this.emailValidationCard = emailValidationCard;
    this.emailValidationIcon = emailValidationIcon;
    this.emailValidationLayout = emailValidationLayout;
    this.emailValidationMainEmailText = emailValidationMainEmailText;
    this.emailValidationProgress = emailValidationProgress;
    this.emailValidationSendEmailButton = emailValidationSendEmailButton;
    this.emailValidationText = emailValidationText;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with attachToParent forced to false so parent only supplies layout parameters, then
   * adds the view itself when asked. A true flag with a null parent fails at addView, and either
   * way the root is bound before it is returned.
   */
  @NonNull
  public static FragmentEmailValidationBinding inflate(@NonNull LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fra_email_validation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEmailValidationBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress, so after a break it names the first child that was
    // not found.
    int id;
    // Each lookup breaks out of this labeled block on null and skips the rest; only a full pass
    // reaches the return inside it.
    missingId: {
      id = R.id.btn_change_email_address;
      MaterialButton btnChangeEmailAddress = (MaterialButton) ViewBinder.findChildViewById(rootView, id);
      if (btnChangeEmailAddress == null) {
        break missingId;
      }

      id = R.id.email_validation_card;
      CardView emailValidationCard = (CardView) ViewBinder.findChildViewById(rootView, id);
      if (emailValidationCard == null) {
        break missingId;
      }

      id = R.id.email_validation_icon;
      ImageView emailValidationIcon = (ImageView) ViewBinder.findChildViewById(rootView, id);
      if (emailValidationIcon == null) {
        break missingId;
      }

      // No lookup or null check here: the root is cast directly, so a root that is not a
      // LinearLayout throws ClassCastException instead of the missing-view error.
      LinearLayout emailValidationLayout = (LinearLayout) rootView;

      id = R.id.email_validation_main_email_text;
      TextView emailValidationMainEmailText = (TextView) ViewBinder.findChildViewById(rootView, id);
      if (emailValidationMainEmailText == null) {
        break missingId;
      }

      id = R.id.email_validation_progress;
      ContentLoadingProgressBar emailValidationProgress = (ContentLoadingProgressBar) ViewBinder.findChildViewById(rootView, id);
      if (emailValidationProgress == null) {
        break missingId;
      }

      id = R.id.email_validation_send_email_button;
      Button emailValidationSendEmailButton = (Button) ViewBinder.findChildViewById(rootView, id);
      if (emailValidationSendEmailButton == null) {
        break missingId;
      }

      id = R.id.email_validation_text;
      TextView emailValidationText = (TextView) ViewBinder.findChildViewById(rootView, id);
      if (emailValidationText == null) {
        break missingId;
      }

      return new FragmentEmailValidationBinding((LinearLayout) rootView, btnChangeEmailAddress,
          emailValidationCard, emailValidationIcon, emailValidationLayout,
          emailValidationMainEmailText, emailValidationProgress, emailValidationSendEmailButton,
          emailValidationText);
    }
    // Reached only through a break. getResourceName turns the int id into a name such as
    // "<package>:id/email_validation_icon" for the message, for example when the icon lookup
    // returns null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
