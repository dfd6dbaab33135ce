/*
 * Broadcast receiver fired by alarms that the push manager schedules: it turns the intent's title,
 * message and id extras into a status-bar notification that relaunches the app. It skips posting
 * while the app is in the foreground, when the notification permission is missing on Android 13
 * and above, or when notifications are disabled for the app.
 */
package om;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import main.AppActivityBase;

import ru.zentevik.tower.R;

public class LocalNotification extends BroadcastReceiver {
	
	private static final String CHANNEL_ID = "ru.zentevik.tower";
    private static final String CHANNEL_NAME = "Pocket Tower";
    private static final String LOG_TAG = "NOTIFY";
	
    /**
     * Extra keys shared with the push manager, which writes them when scheduling.
     */
    static final String EXTRA_MESSAGE = "message";
    static final String EXTRA_TITLE = "title";
    static final String EXTRA_NOTIFICATION_ID = "notificationId";

    public void onReceive(Context context, Intent intent) 
	{
		Log.d(LOG_TAG, "LocalNotification onReceive");

        // Если приложение в foreground – не показываем
        if (AppActivityBase.IsInForeground) 
		{
            Log.d(LOG_TAG, "Skip local notification: app is in foreground");
            return;
        }

        // 0) Создаём канал (API 26+)
        createChannelIfNeeded(context);
		
		String title = intent.getStringExtra(EXTRA_TITLE);
		String message = intent.getStringExtra(EXTRA_MESSAGE);
		// A missing id falls back to 0, which is also used as the pending intent's request code
		// below.
		int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0);

        // 1) Intent для открытия Activity
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null)
		{
			launch = new Intent(context, AppActivity.class);
		}
		
		// NEW_TASK is required to start an activity from a receiver context; CLEAR_TOP brings an
		// existing instance forward instead of stacking another.
		int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
		launch.setFlags(flags);
		// These extras let the activity tell a notification launch apart and read its text.
		launch.putExtra(AppActivityBase.EXTRA_FROM_NOTIFICATION, true);
		launch.putExtra(AppActivityBase.EXTRA_NOTIFICATION_TITLE, title);
		launch.putExtra(AppActivityBase.EXTRA_NOTIFICATION_MESSAGE, message);

        // Android 12 and above require an explicit mutability flag; UPDATE_CURRENT replaces the
        // extras of a pending intent that already exists for the same id.
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_IMMUTABLE : 0);

        // Using the notification id as the request code keeps each notification's tap intent
        // separate.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, launch, piFlags);

        // 2) Строим уведомление
        // Для API 26+ канал обязателен.

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setLargeIcon(BitmapFactory.decodeResource (context.getResources(), R.drawable.ic_launcher))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // 3) Permission check (Android 13+) + статус уведомлений
        if (Build.VERSION.SDK_INT >= 33) {
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                Log.w(LOG_TAG, "POST_NOTIFICATIONS not granted, skip notify");
                return;
            }
        }

        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            Log.w(LOG_TAG, "Notifications are disabled for this app, skip notify");
            return;
        }

        // notify can still throw if permission is revoked between the checks and this call; the
        // notification is then dropped with a warning.
        try {
            NotificationManagerCompat.from(context).notify(notificationId, builder.build());
        } catch (SecurityException se) {
            Log.w(LOG_TAG, "notify() blocked by permission/settings", se);
        }
    }
	
	/**
	 * Channels exist only from API 26; re-creating an existing channel id leaves user-changed
	 * settings intact, so running this on each receive is harmless.
	 */
	private void createChannelIfNeeded(Context context) {
        if (Build.VERSION.SDK_INT < 26) return;

        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm == null) {
            Log.w(LOG_TAG, "NotificationManager is null, skip channel creation");
            return;
        }

        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_DEFAULT
        );
        nm.createNotificationChannel(channel);
    }
}
