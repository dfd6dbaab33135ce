/*
 * Fetches and stores the FCM registration token, manages topic subscriptions, and schedules local
 * notifications through AlarmManager, each delivered to the LocalNotification receiver. Scheduled
 * ids and the last issued id live in a private preferences file, so cancelAllLocalNotifications
 * can rebuild and cancel every pending alarm even after a restart. Most entry points return early
 * without the static activity, because getPrefs reads preferences through it.
 */
package om;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import main.AppActivityBase;
import main.PushManagerBase;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class PushManager extends PushManagerBase
{
    private static final String LOG_TAG = "NOTIFY";
	private static final String TAG = "PushManager";
    /**
     * Key under which the token is stored; both saveToken overloads and loadToken use the same
     * file and key.
     */
    public static final String PREF_FCM_TOKEN = "FCM_TOKEN";
	
	private static final String PREF_NAME = "push_manager_om";
	/**
	 * Semicolon-joined ids of every notification scheduled since the last cancel.
	 */
	private static final String PREF_NOTIFICATION_IDS = "SCHEDULED_NOTIFICATION_IDS";
    private static final String PREF_LAST_NOTIFICATION_ID = "LAST_NOTIFICATION_ID";
    private static final String IDS_SEPARATOR = ";";
	
    private SharedPreferences getPrefs()
    {
        // Mode 0 is MODE_PRIVATE, so this opens the same file as the static helpers; callers must
        // ensure the activity instance is set.
        return AppActivityBase.instance.getSharedPreferences(PREF_NAME, 0);
    }
	
    public void configure()
    {
		if(AppActivityBase.instance == null)
			return;

		try
		{
			// Initialization failure is only logged; the token request below still runs.
			FirebaseApp.initializeApp(AppActivityBase.instance);
		}catch (Exception ex)
		{
			Log.w(TAG, "FirebaseApp initialize failed or already initialized", ex);
		}
		
        FirebaseMessaging.getInstance().getToken()
            .addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                    return;
                }
                String token = task.getResult();
                saveToken(token);
            });
    }
	
	private void saveToken(String token)
	{
		// null is normalized to an empty string before storing.
		if (token == null) token = "";
		SharedPreferences prefs = getPrefs();
		prefs.edit().putString(PREF_FCM_TOKEN, token).apply();
	}
	/**
	 * Static form for callers without a PushManager, such as the messaging service, which passes
	 * its application context.
	 */
	public static void saveToken(Context ctx, String token)
	{
		if (ctx == null) 
			return;
		if (token == null) 
			token = "";
		ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(PREF_FCM_TOKEN, token).apply();
	}

	public static String loadToken(Context ctx)
	{
		if (ctx == null) 
			return "";
		return ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(PREF_FCM_TOKEN, "");
	}

	@Override
	public void subscribeToTopic(String topic)
	{
		FirebaseMessaging.getInstance().subscribeToTopic(topic)
			.addOnCompleteListener(task -> {
				if (task.isSuccessful())
				{
					Log.d(TAG, "Subscribed to topic: " + topic);
				}
				else
				{
					Log.w(TAG, "Subscribe failed: " + topic, task.getException());
				}
			});
	}

	@Override
	public void unsubscribeFromTopic(String topic)
	{
		FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
			.addOnCompleteListener(task -> {
				if (task.isSuccessful())
				{
					Log.d(TAG, "Unsubscribed to topic: " + topic);
				}
				else
				{
					Log.w(TAG, "Unsubscribe failed: " + topic, task.getException());
				}
			});
	}
	
	@Override
	public String getToken()
	{
		if (AppActivityBase.instance == null)
			return "";
		return loadToken(AppActivityBase.instance);
	}

	@Override
	public void cancelAllLocalNotifications(String unused)
	{
        if(AppActivityBase.instance == null)
            return;

        Context context = AppActivityBase.instance.getApplicationContext();
        SharedPreferences prefs = getPrefs();
        String idsString = prefs.getString(PREF_NOTIFICATION_IDS, "");
        if (idsString.isEmpty()) return;

        String[] idsStrings = idsString.split(IDS_SEPARATOR);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_IMMUTABLE : 0);

        for (String idStr : idsStrings)
        {
            // A bad entry is logged and skipped so the remaining ids are still cancelled.
            try
            {
                int notificationId = Integer.parseInt(idStr.trim());
                // The intent is rebuilt with the same component, action and request code as when
                // scheduling, so it matches the stored alarm; extras take no part in that match.
                Intent intent = new Intent(context, LocalNotification.class);
                intent.setAction("NOTIFICATION_" + notificationId);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, intent, piFlags);
                
				alarmManager.cancel(pendingIntent);
                // Cancelling the pending intent as well keeps a later getBroadcast from reusing
                // it.
                pendingIntent.cancel();
            } catch (Exception e) 
			{
                Log.e(LOG_TAG, "cancel failed for id=" + idStr, e);
            }
        }

        // The list is cleared even when some cancels failed.
        prefs.edit().putString(PREF_NOTIFICATION_IDS, "").apply();
        Log.d(LOG_TAG, "Cancelled all scheduled notifications");
	}

	@Override
	public void scheduleLocalNotification(int delayInSeconds, String title, String message)
	{
		if (AppActivityBase.instance == null) return;
        // Non-positive delays are ignored rather than firing immediately.
        if (delayInSeconds <= 0) return;

        Context context = AppActivityBase.instance.getApplicationContext();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        int notificationId = generateUniqueNotificationId();

        Intent intent = new Intent(context, LocalNotification.class);
        intent.putExtra(LocalNotification.EXTRA_TITLE, title);
        intent.putExtra(LocalNotification.EXTRA_MESSAGE, message);
        intent.putExtra(LocalNotification.EXTRA_NOTIFICATION_ID, notificationId);
        // A per-id action makes each intent distinct for matching and cancellation.
        intent.setAction("NOTIFICATION_" + notificationId);

   		int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_IMMUTABLE : 0);
		
		try
		{
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, intent, piFlags);
			// The long literal keeps the multiply from overflowing int, e.g. 3,000,000 s gives
			// 3,000,000,000 ms, past Integer.MAX_VALUE.
			long triggerAtMillis = System.currentTimeMillis() + (delayInSeconds * 1000L);

			// RTC_WAKEUP with allow-while-idle lets the alarm wake the device and fire in idle
			// mode, though the system may delay it.
			alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);

			// The id is recorded only after the alarm is set, so a failure leaves no orphan entry.
			saveNotificationId(notificationId);

			Log.d(LOG_TAG, "Scheduled notification id=" + notificationId + " in " + (delayInSeconds * 1000L) + "ms");
		}catch (Exception e)
		{
			Log.e(LOG_TAG, "scheduleLocalNotification failed", e);
		}

	}

    private int generateUniqueNotificationId()
	{
        SharedPreferences prefs = getPrefs();
        // With nothing stored, the first id issued is 1001.
        int last = prefs.getInt(PREF_LAST_NOTIFICATION_ID, 1000);
        
		int next = last + 1;
        // Adding one to Integer.MAX_VALUE wraps negative; the counter then restarts at 1000.
        if (next < 0) next = 1000; // overflow safety
        
		prefs.edit().putInt(PREF_LAST_NOTIFICATION_ID, next).apply();
        return next;
    }

    private void saveNotificationId(int id)
	{
        SharedPreferences prefs = getPrefs();
        String existing = prefs.getString(PREF_NOTIFICATION_IDS, "");
        // Appends to the list, e.g. "1001" plus 1002 gives "1001;1002".
        String updated = existing.isEmpty() ? String.valueOf(id) : (existing + IDS_SEPARATOR + id);
        prefs.edit().putString(PREF_NOTIFICATION_IDS, updated).apply();
    }

	@Override
	public void allowLocalNotifications()
	{
        if(AppActivityBase.instance == null)
            return;

        Log.d(LOG_TAG, "PushManager: allowLocalNotifications");
		AppActivityBase.instance.askNotificationPermission();
	}

	@Override
	public void notificationMessageState()
	{
        if(AppActivityBase.instance == null)
            return;

        try
		{
			String state = AppActivityBase.instance.getNotificationMessageState();

			ObjectMapper mapper = new ObjectMapper();
			// Serializing the state as a JSON string literal quotes and escapes it so it can be
			// spliced into the script call.
			String jsonArg = mapper.writeValueAsString(state);

			Log.d(LOG_TAG, "PushManager: notificationMessageState: " + state);

			// The script bridge is evaluated on the GL thread.
			Cocos2dxHelper.runOnGLThread(() ->{
				Cocos2dxJavascriptJavaBridge.evalString("cc.notificationMessageState("+jsonArg+")");
			});
		}catch (Exception e)
		{
			Log.e(LOG_TAG, "notificationMessageState serialization failed", e);
		}
	}
}
