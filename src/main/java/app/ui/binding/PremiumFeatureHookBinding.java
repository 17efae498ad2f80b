/*
 * Binds the premium-feature upgrade prompt: a FrameLayout root with one Material button and two
 * TextViews for the messages. Both inflate overloads end in bind, which resolves the button, then
 * the message, then the main message, and throws on the first id missing from the tree.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ethiotelecom.androidsync.R;
import com.google.android.material.button.MaterialButton;

import views.ViewBinder;

public final class PremiumFeatureHookBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton hookButton;

  @NonNull
  public final TextView message;

  @NonNull
  public final TextView messageMain;

  private PremiumFeatureHookBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton hookButton, @NonNull TextView message,
      @NonNull TextView messageMain) {
    this.rootView = rootView;
    this.hookButton = hookButton;
    this.message = message;
    this.messageMain = messageMain;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PremiumFeatureHookBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PremiumFeatureHookBinding inflate(@NonNull LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflated with attach false so the view is returned even when parent is null; the
    // one-argument overload relies on this by passing null.
    View root = inflater.inflate(R.layout.act_premium_feature_hook_upgrade, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PremiumFeatureHookBinding bind(@NonNull View rootView) {
    int id;
    // On a break, id is the last one assigned, so if message is absent the error names
    // premium_feature_hook_message and messageMain is never looked up.
    missingId: {
      id = R.id.premium_feature_hook_button;
      MaterialButton hookButton = ViewBinder.findChildViewById(rootView, id);
      if (hookButton == null) {
        break missingId;
      }

      id = R.id.premium_feature_hook_message;
      TextView message = ViewBinder.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.premium_feature_hook_message_main;
      TextView messageMain = ViewBinder.findChildViewById(rootView, id);
      if (messageMain == null) {
        break missingId;
      }

      // The root cast throws ClassCastException when the layout root is not a FrameLayout.
      return new PremiumFeatureHookBinding((FrameLayout) rootView, hookButton, message,
          messageMain);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
