/*
 * Checks the push and local-notification bridges: token storage in the push_manager_om
 * preferences, topic subscriptions, and alarms scheduled through AlarmManager and delivered to
 * LocalNotification. It also covers the notification permission answer, the pending notification
 * kept from a launch intent, and logging of incoming messages. The helpers read scheduled alarms
 * and posted notifications from the shadowed system services, and extras builds the launch intent
 * a tapped notification carries. Tests that begin with Program.launch keep the controller so they
 * can drive the activity's lifecycle or deliver new intents.
 */
package om;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import main.AppActivityBase;
import main.NativeCallBase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Intent extras(String title, String message) {
        return new Intent().putExtra(AppActivityBase.EXTRA_FROM_NOTIFICATION, true)
                .putExtra(AppActivityBase.EXTRA_NOTIFICATION_TITLE, title)
                .putExtra(AppActivityBase.EXTRA_NOTIFICATION_MESSAGE, message);
    }

    @Test
    public void tokenIsFetchedAtStartAndRenewedByTheService() {
        Program.start();
        // Startup fetches a token and stores it under FCM_TOKEN, and getToken returns that stored
        // value.
        String token = app().getSharedPreferences("push_manager_om", 0).getString("FCM_TOKEN", "");
        assertFalse(token.isEmpty());
        assertEquals(token, NativeCallBase.getToken());

        PushManagerListener service = Robolectric.buildService(PushManagerListener.class).create().get();
        // With an activity present, a renewed token is stored and the engine is told through
        // forceUpdateToken.
        service.onNewToken("renewed");
        assertEquals("renewed", NativeCallBase.getToken());
        assertEquals(List.of("native main.NativeCallBase.forceUpdateToken()"), Program.engine());

        // Without an activity the token is still saved, but the engine gets no call.
        AppActivityBase.instance = null;
        service.onNewToken("offline");
        assertEquals("offline", PushManager.loadToken(app()));
        assertEquals(List.of(), Program.engine());
    }

    @Test
    public void topicsReachFirebase() {
        Program.start();
        NativeCallBase.subscribeToTopic("news");
        NativeCallBase.subscribeToTopic("sale");
        NativeCallBase.unsubscribeFromTopic("news");
        // Subscribing to two topics and unsubscribing from one leaves only the other in the set.
        assertEquals(java.util.Set.of("sale"), FirebaseMessaging.getInstance().getTopics());
    }

    @Test
    public void localNotificationIsPostedOnlyInTheBackground() throws Exception {
        ActivityController<AppActivity> controller = Program.launch(null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        // A delay of zero schedules no alarm.
        NativeCallBase.scheduleLocalNotification(0, "Zero", "dropped");
        assertTrue(alarms().isEmpty());

        NativeCallBase.scheduleLocalNotification(60, "Tower", "Come back");
        assertEquals(1, alarms().size());
        // The alarm's PendingIntent targets the LocalNotification receiver; firing it is simulated
        // by calling onReceive with the saved intent.
        PendingIntent operation = alarms().get(0).operation;
        Intent fired = shadowOf(operation).getSavedIntent();
        assertEquals(LocalNotification.class.getName(), fired.getComponent().getClassName());

        // While the activity is resumed, the receiver posts nothing.
        new LocalNotification().onReceive(app(), fired);
        assertEquals(0, shadowOf(notifications()).size());

        // After pause and stop, the same intent posts a notification on the channel named after
        // the package. Its content intent reopens the app with the notification extras.
        controller.pause().stop();
        new LocalNotification().onReceive(app(), fired);
        Notification posted = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("ru.zentevik.tower", posted.getChannelId());
        assertEquals("Tower", shadowOf(posted).getContentTitle().toString());
        assertEquals("Come back", shadowOf(posted).getContentText().toString());
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        assertTrue(open.getBooleanExtra(AppActivityBase.EXTRA_FROM_NOTIFICATION, false));
        assertEquals("Come back", open.getStringExtra(AppActivityBase.EXTRA_NOTIFICATION_MESSAGE));
    }

    @Test
    public void withoutPermissionNothingIsPosted() {
        Program.launch(null).pause().stop();
        NativeCallBase.scheduleLocalNotification(5, "Tower", "Come back");
        // Scheduling works without the notification permission, but the receiver then posts
        // nothing.
        new LocalNotification().onReceive(app(), shadowOf(alarms().get(0).operation).getSavedIntent());
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void cancelAllCancelsEveryKeptAlarm() {
        Program.start();
        NativeCallBase.scheduleLocalNotification(10, "a", "b");
        NativeCallBase.scheduleLocalNotification(20, "c", "d");
        assertEquals(2, alarms().size());

        // The ids of scheduled alarms are kept in preferences; cancelling all removes every alarm
        // and leaves the stored list as an empty string.
        NativeCallBase.cancelAllLocalNotifications("");
        assertTrue(alarms().isEmpty());
        assertEquals("", app().getSharedPreferences("push_manager_om", 0).getString("SCHEDULED_NOTIFICATION_IDS", null));
    }

    /**
     * Answers the last permission request, which must be for POST_NOTIFICATIONS, by calling the
     * activity's result callback with one grant value.
     */
    private static void answerPermission(AppActivity activity, int grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {grant});
    }

    @Test
    public void permissionAnswerSetsTheNotificationState() {
        AppActivity activity = Program.start();
        // Allowing notifications asks for the permission, and the answer sets the state that
        // notificationMessageState sends to the script as Active or NotActive.
        NativeCallBase.allowLocalNotifications();
        answerPermission(activity, PackageManager.PERMISSION_GRANTED);
        NativeCallBase.notificationMessageState();
        assertEquals(List.of("eval cc.notificationMessageState(\"Active\")"), Program.engine());
    }

    @Test
    public void deniedPermissionLeavesItNotActive() {
        AppActivity activity = Program.start();
        NativeCallBase.allowLocalNotifications();
        answerPermission(activity, PackageManager.PERMISSION_DENIED);
        NativeCallBase.notificationMessageState();
        assertEquals(List.of("eval cc.notificationMessageState(\"NotActive\")"), Program.engine());
    }

    @Test
    public void launchFromNotificationKeepsItPending() throws Exception {
        ActivityController<AppActivity> controller = Program.launch(extras("Tower", "Come back"));
        // A launch carrying the notification extras is kept as JSON with title, message and a
        // positive time.
        JSONObject pending = new JSONObject(NativeCallBase.getPendingNotification());
        assertEquals("Tower", pending.getString("title"));
        assertEquals("Come back", pending.getString("message"));
        assertTrue(pending.getLong("time") > 0);

        NativeCallBase.clearPendingNotification();
        assertEquals("", NativeCallBase.getPendingNotification());

        // A new intent delivered to the running activity replaces the pending notification.
        controller.newIntent(extras("Again", "Re-entered"));
        assertEquals("Again", new JSONObject(NativeCallBase.getPendingNotification()).getString("title"));
    }

    @Test
    public void pendingNotificationWithAnEmptyFieldIsNotReported() {
        // A null message leaves nothing pending, so the getter returns an empty string.
        Program.launch(extras("Tower", null));
        assertEquals("", NativeCallBase.getPendingNotification());
    }

    @Test
    public void pushMessageIsLoggedWithOrWithoutNotification() {
        PushManagerListener service = Robolectric.buildService(PushManagerListener.class).create().get();
        Bundle plain = new Bundle();
        plain.putString("from", "sender");
        plain.putString("reward", "gems");
        // A data-only message is logged as its data payload, which holds reward but not the from
        // key.
        service.onMessageReceived(new RemoteMessage(plain));

        Bundle withNotification = new Bundle(plain);
        withNotification.putString("gcm.notification.title", "Hi");
        withNotification.putString("gcm.notification.body", "There");
        // The gcm.notification keys make the message carry a notification, whose title is logged.
        service.onMessageReceived(new RemoteMessage(withNotification));

        StringBuilder log = new StringBuilder();
        ShadowLog.getLogsForTag("PushManagerListener").forEach(l -> log.append(l.msg).append('\n'));
        // The joined log doubles as the failure message, so a mismatch shows everything that was
        // logged.
        assertTrue(log.toString(), log.toString().contains("Data payload: {reward=gems}"));
        assertTrue(log.toString().contains("Notification title: Hi"));
    }
}
