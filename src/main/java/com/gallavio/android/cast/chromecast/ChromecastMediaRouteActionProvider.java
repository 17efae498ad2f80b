/*
 * Supplies a media route action provider whose route button is a TintedMediaRouteButton built from
 * the provider's own context, in place of the stock MediaRouteButton; the mediarouter library
 * calls onCreateMediaRouteButton when the menu item needs its view.
 */
package com.gallavio.android.cast.chromecast;

import android.content.Context;

import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.app.MediaRouteButton;

import app.cast2.TintedMediaRouteButton;

public class ChromecastMediaRouteActionProvider extends MediaRouteActionProvider {

    public ChromecastMediaRouteActionProvider(Context context) {
        super(context);
    }

    // Creates the app's own route button.
    @Override
    public MediaRouteButton onCreateMediaRouteButton() {
        return new TintedMediaRouteButton(getContext());
    }

}
