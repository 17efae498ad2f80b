/*
 * Carries the error part of a SAPI reply as Gson fills it: a code, a message, a data string and a
 * list of parameter maps. Any field the reply omits stays null.
 */
package com.gallavio.sapi;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * The "error" part of a SAPI reply: the error code, its message, optional data and parameters.
 */
public class ErrorWrapper implements Serializable {

    @SerializedName("code")
    private String code;
    @SerializedName("message")
    private String message;
    @SerializedName("data")
    private String data;
    @SerializedName("parameters")
    private List<Map<String, Object>> parameters;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getData() {
        return data;
    }

    public List<Map<String, Object>> getParameters() {
        return parameters;
    }

    @Override
    public String toString() {
        // Data and parameters are left out, so logs show only the code and the message.
        return "ErrorWrapper{code=" + code + ", message=" + message + "}";
    }
}
