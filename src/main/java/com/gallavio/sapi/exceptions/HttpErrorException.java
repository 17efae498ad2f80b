/*
 * Describes a failed HTTP call as an IOException carrying the status code, the response headers
 * and the error code taken from the body. The message is built once in the constructor, and two
 * helpers recognise specific status and code pairs.
 */
package com.gallavio.sapi.exceptions;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Exception for HTTP errors, carrying the HTTP status code, the response headers
 * and the internal error code sent by the server.
 */
public class HttpErrorException extends IOException {
    /**
     * Internal codes that, together with status 405, identify the two conditions tested by the
     * is...Error methods.
     */
    private static final String INTERNAL_ERROR_MANDATORY_EMAIL_NOT_SET = "PRO-1158";
    private static final String INTERNAL_ERROR_MANDATORY_TERMS_AND_CONDITION_NOT_ACCEPTED = "PRO-1137";
    private static final int HTTP_405 = 405;

    private static final long serialVersionUID = 1L;
    private final int httpErrorCode;
    private final Map<String, java.util.List<String>> headers;
    private final String internalErrorCode;

    public HttpErrorException(int httpErrorCode) {
        this(httpErrorCode, null);
    }

    /**
     * Uses an empty internal code, so the message has no code suffix and neither is...Error method
     * can match.
     */
    public HttpErrorException(int httpErrorCode, Map<String, java.util.List<String>> headers) {
        this(httpErrorCode, headers, "");
    }

    public HttpErrorException(int httpErrorCode, Map<String, java.util.List<String>> headers, String internalErrorCode) {
        super(getExceptionMessage(httpErrorCode,internalErrorCode));
        this.httpErrorCode = httpErrorCode;
        this.headers = headers;
        this.internalErrorCode = internalErrorCode;
    }

    /**
     * True only when both the stored status and the stored internal code match; equals is called
     * on the argument, so a null stored code just yields false.
     */
    private boolean checkError(int httpErrorCode, String internalErrorCode) {
        return this.httpErrorCode == httpErrorCode && internalErrorCode.equals(this.internalErrorCode);
    }

    /**
     * Status 405 with code "PRO-1158" gives "HttpError 405 (code=PRO-1158)", while a null or empty
     * code gives just "HttpError 405".
     */
    private static String getExceptionMessage(int httpErrorCode, String internalErrorCode) {
        StringBuilder message = new StringBuilder();
        message.append("HttpError ");
        message.append(httpErrorCode);
        if(internalErrorCode != null && !internalErrorCode.isEmpty()){
            message.append(" (code=");
            message.append(internalErrorCode);
            message.append(")");
        }

        return message.toString();
    }

    public int getCode(){
        return this.httpErrorCode;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public String getInternalErrorCode() {
        return this.internalErrorCode;
    }

    public boolean isMandatoryEMailNotSetError(){
        return checkError(HTTP_405, INTERNAL_ERROR_MANDATORY_EMAIL_NOT_SET);
    }

    public boolean isMandatoryTermsAndConditionNotAcceptedError(){
        return checkError(HTTP_405, INTERNAL_ERROR_MANDATORY_TERMS_AND_CONDITION_NOT_ACCEPTED);
    }
}
