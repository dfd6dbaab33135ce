/*
 * Turns activity lifecycle events into analytics sessions. A session opens on construction, and
 * again when an activity starts after the session was closed. It closes once every tracked
 * activity has stopped. startedActivities keys each activity by hashCode and maps it to whether it
 * is currently started.
 */
package com.eltenix.core.logic.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.eltenix.core.logic.SDKClient;

import java.util.HashMap;

public class ActivityCallbacks implements Application.ActivityLifecycleCallbacks {

	private boolean sessionClosed = true;

	private HashMap<Integer, Boolean> startedActivities = new HashMap<Integer, Boolean>();

	public ActivityCallbacks() {
		openSession();
	}

	private void openSession() {

		SDKClient.getInstance().startSession();

		sessionClosed = false;
	}

	private void closeSession() {

		SDKClient.getInstance().endSession();

		sessionClosed = true;
	}

	@Override
	public void onActivityStarted(Activity activity) {

		startedActivities.put(activity.hashCode(), true);

		if (sessionClosed) {
			openSession();
		}

		startedActivities.put(activity.hashCode(), true);
	}

	@Override
	public void onActivityStopped(Activity activity) {

		startedActivities.put(activity.hashCode(), false);

		// Example: with A and B started, stopping A leaves B true and the session stays open;
		// stopping B then closes it.
		if (noActivitiesStarted()) {
			closeSession();
		}
	}
	
	@Override
	public void onActivityDestroyed(Activity activity) {
		startedActivities.remove(activity.hashCode());
	}

	@Override
	public void onActivityPaused(Activity activity) {
		sessionClosed = false;
	}

	private boolean noActivitiesStarted() {

		// An empty map counts as no activities started.
		for (Boolean started : startedActivities.values()) {

			if (started) {

				return false;
			}
		}
		return true;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle bundle) {
		startedActivities.put(activity.hashCode(), true);
	}

	@Override
	public void onActivityResumed(Activity activity) {}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
}
