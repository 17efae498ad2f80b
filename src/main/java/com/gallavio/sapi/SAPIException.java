/*
 * Turns a SAPI error reply into a checked exception that keeps the error code and optional data,
 * plus the parameter list when it is built from an ErrorWrapper. Every constructor funnels into
 * the four-argument one, which formats the message with the code appended.
 */
package com.gallavio.sapi;

import java.util.List;
import java.util.Map;

/**
 * The most general exception of the SAPI library.
 *
 * It carries the error code, the optional data and the parameters of a generic error reply
 * from the SAPI.
 */
public class SAPIException extends Exception {

    public static final String UNKNOWN = "UNKNOWN";

    private final String code;
    private final String data;
    /**
     * Not final because only the ErrorWrapper constructor assigns it, after delegating to
     * this(...); all other constructors leave it null.
     */
    private List<Map<String, Object>> parameters;

    /**
     * A null or empty message becomes "Unknown": code "X1" with message "Bad" gives "Bad (code:
     * X1)", and with no message it gives "Unknown (code: X1)".
     */
    private static String buildExceptionMessage(String message, String code){

        if(message == null || message.isEmpty()){
            return "Unknown" + " (code: " + code + ")";
        } else {
            return message + " (code: " + code + ")";
        }

    }

    public SAPIException(String code, String message, String data, Throwable cause) {
        super(buildExceptionMessage(message, code), cause);
        this.code = code;
        this.data = data;
    }

    public SAPIException(String code, String message, String data) {
        this(code, message, data, null);
    }

    public SAPIException(String code, String message, Throwable cause) {
        this(code, message, null, cause);
    }

    public SAPIException(String code, String message) {
        this(code, message, null, null);
    }

    public SAPIException(String code, Throwable cause) {
        this(code, null, null, cause);
    }

    public SAPIException(ErrorWrapper errorWrapper) {
        this(errorWrapper.getCode(), errorWrapper.getMessage(), errorWrapper.getData());
        this.parameters = errorWrapper.getParameters();
    }

    @Override
    public boolean equals(Object obj){
        if(obj == null){
            return false;
        }

        if(!(obj instanceof SAPIException)){
            return false;
        }

        // Equality looks only at the code, so message, data, cause and parameters are ignored.
        return this.getCode().equals(((SAPIException)obj).getCode());
    }

    public String getCode() {
        return this.code;
    }

    public String getData() {
        return data;
    }

    public List<Map<String, Object>> getParameters() {
        return parameters;
    }
}
