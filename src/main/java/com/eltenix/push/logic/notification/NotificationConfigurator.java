/*
 * Fills a NotificationCompat.Builder from a PushMessage, using PushStorage for default icon ids.
 * configure saves the builder, message and storage in fields, then runs the apply steps in a fixed
 * order. Each step reads those fields, so no helper works before configure. Steps skip themselves
 * on lower API levels or when the message lacks a value. Image steps may fetch over HTTP on the
 * calling thread.
 */
package com.eltenix.push.logic.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.eltenix.core.utils.log.CoreLog;
import com.eltenix.push.data.PushMessage;
import com.eltenix.push.logic.PushStorage;
import com.eltenix.push.util.ResourceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Random;

public class NotificationConfigurator {
    private NotificationCompat.Builder builder;
    private PushMessage pushMessage;
    private PushStorage pushStorage;
    private Context context;

    public NotificationConfigurator(Context context) {
        this.context = context;
    }

    /**
     * From API 16, adds one button per ActionButton. Each broadcast intent targets this app's
     * package and carries the whole message plus the button id.
     */
    private void addActions() {
        if (Build.VERSION.SDK_INT >= 16) {
            List<ActionButton> actions = pushMessage.getActions();
            int i = 0;
            // A random base plus the loop index gives each button its own request code, so sibling
            // PendingIntents stay distinct. A base of 7 with three buttons yields 7, 8 and 9, and
            // int addition wraps on overflow.
            int requestCode = new Random().nextInt();

            for (ActionButton button : actions) {
                Intent intent = new Intent();
                intent.setPackage(context.getPackageName());
                intent.setAction("com.eltenix.android.push.CLICKED");
                intent.putExtra("com.eltenix.android.MESSAGE_BUNDLE", pushMessage);
                intent.putExtra("com.eltenix.android.BUTTON_ID", button.getId());

                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode + i, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);


                int iconResId = ResourceUtils.getResourceId(context, "drawable", button.getIcon());
                CharSequence text = button.getText();
                // Below API 23 the addAction overload taking an icon id is used; from 23 an Action
                // object is built.
                if (Build.VERSION.SDK_INT < 23) {
                    if (Build.VERSION.SDK_INT >= 16)
                        builder.addAction(iconResId, text, pendingIntent);
                } else {
                    NotificationCompat.Action action = new NotificationCompat.Action.Builder(iconResId, text, pendingIntent).build();
                    builder.addAction(action);
                }

                i++;
            }
        }
    }

    private void applyColor() {
        if (Build.VERSION.SDK_INT >= 21) {
            String hex = pushMessage.getColor();
            if (hex != null) {
                // Parses bare hex digits, so FF0000 becomes 0xFFFF0000. A leading # throws
                // NumberFormatException, as does an eight-digit value above 7FFFFFFF such as
                // 80FF0000. The exception is caught and no color is set.
                try {
                    // force a fully opaque alpha channel
                    int color = Integer.parseInt(hex, 16) | 0xFF000000;
                    builder.setColor(color);
                } catch (Exception ex) {

                }
            }
        }
    }

    private void applyContentText() {
        builder.setContentText(pushMessage.getBody());
    }

    private void applyTitle() {
        builder.setContentTitle(pushMessage.getTitle(context));
    }

    private void applyGroup() {
        String group = pushMessage.getGroup();
        if (group != null && Build.VERSION.SDK_INT >= 20)
            builder.setGroup(group);
    }



    private void applyLargeIcon() {
        String largeIconName = pushMessage.getLargeIcon();
        if (largeIconName == null) {
            if (pushStorage.getLargeIcon() != 0) {
                int largeIconId = pushStorage.getLargeIcon();
                builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIconId));
            }
            return;
        }

        Bitmap bmp;
        if ((largeIconName.contains("http://")) || (largeIconName.contains("https://"))) {
            bmp = downloadBitmap(largeIconName);
        } else {
            bmp = loadDrawableBitmap(largeIconName);
        }

        if (bmp == null) {
            bmp = loadDrawableBitmap(null);
        }

        builder.setLargeIcon(bmp);
    }

    private void applyLights() {
        int led = pushMessage.getLed();
        // A zero LED value skips setLights entirely.
        if (led != 0)
            builder.setLights(led, pushMessage.getLedOnMs(), pushMessage.getLedOffMs());
    }

    private void applyPriority() {
        if (Build.VERSION.SDK_INT >= 16) {
            String priority = pushMessage.getPriority();
            // Only a case-insensitive high gives PRIORITY_HIGH; null or any other value gives
            // PRIORITY_DEFAULT.
            if ((priority != null) && (priority.equalsIgnoreCase("high"))) {
                builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            } else {
                builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            }
        }
    }

    private void applySmallIcon() {
        builder.setSmallIcon(pushMessage.getIcon(context, pushStorage.getSmallIcon()));
    }

    private void applySound() {
        Uri uri = pushMessage.getSound(context);
        if (uri != null)
            builder.setSound(uri);
    }

    private void applyStyle() {
        if (Build.VERSION.SDK_INT >= 16) {
            String bigPictureUrl = pushMessage.getBigPicture();

            // With a big picture URL, the downloaded bitmap is shown with the body as summary.
            // Otherwise the body becomes expandable big text.
            if (bigPictureUrl != null) {
                Bitmap bmp = downloadBitmap(bigPictureUrl);
                builder.setStyle((new NotificationCompat.BigPictureStyle()).bigPicture(bmp).setSummaryText(pushMessage.getBody()));
            } else {
                builder.setStyle((new NotificationCompat.BigTextStyle()).bigText(pushMessage.getBody()));
            }
        }
    }

    private void applyVibration() {
        if (pushMessage.isVibrationEnabled()) {
            // The pattern alternates off and on durations in milliseconds: no delay, a 100 ms
            // buzz, no pause, then a 100 ms buzz. A single zero gives no vibration.
            builder.setVibrate(new long[]{0L, 100L, 0L, 100L});
        } else {
            builder.setVibrate(new long[]{0L});
        }
    }

    /**
     * Mutates the passed builder rather than returning one. setAutoCancel here and applyAutoCancel
     * later both set true.
     */
    public void configure(NotificationCompat.Builder builder, PushMessage message, PushStorage storage) {
        pushMessage = message;
        this.builder = builder;
        pushStorage = storage;


        builder.setAutoCancel(true);
        applySmallIcon();
        applyLargeIcon();
        applyAutoCancel(true);
        applyTitle();
        applyContentText();
        applySound();
        applyStyle();
        applyLights();
        addActions();
        applyPriority();
        applyColor();
        applyVibration();
        applyBadge();
        applyGroup();
    }


    private void applyBadge() {
        int count = pushMessage.getBadgeCount();
        // A negative count leaves the number and badge type unset. The badge icon type is applied
        // only from API 26.
        if (count >= 0) {
            builder.setNumber(count);
            if (Build.VERSION.SDK_INT >= 26) {
                int type = pushMessage.getBadgeIconType();
                builder.setBadgeIconType(type);
            }
        }
    }

    private void applyAutoCancel(boolean value) {
        builder.setAutoCancel(value);
    }

    /**
     * Blocks on the fetch. An IOException, or a stream BitmapFactory cannot decode, yields null,
     * and the stream is closed in finally.
     */
    private Bitmap downloadBitmap(String url) {
        CoreLog.d("ElteNix", "Try to load '" + url + "'");
        Bitmap bmp = null;
        InputStream in = null;
        try {
            URL aUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) aUrl.openConnection();
            conn.setDoInput(true);
            conn.connect();
            in = conn.getInputStream();
            bmp = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try { in.close(); } catch (IOException ignored) {}
            }
        }
        return bmp;
    }

    private Bitmap loadDrawableBitmap(String name) {
        int resId;

        if (name != null) {
            resId = ResourceUtils.getResourceId(context, "drawable", name);
        } else {
            resId = ResourceUtils.getResourceId(context, "drawable", null);
        }

        return BitmapFactory.decodeResource(context.getResources(), resId);
    }
}
