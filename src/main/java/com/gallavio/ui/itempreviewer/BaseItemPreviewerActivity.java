/*
 * Base class for full-screen item previewers that switches between immersive and normal system UI
 * on each single tap from the image view, keeping the action bar and bottom toolbar in step. A tap
 * only changes the system UI flags. The decor view's visibility listener then updates
 * controlsVisible and shows or hides both toolbars, so that field follows what the system reports
 * rather than what was requested. Subclasses supply the layout and the current fragment; when that
 * fragment is a ShareMenuHost, it is told when the bottom menu closes and has its share menu
 * reopened after a configuration change.
 */
package com.gallavio.ui.itempreviewer;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPresenter;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.BasicFragment;
import com.gallavio.android.activities.ScreenBasicFragmentActivity;
import com.gallavio.android.activities.view.GallavioSubsamplingScaleImageView;

import org.jetbrains.annotations.NotNull;

public abstract class BaseItemPreviewerActivity extends ScreenBasicFragmentActivity
    implements GallavioSubsamplingScaleImageView.SingleTapListener {

  /**
   * Starts true to match onCreate, which shows the system UI; after that, only
   * onSystemUiVisibilityChanged writes it.
   */
  private boolean controlsVisible = true;
  private ActionMenuView bottomToolbar;
  /**
   * Created once per activity instance, so only the first setupBottomToolbar call that finds the
   * bottom toolbar registers callbacks on it.
   */
  private MenuPresenter.Callback menuCallback;

  protected abstract int getLayoutId();

  protected abstract BasicFragment getCurrentFragment();

  private void hideSystemUi() {
    View decorView = getWindow().getDecorView();

    // The two hide flags remove the status and navigation bars, and IMMERSIVE_STICKY keeps them
    // hidden. The layout flags match showSystemUi, so content is laid out the same way whether or
    // not the bars are shown.
    decorView.setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        | View.SYSTEM_UI_FLAG_FULLSCREEN
    );
  }

  /**
   * Example: after hideSystemUi the reported flags contain SYSTEM_UI_FLAG_FULLSCREEN, so
   * controlsVisible becomes false and both toolbars hide; after showSystemUi that bit is clear, so
   * both toolbars show again.
   */
  private void onSystemUiVisibilityChanged(int visibility) {
    // Controls are visible as long as the system UI is not in fullscreen mode
    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
      controlsVisible = true;
    } else {
      controlsVisible = false;
    }
    updateToolbarVisibility(controlsVisible);
  }

  private void registerUiVisibilityListener() {
    View decorView = getWindow().getDecorView();

    decorView.setOnSystemUiVisibilityChangeListener(
        this::onSystemUiVisibilityChanged
    );
  }

  private void showSystemUi() {
    View decorView = getWindow().getDecorView();

    // Keeps the layout flags from hideSystemUi but drops the hide flags, so the bars reappear over
    // the same layout.
    decorView.setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    );
  }

  /**
   * The bottom toolbar is looked up by ID rather than read from the field, so this works before
   * setupBottomToolbar has run. When there is no action bar, neither toolbar is changed.
   */
  private void updateToolbarVisibility(boolean show) {
    if (getSupportActionBar() != null) {
      int visibility;

      if (show) {
        getSupportActionBar().show();
        visibility = View.VISIBLE;

      } else {
        getSupportActionBar().hide();
        visibility = View.GONE;
      }

      View bottomToolbar = findViewById(R.id.bottomtoolbar);
      if (bottomToolbar != null) {
        bottomToolbar.setVisibility(visibility);
      }
    }
  }

  /**
   * Decides from controlsVisible, the last state the system reported, not from the flags just set,
   * so two taps made before the listener fires both request the same change.
   */
  private void toggleSystemUi() {
      if (controlsVisible) {
        hideSystemUi();
      } else {
        showSystemUi();
      }
  }

  protected ActionMenuView getBottomToolbar() {
    return bottomToolbar;
  }

  /**
   * Called from onCreateOptionsMenu, so the bottom menu is emptied every time the options menu is
   * built, leaving subclasses to fill it through getBottomToolbar.
   */
  protected void setupBottomToolbar() {
    bottomToolbar = findViewById(R.id.bottomtoolbar);
    if (bottomToolbar != null) {
      if (menuCallback == null) {
        menuCallback = new MenuPresenter.Callback() {
          @Override
          public void onCloseMenu(@NotNull MenuBuilder menuBuilder, boolean allMenusAreClosing) {
            // The fragment is resolved when the menu closes, so the notice reaches whichever
            // fragment is current at that moment.
            BasicFragment currentFragment = getCurrentFragment();
            if (currentFragment instanceof ShareMenuHost) {
              ((ShareMenuHost) currentFragment).setShareMenuClosedIfNeeded(menuBuilder);
            }
          }

          @Override
          public boolean onOpenSubMenu(@NotNull MenuBuilder subMenu) {
            // Returning false tells the presenter this callback does not handle sub-menus itself.
            return false;
          }
        };
        bottomToolbar.setMenuCallbacks(menuCallback, null);
      }
      bottomToolbar.getMenu().clear();
    }
  }

  protected void setupToolbar() {
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    if (toolbar != null) {
      setSupportActionBar(toolbar);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
  }

  /**
   * Sets the toolbar up again. If a share menu was open, it is closed and reopened 500 ms later
   * through the bottom toolbar's message queue; with no bottom toolbar the menu stays closed.
   */
  @Override
  public void onConfigurationChanged(@NotNull Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    setupToolbar();

    final BasicFragment currentFragment = getCurrentFragment();
    if (currentFragment instanceof ShareMenuHost) {
      ShareMenuHost shareMenuHost = (ShareMenuHost) currentFragment;
      if (shareMenuHost.isShareMenuOpened()) {
        shareMenuHost.closeShareMenu();
        if (bottomToolbar != null) {
          bottomToolbar.postDelayed(() -> shareMenuHost.openShareMenu(), 500);
        }
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(getLayoutId());

    // System UI starts visible so that it matches the initial controlsVisible value of true.
    showSystemUi();

    setupToolbar();
    registerUiVisibilityListener();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    setupBottomToolbar();
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onSingleTap() {
      toggleSystemUi();
  }

  /**
   * Implemented by preview fragments that own a share menu in the bottom toolbar;
   * setShareMenuClosedIfNeeded receives the menu that has just closed.
   */
  public interface ShareMenuHost {

    boolean isShareMenuOpened();

    void openShareMenu();

    void closeShareMenu();

    void setShareMenuClosedIfNeeded(Menu menu);
  }
}
