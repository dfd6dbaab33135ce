/*
 * Turns one incoming push into a posted notification on a background thread. execute takes the
 * Context first and the payload second, as a Bundle or a Map of strings. The message goes to
 * PushManager first. Hidden messages go on to processMessage and post nothing. Others get a
 * channel, a builder set up by NotificationConfigurator and a broadcast PendingIntent carrying the
 * message. The task always returns null.
 */
package com.eltenix.push.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.eltenix.android.R;
import com.eltenix.core.utils.IOUtils;
import com.eltenix.core.utils.log.CoreLog;
import com.eltenix.push.PushManager;
import com.eltenix.push.data.PushMessage;
import com.eltenix.push.logic.PushStorage;
import com.eltenix.push.logic.notification.NotificationConfigurator;

import java.util.HashMap;
import java.util.Map;

public class PushNotificationTask extends AsyncTask<Object,Void,Notification> {


    @Override
    protected Notification doInBackground(Object... objects) {
        Context context = (Context) objects[0];
        // objects[0] must be a Context and objects[1] a Bundle or a Map; other types fail the
        // casts with ClassCastException.
        PushMessage message = new PushMessage(parseExtras(objects[1]));
        // Used as the notification id, so a new message with the same _k replaces the one on
        // screen; with no _k the id is 0.
        int id = message.getSystemId();
        CoreLog.d("DTDPushMessages","Message: "+message);
        PushManager manager = PushManager.getInstance();
        manager.onMessageReceived(message);
        if (message.isHidden()) {
            manager.processMessage(context, message, null);
        } else {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            PushStorage pushStorage =  IOUtils.loadStorage(context, PushStorage.class, PushStorage.NAME, false);
            String prevSDKVersion = PushPreferences.getLastSavedSdkVersion(context);
            // Together, both branches reset the stored icon ids whenever the saved SDK version is
            // missing or differs from "1.14.8", which is the value PushPreferences.saveSdkVersion
            // writes.
            if(prevSDKVersion!=null && !prevSDKVersion.equals("1.14.8")){
                resetIcons(pushStorage, manager);
            }else if(prevSDKVersion==null){
                resetIcons(pushStorage, manager);
            }


            // This check comes after onMessageReceived and the icon reset, so those still take
            // effect when no notification can be posted.
            if (notificationManager == null) {
                Log.e("ElteNix", "notificationManager is null");
                return null;
            }



            final Intent openIntent = createClickIntent(context);
            if (openIntent != null) {
                // PushMessage is Serializable, which lets the whole message travel in the
                // broadcast extra; its transient sound Uri does not travel with it.
                openIntent.putExtra("com.eltenix.android.MESSAGE_BUNDLE", message);
                String channelId = message.getChannel();
                // On API 26 and above a notification needs a channel, so the "_eltenix" fallback
                // channel is created once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel("_eltenix") == null) {
                    NotificationChannel mChannel = new NotificationChannel("_eltenix", context.getString(R.string.default_notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
                    notificationManager.createNotificationChannel(mChannel);
                }


                NotificationCompat.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // A channel id that doesn't exist on the device falls back to "_eltenix"
                    // instead of posting to a missing channel.
                    if (channelId == null || notificationManager.getNotificationChannel(channelId) == null) {
                        builder = new NotificationCompat.Builder(context, "_eltenix");
                    }else {
                        builder = new NotificationCompat.Builder(context, channelId);
                    }
                }else {
                    builder = new NotificationCompat.Builder(context, "_eltenix");
                }
                NotificationConfigurator creator = new NotificationConfigurator(context);
                creator.configure(builder, message,pushStorage);
                builder.setContentIntent(buildContentIntent(context, openIntent, id));
                Notification notification = builder.build();
                // Auto-cancel removes the notification once the user taps it.
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notificationManager.notify(id, notification);
            }
        }
        return null;
    }

    private PendingIntent buildContentIntent(Context context, Intent openIntent, int id) {
        // Extras play no part in PendingIntent matching, so the notification id is the request
        // code: each notification keeps its own message, and FLAG_UPDATE_CURRENT swaps in the
        // newest one only for a notification it replaces.
        return PendingIntent.getBroadcast(context, id, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Intent createClickIntent(Context context) {
        Intent intent = new Intent();
        // setPackage limits delivery of the CLICKED broadcast to receivers in this app's package.
        intent.setPackage(context.getPackageName());
        intent.setAction("com.eltenix.android.push.CLICKED");
        return intent;
    }


    private HashMap<String, String> parseExtras(Object obj) {
        HashMap<String, String> data = new HashMap<>();
        if (obj instanceof Bundle) {
            Bundle bundle = (Bundle) obj;
            for (String key : bundle.keySet()) {
                // Every Bundle value becomes text through String.valueOf, so a null value becomes
                // the string "null" and a number becomes its decimal form.
                data.put(key, String.valueOf(bundle.get(key)));
            }
        }
        else{
            // Any non-Bundle is taken as a Map and copied, so later changes to the caller's map
            // don't reach the message.
            data = new HashMap<>((Map<? extends String, ? extends String>) obj);
        }
        return data;
    }

    private void resetIcons(PushStorage pushStorage, PushManager manager){
        pushStorage.setSmallIcon(0);
        pushStorage.setLargeIcon(0);
        if(manager.getPushStorage() != null) {
            manager.getPushStorage().setSmallIcon(0);
            manager.getPushStorage().setLargeIcon(0);
        }
    }
}
