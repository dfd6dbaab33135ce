/*
 * Messaging service callbacks: a new token is persisted through PushManager's static helper and,
 * when an activity exists, the script layer is told on the GL thread to refresh it. Incoming
 * messages are only logged.
 */
package om;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.cocos2dx.lib.Cocos2dxHelper;

public class PushManagerListener extends FirebaseMessagingService 
{
	private static final String TAG = "PushManagerListener";
	
	@Override
	public void onNewToken(String token)
	{
		super.onNewToken(token);
		
		// Saved first, so the token survives even when no activity is running to receive it.
		PushManager.saveToken(getApplicationContext(), token);
		
        if(AppActivity.instance == null)
        {
            Log.d(TAG, "AppActivity.instance is null, token saved only");
            return;
        }
		
        // The bridge call is posted to the GL thread rather than run on the service thread.
        Cocos2dxHelper.runOnGLThread(() ->{
			NativeCall.forceUpdateToken();
        });
	}

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        super.onMessageReceived(remoteMessage);

        Log.d(TAG, "From: " + remoteMessage.getFrom());
		if(remoteMessage.getMessageId() != null)
			Log.d(TAG, "MessageId: " + remoteMessage.getMessageId());
			
		if (!remoteMessage.getData().isEmpty())
		{
			Log.d(TAG, "Data payload: " + remoteMessage.getData().toString());
		}

		RemoteMessage.Notification n = remoteMessage.getNotification();
		if (n != null)
		{
			Log.d(TAG, "Notification title: " + n.getTitle());
			Log.d(TAG, "Notification body: " + n.getBody());
		}
    }
}
