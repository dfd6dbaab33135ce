/*
 * Describes one HTTP call: a base URL, query parameters kept sorted by key, a GET or POST method,
 * an optional raw body, and flags for signing and for capturing a redirect. Passing a body to the
 * constructor or to setPostData switches the method to POST. CoreAsyncTask uses getFullUrl for the
 * address, getZippedPostData for the wire body and isWaitRedirect to decide whether to keep the
 * Location header.
 */
package com.eltenix.core.network;

import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.encoding.UrlEncoder;
import com.eltenix.core.utils.log.CoreLog;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

public class Request {

    public static final String TAG = "Request";

    private String url;
    /**
     * The TreeMap keeps keys in ascending order, so the query string and the signature input
     * always list parameters in the same order.
     */
    private TreeMap<String, Object> parameters;
    private HttpMethod httpMethod = HttpMethod.GET;
    private byte[] postData;
    private boolean needSigned = false;
    private boolean waitRedirect = false;

    public Request(String url) {
        this.url = url;
        this.parameters = new TreeMap<>();
    }

    public Request(String url, byte[] postData) {
        this.httpMethod = HttpMethod.POST;
        this.url = url;
        this.postData = postData;
        this.parameters = new TreeMap<>();
    }

    /**
     * Add parameter for request
     *
     * @param key   for request parameter
     * @param value for request parameter
     */
    public void addParameter(String key, Object value) {
        // A null key or value is silently ignored, and a repeated key replaces the earlier value.
        if (key != null && value != null) {
            this.parameters.put(key, value);
        }
    }

    /**
     * Copy parameters to request
     *
     * @param request parameters source
     */
    public void copyParametersFromRequest(Request request) {
        // Entries from the other request overwrite same-named ones here; the argument must not be
        // null.
        for (Map.Entry<String, Object> pair : request.parameters.entrySet()) {
            this.parameters.put(pair.getKey(), pair.getValue());
        }
    }

    /**
     * Builds the request URL with URL-encoded parameters and, if required, the signature parameter.
     *
     * @return request url
     */
    public String getFullUrl() {
        StringBuilder sb = new StringBuilder();
        // Example: url "u" with {a=1, b=2} builds "?a=1&b=2&", which becomes "u/?a=1&b=2" unsigned
        // or "u/?a=1&b=2&s=<signature>" signed. With no parameters but signing on, the result is
        // "u/?s=<signature>".
        if (parameters.size() > 0) {
            sb.append("?");
            // If encoding throws partway through, the entries appended so far stay and the rest
            // are dropped.
            try {
                for (Map.Entry<String, Object> pair : parameters.entrySet()) {
                    // Keys are appended as they are; only values go through UrlEncoder.
                    sb.append(pair.getKey()).append("=")
                            .append(pair.getValue() == null ? "" : UrlEncoder.encode(pair.getValue().toString(), "UTF-8"))
                            .append("&");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The signature covers the sorted parameters and the raw, uncompressed postData, and
        // signing is skipped whenever SDKClient has no secret key.
        if (needSigned && SDKClient.getInstance().getSecretKey() != null) {
            String signed = RequestSigner.sign(parameters, postData, SDKClient.getInstance().getSecretKey());
            if (sb.length() == 0) {
                sb.append("?");
            }
            sb.append("s").append("=").append(signed);
        } else if (sb.length() > 0) {
            // Drops the trailing '&' left by the loop; in the signed branch that '&' separates the
            // "s" parameter instead.
            sb.deleteCharAt(sb.length() - 1);
        }

        // A '/' is always inserted between the base URL and the query part.
        return url + (sb.length() == 0 ? "" : "/" + sb.toString());
    }

    public HttpMethod getHttpMethod() {
        return this.httpMethod;
    }

    public byte[] getPostData() {
        return postData;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Falls back to the raw bytes if compression fails; with null postData the write throws, the
     * error is logged and null is returned.
     */
    public byte[] getZippedPostData() {
        byte[] b = postData;
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            GZIPOutputStream gos = new GZIPOutputStream(os);
            gos.write(postData);
            gos.flush();
            // close writes the gzip trailer, so toByteArray must come after it to get a complete
            // stream.
            gos.close();
            b = os.toByteArray();
            os.close();
        } catch (Exception e) {
            CoreLog.e("ElteNix", "", e);
        }

        return b;
    }

    public boolean isNeedSigned() {
        return needSigned;
    }

    public boolean isWaitRedirect() {
        return waitRedirect;
    }

    public void setNeedRedirect(boolean needRedirect) {
        this.waitRedirect = needRedirect;
    }

    /**
     * Set Data for send POST request
     * @param postData data
     */
    public void setPostData(byte[] postData) {
        this.httpMethod = HttpMethod.POST;
        this.postData = postData;
    }

    public void setNeedSigned(boolean needSigned) {
        this.needSigned = needSigned;
    }
}
