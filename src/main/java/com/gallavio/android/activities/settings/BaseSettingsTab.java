/*
 * Base scroll-view tab that copies the controller, configuration, localization and customization
 * objects from the app initializer into protected fields for subclasses. The fields stay null
 * until loadServices is called, so subclasses must call it before they touch them.
 */
package com.gallavio.android.activities.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.customization.Customization;

import app.localization.MessageResolver;

public abstract class BaseSettingsTab extends ScrollView {

    protected Configuration configuration;
    protected Customization customization;
    protected MessageResolver localizer;
    protected Controller controller;


    public BaseSettingsTab(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadServices(Context context) {
        final AppInitializer appServices = AppInitializer.fromContext(context);
        controller = appServices.getController();
        configuration = appServices.getSettings();
        localizer = appServices.getLocalization();
        customization = appServices.getStorage();
    }
}
