/*
 * Request body with the code and state pair for the mobile-connect validate call, serialized by
 * Gson under the keys "code" and "state"; the constructor is private, so instances come only from
 * the static from factory.
 */
package com.gallavio.mobileconnect.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MobileConnectValidateRequest  implements Serializable {

    @Expose
    @SerializedName("state")
    private String state;
    @Expose
    @SerializedName("code")
    private String code;

    /**
     * Parameters come as code then state; both are Strings, so swapped arguments still compile and
     * send each value under the other key.
     */
    private MobileConnectValidateRequest(String code, String state) {
        this.state = state;
        this.code = code;
    }

    public static MobileConnectValidateRequest from(String code, String state ) {
        return new MobileConnectValidateRequest(code, state);
    }

    public String getCode() {
        return code;
    }

    public String getState() {
        return state;
    }

}
