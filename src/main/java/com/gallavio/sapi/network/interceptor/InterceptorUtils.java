/*
 * Helpers for the interceptors: lenient JSON parsing of response bodies, conversion of an
 * unsuccessful response into an HttpErrorException, form-style URL encoding and blank-string
 * tests.
 */
package com.gallavio.sapi.network.interceptor;

import com.gallavio.sapi.exceptions.HttpErrorException;

import java.nio.charset.StandardCharsets;

import okhttp3.Headers;
import okhttp3.Response;

import org.json.JSONObject;

public class InterceptorUtils {
    /**
     * Decodes the bytes as UTF-8; a null body or any parse failure yields null rather than an
     * exception.
     */
    static JSONObject parseJson(byte[] body) {
        try {
            return body != null ? new JSONObject(new String(body, StandardCharsets.UTF_8)) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null for a 2xx response; otherwise the internal code is the "code" of the body's
     * "error" object, or "" when the body is not JSON or lacks that object.
     */
    public static HttpErrorException buildHttpError(Response response, byte[] body) {
        if(response.isSuccessful()){
            return null;
        }

        JSONObject json = parseJson(body);

        String errorCode = "";

        if(json != null && json.has("error")) {
            JSONObject error = json.optJSONObject("error");
            if(error != null){
                errorCode = error.optString("code");
            }
        }

        Headers bodyobj = response.headers();

        return new HttpErrorException(response.code(), bodyobj != null ? bodyobj.toMultimap() : null, errorCode);
    }

    public static String urlEncode(String str) {
        if(str != null){
            StringBuilder encodedString = new StringBuilder();
            try {
                for (int i = 0; i < str.length(); i++) {
                    int val = str.charAt(i);
                    // Only ASCII letters and digits pass through unchanged; a space becomes "+",
                    // and any other char becomes "%" plus the lowercase hex of its UTF-16 value,
                    // padded to two digits below 0x10, so "a b/" gives "a+b%2f" and a newline
                    // gives "%0a".
                    if ((val >= '0' && val <= '9') || (val >= 'A' && val <= 'Z') || (val >= 'a' && val <= 'z')) {
                        encodedString.append((char) val);
                    } else {
                        if (val == ' ') {
                            encodedString.append("+");
                        } else {
                            encodedString.append("%");
                            if (val <= 0xf) {
                                encodedString.append("0");
                            }
                            encodedString.append(Integer.toHexString(val));
                        }
                    }
                }
            } catch(Exception e){

            }
            return encodedString.toString();
        }
        return null;
    }

    public static boolean isNotBlank(String str){
        return !isBlank(str);
    }

    public static boolean isBlank(String str){
        if(str == null){
            return true;
        }

        return str.trim().equals("");
    }
}
