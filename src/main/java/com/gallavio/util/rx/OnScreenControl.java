package com.gallavio.util.rx;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.configuration.Configuration.ConfigurationChangeMessage;

import io.reactivex.rxjava3.core.Observable;

import settings.ConfigurationSetting;

/**
 * Whether the check of the user's credentials is pending: transfers wait until it is done.
 */
public final class OnScreenControl {

    private OnScreenControl() {
    }

    public static Observable<Boolean> observe() {
        return new ConfigurationSetting<>(ConfigurationChangeMessage.SETUP_CHANGE_TYPE,
                Configuration::isCredCheckPending).observe();
    }
}
