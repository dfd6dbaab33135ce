/*
 * Adds network-loss tracking to the base web view controller for web offers.
 * setUpConnectivityMonitor builds a connectivity broadcast receiver. onResume registers it and
 * onPause unregisters it, and receiverRegistered keeps the two calls paired. The receiver only
 * ever sets networkLost to true when no connection is active. setUpConnectivityMonitor must run
 * before onResume, or there is no receiver to register.
 */
package com.hyprmx.android.sdk.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.hyprmx.android.sdk.analytics.ClientErrorControllerIf;
import com.hyprmx.android.sdk.api.data.Ad;
import com.hyprmx.android.sdk.api.data.UiComponents;
import com.hyprmx.android.sdk.presentation.ActivityResultListener;
import com.hyprmx.android.sdk.utility.HyprMXLog;
import com.hyprmx.android.sdk.utility.OfferJSInterface;
import com.hyprmx.android.sdk.utility.Utils;

/**
 * A class that encapsulates control flow for web offer viewing.
 *
 */
public class HyprMXOfferWebViewController extends HyprMXBaseWebViewController {
    
    @Nullable
    private IntentFilter connectivityIntentFilter;
    @Nullable
    private BroadcastReceiver connectivityReceiver;
    /**
     * Guards unregisterReceiver, because Android throws IllegalArgumentException when a receiver
     * that is not registered is unregistered.
     */
    private boolean receiverRegistered;
    
    HyprMXOfferWebViewController(
            @NonNull Activity activity,
            @Nullable Bundle savedInstanceState,
            @NonNull Ad ad,
            @NonNull ViewControllerListener viewControllerListener,
            @NonNull HyprMXWebView offerWebView,
            @NonNull OfferViewerHandler handler,
            @NonNull OfferJSInterface offerJSInterface,
            @NonNull HyprMXWebViewClient webViewClient,
            @NonNull ClientErrorControllerIf clientErrorController,
            @NonNull ActivityResultListener activityResultListener,
            long placementId,
            @NonNull String catalogFrameParams,
            @NonNull UiComponents uiComponents
    ) {
        super(activity, savedInstanceState, ad, viewControllerListener, offerWebView, handler,
                offerJSInterface, webViewClient, clientErrorController, activityResultListener,
                placementId, catalogFrameParams, uiComponents);
    }

    @Override
    void setUpConnectivityMonitor() {
        super.setUpConnectivityMonitor();
        // With a result pending or the offer completed, no receiver is created, so it stays null
        // and onResume registers nothing.
        if (pendingResult != null || offerCompleted) {
            return;
        }
        // The receiver listens for the framework's network connectivity change broadcast.
        connectivityIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                // Make sure we actually have an internet connection
                ConnectivityManager connectivityManager =
                        (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                // A network that is still connecting counts as connected, so only a missing or
                // fully down network sets the flag.
                boolean isConnectedToInternet = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
                if (!isConnectedToInternet){
                    HyprMXLog.d("No internet connection detected.");
                    // Nothing in this class sets networkLost back to false when the connection
                    // returns.
                    networkLost = true;
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.assertRunningOnMainThread();
        // offerCompleted is checked again because the offer can complete after setup, and a
        // completed offer no longer registers the receiver.
        if (connectivityReceiver == null || offerCompleted) {
            return;
        }
        receiverRegistered = true;
        activity.registerReceiver(connectivityReceiver, connectivityIntentFilter);
    }
    
    @Override
    protected void onPause() {
        Utils.assertRunningOnMainThread();
        // Unregisters only what onResume registered, so a pause with no receiver, or one after
        // completion, is a no-op.
        if (connectivityReceiver != null && receiverRegistered) {
            activity.unregisterReceiver(connectivityReceiver);
            receiverRegistered = false;
        }
        super.onPause();
    }
}
