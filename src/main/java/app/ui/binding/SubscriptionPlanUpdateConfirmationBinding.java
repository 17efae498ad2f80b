/*
 * Wraps the confirmation screen for changing a subscription plan: a ScrollView root with
 * description, price and title TextViews and primary and secondary Material buttons. inflate
 * builds the layout without attaching, adds it to the parent only when requested, and delegates to
 * bind. bind resolves the five ids one after another and, if any is missing, reports the first one
 * through a NullPointerException built from the resource name.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ethiotelecom.androidsync.R;
import com.google.android.material.button.MaterialButton;

import views.ViewBinder;

public final class SubscriptionPlanUpdateConfirmationBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView description;

  @NonNull
  public final TextView price;

  @NonNull
  public final TextView title;

  @NonNull
  public final MaterialButton primaryButton;

  @NonNull
  public final MaterialButton secondaryButton;

  private SubscriptionPlanUpdateConfirmationBinding(@NonNull ScrollView rootView,
      @NonNull TextView description, @NonNull TextView price, @NonNull TextView title,
      @NonNull MaterialButton primaryButton, @NonNull MaterialButton secondaryButton) {
    this.rootView = rootView;
    this.description = description;
    this.price = price;
    this.title = title;
    this.primaryButton = primaryButton;
    this.secondaryButton = secondaryButton;
  }

  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SubscriptionPlanUpdateConfirmationBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience overload with no parent and no attachment, so the caller adds getRoot() to a
    // container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SubscriptionPlanUpdateConfirmationBinding inflate(@NonNull LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_subscription_plan_update_confirmation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SubscriptionPlanUpdateConfirmationBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Three TextViews are found in a row; because they share a type, a wrong id here would
      // compile and quietly fill the wrong field.
      id = R.id.activity_confirmation_card_description;
      TextView description = ViewBinder.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.activity_confirmation_card_price;
      TextView price = ViewBinder.findChildViewById(rootView, id);
      if (price == null) {
        break missingId;
      }

      id = R.id.activity_confirmation_card_title;
      TextView title = ViewBinder.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.activity_confirmation_primary_button;
      MaterialButton primaryButton = ViewBinder.findChildViewById(rootView, id);
      if (primaryButton == null) {
        break missingId;
      }

      id = R.id.activity_confirmation_secondary_button;
      MaterialButton secondaryButton = ViewBinder.findChildViewById(rootView, id);
      if (secondaryButton == null) {
        break missingId;
      }

      return new SubscriptionPlanUpdateConfirmationBinding((ScrollView) rootView, description,
          price, title, primaryButton, secondaryButton);
    }
    // The message is the fixed prefix joined with the name; for example, a missing price view
    // yields a message ending in activity_confirmation_card_price.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
