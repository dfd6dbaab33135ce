/*
 * Sends one JSON string to a fixed URL over HTTP and reports the status code. A caller gets an
 * instance from getConnection, which returns null for a malformed URL. It can then change the
 * method, timeouts, gzip and auth token through the setters, and calls upload last, because upload
 * reads those fields only when it runs. A 2xx code is returned at once; any other code is logged
 * as a warning together with the server's error body and then returned; I/O failures propagate to
 * the caller.
 */
package com.safedk.infra.communication;

import com.safedk.infra.logger.InfraLogger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

public class Connection {
    /**
     * Timeouts are in milliseconds: 20 s to connect and 50 s to read.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT = 20000;
    private static final int DEFAULT_READ_TIMEOUT = 50000;
    private static final String DEFAULT_HTTP_METHOD = "POST";
    /**
     * Bodies go out uncompressed unless setGzip is called, and nothing turns compression off
     * again.
     */
    private static final boolean DEFAULT_GZIP = false;


    private URL url;
    private String authToken = null;
    private String httpMethod;
    private int connectTimeout;
    private int readTimeout;
    private boolean isGzip;

    private Connection(URL url) {
        this.url = url;
        this.httpMethod = DEFAULT_HTTP_METHOD;
        this.connectTimeout = DEFAULT_CONNECT_TIMEOUT;
        this.readTimeout = DEFAULT_READ_TIMEOUT;
        this.isGzip = DEFAULT_GZIP;
    }

    /**
     * Callers must check for null, which stands for a URL that java.net.URL could not parse.
     */
    public static Connection getConnection(String url){
        URL u = null;
        try {
            u = new URL(url);
        } catch (MalformedURLException e) {
            return null;
        }
        return new Connection(u);
    }

    public int upload(String jsonStr, String name) throws Exception {
        byte[] jsonBytes;

        // The body is compressed fully in memory so that its exact byte count is known for the
        // Content-Length header.
        if(isGzip){
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try(GZIPOutputStream gzos = new GZIPOutputStream(baos)) {
                gzos.write(jsonStr.getBytes("UTF-8"));
            }
            // the gzip stream must be closed before its output is complete
            jsonBytes = baos.toByteArray();
        }
        else {
            jsonBytes = jsonStr.getBytes("UTF-8");
        }
        HttpURLConnection conn = null;
        int responseCode = 0;
        try {

            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(httpMethod);
            conn.addRequestProperty("Content-Type", "application/json");
            if(isGzip)
            {
                conn.addRequestProperty("Content-Encoding","gzip");
            }
            conn.addRequestProperty("charset", "UTF-8");
            conn.setRequestProperty("User-Agent", "SafeDK-Gradle-Plugin");
            // The length is in bytes after encoding, not in characters: "é" counts as 2 bytes in
            // UTF-8.
            conn.setRequestProperty("Content-Length", "" + jsonBytes.length);
            if (authToken != null) {
                // Sent as "Token token=" followed by the token, and only when a token was set.
                conn.setRequestProperty("Authorization", String.format("Token token=%s", authToken));
            }

            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);

            InfraLogger.getInstance().logDebug("About to upload " + name + " to: " + url.toString());

            // Required before getOutputStream, otherwise HttpURLConnection refuses to give a
            // request body stream.
            conn.setDoOutput(true);

            try (OutputStream os = conn.getOutputStream()) {
                os.write(jsonBytes);
                os.flush();
            } catch (Throwable e){
                throw e;
            }

            // Reading the status finishes the request and waits for the reply, bounded by the read
            // timeout.
            responseCode = conn.getResponseCode();

            // The finally block still disconnects on this early return.
            if (responseCode >= 200 && responseCode < 300){
                return responseCode;
            }


            StringBuilder sb = new StringBuilder();
            sb.append(String.format("Failed to upload %s to server, response code: %d\n", name, responseCode));

            // Reading the error body is best effort: if getErrorStream returns null or reading
            // fails, the error is swallowed and the warning carries only the status line.
            try {
                InputStreamReader esr = new InputStreamReader(conn.getErrorStream());
                BufferedReader br = new BufferedReader(esr);

                String output ;
                while ( (output = br.readLine()) != null) {
                    sb.append(output);
                    sb.append(System.lineSeparator());
                }

                br.close();
                esr.close();

            }catch (Throwable ignored) {}
            InfraLogger.getInstance().logWarn(sb.toString());

        } catch (Throwable e){
            // The original exception is passed on unchanged, after finally has disconnected.
            throw e;
        } finally {
            if (conn != null){
                try {
                    conn.disconnect();
                } catch (Exception ignored) {}
            }
        }
        // Reached only for a non-2xx code, because failures throw before this point.
        return responseCode;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setGzip() {
        this.isGzip =true;
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

}
