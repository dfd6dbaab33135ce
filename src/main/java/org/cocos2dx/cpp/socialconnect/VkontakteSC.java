/*
 * Connects the game's native layer, via JNICallback, to the VK Android SDK for login, user and
 * friend lookups, invites, joining groups, wall posts and app requests. Every public operation
 * reports back by invoking a callback with a Bundle whose "PARAM_0" holds the success flag and
 * whose "PARAM_1", when present, holds a message, a user id or a nested result bundle. Login is
 * split in two: Login stores the pending callback and starts VKSdk.login, and the result arrives
 * later through onActivityResult, which the host activity has to forward. onCreate sets the
 * permission scope and the invite group and restores any saved session. The static userId,
 * recorded by RequestUserInfo, is reused by JoinGroup's membership check.
 */
package org.cocos2dx.cpp.socialconnect;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKBatchRequest;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiLink;
import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKAttachments;
import com.vk.sdk.api.model.VKPhotoArray;
import com.vk.sdk.api.photo.VKImageParameters;
import com.vk.sdk.api.photo.VKUploadImage;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.baselib.JNICallback;
import org.cocos2dx.cpp.properties.AppProperties;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VkontakteSC {

	// Log tag
	private static final String TAG = VkontakteSC.class.getSimpleName();
	// Keys of the user info bundle
	private static final String VKONTAKTE_USER_INFO_ID_KEY = "id";
	private static final String VKONTAKTE_USER_INFO_NAME_KEY = "name";
	/**
	 * Set on every friend bundle built by RequestFriendsList, true when the friend's id is among
	 * the app users returned by the batch.
	 */
	private static final String VKONTAKTE_USER_INFO_IS_APP_FRIEND = "isAppFriend";

	/**
	 * Static, so it is shared by all instances; RequestUserInfo overwrites it on every call, even
	 * when not authorized, and JoinGroup sends it as user_id, so it stays "" until RequestUserInfo
	 * runs.
	 */
	private static String userId = ""; 
	/**
	 * Only written after RequestUserInfo parses a response successfully; Logout leaves both static
	 * fields unchanged.
	 */
	private static String userName = "";
	
	/**
	 * Default scope passed to VKSdk.login; onCreate replaces it by splitting its scope string on
	 * commas, so "friends,wall" becomes {"friends", "wall"}.
	 */
	private String[] mVkScope = {
			"friends",
			"groups",
			"messages"
	};

	/**
	 * Non-null exactly while a login started by Login is pending; it blocks a second Login and is
	 * cleared in onActivityResult once invoked.
	 */
	private JNICallback mLoginCallback = null;
	/**
	 * Group used by InviteFriend for groups.invite; set from defaultGroupId in onCreate.
	 */
	private String mAppGroupId = "";

	/**
	 * Reports only the success flag; a null callback is silently skipped in all three overloads.
	 */
	private static void callCallback(JNICallback callback, boolean retVal) {
		if (callback != null) {
			Bundle params = new Bundle();
			params.putBoolean("PARAM_0", retVal);
			callback.InvokeMe(params);
		}
	}
	
	/**
	 * Wraps the result bundle under PARAM_1, so keys inside it such as PARAM_0 cannot clash with
	 * the outer success flag.
	 */
	private static void callCallback(JNICallback callback, boolean retVal, Bundle params) {
		if (callback != null) {
			Bundle keptParams = new Bundle();
			keptParams.putBoolean("PARAM_0", retVal);
			keptParams.putBundle("PARAM_1", params);
			callback.InvokeMe(keptParams);
		}
	}

	/**
	 * Puts a text result under PARAM_1; InviteFriend uses it to return the invited user id.
	 */
	private static void callCallback(JNICallback callback, boolean retVal, String retMessage)  {
		if (callback != null) {
			Bundle params = new Bundle();
			params.putBoolean("PARAM_0", retVal);
			params.putString("PARAM_1", retMessage);
			callback.InvokeMe(params);
		}
	}
	
	/**
	 * Builds the display name as first name, a space, then last name, and trims it, so an empty
	 * last name turns "Ann " into "Ann"; a missing field throws JSONException to the caller, which
	 * reports failure. The local userName shadows the static field, which is not changed here.
	 */
	private void getUserInfo(JSONObject jsonUser, Bundle userInfo) throws JSONException {
		// Parse name
		String userName = jsonUser.getString("first_name");
		userName += " " + jsonUser.getString("last_name");
		
		// Make output objects
		userInfo.putString(VKONTAKTE_USER_INFO_ID_KEY, jsonUser.getString("id"));
		userInfo.putString(VKONTAKTE_USER_INFO_NAME_KEY, userName.trim());
	}
	
	private void logoutOnPermissionDeniedError(VKError error) {
		// The && stops evaluation when errorCode differs, so apiError is not read in that case. On
		// a match the SDK session is cleared and IsAuthorized returns false afterwards.
		if ((error.errorCode == -101) && (error.apiError.errorCode == 7)) {
			VKSdk.logout();
		}
	}
	
	/**
	 * Sends users.get over a secure request when onCreate restores a session; failures and
	 * exhausted retries are only logged.
	 */
	private void requestUserId() {
		VKRequest request = VKApi.users().get(VKParameters.from("fields", "id"));
		request.secure = true;
		
		request.executeWithListener(new VKRequest.VKRequestListener() {

			@Override
			public void onError(VKError error) {
				Log.e(TAG, "Requesting user ID has finished with the error: " + error.toString());
			}

			@Override
			public void onComplete(VKResponse response) {}
			
			@Override
			public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
				Log.e(TAG, "Requesting user ID attempts has ran out");
			}

			@Override
			public void onProgress(VKRequest.VKProgressType progressType,
					long bytesLoaded, long bytesTotal) {}
		});
	}
	
	/**
	 * Reports false whenever the activity exists; with no activity the callback is never invoked.
	 */
	public void CheckInstall(final JNICallback installCompletedCallback) {
		AppActivity mainActivity = AppActivity.instance();
		if (mainActivity == null) {
			return;
		}
		
		callCallback(installCompletedCallback, false);
	}
	
	public void GoToGroup (String groupId) {
		AppActivity mainActivity = AppActivity.instance();
		if (mainActivity == null) return;
		
		if (!groupId.isEmpty()) {
			String url = "https://vk.com/" + groupId;
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			mainActivity.startActivity(i);
		}
	}
	
	/**
	 * Invites a user to mAppGroupId; on success PARAM_1 carries the invited user id as text, on
	 * failure an empty bundle.
	 */
	public void InviteFriend(final String userId, final JNICallback onInvited) {
		if (!IsAuthorized()) {
			callCallback(onInvited, false, new Bundle());
			return;
		}
		
		VKParameters parameters = VKParameters.from("group_id", mAppGroupId, "user_id", userId);
		VKRequest inviteRequest = new VKRequest("groups.invite", parameters);
		inviteRequest.executeWithListener(new VKRequest.VKRequestListener() {
			// Template success callback
			@Override
			public void onComplete(VKResponse response) {
				callCallback(onInvited, true, userId);
			}
			
			// Template error callback
			@Override
			public void onError(VKError error) {
				Log.e(TAG, "Requesting user friends from VK has failed.");
				Log.e(TAG, "Requesting user friends error: " + error.toString());
				
				// These two API messages mean the user is already in the group or already invited,
				// so they are reported as success with the user id.
				if (error.apiError != null && ((error.apiError.errorMessage.equals("Access denied: already in group")) || (error.apiError.errorMessage.equals("Access denied: already sent")))) {
					callCallback(onInvited, true, userId);
				}
				else {
					callCallback(onInvited, false, new Bundle());
				}
			}
		});
	}

	public boolean IsAuthorized() {
		return VKSdk.isLoggedIn();
	}

	public void JoinGroup(final String groupId, final JNICallback onJoinCompleted) {
		final AppActivity mainActivity = AppActivity.instance();
		if (mainActivity == null) return;
		
		if (groupId.isEmpty()) {
			callCallback(onJoinCompleted, false);
			return;
		}
		
		if (!IsAuthorized()) {
			String url = "https://vk.com/public" + groupId;
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			mainActivity.startActivity(i);
			callCallback(onJoinCompleted, false);
			return;
		}
		
		VKParameters parametersIsMember = VKParameters.from("group_id", groupId, "user_id", userId);
		VKApi.groups().isMember(parametersIsMember).executeWithListener(new VKRequest.VKRequestListener() {
			// Template success callback
			@Override
			public void onComplete(VKResponse response) {
				try {
					// A response of 1 means the user is already a member, so the group page is
					// opened and the join reported done. A JSONException falls through to the join
					// attempt below.
					if (response.json.getInt("response") == 1) {
						String url = "https://vk.com/public" + groupId;
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(url));
						mainActivity.startActivity(i);
						callCallback(onJoinCompleted, true);
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// Reached when the member check answered anything other than 1 or its response
				// could not be read.
				VKParameters parametersJoin = VKParameters.from("group_id", groupId);
				VKApi.groups().join(parametersJoin).executeWithListener(new VKRequest.VKRequestListener() {
					@Override
					public void onComplete(VKResponse response) {
						callCallback(onJoinCompleted, true);
					}
				
					@Override
					public void onError(VKError error) {
						Log.e(TAG, "Requesting user info from VK has failed.");
						Log.e(TAG, "Requesting user info error: " + error.toString());
						logoutOnPermissionDeniedError(error);
						
						// Call back
						callCallback(onJoinCompleted, false);
					}
				});
			}
			
			// Template error callback
			@Override
			public void onError(VKError error) {
				Log.e(TAG, "Requesting user info from VK has failed.");
				Log.e(TAG, "Requesting user info error: " + error.toString());
				logoutOnPermissionDeniedError(error);
				
				// Call back
				callCallback(onJoinCompleted, false);
			}
		});
	}
	
	/**
	 * With a live session and isChangeUser false it succeeds at once; with isChangeUser true the
	 * SDK login screen is shown even when already logged in.
	 */
	public void Login(boolean isChangeUser, final JNICallback onLoginCompleted) {
		AppActivity mainActivity = AppActivity.instance();
		if (mainActivity == null) {
			return;
		}
		
		if (IsAuthorized() && !isChangeUser) {
			callCallback(onLoginCompleted, true, "VK Login success");
			return;
		}

		// Until onActivityResult delivers a result, every further Login call is rejected here.
		if (mLoginCallback != null) {
			// VK Login already is in process, so call back with error
			callCallback(onLoginCompleted, false, "VK Login is already in progress");
			return;
		}
		
		// Stored before VKSdk.login because the outcome is delivered to onActivityResult, which
		// reads this field.
		mLoginCallback = onLoginCompleted;
		VKSdk.login(mainActivity, mVkScope);
		
		// mLoginCallback would be executed once VKCallback has been invoked
	}

	public void Logout() {
		VKSdk.logout();
	}

	/**
	 * Collects text, link and image into one wall.post request; an image URL is downloaded in the
	 * background and uploaded first, and the post is sent only after the upload returns the photo.
	 */
	@SuppressWarnings("deprecation")
	public void PostOnTheWall(final String userId, final String text, final String imageUrl, final String link, final JNICallback onCompleted) {
		if (!IsAuthorized()) {
			callCallback(onCompleted, false);
			return;
		}
		
		boolean isSomethingToPost = false;
		final VKParameters parameters = new VKParameters();
		// Stays 0 when userId is empty, and that value is passed as the owner to the photo upload.
		long userIdLong = 0;
		if (!userId.isEmpty()) {
			// Invalid user ID checking
			if (!userId.isEmpty()) {
				try {
					userIdLong = Long.parseLong(userId);
				}
				catch (NumberFormatException ex) {
					Log.e(TAG, "Uploading the image onto the VK wall has failed due to invalid user ID.");
					ex.printStackTrace();
					callCallback(onCompleted, false);
					return;
				}
			}
			// Sent as the original string once parsing as a long has confirmed it is numeric.
			parameters.put("owner_id", userId);
		}
		
		if (!text.isEmpty()) {
			parameters.put("message", text);
			isSomethingToPost = true;
		}
		
		// An image counts as content here though it is attached only later, on the upload or
		// direct-attach path.
		if (!imageUrl.isEmpty()) {
			isSomethingToPost = true;
		}
		
		// Get the external URL attachment
		final VKAttachments attachments = new VKAttachments();
		if (!link.isEmpty()) {
			attachments.add(new VKApiLink(link));
			// The same attachments object is re-added later with the photo, so a post with both
			// keeps the link and the image.
			parameters.put("attachments", attachments);
			isSomethingToPost = true;
		}
		
		// A post with no text, image or link fails without contacting VK.
		if (!isSomethingToPost) {
			callCallback(onCompleted, false);
			return;
		}
		
		// Built now, before any image is ready; photo attachments are added through
		// addExtraParameter just before it is executed.
		final VKRequest wallPostRequest = VKApi.wall().post(parameters);
		final VKRequest.VKRequestListener wallPostRequestListener = new VKRequest.VKRequestListener() {
			@Override
			public void onComplete(VKResponse response) {
				// Done!
				callCallback(onCompleted, true);
			}

			@Override
			public void onError(VKError error) {
				Log.e(TAG, "Posting onto VK wall has failed.");
				Log.e(TAG, "Posting error: " + error.toString());
				logoutOnPermissionDeniedError(error);
				callCallback(onCompleted, false);
			}
		};
		
		// A trimmed value beginning with "photo" is taken as an existing VK photo reference and
		// attached directly; anything else is treated as a URL to download.
		if (!imageUrl.isEmpty() && !imageUrl.trim().startsWith("photo")) {
			// Try to download image from remote device
			final long saveImageUserId = userIdLong;
			
			// doInBackground runs off the UI thread for the network read, and onPostExecute runs
			// on the UI thread to start the upload.
			new AsyncTask<String, Void, Bitmap>() {
				@Override
				protected Bitmap doInBackground(String... params) {
					try {
						URL url = new URL(imageUrl);
						InputStream stream = url.openStream();
						try {
							// decodeStream returns null for data it cannot decode, which leads to
							// the failure callback; the finally block closes the stream on both
							// paths.
							return BitmapFactory.decodeStream(stream);
						} finally {
							stream.close();
						}
					}
					catch (MalformedURLException ex) {
						Log.e(TAG, "Uploading the image onto the VK wall has failed due to malformed url.");
						ex.printStackTrace();
					}
					catch (IOException ex) {
						Log.e(TAG, "Uploading the image onto the VK wall has failed due to IO errors.");
						ex.printStackTrace();
					}
					
					// Any download failure ends up here as null, which onPostExecute turns into a
					// false callback.
					return null;
				}
				
				@Override
				protected void onPostExecute(Bitmap image) {
					if (image == null) {
						callCallback(onCompleted, false);
					}
					else {
						// Upload photo onto users wall
						VKUploadImage vkImage = new VKUploadImage(image, VKImageParameters.pngImage());
						// The bitmap is re-encoded as PNG before upload, with saveImageUserId as
						// the owner.
						VKApi.uploadWallPhotoRequest(vkImage, saveImageUserId, 0).executeWithListener(new VKRequest.VKRequestListener() {
							@Override
							public void onComplete(VKResponse response) {
								// Done! Now we have photo in the response
								VKApiPhoto photoModel = ((VKPhotoArray) response.parsedModel).get(0);
								
								// Keep attachment
								attachments.add(photoModel);
								
								// Execute post request
								wallPostRequest.addExtraParameter("attachments", attachments);
								wallPostRequest.executeWithListener(wallPostRequestListener);
							}
				        
				        	@Override
				        	public void onError(VKError error) {
				        		Log.e(TAG, "Uploading the image onto the VK wall has failed.");
				        		Log.e(TAG, "Uploading error: " + error.toString());
				        		logoutOnPermissionDeniedError(error);
				        		
				        		// Call back with error
				        		callCallback(onCompleted, false);
				        	}
						});
					}
				}
			}.execute(imageUrl);
		}
		else {
			if (!imageUrl.isEmpty()) {
				// The image is already a VK photo, so attach it directly
				VKApiPhoto photoAttachment = new VKApiPhoto(imageUrl);
				attachments.add(photoAttachment);
				wallPostRequest.addExtraParameter("attachments", attachments);
			}
			
			wallPostRequest.executeWithListener(wallPostRequestListener);
		}
	}

	/**
	 * Without a session it reports false with an empty bundle; otherwise it batches the full
	 * friend list with the app-user list on the UI thread and merges them into one bundle.
	 */
	public void RequestFriendsList(boolean isAppFriendsList, final JNICallback onFriendsListCompleted) {
		if (!IsAuthorized()) {
			callCallback(onFriendsListCompleted, false, new Bundle());
			return;
		}
		
		AppActivity mainActivity = AppActivity.instance();
		if (mainActivity == null) {
			return;
		}
		
		mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Create a request to get all friends of the user
				VKRequest getFriendsRequest = VKApi.friends().get(VKParameters.from("fields", "id,first_name,last_name"));
				
				// Create a request to get all friends who are playing this game
				VKRequest getAppFriendsRequest = VKApi.friends().getAppUsers(new VKParameters());
				
				// Prepare request
				VKBatchRequest requests = new VKBatchRequest(getFriendsRequest, getAppFriendsRequest);
				
				// Batch responses come in request order: index 0 is friends.get and index 1 is
				// getAppUsers.
				requests.executeWithListener(new VKBatchRequest.VKBatchRequestListener(){
		
					@Override
		            public void onComplete(VKResponse[] responses) {
			            super.onComplete(responses);
			            
			            // Get the list of app-enabled friends
			            ArrayList<String> appFriends = new ArrayList<String>();
			            // A parse failure in either step sets this false, but the second step
			            // still runs and any partial list is still returned.
			            boolean success = true;
			            try {
			            	JSONArray jsonFriends = responses[1].json.getJSONArray("response");
			            	for (int i = 0; i < jsonFriends.length(); i++) {
			            		// App user ids are stored as strings so they can match the string
			            		// ids read by getUserInfo, e.g. 12345 becomes "12345".
			            		appFriends.add(jsonFriends.getString(i));
			            	}
			            }
			            catch (JSONException exception) {
							Log.e(TAG, "Requesting user friends list has failed. Invalid response.");
							exception.printStackTrace();
							success = false;
			            }
			            
			            // Get all friends including whether they use the application
			            // and build the output key\value array dictionary
			            Bundle friendsList = new Bundle();
			            // Friends are keyed in order, so three friends give PARAM_0, PARAM_1 and
			            // PARAM_2, each holding id, name and isAppFriend.
			            int userIntegerKey = 0;
			            try {
				            JSONArray jsonFriends = responses[0].json.getJSONObject("response").getJSONArray("items");
				            for (int i = 0; i < jsonFriends.length(); ++i) {
				            	Bundle user = new Bundle();
				            	JSONObject jsonUser = jsonFriends.getJSONObject(i);
				            	
				            	// Parse
				            	getUserInfo(jsonUser, user);
		            	        user.putBoolean(VKONTAKTE_USER_INFO_IS_APP_FRIEND, appFriends.contains(user.getString(VKONTAKTE_USER_INFO_ID_KEY)));
				            	
				            	// Keep array
				            	friendsList.putBundle("PARAM_" + Integer.toString(userIntegerKey), user);
				            	++userIntegerKey;
				            }
			            }
			            catch (JSONException exception) {
							Log.e(TAG, "Requesting user friends list has failed. Invalid response.");
							exception.printStackTrace();
							success = false;
			            }
						
			            callCallback(onFriendsListCompleted, success, friendsList);
		            }
		
					@Override
					public void onError(VKError error) {
						Log.e(TAG, "Requesting user friends from VK has failed.");
						Log.e(TAG, "Requesting user friends error: " + error.toString());
						logoutOnPermissionDeniedError(error);
						
						// Call back
						callCallback(onFriendsListCompleted, false, new Bundle());
					}
		        });
			}
		});
	}

	/**
	 * An empty userId asks for the logged-in user; any other value is sent as user_ids.
	 */
	public void RequestUserInfo(String userId, final JNICallback onUserInfo) {
		VkontakteSC.userId = userId;
		if (!IsAuthorized()) {
			callCallback(onUserInfo, false, new Bundle());
			return;
		}
				
		VKRequest request;
		if (userId.isEmpty()) {
			request = VKApi.users().get(VKParameters.from("fields", "id,first_name,last_name"));
		}
		else {
			// Request for the exact user by ID
			request = VKApi.users().get(VKParameters.from("user_ids", userId, "fields", "id,first_name,last_name"));
		}
		request.executeWithListener(new VKRequest.VKRequestListener() {
			@Override
			public void onComplete(VKResponse response) {
				try {
					JSONArray jsonUsers = response.json.getJSONArray("response");
					if (jsonUsers == null)
						throw new JSONException("");
					Bundle userInfo = new Bundle();
					// Only the first user is read; an empty array throws JSONException and is
					// reported as failure.
					JSONObject jsonUser = jsonUsers.getJSONObject(0);
					
					// Parse
		            getUserInfo(jsonUser, userInfo);
					// Kept for getUserName, like the id for getUserId.
					VkontakteSC.userName = userInfo.getString(VKONTAKTE_USER_INFO_NAME_KEY);
					
					// Call back
					callCallback(onUserInfo, true, userInfo);
				} catch (JSONException e) {
					Log.e(TAG, "Requesting user info has failed. Invalid response.");
					e.printStackTrace();

					// Call back with error
					callCallback(onUserInfo, false, new Bundle());
				}
			}
			
			@Override
			public void onError(VKError error) {
				Log.e(TAG, "Requesting user info from VK has failed.");
				Log.e(TAG, "Requesting user info error: " + error.toString());
				logoutOnPermissionDeniedError(error);
				
				// Call back
				callCallback(onUserInfo, false, new Bundle());
			}
		});
	}
	
	/**
	 * Expects usersIDs to hold string ids under keys "0" to "n-1"; the bundle size sets the
	 * request count, so a missing key sends a null user_id.
	 */
	public void SendAppRequests(Bundle usersIDs, final String filters, String text, final JNICallback onCompleted) {
		if (!IsAuthorized()) {
			callCallback(onCompleted, false);
			return;
		}
		
		if (usersIDs.isEmpty()) {
			Log.w(TAG, "Sending APP request has been requested for empty friends list.");
			callCallback(onCompleted, false);
			return;
		}
		
		// Accepts "invite" or any value ending in "request", e.g. "request" passes and "invites"
		// fails; the same value is then sent as type, name and key.
		if (!(filters.equals("invite") || filters.endsWith("request"))) {
			Log.e(TAG, "Sending APP request type is invalid. Value = " + filters);
			callCallback(onCompleted, false);
			return;
		}
		
		// Prepare requests
		String friendId;
		VKRequest[] requests = new VKRequest[usersIDs.size()];
		for (int i = 0; i < requests.length; i++) {
			friendId = usersIDs.getString(Integer.toString(i));
			VKParameters parameters = VKParameters.from(
					"user_id", friendId,
					"text", text,
					"type", filters,
					"name", filters,
					"key", filters);
			VKRequest usersRequest = new VKRequest("apps.sendRequest", parameters);
			requests[i] = usersRequest;
		}
		
		// Now create batch request
		VKBatchRequest batch = new VKBatchRequest(requests);
		// All requests go as one batch, so a single error reports false for the whole call.
		batch.executeWithListener(new VKBatchRequest.VKBatchRequestListener() {
			
			@Override
			public void onError(VKError error) {
				Log.e(TAG, "Sending app requests to VK users has failed.");
				Log.e(TAG, "Sending app requests error: " + error.toString());
				
				// Call back
				callCallback(onCompleted, false);
			}
			
			@Override
			public void onComplete(VKResponse[] responses) {
				// All done
				callCallback(onCompleted, true);
			}
		});
	}

	/**
	 * Must be forwarded from the host activity's own result handler; it reports only when a Login
	 * is pending and then clears mLoginCallback so later logins can proceed.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
			@Override
			public void onResult(VKAccessToken res) {
				if (mLoginCallback != null) {
					// VK Login success
					callCallback(mLoginCallback, true, "VK Login success");
					mLoginCallback = null;
				}
			}

			@Override
			public void onError(VKError error) {
				if (mLoginCallback != null) {
					callCallback(mLoginCallback, false, "VK Login failed with error: " + error.toString());
					mLoginCallback = null;
				}
			}
		});
	}

	/**
	 * Without the activity nothing is set up; applicationId is only logged.
	 */
	public void onCreate(Bundle savedInstanceState, String applicationId, String scope, String defaultGroupId) {
		AppActivity mainActivity = AppActivity.instance();
		if (mainActivity == null) {
			return;
		}
		
		AppProperties.loadProperties(mainActivity);

		// Split without trimming, so "friends, wall" yields " wall" with a leading space.
		mVkScope = scope.split(",");
		mAppGroupId = defaultGroupId;
		
		Log.d(TAG, "App id " + applicationId + " Group id " + mAppGroupId);
		
		// When a saved session is restored, a user id request is sent right away.
		if (VKSdk.wakeUpSession(AppActivity.getContext())) {
			// Get the user info
			requestUserId();
		}
	}
	
    /**
     * Returns the last id passed to RequestUserInfo, or "" before any call.
     */
    public String getUserId() {
		return userId;
	}

	/**
	 * Returns the name from the last successful RequestUserInfo, or "" before one.
	 */
	public String getUserName() {
		return userName;
	}
}
