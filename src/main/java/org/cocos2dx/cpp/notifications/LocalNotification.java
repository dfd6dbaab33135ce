/*
 * Posts a local notification when a broadcast arrives: the intent's "title" and "message" extras
 * fill the title, the text and the ticker, and tapping the notification opens the activity class
 * named in the code. One fixed id serves as both the notification id and the PendingIntent request
 * code, so each delivery replaces the previous notification instead of stacking a new one.
 */
package org.cocos2dx.cpp.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import org.cocos2dx.cpp.buildhelper.PackageNameHelper;

import ru.zentevik.tower.R;

public class LocalNotification extends BroadcastReceiver {

    private int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return PackageNameHelper.getResourceValue(useWhiteIcon ? "icon_silhouette" : "icon");
    }

    /**
     * Returns the same constant on every call; because notify() with an equal id updates the
     * notification already shown, only one of these is visible at a time.
     */
    public int NotificationId() {
        return 100500;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("NOTIFY", "LocalNotification onReceive");

        int id = NotificationId();
        NotificationCompat.Builder builder =  new NotificationCompat.Builder(context, "")
                .setSmallIcon(R.mipmap.icon_silhouette)
                .setAutoCancel(true)
                .setTicker(intent.getStringExtra("message"))
                .setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("message"));

        Intent intentOnClick = new Intent();
        intentOnClick.setClassName(context, "org.cocos2dx.cpp.AppActivity");
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with this request code before it
        // creates the new one.
        PendingIntent pending = PendingIntent.getActivity(context, id, intentOnClick, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(pending);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, builder.build());
    }
}
