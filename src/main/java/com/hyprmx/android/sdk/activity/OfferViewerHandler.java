package com.hyprmx.android.sdk.activity;

import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;

import com.hyprmx.android.sdk.utility.HyprMXLog;
import com.hyprmx.android.sdk.utility.Utils;

import java.lang.ref.WeakReference;

/**
 * A handler responsible for managing ad-related delays.
 */
public class OfferViewerHandler extends Handler {
	
	public interface OfferViewerHandlerListener {
		void onHandleMessageTimeOut();
	}
	
	private static final int MSG_WHAT_PAGE_READY_TIMEOUT = 1;
	/**
	 * A weak reference keeps a pending delayed message from holding the listener alive after its
	 * screen has ended.
	 */
	private WeakReference<OfferViewerHandlerListener> listenerRef;
	
	@Override
	public void handleMessage(@NonNull Message msg) {
		Utils.assertRunningOnMainThread();
		HyprMXLog.d("handleMessage " + msg.what);
		// Messages with any other what value are ignored.
		if (msg.what == MSG_WHAT_PAGE_READY_TIMEOUT) {
			HyprMXLog.d("Timeout");

			// If the listener has already been collected, the timeout is dropped.
			OfferViewerHandlerListener listener = listenerRef.get();
			if (listener != null) {
				listener.onHandleMessageTimeOut();
			}
		}
	}
	
	/**
	 * Starts a timer to represent the start of a HTML page loading. If the load does not complete before the timer completes,
	 * `onHandleMessageTimeOut()` is called.
	 * @param timeInMs - The delay before onHandleMessageTimeOut is called.
	 */
	public void startPageReadyTimer(int timeInMs) {
		HyprMXLog.d("startPageReadyTimer: " + timeInMs);
		Utils.assertRunningOnMainThread();
		// Removing first keeps at most one timeout pending, so restarting replaces the old timer.
		finishPageReadyTimeout();
		// For example, 5000 calls onHandleMessageTimeOut about 5 s later unless
		// finishPageReadyTimeout runs first.
		sendEmptyMessageDelayed(MSG_WHAT_PAGE_READY_TIMEOUT, timeInMs);
	}
	
	/**
	 * This method - when called after `startPageReadyTimer()` - will cancel the current timer.
	 */
	public void finishPageReadyTimeout() {
		Utils.assertRunningOnMainThread();
		removeMessages(MSG_WHAT_PAGE_READY_TIMEOUT);
	}

	public void setOfferViewerHandlerListener(@NonNull OfferViewerHandlerListener listener) {
		listenerRef = new WeakReference<>(listener);
	}
}
