/*
 * Holds a display name, an icon id and a list of file extensions; getExtensionsString hands that
 * list and a comma separator to StringUtil.join, so ("Images", icon, "jpg", "png") passes ["jpg",
 * "png"] with ",".
 */
package com.gallavio.client.controller;

import com.gallavio.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ExtensionsFilter implements Serializable {

    private String visibleName;
    private int iconId;
    /**
     * Filled once by the constructor in the given argument order; no method here changes it
     * afterwards.
     */
    private List<String> extensions = new ArrayList<String>();

    public ExtensionsFilter(String visibleName, int iconId, String... extensions) {
        this.visibleName = visibleName;
        this.iconId = iconId;
        this.extensions.addAll(Arrays.asList(extensions));
    }

    public String getExtensionsString(){
        return StringUtil.join(extensions, ",");
    }

    public int getIconId() {
        return iconId;
    }

    public String getVisibleName() {
        return visibleName;
    }
}
