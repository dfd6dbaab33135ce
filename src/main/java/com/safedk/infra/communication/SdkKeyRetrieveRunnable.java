/*
 * Asks the server for the sdk key that belongs to an api key and leaves the answer in a field for
 * the caller to read once run has finished. run posts {"api_key": ...} to the inherited server
 * address plus "/v1/build/sdk_key" using the inherited connect timeout, then takes sdk_key from
 * the JSON reply. Every failure, including an unexpected status, is only logged as a warning, so
 * getSdkKey returns null in those cases.
 */
package com.safedk.infra.communication;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.safedk.infra.logger.InfraLogger;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class SdkKeyRetrieveRunnable extends BaseRunnable {

    private String apiKey;
    int uploadErrorCode = 0;
    /**
     * Remains null until a successful reply has been parsed.
     */
    String sdkKey = null;

    public SdkKeyRetrieveRunnable(String server_url, String api_key, int timeout) {
        super(server_url, null, timeout, 0);
        apiKey = api_key;
    }

    /**
     * Requests the sdk key that belongs to the api key from the server.
     */
    @Override
    public void run() {
        String url = server + "/v1/build/sdk_key";
        InfraLogger.getInstance().logDebug("Sending request to " + url);
        HttpURLConnection conn = null;
        try {
            URL obj = new URL(url);
            conn = (HttpURLConnection) obj.openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setConnectTimeout(connectTimeout);

            JsonObject requestJson = new JsonObject();
            requestJson.addProperty("api_key", apiKey);
            String request = requestJson.toString();

            // Logs a placeholder instead of the real request body so the api key does not appear
            // in logs.
            InfraLogger.getInstance().logDebug("Request: {\"api_key\": \"<redacted>\"}");

            OutputStream os = new BufferedOutputStream(conn.getOutputStream());
            os.write(request.getBytes());
            os.flush();
            os.close();

            int response = conn.getResponseCode();
            // Accepts any status from 200 through 300 inclusive.
            if (response >= 200 && response <= 300) {
                InputStreamReader responseStream = new InputStreamReader(conn.getInputStream());
                JsonParser parser = new JsonParser();
                // The reply must be a JSON object with a string sdk_key; if it is missing, get
                // returns null, the resulting exception is caught below and sdkKey stays null.
                JsonObject responseJson = parser.parse(responseStream).getAsJsonObject();
                responseStream.close();
                sdkKey = responseJson.get("sdk_key").getAsString();
            } else {
                InfraLogger.getInstance().logWarn(errorMsg("Received response code " + response));
            }
        } catch (MalformedURLException e) {
            InfraLogger.getInstance().logWarn(errorMsg(e.getMessage()));
        } catch (IOException e){
            InfraLogger.getInstance().logWarn(errorMsg(e.getMessage()));
        } catch (Exception e){
            InfraLogger.getInstance().logWarn(errorMsg(e.getMessage()));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private String errorMsg(String message) {
        return String.format("Error verifying sdk_key: %s", message);
    }

    public String getSdkKey() {
        return sdkKey;
    }
}
