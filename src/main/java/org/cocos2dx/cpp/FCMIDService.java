/*
 * Handles Firebase token refresh. It reads the new token, has AppActivity update the push token,
 * and hands the same token to AppsFlyer for uninstall tracking.
 */
package org.cocos2dx.cpp;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FCMIDService extends FirebaseInstanceIdService {
    private static final String TAG = "FCMIDService";
    private static final String START_WEEKLY_TOURNAMENT_TOPIC = "/topics/startWeeklyTournament_ru";
    private static final String FINISH_WEEKLY_TOURNAMENT_TOPIC = "/topics/finishWeeklyTournament_ru";

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();

        final FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
        // If no instance is available, both updates are skipped.
        if (instanceId != null) {
            final String refreshedToken = instanceId.getToken();

            AppActivity.updatePushToken();

            AppsFlyerLib.getInstance().updateServerUninstallToken(GameApp.instance(), refreshedToken);
        }
    }
}
