/*
 * Holds the outcome of one request: the HTTP status code, the body text and an optional redirect
 * URL. CoreAsyncTask uses code 0 for failures, so callers compare with CODE_OK to detect success.
 * Every construction logs the code.
 */
package com.eltenix.core.network;

import com.eltenix.core.utils.log.CoreLog;

public class Response {

    public static final String TAG = "Response";
    public static final int CODE_OK = 200;

    private String responseMessage;
    private String redirectUrl;
    private int responseCode;

    public Response(int code, String message) {
        this.responseCode = code;
        this.responseMessage = message;
        CoreLog.d("ElteNix", "Request send. Code: " + code);
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    @Override
    public String toString() {
        return "Code: " + responseCode + " Message: " + responseMessage;
    }
}
