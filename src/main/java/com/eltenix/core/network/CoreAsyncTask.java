/*
 * Sends one Request on a background thread and hands the resulting Response to an OnRequestSend
 * listener on the main thread. doInBackground first checks the INTERNET permission through the
 * SDKClient context. sendRequest then opens an HttpURLConnection on the request's full URL and,
 * for a POST with data, writes the gzip-compressed body. It reads the reply and wraps the status
 * code and body in a Response. A missing permission or any exception produces a Response with code
 * 0 and an empty message instead of an exception, so listeners receive either a Response or null.
 */
package com.eltenix.core.network;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.log.CoreLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CoreAsyncTask extends AsyncTask<Request, Object, Response> {

    public static final String TAG = "CoreAsyncTask";

    /**
     * Receives the result in onPostExecute; when null, the result is dropped.
     */
    private OnRequestSend listener;

    /**
     * @param listener callback for process request results
     */
    public CoreAsyncTask(OnRequestSend listener) {
        this.listener = listener;
    }

    @Override
    protected Response doInBackground(Request... params) {
        Response response = null;
        // execute must be given at least one argument; only the first is sent and any others are
        // ignored.
        Request request = params[0];

        // Checked before any I/O, so a missing permission yields the same code-0 Response shape as
        // a transport failure.
        if (SDKClient.getInstance().getContext().checkCallingOrSelfPermission(
                Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            CoreLog.e("ElteNix", "Permission denied (missing INTERNET permission?)");
            return new Response(0, "");
        }

        if (request != null) {
            response = sendRequest(request);
        }

        // Null only when the request argument was null, so listeners must handle a null Response.
        return response;
    }

    @Override
    protected void onPostExecute(Response response) {
        super.onPostExecute(response);

        // onPostExecute runs on the main thread, so OnSend is always called there.
        if (listener != null) {
            listener.OnSend(response);
        }
    }

    /**
     * Never throws: every exception becomes a code-0 Response, and the finally block always
     * disconnects the connection.
     */
    private Response sendRequest(Request request) {
        Response response = null;
        HttpURLConnection connection = null;

        try {
            URL url = new URL(request.getFullUrl());

            connection = (HttpURLConnection) url.openConnection();
            // Only connecting is bounded by this 10 000 ms limit; reading uses the connection's
            // default timeout.
            connection.setConnectTimeout(10 * 1000); // 10 sec

            CoreLog.d("ElteNix", "URL: " + url.toString());
            // The body is logged as uncompressed text, while the gzip form is what is actually
            // written below.
            if (request.getHttpMethod() == HttpMethod.POST && request.getPostData() != null) {
                CoreLog.d("ElteNix", "POST: " + new String(request.getPostData()));
            }

            if (request.getHttpMethod() == HttpMethod.POST && request.getPostData() != null) {
                // A request marked POST but with null data skips this block, so no body is written
                // and no output is enabled.
                connection.setDoOutput(true);

                OutputStream os = connection.getOutputStream();
                // The wire body is gzip-compressed, and no Content-Encoding header is set here, so
                // the server must expect compressed bytes.
                os.write(request.getZippedPostData());
                os.flush();
                os.close();
            }

            CoreLog.d("ElteNix", "Code: " + connection.getResponseCode());

            // For HTTP error statuses getInputStream throws, so those replies end in the catch
            // block as code 0 rather than the server's status.
            String resp = readStream(connection.getInputStream());

            CoreLog.d("ElteNix", "Response: " + resp);

            response = new Response(connection.getResponseCode(), resp);

            // Location is copied only when the request asked for it; it stays null if the final
            // response has no such header.
            if (request.isWaitRedirect()) {
                response.setRedirectUrl(connection.getHeaderField("Location"));
            }

        } catch (Exception e) {
            e.printStackTrace();
            CoreLog.e("ElteNix", e.toString());

            // Code 0 marks any local or transport failure and differs from every real HTTP status.
            response = new Response(0, "");

        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return response;
    }

    /**
     * Reads until read returns -1 in 4 KB chunks and decodes the bytes with the platform default
     * charset; the stream is not closed here.
     */
    private static String readStream(InputStream is) throws IOException {
        byte[] buf = new byte[1024 * 4];
        int len;

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        while ((len = is.read(buf)) > 0) {
            byteArrayOutputStream.write(buf, 0, len);
        }

        return new String(byteArrayOutputStream.toByteArray());
    }
}
