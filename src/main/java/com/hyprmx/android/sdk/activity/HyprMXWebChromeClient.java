/*
 * Handles web chrome events for an ad web view. It swaps a full-screen custom view, such as HTML5
 * video, in place of the web container, routes new-window requests to the view controller, passes
 * file chooser requests to an optional listener, and lets back close a custom view. inCustomView,
 * customView and customViewCallback carry the custom view's state across show, hide and back.
 */
package com.hyprmx.android.sdk.activity;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.hyprmx.android.sdk.utility.HyprMXLog;
import com.hyprmx.android.sdk.utility.Utils;

/**
 * A class that encapsulates handling for various {@link WebChromeClient} events.
 */
public class HyprMXWebChromeClient extends WebChromeClient {
	
	@Nullable
	private FrameLayout customView;
	@Nullable
	private CustomViewCallback customViewCallback;
	/**
	 * True only between a non-null onShowCustomView and the next onHideCustomView.
	 */
	private boolean inCustomView = false;
	
	@NonNull
	private ViewGroup rootContainer;
	@NonNull
	private RelativeLayout webContainer;
	@NonNull
	private HyprMXBaseViewController viewController;
	
	/**
	 * While null, onShowFileChooser returns false and the page gets no chooser.
	 */
	@Nullable
	FileChooserListener fileChooserListener;
	
	public HyprMXWebChromeClient(@NonNull ViewGroup rootContainer, @NonNull RelativeLayout webContainer, @NonNull HyprMXBaseViewController viewController) {
		Utils.assertRunningOnMainThread();
		this.rootContainer = rootContainer;
		this.webContainer = webContainer;
		this.viewController = viewController;
	}
	
	@Override
	public void onShowCustomView(@Nullable View view, CustomViewCallback customViewCallback) {
		Utils.assertRunningOnMainThread();
		if (view == null) {
			return;
		}
		// The cast assumes the WebView hands over a FrameLayout. The web container is hidden
		// rather than removed, so it returns with its page state intact.
		FrameLayout layout = (FrameLayout) view;
		inCustomView = true;
		customView = layout;
		this.customViewCallback = customViewCallback;
		
		webContainer.setVisibility(View.INVISIBLE);
		rootContainer.addView(customView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT)
		);
		rootContainer.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onHideCustomView() {
		Utils.assertRunningOnMainThread();
		// Does nothing when no custom view is showing, so repeated hides are harmless.
		if (inCustomView) {
			rootContainer.setVisibility(View.INVISIBLE);
			rootContainer.removeView(customView);
			webContainer.setVisibility(View.VISIBLE);
			
			// Chromium callbacks are not notified that the custom view was hidden.
			if (customViewCallback != null && !customViewCallback.getClass().getName().contains(".chromium.")) {
				customViewCallback.onCustomViewHidden();
			}
			
			// Cleared so that a later show starts from fresh state.
			customViewCallback = null;
			inCustomView = false;
		}
	}
	
	@Override
	public Bitmap getDefaultVideoPoster() {
		Bitmap poster = super.getDefaultVideoPoster();
		
		// Falls back to a blank 10x10 ARGB bitmap, so callers never get a null poster.
		if (null == poster) {
			//Check for null video poster
			poster = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		}
		return poster;
	}
	
	@Override
	public boolean onCreateWindow(WebView webview, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        HyprMXLog.d("onCreateWindow called from HyprMXWebChromeClient");
        // If the controller adds a closable web view, that view is handed to the WebView through
        // the transport message and true confirms the window. Otherwise false declines the popup.
        boolean addedNewWebView = viewController.addNewClosableWebView();
        if(addedNewWebView) {
            viewController.closableWebView.notifyTransportOfWebView(resultMsg);
            return true;
        }

		return false;
	}
	
	@Override
	public boolean onShowFileChooser(WebView webview, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
		return fileChooserListener != null && fileChooserListener.handleFileChooser(filePathCallback);
	}
	
	public boolean onHandleBackPressed() {
		Utils.assertRunningOnMainThread();
		HyprMXLog.d("HyprMXWebChromeClient - onHandleBackPressed");
		
		// Returns true when back was used to close a custom view, so the caller knows not to act
		// on it further.
		if (inCustomView) {
			onHideCustomView();
			return true;
		}
		return false;
	}
	
	interface FileChooserListener {
		boolean handleFileChooser(ValueCallback<Uri[]> filePathCallback);
	}
}
