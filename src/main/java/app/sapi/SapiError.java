/*
 * Builds an error object from a SAPI JSON response or from a raw UTF-8 body. fromResponse reads
 * code, message, cause and a parameter list from the "error" object, then logs the result. The
 * byte-based helpers parse first and turn any parse failure into null or false, so they never
 * throw.
 */
package app.sapi;

import org.json.JSONException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.util.Logger;

import java.util.ArrayList;
import java.util.List;

import json.JsonArray;
import json.JsonObject;

public class SapiError {

    private String code;
    private String message;
    private String cause;
    private List<String> params;

    public SapiError() {
    }

    public SapiError(String code, String message, String cause) {
        setCode(code);
        setMessage(message);
        setCause(cause);
    }

    public SapiError(String code, String message) {
        this(code, message, null);
    }

    /**
     * Decodes the bytes as UTF-8 before JSON parsing. The broad throws clause covers both decoding
     * and JSON errors.
     */
    private static JsonObject parseBody(byte[] body) throws Exception {
        return new JsonObject(new String(body, "UTF-8"));
    }

    public static SapiError fromResponse(JsonObject response) {
        if (response == null) {
            // A null response is rejected at once, whereas isErrorResponse returns false for null.
            throw new IllegalArgumentException("SAPI response cannot be null");
        }

        SapiError error = new SapiError();

        // Without an "error" key, the returned object has every field null, but it is still logged
        // and returned.
        if (response.has("error")) {
            JsonObject errorObj = null;

            try {
                errorObj = response.getJsonObject("error");
            } catch (JSONException e) {
            }

            if (errorObj != null) {
                // Each field has its own try block, so a missing or wrongly typed field leaves
                // only that property null and the rest are still read.
                try {
                    error.setCode(errorObj.getString("code"));
                } catch (JSONException e) {
                }
                try {
                    error.setMessage(errorObj.getString("message"));
                } catch (JSONException e) {
                }
                try {
                    error.setCause(errorObj.getString("cause"));
                } catch (JSONException e) {
                }
                // setParams is reached only after the whole loop finishes. If any entry's lookup
                // throws JSONException, params stays null rather than holding a partial list. For
                // example, with [{"param":"a"}, {}] the second entry throws and params stays null.
                try {
                    JsonArray params = errorObj.getJsonArray("parameters");
                    List<String> paramsList = new ArrayList<>();
                    for (int i = 0; i < params.length(); i++) {
                        paramsList.add(params.getJsonObject(i).getString("param"));
                    }
                    error.setParams(paramsList);
                } catch (JSONException e) {
                }
            }
        }

        // This runs for every parsed response, including one without an error object, where code,
        // cause and message all print as null.
        Logger.errorWith("SapiResultError", () -> {
            StringBuilder sb = new StringBuilder("Error in SAPI response");
            sb.append("\r\n");
            sb.append("code: ").append(error.getCode());
            sb.append("\r\n");
            sb.append("cause: ").append(error.getCause());
            sb.append("\r\n");
            sb.append("message: ").append(error.getMessage());
            sb.append("\r\n");
            return sb.toString();
        });

        return error;
    }

    public static SapiError fromBytes(byte[] body) {
        try {
            // Any failure in decoding, parsing or building the error yields null, so callers must
            // check for it.
            return fromResponse(parseBody(body));
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isErrorResponse(JsonObject response) {
        if (response == null) {
            return false;
        }

        return response.has("error");
    }

    public static boolean isErrorBody(byte[] body) {
        // A null or empty body short-circuits to false without attempting a parse.
        if (body == null || body.length == 0) {
            return false;
        }

        try {
            return isErrorResponse(parseBody(body));
        } catch (Exception e) {
            return false;
        }
    }

    public String getCause() {
        return cause;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public List<String> getParams() {
        return params;
    }

    public void setCause(String cause) {
        this.cause = cause;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setParams(List<String> params) {
        this.params = params;
    }

    public SapiException toSapiException() {
        // Passes code, message and cause, with an empty string as the fourth argument. The
        // parameter list is not carried over.
        return new SapiException(getCode(), getMessage(), getCause(), "");
    }

    @Override
    public String toString() {
        return String.format("error code: %s, message: %s, cause: %s", getCode(), getMessage(), getCause());
    }
}
