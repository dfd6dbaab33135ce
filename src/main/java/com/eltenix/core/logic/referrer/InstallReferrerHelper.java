/*
 * Wraps the install referrer client. connect starts an asynchronous connection and records in
 * connected whether setup succeeded. getReferralProperties reads the referrer string only while
 * connected, URL-decodes it as UTF-8 and hands it to the ReferralParser. disconnect ends the
 * connection. Callers should wait for onSetupFinished(true) before reading, since connected stays
 * false until the setup callback runs.
 */
package com.eltenix.core.logic.referrer;

import android.content.Context;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.eltenix.core.data.consts.ReferralProperty;
import com.eltenix.core.utils.log.CoreLog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

public class InstallReferrerHelper {

    /**
     * Changed by the setup and disconnect callbacks and by disconnect; gates both reading and
     * ending the connection.
     */
    private boolean connected = false;
    private InstallReferrerClient client = null;
    private ReferralParser parser = null;

    public InstallReferrerHelper(Context context, ReferralParser parser) {
        client = InstallReferrerClient.newBuilder(context).build();
        this.parser = parser;
    }

    /**
     * Returns an empty map rather than null when not connected or when decoding fails; a
     * RemoteException from the client passes to the caller.
     */
    public HashMap<ReferralProperty, String> getReferralProperties() throws RemoteException {
        HashMap<ReferralProperty, String> result = new HashMap<>();

        if ((client != null) && connected) {
            ReferrerDetails referrerDetails = client.getInstallReferrer();
            String referrerString = referrerDetails.getInstallReferrer();

            try {
                // Decoding before parsing means the parser sees "a=b&c=d" rather than its
                // percent-encoded form.
                referrerString = URLDecoder.decode(referrerString, "UTF-8");
                result.putAll(parser.parse(referrerString));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // A stray '%' makes decode throw IllegalArgumentException.
                CoreLog.e("AnalyticsSdk", "Could not decode a parameter into UTF-8");
            }
        }
        else{
            if (!connected) {
                CoreLog.e("AnalyticsSdk", "Referrer client is not connected");
            }
            else {
                CoreLog.e("AnalyticsSdk", "Referrer client was not built");
            }
        }
        return result;
    }

    public void connect(final InstallReferrerListener listener) {
        if (client != null) {
            // A call while already connected does nothing, and the listener is not called.
            if (!connected) {
                try {
                    client.startConnection(new InstallReferrerStateListener() {
                        @Override
                        public void onInstallReferrerSetupFinished(int responseCode) {
                            // Response codes not listed leave connected unchanged, but the
                            // listener is still told its current value.
                            switch (responseCode) {
                                case InstallReferrerClient.InstallReferrerResponse.OK:
                                    connected = true;
                                    break;
                                // API not available on the current Play Store app.
                                case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                                    connected = false;
                                    break;
                                // Connection couldn't be established.
                                case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                                    connected = false;
                                    break;
                            }
                            if (listener != null) {
                                listener.onSetupFinished(connected);
                            }
                        }

                        @Override
                        public void onInstallReferrerServiceDisconnected() {
                            // Later reads log an error and return an empty map until connect
                            // succeeds again.
                            connected = false;
                            if (listener != null) {
                                listener.onInstallReferrerServiceDisconnected();
                            }
                        }
                    });
                } catch (Exception e) {
                    // Errors from startConnection are only logged, and the listener is not called.
                    CoreLog.e("AnalyticsSdk", e.toString());
                }
            }
        }
    }

    public void disconnect() {
        // Ends the connection only while connected; the log line is written either way. The client
        // reports no disconnect for an ended connection, so the flag is cleared here.
        if ((client != null) && connected) {
            client.endConnection();
            connected = false;
        }
        CoreLog.d("AnalyticsSdk", "Referrer client end connection");
    }
}
