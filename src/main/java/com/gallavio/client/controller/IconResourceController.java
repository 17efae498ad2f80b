/*
 * Extends the flashback label controller and overrides only getItemCount and getTotalCount, which
 * return fixed integer constants instead of computed counts.
 */
package com.gallavio.client.controller;

import app.display.BaseScreen;
import views.LabelsView;

public class IconResourceController extends FlashbackLabelController {

    public IconResourceController(final LabelsView handler, final BaseScreen screen, final ActivityEventHandler eventHandler) {
        super(handler, screen, eventHandler);
    }

    @Override
    public int getItemCount() {
        return 2131231435;
    }

    @Override
    public int getTotalCount() {
        return 2131231437;
    }
}
