/*
 * Holds the onboarding screen's views under a RelativeLayout root: a ViewPager carousel, a dots
 * indicator with its own nested binding, a sign-in container and two Material buttons. inflate
 * creates the layout unattached, optionally adds it to the parent, and passes it to bind, which
 * looks up each required id in a fixed order. The first id that cannot be found is reported in a
 * NullPointerException, and a root of the wrong type fails on the cast.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import com.ethiotelecom.androidsync.R;
import com.google.android.material.button.MaterialButton;

import views.ViewBinder;

public final class OnboardingBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ViewPager carouselView;

  @NonNull
  public final RelativeLayout dotsIndicator;

  /**
   * Nested binding for the view with id onboarding_dots_indicator_layout; only this wrapper is
   * kept, not the raw view.
   */
  @NonNull
  public final DotsIndicatorBinding dotsIndicatorLayout;

  @NonNull
  public final LinearLayout signinDialogContainer;

  @NonNull
  public final MaterialButton primaryActionButton;

  @NonNull
  public final MaterialButton secondaryActionButton;

  private OnboardingBinding(@NonNull RelativeLayout rootView, @NonNull ViewPager carouselView,
      @NonNull RelativeLayout dotsIndicator, @NonNull DotsIndicatorBinding dotsIndicatorLayout,
      @NonNull LinearLayout signinDialogContainer, @NonNull MaterialButton primaryActionButton,
      @NonNull MaterialButton secondaryActionButton) {
    this.rootView = rootView;
    this.carouselView = carouselView;
    this.dotsIndicator = dotsIndicator;
    this.dotsIndicatorLayout = dotsIndicatorLayout;
    this.signinDialogContainer = signinDialogContainer;
    this.primaryActionButton = primaryActionButton;
    this.secondaryActionButton = secondaryActionButton;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OnboardingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OnboardingBinding inflate(@NonNull LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_onboarding, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OnboardingBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before every lookup so that, on break, it still names the view that failed;
    // checks run in declaration order, so only the first missing one is reported.
    missingId: {
      id = R.id.onboarding_carousel_view;
      ViewPager carouselView = ViewBinder.findChildViewById(rootView, id);
      if (carouselView == null) {
        break missingId;
      }

      id = R.id.onboarding_dots_indicator;
      RelativeLayout dotsIndicator = ViewBinder.findChildViewById(rootView, id);
      if (dotsIndicator == null) {
        break missingId;
      }

      id = R.id.onboarding_dots_indicator_layout;
      View dotsIndicatorLayout = ViewBinder.findChildViewById(rootView, id);
      if (dotsIndicatorLayout == null) {
        break missingId;
      }
      // The included view goes to DotsIndicatorBinding.bind only after its own id is confirmed
      // present, so this step never receives null.
      DotsIndicatorBinding binding_dotsIndicatorLayout = DotsIndicatorBinding.bind(dotsIndicatorLayout);

      id = R.id.onboarding_signin_dialog_container;
      LinearLayout signinDialogContainer = ViewBinder.findChildViewById(rootView, id);
      if (signinDialogContainer == null) {
        break missingId;
      }

      id = R.id.onboarding_signin_primary_action_button;
      MaterialButton primaryActionButton = ViewBinder.findChildViewById(rootView, id);
      if (primaryActionButton == null) {
        break missingId;
      }

      id = R.id.onboarding_signin_secondary_action_button;
      MaterialButton secondaryActionButton = ViewBinder.findChildViewById(rootView, id);
      if (secondaryActionButton == null) {
        break missingId;
      }

      return new OnboardingBinding((RelativeLayout) rootView, carouselView, dotsIndicator,
          binding_dotsIndicatorLayout, signinDialogContainer, primaryActionButton,
          secondaryActionButton);
    }
    // getResourceName yields the full package:type/entry name for the message, and throws its own
    // exception if id is not a known resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
