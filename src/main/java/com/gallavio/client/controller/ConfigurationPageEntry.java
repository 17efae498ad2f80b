/*
 * Immutable entry for a configuration page: an icon, a title and a click listener, all set at
 * construction. toString returns the title, so converting the entry to a string yields its title.
 */
package com.gallavio.client.controller;

import android.view.View;

public class ConfigurationPageEntry {

    public enum Icon {
        call_log,
        app_list,
        settings,
        help,
        about,
        contacts,
        sms,
        privacy
    }

    private final Icon icon;
    private final String title;
    private final View.OnClickListener onClickListener;

    public ConfigurationPageEntry(Icon icon, String title, View.OnClickListener onClickListener) {
        this.icon = icon;
        this.title = title;
        this.onClickListener = onClickListener;
    }

    public Icon getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    @Override
    public String toString() {
        // Returns the title as stored, so a null title gives null here.
        return title;
    }
}
