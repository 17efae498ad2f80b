/*
 * Wraps a root view that is itself a DotsIndicator, with no child views to look up.
 */
package app.ui.binding;

import android.view.View;

import androidx.annotation.NonNull;

import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;

public final class DotsIndicatorBinding {
  @NonNull
  private final DotsIndicator rootView;

  private DotsIndicatorBinding(@NonNull DotsIndicator rootView) {
    this.rootView = rootView;
  }

  @NonNull
  public DotsIndicator getRoot() {
    return rootView;
  }

  @NonNull
  public static DotsIndicatorBinding bind(@NonNull View rootView) {
    // A null root throws a NullPointerException naming it; a root of another type fails on the
    // cast below.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new DotsIndicatorBinding((DotsIndicator) rootView);
  }
}
