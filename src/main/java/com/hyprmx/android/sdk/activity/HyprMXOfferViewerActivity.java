/*
 * Hosts one ad in a full-screen activity: it picks a view controller by the ad's type and then
 * forwards lifecycle, back, focus, permission and activity-result callbacks to it. Before building
 * anything, onCreate checks that the result listener, event controller and client error controller
 * exist in the dependency holders, and it finishes at once when any is missing. The controller is
 * built from Intent extras plus shared objects from the holders. It receives this activity as its
 * listener, and it uses onSetRequestedOrientation to change orientation.
 */
package com.hyprmx.android.sdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.hyprmx.android.sdk.api.data.Ad;
import com.hyprmx.android.sdk.api.data.UiComponents;
import com.hyprmx.android.sdk.core.DependencyHolder;
import com.hyprmx.android.sdk.preload.MraidPreloadedWebView;
import com.hyprmx.android.sdk.utility.HyprMXLog;
import com.hyprmx.android.sdk.utility.MraidJSInterface;
import com.hyprmx.android.sdk.utility.OfferJSInterface;

import org.json.JSONException;

public class HyprMXOfferViewerActivity extends Activity implements HyprMXBaseViewController.ViewControllerListener {
	
	/**
	 * Request codes come back through onRequestPermissionsResult and are passed to the controller
	 * unchanged, so each one tells the controller which feature asked for the permission.
	 */
	public static final int PERMISSIONS_REQUEST_EXTERNAL_STORAGE_MRAID_STORE_PICTURE = 1;
	public static final int PERMISSIONS_REQUEST_EXTERNAL_STORAGE_CAMERA = 2;
	
	/**
	 * Stays null when onCreate finishes early, so every later callback except
	 * onRequestPermissionsResult checks it first.
	 */
	@Nullable
	HyprMXBaseViewController controller;
	/**
	 * Intent extra keys; whoever starts this activity must fill the Intent using these same
	 * constants.
	 */
	public static final String OFFER_KEY = "&%&hyprmx_offerkey()*";
	public static final String PLACEMENT_KEY = "&%&hyprmx_placementkey()*";
	public static final String PLACEMENT_ID_KEY = "&%&hyprmx_placement_id_key()*";
	public static final String CATALOG_FRAME_PARAMS = "&%&catalog_frame_params()*";
	public static final String UI_COMPONENTS_KEY = "&%&hyprmx_ui_components_key()*";
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HyprMXLog.d("onCreate");
		// Zero animation resources remove the enter transition, so the ad appears without
		// animating in.
		overridePendingTransition(0, 0);
		// Both checks return right after finish() so that no controller is built with a missing
		// dependency; in this path the listener is not notified.
		if (ActivityDependencyHolder.INSTANCE.getActivityResultListener() == null) {
			HyprMXLog.w("Cancelling ad. Cannot recreate HyprMXOfferViewerActivity.");
			finish();
			return;
		}
		if (DependencyHolder.INSTANCE.getEventController() == null ||
				DependencyHolder.INSTANCE.getClientErrorController() == null) {
			HyprMXLog.w("Cancelling ad. Unexpected state.");
			finish();
			return;
		}
		// Lays content out behind the system bars and hides the status bar in sticky immersive
		// mode; onWindowFocusChanged applies the same flags again whenever focus returns.
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
		);
		
		final Ad ad = (Ad) getIntent().getSerializableExtra(OFFER_KEY);
		getIntent().getStringExtra(PLACEMENT_KEY);
		// Falls back to 0 when the extra is absent.
		long placementId = getIntent().getLongExtra(PLACEMENT_ID_KEY, 0);
		String catalogFrameParams = getIntent().getStringExtra(CATALOG_FRAME_PARAMS);
		String uiComponentsJson = getIntent().getStringExtra(UI_COMPONENTS_KEY);
		
		// A parse failure only logs and leaves uiComponents null, which is still passed to the
		// web-based controllers; the VAST controller does not take it.
		UiComponents uiComponents;
		try {
			uiComponents = UiComponents.fromJson(uiComponentsJson);
		} catch (JSONException e) {
			HyprMXLog.e("Error parsing UiComponents.");
			uiComponents = null;
		}
		
		if (controller == null) {
			try {
				// Dispatch on ad.type: "web_traffic", "vast_video" and "mraid" each get their own
				// controller, and any other non-null string gets the generic offer web view
				// controller; a null type throws so that it takes the dismissal path below.
				if (ad.type == null) {
					throw new IllegalStateException("Ad type null");
				} else if (ad.type.equals("web_traffic")) {
					controller = new HyprMXWebTrafficViewController(this, savedInstanceState, ad, this,
							DependencyHolder.INSTANCE.getEventController(),
							ActivityDependencyHolder.INSTANCE.getWebView(this),
							ActivityDependencyHolder.INSTANCE.getHandler(),
							ActivityDependencyHolder.INSTANCE.getOfferJSInterface(),
							ActivityDependencyHolder.INSTANCE.getWebViewClient(),
							DependencyHolder.INSTANCE.getClientErrorController(),
							ActivityDependencyHolder.INSTANCE.getActivityResultListener(),
							placementId, catalogFrameParams, uiComponents);
				} else if (ad.type.equals("vast_video")) {
					controller = new HyprMXVastViewController(this, savedInstanceState, ad,
							DependencyHolder.INSTANCE.getEventController(),
							DependencyHolder.INSTANCE.getCacheManager(),
							ActivityDependencyHolder.INSTANCE.getHandler(), this,
							DependencyHolder.INSTANCE.getClientErrorController(),
							ActivityDependencyHolder.INSTANCE.getActivityResultListener(), 
							placementId, catalogFrameParams);
				} else if (ad.type.equals("mraid")) {
					HyprMXWebView hyprMXWebView;
					OfferJSInterface offerJSInterface;
					MraidJSInterface mraidJSInterface;
					
					// A web view preloaded for this placement is reused together with its own JS
					// interfaces. Otherwise a fresh web view is used with the holder's interfaces.
					hyprMXWebView = DependencyHolder.INSTANCE.getMraidPreloadManager().getMraidPreloadedWebView(placementId);
					
					if (hyprMXWebView != null ) {
						HyprMXLog.d("Displaying preloaded mraid offer.");
						// The static display type is set before construction and is also passed
						// into the constructor, so it reflects whichever MRAID offer was opened
						// last.
						HyprMXMraidViewController.mraidDisplayType = HyprMXMraidViewController.MraidDisplayType.PRELOADED_DISPLAYED;
								
						// The cast relies on the preload manager handing back
						// MraidPreloadedWebView instances.
						MraidPreloadedWebView preloadWebView = (MraidPreloadedWebView) hyprMXWebView;
						offerJSInterface = preloadWebView.getOfferJSInterface();
						mraidJSInterface = preloadWebView.getMraidJSInterface();
					} else {
						HyprMXLog.d("Displaying NON preloaded mraid offer.");
						
						HyprMXMraidViewController.mraidDisplayType = HyprMXMraidViewController.MraidDisplayType.NON_PRELOADED_DISPLAYED;
						
						hyprMXWebView = new HyprMXWebView(this);
						offerJSInterface = ActivityDependencyHolder.INSTANCE.getOfferJSInterface();
						mraidJSInterface = ActivityDependencyHolder.INSTANCE.getMraidJSInterface();
						
					}
					controller = new HyprMXMraidViewController(
							this, savedInstanceState,
							ad,
							this,
							hyprMXWebView,
							ActivityDependencyHolder.INSTANCE.getHandler(),
							offerJSInterface,
							mraidJSInterface,
							ActivityDependencyHolder.INSTANCE.getWebViewClient(),
							HyprMXMraidViewController.mraidDisplayType,
							DependencyHolder.INSTANCE.getClientErrorController(),
							ActivityDependencyHolder.INSTANCE.getActivityResultListener(),
							placementId, catalogFrameParams, uiComponents
					);
				} else {
					controller = new HyprMXOfferWebViewController(
							this, savedInstanceState,
							ad,
							this,
							ActivityDependencyHolder.INSTANCE.getWebView(this),
							ActivityDependencyHolder.INSTANCE.getHandler(),
							ActivityDependencyHolder.INSTANCE.getOfferJSInterface(),
							ActivityDependencyHolder.INSTANCE.getWebViewClient(),
							DependencyHolder.INSTANCE.getClientErrorController(),
							ActivityDependencyHolder.INSTANCE.getActivityResultListener(),
							placementId, catalogFrameParams,
							uiComponents
					);
				}
			} catch (IllegalStateException e) {
				// We check for this exception here and finish ourselves if it happens.
				ActivityDependencyHolder.INSTANCE.getActivityResultListener().onAdDismissed(false);
				// Any IllegalStateException thrown while building a controller is reported as a
				// dismissal with false. The return keeps setUpConnectivityMonitor from running
				// while controller is still null.
				finish();
				return;
			}
			
		}
		// Runs once after construction and before onResume, which needs whatever this step
		// prepares, such as the connectivity receiver in the offer web view controller.
		controller.setUpConnectivityMonitor();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (controller != null) {
			// The controller writes its state before super saves the bundle.
			controller.onSaveInstanceState(outState);
		}
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onResume() {
		HyprMXLog.d("onResume");
		// Resume forwards after super, while pause, stop and destroy forward before super, so the
		// controller is inside the window of the activity's lifecycle.
		super.onResume();
		if (controller != null) {
			controller.onResume();
		}
	}
	
	@Override
	protected void onPause() {
		HyprMXLog.d("onPause");
		if (controller != null) {
			controller.onPause();
		}
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		HyprMXLog.d("onStop");
		if (controller != null) {
			controller.onStop();
		}
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		HyprMXLog.d("onDestroy");
		if (controller != null) {
			controller.onDestroy();
		}
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// super is never called, so the default back behaviour of finishing the activity does not
		// happen; the controller alone decides what back does.
		if (controller != null) {
			controller.onBackPressed();
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_FULLSCREEN
							| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
			);
			// Only a gain of focus triggers the layout hook; losing focus does nothing here.
			if(controller != null) {
				controller.onWindowLayoutChanged();
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Shares the layout hook with focus gain, so the controller remeasures after rotation or
		// other config changes delivered to the activity.
		if (controller != null) {
			controller.onWindowLayoutChanged();
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
		// Only the first result is checked; an empty array, as from a cancelled request, counts as
		// denied.
		if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			controller.onPermissionGranted(requestCode);
		} else {
			controller.onPermissionDenied(requestCode);
		}
	}
	
	@Override
	public void onSetRequestedOrientation(int orientation) {
		// Called by the controller through the listener interface to change screen orientation.
		setRequestedOrientation(orientation);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, @NonNull Intent data) {
		if (controller != null) {
			// Results for requests started by the controller are passed back to it as they are.
			controller.onActivityResult(requestCode, resultCode, data);
		}
	}
}
