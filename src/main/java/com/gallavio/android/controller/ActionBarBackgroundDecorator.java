/*
 * Picks a background image URL from the marketing packages, loads it with Picasso and shows it as
 * a horizontally tiled action bar background, or clears the background when there is no URL.
 * updateFromPackages is the entry point. loadBackgroundImage builds a new Picasso instance on an
 * IO thread, swaps it in on the main thread, and only then starts the load into the current
 * target. picassoTarget is state shared by every path: each load replaces it, clearing sets it to
 * null, and a bitmap delivered to any other target is dropped, so the latest call wins.
 */
package com.gallavio.android.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.appcompat.app.ActionBar;

import com.gallavio.marketingpackage.model.MarketingPackage;
import com.gallavio.marketingpackage.model.MarketingPackages;
import com.gallavio.util.Logger;
import com.gallavio.util.RxUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

/**
 * Controller that applies the active marketing package's app-bar background
 * image to an app compat {@link ActionBar}. Images are loaded asynchronously.
 */
public class ActionBarBackgroundDecorator {

    private final ActionBar actionBar;

    /**
     * Most recently built Picasso instance; it is shut down when a later load replaces it, so at
     * most one built instance is kept alive by this object.
     */
    private Picasso picasso;

    public ActionBarBackgroundDecorator(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /**
     * Target of the newest load, or null after a clear. onBitmapLoaded compares itself against
     * this field to tell a current result from a stale one.
     */
    private Target picassoTarget;

    /**
     * Applies the background image of the first active marketing package, or clears it if none.
     */
    public void updateFromPackages(MarketingPackages marketingPackages) {
        // Without an action bar every update is a no-op, which lets the helpers below use
        // actionBar without null checks.
        if (actionBar == null) {
            return;
        }
        String url = findBackgroundUrl(marketingPackages);

        if (url == null) {
            // Nulling the target before clearing makes a bitmap still in flight from an earlier
            // load fail the picassoTarget != this check, so it cannot reapply an old image after
            // the clear.
            picassoTarget = null;
            clearBackgroundAsync();
        } else {
            loadBackgroundImage(url);
        }
    }

    private static String bitmapLoadedMessage() {
        return "bitmap loaded";
    }

    private static String bitmapLoadFailedMessage() {
        return "unable to load bitmap";
    }

    private static String bitmapPrepareMessage() {
        return "prepare loading bitmap";
    }

    private void loadBackgroundImage(String url) {
        this.picassoTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                Logger.debug("ActionBarBackgroundDecorator", () -> ActionBarBackgroundDecorator.bitmapLoadedMessage());
                // A newer call has replaced or cleared the target, so this bitmap belongs to an
                // outdated request and is ignored.
                if (picassoTarget != this) {
                    return;
                }
                BitmapDrawable drawable =
                        new BitmapDrawable(actionBar.getThemedContext().getResources(), bitmap);
                // Only X repeats: the bitmap is already scaled to the bar height in loadImageInto,
                // so it is tiled across the bar's width.
                drawable.setTileModeX(Shader.TileMode.REPEAT);
                actionBar.setBackgroundDrawable(drawable);
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                Logger.debug("ActionBarBackgroundDecorator", () -> ActionBarBackgroundDecorator.bitmapLoadFailedMessage());
                // A failed load leaves the bar with no background image rather than keeping an
                // earlier one.
                clearBackgroundAsync();
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                Logger.debug("ActionBarBackgroundDecorator", () -> ActionBarBackgroundDecorator.bitmapPrepareMessage());
            }
        };
        final Context context = actionBar.getThemedContext();
        // A new downloader and Picasso instance are built on every call, and the previous instance
        // is shut down. Errors anywhere in the chain end in RxUtils.logError, and the current
        // background stays as it was.
        Single.fromCallable(() -> createPicassoDownloader(context))
                .subscribeOn(Schedulers.io())
                .map(downloader -> buildPicasso(context, downloader))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(newPicasso -> {
                    // Shutting down the old instance before replacing it releases its resources,
                    // since nothing else holds a reference to it.
                    if (this.picasso != null) {
                        this.picasso.shutdown();
                    }
                    this.picasso = newPicasso;
                    // If updateFromPackages cleared the target while Picasso was being built, the
                    // load is skipped and the cleared background stays.
                    if (picassoTarget != null) {
                        loadImageInto(url, newPicasso);
                    }
                })
                .subscribe(RxUtils.nothingConsumer(), RxUtils.logError);
    }

    /**
     * Returns the action bar height, falling back to the theme's action bar size.
     */
    private int getActionBarHeight() {
        // Gets the height in three steps: 0 without a bar, the laid-out height when it is
        // non-zero, else the theme's actionBarSize.
        if (actionBar == null) {
            return 0;
        }

        int actionBarHeight = actionBar.getHeight();
        if (actionBarHeight != 0) {
            return actionBarHeight;
        }

        TypedValue typedValue = new TypedValue();
        if (actionBar.getThemedContext().getTheme().resolveAttribute(
                android.R.attr.actionBarSize, typedValue, true)) {
            // Converts the theme dimension to pixels for the current display; for example 56dp on
            // a display with density 2.0 gives 112.
            actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data,
                    actionBar.getThemedContext().getResources().getDisplayMetrics());
        }

        return actionBarHeight;
    }

    /**
     * Finds the first active marketing package's background image URL,
     * or null if none.
     */
    private String findBackgroundUrl(MarketingPackages marketingPackages) {
        if (marketingPackages == null || marketingPackages.getPackages() == null) {
            return null;
        }
        // Returns the URL from the first package that is active and has an app bar appearance. If
        // that URL is null, the result is null even when a later package has one.
        for (MarketingPackage pkg : marketingPackages.getPackages()) {
            if (pkg.isActive() && pkg.getAppBarsAppearance() != null) {
                return pkg.getAppBarsAppearance().getBackgroundImageUrl();
            }
        }
        return null;
    }

    private static com.squareup.picasso.OkHttp3Downloader createPicassoDownloader(Context context) throws Exception {
        return new com.squareup.picasso.OkHttp3Downloader(context);
    }

    private static Picasso buildPicasso(Context context,
                                        com.squareup.picasso.OkHttp3Downloader downloader) throws Throwable {
        return new Picasso.Builder(context)
                .downloader(downloader)
                .build();
    }

    private void loadImageInto(String url, Picasso picasso) throws Throwable {
        // An unbounded width with centerInside makes the height the limiting bound; for example a
        // 400x200 image with a 112 px bar becomes 224x112.
        picasso.load(url)
                .resize(Integer.MAX_VALUE, getActionBarHeight())
                .centerInside()
                .into(picassoTarget);
    }

    private static void applyNullBackground(ActionBar bar) throws Throwable {
        bar.setBackgroundDrawable(null);
    }

    /**
     * Clears any previously applied background image.
     */
    private void clearBackgroundAsync() {
        // Posts the clear to the main thread, because this can also run from a Picasso callback.
        Single.just(actionBar)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ActionBarBackgroundDecorator::applyNullBackground, RxUtils.logError);
    }
}
