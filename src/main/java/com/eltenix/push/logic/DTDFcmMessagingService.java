/*
 * Handles Firebase Cloud Messaging callbacks. A new token goes to the registered push listener, or
 * is parked in PushManager when there is none. The token is then saved to preferences, recorded as
 * a metric, and followed by a push-metrics request. A data message holding the _k key is recorded
 * as received and handed to PushNotificationTask. Every other message falls to the base class.
 */
package com.eltenix.push.logic;

import com.eltenix.core.logic.SDKClient;
import com.eltenix.push.PushListener;
import com.eltenix.push.PushManager;
import com.eltenix.push.data.metrics.DeviceIdSendMetric;
import com.eltenix.push.data.metrics.PushReceivedMetric;
import com.eltenix.push.util.MetricsStorage;
import com.eltenix.push.util.PushNotificationTask;
import com.eltenix.push.util.PushPreferences;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class DTDFcmMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        dispatchToken(token);
        reportToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // only messages carrying a push id are handled here
        if (data.containsKey("_k")) {
            // The value is parsed as an int pushId and recorded before the notification task
            // starts. A non-numeric value throws NumberFormatException here.
            MetricsStorage.storeMetric(this, new PushReceivedMetric(Integer.parseInt(data.get("_k"))));
            processPushData(data);
        } else {
            super.onMessageReceived(remoteMessage);
        }
    }

    private void processPushData(Map<String, String> data) {
        new PushNotificationTask().execute(this, data);
    }

    private void reportToken(String token) {
        PushPreferences.saveRegistrationId(this, token);
        MetricsStorage.storeMetric(this, new DeviceIdSendMetric(token));

        // Runs only after the token is saved and its metric stored.
        SDKClient.getInstance().obtainPushMetrics();
    }

    /**
     * A registered listener gets the token at once; without one, the token is kept through
     * setPendingToken.
     */
    private void dispatchToken(String token) {
        PushListener pushListener = PushManager.getInstance().getPushListener();
        if (pushListener != null) {
            pushListener.onRegisteredForPushNotifications(token);
        } else {
            PushManager.getInstance().setPendingToken(token);
        }
    }
}
