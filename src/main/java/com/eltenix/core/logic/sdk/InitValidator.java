/*
 * Checks init arguments. It returns false, logging the reason, if the context is null or either
 * key is null or empty. It also returns false, without logging, if the config is already
 * initialized.
 */
package com.eltenix.core.logic.sdk;

import android.content.Context;
import android.util.Log;

public class InitValidator {
	
	
	public boolean validate(Context context, String appKey, String secretKey, SDKConfig clientConfig) {
		
		if (clientConfig != null && clientConfig.isInitialized()) {				
			return false;
		}
		
		if (context == null) {

			Log.e("AnalyticsSdk", "Context is null");

			return false;
		}

		if (appKey == null || appKey.equals("")) {
			Log.e("AnalyticsSdk", "Application key is null or empty");
			return false;
		}

		if (secretKey == null || secretKey.equals("")) {
			Log.e("AnalyticsSdk", "Secret key is null or empty");
			return false;
		}
		
		return true;
	}
}
