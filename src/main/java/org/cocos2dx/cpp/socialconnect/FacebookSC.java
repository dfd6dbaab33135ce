/*
 * Wraps the Facebook SDK login, profile and friends calls, and reports each result to native code
 * through JNICallback bundles. In those bundles "PARAM_0" holds the success flag and "PARAM_1"
 * holds a message string or a nested Bundle. onCreate must run first: it creates the
 * CallbackManager that onActivityResult feeds and the ProfileTracker that onDestroy stops, and it
 * registers the login listener. Login, user-info and friends requests each park their callback in
 * a field until an SDK callback answers and clears it.
 */
package org.cocos2dx.cpp.socialconnect;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.baselib.JNICallback;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookSC {

	/**
	 * Non-null while a login started by Login is waiting for the SDK's answer, which makes it the
	 * in-progress flag as well.
	 */
	private JNICallback loginCallback = null;
	/**
	 * Guards both pending-request fields, which callers write and SDK callbacks clear.
	 */
	private Object lock_onUserInfoCallback = new Object();
	private JNICallback onUserInfoCallback = null;
	private JNICallback onFriendsListCallback = null;
	
	private static final String FACEBOOK_USER_INFO_ID_KEY = "id";
	private static final String FACEBOOK_USER_INFO_NAME_KEY = "name";
			
	private static final String TAG = FacebookSC.class.getSimpleName();
	
	private CallbackManager callbackManager = null;
	private ProfileTracker profileTracker = null;
	
	/**
	 * Cached from the last profile seen; an empty userId means no profile is known yet.
	 */
	private String userId = "";
	private String userName = "";
	
	public boolean IsAuthorized() {
		return (AccessToken.getCurrentAccessToken() != null) && (!AccessToken.getCurrentAccessToken().isExpired());
	}

	/**
	 * Must be forwarded from the activity so the SDK can deliver the login result to the listener
	 * registered in onCreate.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	private static void callCallback(JNICallback callback, boolean success) {
		if(callback != null) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("PARAM_0", success);
			callback.InvokeMe(bundle);		
		}
	}
	
	private static void callCallback(JNICallback callback, boolean success, String param) {
		if(callback != null) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("PARAM_0", success);
			bundle.putString("PARAM_1", param);	
			callback.InvokeMe(bundle);		
		}
	}
	
	private static  void callCallback(JNICallback callback, boolean success, Bundle param) {
		if(callback != null) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("PARAM_0", success);
			bundle.putBundle("PARAM_1", param);	
			callback.InvokeMe(bundle);		
		}
	}
	
	/**
	 * With no activity instance nothing happens and the callback is never called. An authorized
	 * user with allowUI false succeeds at once, without the SDK. Otherwise a second call made
	 * while a login is pending fails immediately, and the first call keeps its slot.
	 */
	public void Login(boolean allowUI, JNICallback callback) {
		AppActivity activity = AppActivity.instance();
		if(activity != null) {
			if(IsAuthorized() && !allowUI) {
				callCallback(callback, true, "Facebook Login success");
			}
			else {
				if(loginCallback != null) {
					callCallback(callback, false, "Facebook Login is already in progress");
				}
				else {
					loginCallback = callback;
					LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList( "public_profile", "user_friends" ));
				}
			}
		}
	}

	public void onCreate(Bundle saveInstanceBundle) {
		if(AppActivity.instance() != null) {
			callbackManager = CallbackManager.Factory.create();
			LoginManager.getInstance().registerCallback(callbackManager,
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {
						// Each outcome answers only a callback set by Login and then clears the
						// slot, so a login started elsewhere produces no callback here.
						if(loginCallback != null) {
							Log.w(TAG, "Facebook Login success");
							callCallback(loginCallback, true, "Facebook Login success");
							loginCallback = null;							
						}						
					}

					@Override
					public void onCancel() {
						if(loginCallback != null) {
							callCallback(loginCallback, false, "Facebook Login cancelled");
							loginCallback = null;							
						}						
					}

					@Override
					public void onError(FacebookException exception) {
						if(loginCallback != null) {
							callCallback(loginCallback, false, "Facebook Login failed with error: " + exception.toString());
							loginCallback = null;							
						}						
					}
				}
			);

			profileTracker = new ProfileTracker() {
                @Override
                protected void onCurrentProfileChanged(Profile profile, Profile profile2) {
                    // A null new profile, as after logout, leaves the cached id and name
                    // unchanged.
                    if(profile2 != null) {
						FacebookSC.this.userId = profile2.getId();
						FacebookSC.this.userName = profile2.getFirstName() + " " + profile2.getLastName();

						// RequestFriendsList keeps its own slot, so this answers only user info.
						synchronized (lock_onUserInfoCallback) {
							if(onUserInfoCallback != null) {
								Log.w(TAG, "Facebook Profile loaded: " + FacebookSC.this.userId + ":" + FacebookSC.this.userName);
								callCallback(onUserInfoCallback, true, getUserInfo());
								onUserInfoCallback = null;
							}
						}
                    }
                }
            };
		}
	}
	
	private Bundle getUserInfo() {
		Bundle bundle = new Bundle();
		bundle.putString("id", this.userId);
		bundle.putString("name", this.userName);
		return bundle;
	}

	/**
	 * Flattens the Graph "data" array into keys player0, player1 and so on, each holding the id,
	 * name and installed flag joined by tabs, and sets friendsNumber to the count. For example,
	 * two friends give player0, player1 and friendsNumber 2. An empty array leaves friendsNumber
	 * absent, and "response" carries the raw JSON text, or "" when there is none.
	 */
	private Bundle getFriendsList(GraphResponse response) {
		Bundle bundle = new Bundle();
		JSONObject json = response.getJSONObject();
		String stringResponse = "";
		if(json != null) {
			stringResponse = json.toString();
		}
		try {
			JSONArray responseJArray = response.getJSONObject().getJSONArray("data");
			for(Integer i = 0; i != responseJArray.length(); ++i) {
				JSONObject friend = responseJArray.getJSONObject(i);
				String id = friend.optString("id", "");
				String name = friend.optString("name", "");
				boolean installed = friend.optBoolean("installed", false);
				bundle.putString("player" + i, id + "\t" + name + "\t" + installed);
				bundle.putInt("friendsNumber",i + 1);
			}
		}
		catch (Throwable t) {
			t.printStackTrace();
		}

		bundle.putString("response", stringResponse);
		return bundle;
	}
	
	/**
	 * Unauthorized gives failure with an empty bundle. A known profile, also the SDK's current one
	 * from an earlier launch, answers at once, and otherwise the callback waits for the next
	 * profile change.
	 */
	public void RequestUserInfo(JNICallback callback) {
		if(!IsAuthorized()) {
			callCallback(callback, false, new Bundle());
		}
		else {
			Profile profile = Profile.getCurrentProfile();
			// Seeds the cache from the SDK's current profile only when nothing is cached yet, so a
			// profile already cached takes precedence.
			if(userId.isEmpty() && profile != null) {
				this.userId = profile.getId();
				this.userName = profile.getFirstName() + " " + profile.getLastName();
			}
			if(!userId.isEmpty()) {
				callCallback(callback, true, getUserInfo());
			}
			else {
				synchronized (lock_onUserInfoCallback) {
					// A later call replaces a callback that is still pending, and the replaced
					// callback then never receives an answer.
					onUserInfoCallback = callback;
				}
			}
		}
	}
	
	public void RequestFriendsList(JNICallback callback) {
		if(!IsAuthorized()) {
			callCallback(callback, false, new Bundle());
		}
		else {
			// Stored in its own slot, so a pending user-info request keeps its callback.
			synchronized (lock_onUserInfoCallback) {
				// A newer request overwrites a pending one. Take request A storing cbA, then
				// request B storing cbB: A's response answers cbB and clears the slot, and B's
				// response then finds the slot null.
				onFriendsListCallback = callback;
			}
			Bundle parameters = new Bundle();
			parameters.putString("fields", "id,name,installed");
			new GraphRequest(
					AccessToken.getCurrentAccessToken(),
					"/me/friends",
					parameters,
					HttpMethod.GET,
					new GraphRequest.Callback() {
						public void onCompleted(GraphResponse response) {
							synchronized (lock_onUserInfoCallback) {
								if(onFriendsListCallback != null) {
									// A response carrying an error, e.g. no network, is reported
									// as a failure.
									callCallback(onFriendsListCallback, response.getError() == null, getFriendsList(response));
									onFriendsListCallback = null;
								}
							}
						}
					}
			).executeAsync();
		}
	}	
	
	
	
	public void OpenFacebookGroup() {
	    Cocos2dxHelper.openURL("https://www.facebook.com/sample.game.page/");
	}

	public void OpenInstagramGroup() {
        Cocos2dxHelper.openURL("https://www.instagram.com/sample.game.page/");
	}

	public void Logout() {
		LoginManager.getInstance().logOut();
	}

	/**
	 * Uses the tracker created by onCreate, so onCreate must have run while an activity instance
	 * was present.
	 */
	public void onDestroy() {
		profileTracker.stopTracking();
	}
}
