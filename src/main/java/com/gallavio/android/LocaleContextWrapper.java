/*
 * Wraps a context in one whose resources use the locale stored by the controller, and also makes
 * that locale the JVM default.
 */
package com.gallavio.android;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Build;

import androidx.annotation.NonNull;

import com.gallavio.client.controller.Controller;

import java.util.Locale;

public class LocaleContextWrapper extends ContextWrapper {

    public LocaleContextWrapper(Context context) {
        super(context);
    }

    public static void setConfigurationLocaleField(Configuration config, Locale locale) {
        config.locale = locale;
    }

    public static void setConfigurationLocale(Configuration config, Locale locale) {
        config.setLocale(locale);
    }

    @NonNull
    public static ContextWrapper wrapWithLocale(Context baseContext) {
        Configuration config = baseContext.getResources().getConfiguration();
        Locale langPref = Controller.getInstance().getStorage().getLocale();
        // Locale.setDefault affects the whole process, not just the returned context.
        Locale.setDefault(langPref);
        // Before API 24 the locale can only be set through the public field
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            setConfigurationLocale(config, langPref);
        } else {
            setConfigurationLocaleField(config, langPref);
        }

        // createConfigurationContext returns a new context whose resources use the edited
        // configuration.
        Context context = baseContext.createConfigurationContext(config);
        return new LocaleContextWrapper(context);
    }
}
