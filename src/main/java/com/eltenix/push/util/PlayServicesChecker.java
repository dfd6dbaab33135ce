/*
 * Reports whether Google Play services can be used on this device, returning true only for
 * ConnectionResult.SUCCESS. Every other outcome logs and, if a listener is given, calls
 * onFailedToRegisteredForPushNotifications before returning false.
 */
package com.eltenix.push.util;

import android.content.Context;

import com.eltenix.core.utils.log.CoreLog;
import com.eltenix.push.PushListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class PlayServicesChecker {

    public static boolean checkPlayServices(Context context, PushListener pushListener) {
        try {
            GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
            int result = googleAPI.isGooglePlayServicesAvailable(context);
            if (result != ConnectionResult.SUCCESS) {
                // The logged text and the listener message both carry the numeric result code from
                // GoogleApiAvailability.
                CoreLog.i("ElteNix", "This device is not supported. Code: " + result);
                if(pushListener!=null){
                    pushListener.onFailedToRegisteredForPushNotifications("This device is not supported. Code: " + result);
                }
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            CoreLog.e("ElteNix", "Google play services not available");
            if(pushListener!=null){
                pushListener.onFailedToRegisteredForPushNotifications(e.getMessage());
            }
            return false;
        }catch (Error error){
            error.printStackTrace();
            if(pushListener!=null){
                pushListener.onFailedToRegisteredForPushNotifications(error.getMessage());
            }
            return false;
        }
    }
}
