/*
 * Forwards four WebViewClient callbacks to a single listener. Every callback dereferences the
 * listener, so the setter must be called before the WebView starts loading. Errors from the legacy
 * onReceivedError overload get a prefix on their description so the listener can tell them apart.
 * URL override decisions are returned from the listener unchanged.
 */
package com.hyprmx.android.sdk.activity;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

public class HyprMXWebViewClient extends WebViewClient {
	
	/**
	 * Set only through setHyprMXWebViewClientListener; a later call replaces the earlier listener.
	 */
	HyprMXWebViewClientListener listener;

	public void setHyprMXWebViewClientListener(@NonNull HyprMXWebViewClientListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void onPageFinished(@NonNull WebView webview, @NonNull String url) {
		listener.onWebViewClientPageFinished(webview, url);
	}
	
	@Override
	public void onReceivedError(@NonNull WebView webview, int errorCode, @NonNull String description, @NonNull String failingUrl) {
		// For example, a description "net error" reaches the listener as "deprecated
		// onReceivedError - net error".
		listener.onWebViewClientReceivedError(webview, errorCode, "deprecated onReceivedError - " + description, failingUrl);
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(@NonNull WebView webview, @NonNull String url) {
		// True means the WebView does not load the URL itself.
		return listener.shouldOverrideUrlLoading(webview, url);
	}
	
	@Override
	public void onPageStarted(@NonNull WebView webview, @NonNull String url, @NonNull Bitmap favicon) {
		listener.onPageStarted(webview, url, favicon);
	}
	
	public interface HyprMXWebViewClientListener {
		void onWebViewClientPageFinished(WebView view, String url);
		boolean shouldOverrideUrlLoading(WebView view, String url);
		void onWebViewClientReceivedError(WebView view, int errorCode, String description, String failingUrl);
		void onPageStarted(WebView view, String url, Bitmap favicon);
	}
}
