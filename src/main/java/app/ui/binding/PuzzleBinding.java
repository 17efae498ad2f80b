/*
 * Gives typed access to the puzzle screen under a RelativeLayout root: two toolbars, a celebration
 * view with its tooltip anchor, a container, a subsampling image view for the final image, a
 * RecyclerView grid and a circular progress spinner. inflate produces the act_puzzle layout and
 * hands it to bind. bind checks eight ids in a fixed order, builds the binding only when every one
 * is present, and otherwise throws naming the first absent id. Callers may also call bind on a
 * view they inflated elsewhere, as long as its root is a RelativeLayout.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.view.GallavioSubsamplingScaleImageView;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import nl.dionsegijn.konfetti.KonfettiView;

import views.ViewBinder;

public final class PuzzleBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * bottomToolbar is an ActionMenuView, separate from the Toolbar in toolbar; both are required.
   */
  @NonNull
  public final ActionMenuView bottomToolbar;

  @NonNull
  public final KonfettiView celebrating;

  @NonNull
  public final RelativeLayout celebrationTooltipAnchor;

  @NonNull
  public final RelativeLayout container;

  @NonNull
  public final GallavioSubsamplingScaleImageView finalImage;

  @NonNull
  public final RecyclerView gridView;

  @NonNull
  public final CircularProgressIndicator spinner;

  @NonNull
  public final Toolbar toolbar;

  private PuzzleBinding(@NonNull RelativeLayout rootView, @NonNull ActionMenuView bottomToolbar,
      @NonNull KonfettiView celebrating, @NonNull RelativeLayout celebrationTooltipAnchor,
      @NonNull RelativeLayout container, @NonNull GallavioSubsamplingScaleImageView finalImage,
      @NonNull RecyclerView gridView, @NonNull CircularProgressIndicator spinner,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.bottomToolbar = bottomToolbar;
    this.celebrating = celebrating;
    this.celebrationTooltipAnchor = celebrationTooltipAnchor;
    this.container = container;
    this.finalImage = finalImage;
    this.gridView = gridView;
    this.spinner = spinner;
    this.toolbar = toolbar;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PuzzleBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so layout parameters from the root's XML are not applied until the
    // view is added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PuzzleBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.act_puzzle, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PuzzleBinding bind(@NonNull View rootView) {
    int id;
    // Example: if puzzle_container is absent, the first three lookups succeed, id is then set to
    // puzzle_container, the break skips the remaining four lookups, and the message names that
    // container id.
    missingId: {
      id = R.id.bottomtoolbar;
      ActionMenuView bottomToolbar = ViewBinder.findChildViewById(rootView, id);
      if (bottomToolbar == null) {
        break missingId;
      }

      id = R.id.puzzle_celebrating;
      KonfettiView celebrating = ViewBinder.findChildViewById(rootView, id);
      if (celebrating == null) {
        break missingId;
      }

      id = R.id.puzzle_celebration_tooltip_anchor;
      RelativeLayout celebrationTooltipAnchor = ViewBinder.findChildViewById(rootView, id);
      if (celebrationTooltipAnchor == null) {
        break missingId;
      }

      id = R.id.puzzle_container;
      RelativeLayout container = ViewBinder.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.puzzle_final_image;
      GallavioSubsamplingScaleImageView finalImage = ViewBinder.findChildViewById(rootView, id);
      if (finalImage == null) {
        break missingId;
      }

      id = R.id.puzzle_gridview;
      RecyclerView gridView = ViewBinder.findChildViewById(rootView, id);
      if (gridView == null) {
        break missingId;
      }

      id = R.id.puzzle_spinner;
      CircularProgressIndicator spinner = ViewBinder.findChildViewById(rootView, id);
      if (spinner == null) {
        break missingId;
      }

      // This id and bottomtoolbar lack the puzzle_ prefix used by the rest, yet bind still
      // requires both inside this root.
      id = R.id.toolbar;
      Toolbar toolbar = ViewBinder.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Argument order must match the private constructor; two parameters share the RelativeLayout
      // type, so a swap would compile but bind the wrong views.
      return new PuzzleBinding((RelativeLayout) rootView, bottomToolbar, celebrating,
          celebrationTooltipAnchor, container, finalImage, gridView, spinner, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
