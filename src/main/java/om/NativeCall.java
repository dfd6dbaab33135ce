/*
 * Implements NativeCallBase's hooks for Android by forwarding each call to the running activity's
 * push manager, mail helper or platform, to the AppsFlyer library, or to the Play in-app review
 * API. Most hooks first check the static activity instance and do nothing, or return an empty or
 * default value, when no activity exists, so calls arriving before creation or after teardown are
 * dropped.
 */
package om;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.util.HashMap;
import java.util.Map;

import main.AppActivityBase;
import main.GameAppBase;
import main.NativeCallBase;
import main.PlatformBase;

public class NativeCall extends NativeCallBase
{
    private static final String TAG = "NativeCall";
	
	@Override
    protected void doSubscribeToTopic(String topic)
	{
        if (AppActivityBase.instance != null)
		{
            AppActivityBase.instance.pushManager.subscribeToTopic(topic);
        }
	}
	
	@Override
	protected void doUnsubscribeFromTopic(String topic)
	{
        if (AppActivityBase.instance != null)
		{
            AppActivityBase.instance.pushManager.unsubscribeFromTopic(topic);
        }
	}
	
	@Override
	protected String doGetToken()
	{
		if (AppActivityBase.instance != null)
        {
			return AppActivityBase.instance.pushManager.getToken();
       }
		// An empty string, not null, stands for having no activity.
		return "";
	}

	@Override
	protected void doReportFacebookEvent(String eventName, String params)
	{
        if (AppActivityBase.instance == null)
            return;

        Bundle eventValues = new Bundle();

        // params is a flat plus-separated key/value list, e.g. "level+5+mode+hard" becomes level=5
        // and mode=hard, all stored as strings; an empty string splits to one element and is
        // rejected as odd.
        String[] data = params.split("\\+");

        if (data.length % 2 != 0)
        {
            Log.d(TAG, "Wrong parametrs in metricalEvent!");
            return;
        }

        for (int i = 0; i < data.length; i += 2)
        {
            eventValues.putString(data[i], data[i + 1]);
        }
        Log.d(TAG, "FB Event: " +eventValues);
        AppActivity.instance.logEvent(eventName, eventValues);
	}

	@Override
	protected void doAppsFlyerLogEvent(String eventName)
	{
        if (AppActivityBase.instance != null)
        {
            Context context = AppActivityBase.instance.getApplicationContext();
            // Logs the named event with no values.
            AppsFlyerLib.getInstance().logEvent(context, eventName, null);
        }
	}

    @Override
    protected void doAppsFlyerWebBankPurchase(String price, String contentId, String currency)
    {
        if (AppActivityBase.instance == null)
            return;

        Map<String, Object> eventValue = new HashMap<String, Object>();
        // price arrives in micro-units, e.g. "2990000" becomes 2.99, and the same value is sent as
        // both price and revenue. A non-numeric string throws NumberFormatException out of this
        // method.
        eventValue.put("af_price", (Float.parseFloat(price) / 1000000f));
        eventValue.put("af_revenue", (Float.parseFloat(price) / 1000000f));
        eventValue.put("af_content_id", contentId);
        eventValue.put("af_currency", currency);

        Context context = AppActivityBase.instance.getApplicationContext();
        AppsFlyerLib.getInstance().logEvent(context, "af_purchase", eventValue);
    }

    @Override
    protected void doAppsFlyerSetUserId(String userId)
    {
        if (GameAppBase.instance != null)
        {
            // Starting the tracker is delegated to the application object together with the user
            // id.
            GameAppBase.instance.startAppsflyer(userId);
        }
    }

    @Override
    protected void doSavePid(String pid)
    {
        if(AppActivityBase.instance == null)
            return;

        // getPreferences opens the activity's own private file, not the push manager's file.
        SharedPreferences sharedPref = AppActivityBase.instance.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("PID", pid);
        // apply writes asynchronously and reports no failure.
        editor.apply();
    }

    @Override
    protected void doCancelAllLocalNotifications(String tag)
    {
        if (AppActivityBase.instance != null)
        {
            AppActivityBase.instance.pushManager.cancelAllLocalNotifications(tag);
        }
    }

    @Override
    protected void doScheduleLocalNotification(int delayInSeconds, String title, String message)
    {
        if (AppActivityBase.instance != null)
        {
            AppActivityBase.instance.pushManager.scheduleLocalNotification(delayInSeconds, title, message);
        }
    }

    @Override
    protected void doAllowLocalNotifications()
    {
        if (AppActivity.instance != null)
        {
            AppActivityBase.instance.pushManager.allowLocalNotifications();
        }
    }

    @Override
    protected void doNotificationMessageState()
    {
        if (AppActivityBase.instance != null)
        {
            AppActivityBase.instance.pushManager.notificationMessageState();
        }
    }

    @Override
    protected boolean doSendEmail(String email, String subject, String message)
    {
        if(AppActivityBase.instance != null)
        {
            // Returns the mail helper's result, or false when there is no activity.
            return AppActivityBase.instance.mail.sendEmail(email, subject, message);
        }
        return false;
    }

    @Override
    protected void doRateMe()
    {
        if (AppActivityBase.instance == null)
            return;

        // This platform type opens its store's web page instead of the in-app review flow.
        if(AppActivityBase.instance.platform == PlatformBase.Platform.RuStoreOtherBilling)
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String url = "https://apps.rustore.ru/app/ru.zentevik.tower";
            intent.setData(Uri.parse(url));
            AppActivity.instance.startActivity(intent);
        }
        else
        {
            ReviewManager manager = ReviewManagerFactory.create(AppActivityBase.instance.getApplicationContext());
            // The review request is asynchronous; if it fails, nothing is shown and nothing is
            // logged.
            Task<ReviewInfo> request = manager.requestReviewFlow();
            request.addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    ReviewInfo reviewInfo = task.getResult();
                    // Launch failure and completion are only logged; nothing is reported back to
                    // the caller.
                    manager.launchReviewFlow(AppActivityBase.instance, reviewInfo).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Log.d(TAG, "Rate failure");
                        }
                    }).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            Log.d(TAG, "Rate success");
                        }
                    });
                }
            });
        }
    }

    @Override
    protected void doOpenStorePage()
    {
        if(AppActivityBase.instance == null)
            return;
        Log.d("[STORE PAGE]", "OPEN");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The market: URI is handled by an installed store app; the activity is finished right
        // after starting it.
        intent.setData(Uri.parse("market://details?id=" + AppActivity.instance.getPackageName()));
        AppActivity.instance.startActivity(intent);

        AppActivity.instance.finish();
    }

    @Override
    protected void doCloseApp()
    {
        if(AppActivityBase.instance == null)
            return;
        AppActivity.instance.finish();
        // finish alone would leave the process alive; exit(0) ends it right away.
        System.exit(0);
    }

    @Override
    protected int doGetPlatformType()
    {
        if(AppActivity.instance != null)
            return AppActivity.instance.platform.getValue();
        else
            return PlatformBase.Platform.None.getValue();
    }
}
