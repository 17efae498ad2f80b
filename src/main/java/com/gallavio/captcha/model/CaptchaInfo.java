package com.gallavio.captcha.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Getters only: nothing in this class sets the fields, so any never filled stay null or false.
 */
public class CaptchaInfo implements Serializable {
    @SerializedName("active")
    private boolean isActive;
    @SerializedName("portalurl")
    private String url;
    @SerializedName("imagepath")
    private String fileName;

    public String getFileName() {
        return fileName;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The image URL: the portal URL followed by the image path, as CaptchaUrlProvider joins them.
     */
    public String getCaptchaUrl() {
        return String.format("%s%s", url, fileName);
    }

    public boolean isActive() {
        return isActive;
    }
}
