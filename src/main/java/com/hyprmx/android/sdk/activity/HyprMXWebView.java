package com.hyprmx.android.sdk.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * An extended WebView that publishes changes to its visibility.
 */
public class HyprMXWebView extends WebView {
	
	/**
	 * A visibility listener for {@link HyprMXWebView}.
	 */
	public interface OnVisibilityChangedListener {
		/**
		 * Called when the visibility of this webview changes.
		 *
		 * @param isVisible indicating whether or not this webview is visible.
		 */
		void onVisibilityChanged(boolean isVisible);
	}

	@Nullable
	OnVisibilityChangedListener visibilityListener;
	/**
	 * Cached state means the listener fires only on a change between visible and not visible. A
	 * switch between INVISIBLE and GONE is not reported.
	 */
	private boolean visible;
	
	/**
	 * Default constructor.
	 *
	 * @param context the {@link Context}.
	 */
	public HyprMXWebView(Context context) {
		super(context);
		// Seeded from the starting visibility so the first real change is detected.
		visible = getVisibility() == VISIBLE;
	}
	
	@Override
	protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		boolean newVisible = visibility == VISIBLE;
		if (newVisible != visible) {
			visible = newVisible;
			if (visibilityListener != null) {
				visibilityListener.onVisibilityChanged(visible);
			}
		}
	}
	
	/**
	 * @return a boolean indicating whether or not this webview is visible.
	 */
	public boolean isVisible() {
		return visible;
	}


	/**
	 * Initializes webview settings
	 *
	 * @param context the context to set the app cache path to
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public void initializeWebViewSettings(@NonNull Context context) {
		getSettings().setJavaScriptEnabled(true);
		getSettings().setDomStorageEnabled(true);
		getSettings().setLoadWithOverviewMode(true);
		getSettings().setUseWideViewPort(true);
		// Pinch zoom works, while the on-screen zoom buttons stay hidden.
		getSettings().setDisplayZoomControls(false);
		getSettings().setBuiltInZoomControls(true);
		// Needed for HyprMXWebChromeClient.onCreateWindow to be called.
		getSettings().setSupportMultipleWindows(true);
		getSettings().setAppCacheEnabled(true);
		getSettings().setAppCachePath(context.getCacheDir().getAbsolutePath());
		// Lets media autoplay without a tap.
		getSettings().setMediaPlaybackRequiresUserGesture(false);
		// The mixed content setting exists only from API 21.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
	}


}
