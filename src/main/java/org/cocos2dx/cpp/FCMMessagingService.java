/*
 * Registers a Firebase messaging service whose onMessageReceived is empty, so messages delivered
 * to this callback are not handled.
 */
package org.cocos2dx.cpp;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FCMMessagingService extends FirebaseMessagingService {
    private static final String TAG = "FCMMessagingService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
