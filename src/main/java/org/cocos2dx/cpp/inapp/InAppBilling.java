/*
 * Connects OpenIAB in-app billing to native code. bind sets up the helper asynchronously.
 * queryProductInfo fetches details for a '#'-separated SKU list, filters them through native hide
 * and currency rules, and returns them as one '#'-joined string. Owned purchases, and each
 * purchase finished through purchase, go to provideContent, which holds the purchase in
 * currentPurchase while native code verifies it. verificationFinished then consumes it, reports
 * tracking and success, and clears the slot. Only one purchase is in work at a time, guarded by
 * the class lock, and every native callback is handed off through AppActivity.RunInGL.
 */
package org.cocos2dx.cpp.inapp;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.util.Log;

import com.appsflyer.AppsFlyerInAppPurchaseValidatorListener;
import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.GameApp;
import org.json.JSONException;
import org.json.JSONObject;
import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;

public final class InAppBilling {

	private static final String TAG = "InAppBilling";
	private static OpenIabHelper helper;

	
	/**
	 * Request code given to launchPurchaseFlow; onActivityResult passes results to the helper,
	 * which matches them against this code.
	 */
	private static final int RC_REQUEST = 10001;

	/**
	 * Set only by the setup callback, so available() stays false between bind and a successful
	 * setup.
	 */
	private static boolean isHelperSetup = false;

	/**
	 * Replaced by each successful product query; provideContent fails any purchase whose SKU is
	 * missing here, including every purchase made before a query has completed.
	 */
	private static Map<String, SkuDetails> productDetails = new HashMap<String, SkuDetails>();

	/**
	 * Last SKU list from queryProductInfo, reused by checkUnprovided.
	 */
	private static String[] productIdsFromServer;

	/**
	 * Non-null while a purchase is being verified and consumed; prevPurchase keeps the purchase it
	 * replaced.
	 */
	private static Purchase currentPurchase = null;
    private static Purchase prevPurchase = null;


    /**
     * These getters return "" or 0 for a null purchase, because both slots can be null when the
     * validation failure callback runs.
     */
    private static String getProductIdFrom(Purchase purchase) {
        return purchase == null ? "" : purchase.getSku();
    }

    private static String getOrderIdFrom(Purchase purchase) {
        return purchase == null ? "" : purchase.getOrderId();
    }

    private static long getPurchaseTimeFrom(Purchase purchase) {
        return purchase == null ? 0 : purchase.getPurchaseTime();
    }

	private static void init() {
        // Registered at the end of every bind, so each bind adds a registration.
        AppsFlyerLib.getInstance().registerValidatorListener(AppActivity.getContext(), new AppsFlyerInAppPurchaseValidatorListener() {
            @Override
            public void onValidateInApp() {
                Log.d("AppsFlyer_4.8.19", "onValidateInApp success");
            }

            @Override
            public void onValidateInAppFailure(String s) {
                Log.d("AppsFlyer_4.8.19", "onValidateInAppFailure called " + s);
                // prevPurchase is checked first because the consume callback calls
                // appsFlayerTracking and then setPaymentInWork(null), which moves the tracked
                // purchase into prevPurchase.
                String productId = prevPurchase != null ? getProductIdFrom(prevPurchase) : getProductIdFrom(currentPurchase);
                String orderId = prevPurchase != null ? getOrderIdFrom(prevPurchase) : getOrderIdFrom(currentPurchase);
                long purchaseTime = prevPurchase != null ? getPurchaseTimeFrom(prevPurchase) : getPurchaseTimeFrom(currentPurchase);
                GL_nativeLogErrorApsflyer(productId, orderId, purchaseTime, s);
            }
        });
	};

	private static boolean paymentInWork(){
		synchronized (InAppBilling.class) { 
			return currentPurchase != null;
		}
	}

	/**
	 * Shifts the current purchase into prevPurchase under the class lock; passing null ends the
	 * payment in work.
	 */
	private static void setPaymentInWork(Purchase purchase) {
        if(purchase == null){
            Log.d(TAG, "[InAppPurchaseManager] set payment to null"); 
        } else {
            Log.d(TAG, "[InAppPurchaseManager] set not null payment" );
        }

		synchronized (InAppBilling.class) {
            prevPurchase = currentPurchase;
			currentPurchase = purchase;
		}
	}
	
	private static boolean available() {
		if (helper == null) return false;
		if (!isHelperSetup) return false;
		return true;
	}

	/**
	 * Returns false, meaning not handled, until the helper is set up; otherwise the helper decides
	 * whether the result is its own.
	 */
	public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!available()) return false;
		Log.d(TAG, "onActivityResult() requestCode: " + requestCode 
				+ " resultCode: " + resultCode 
				+ " data: " + data);
	    return helper.handleActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Re-queries inventory for the last SKU list only to pick up owned purchases; it is skipped
	 * while a payment is in work and does not touch product details.
	 */
	private static void checkUnprovided() {
		AppActivity.instance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!available()) return;
				if (paymentInWork()) return;
				if (productIdsFromServer == null) return;
				if (productIdsFromServer.length == 0) return;
		
				helper.queryInventoryAsync(true,
								Arrays.asList(productIdsFromServer),
								queryInventoryFinishedUnprovidedListener);
			}
		});	
	};
	
	/**
	 * Only the Google Play store is allowed; startSetup finishes asynchronously, so calls before
	 * its callback see available() as false.
	 */
	public static void bind(Activity activity_)	{
		OpenIabHelper.Options.Builder builder = new OpenIabHelper.Options.Builder();
		builder.setVerifyMode(1);
		builder.addAvailableStoreNames("com.google.play");
		builder.setStoreSearchStrategy(1);
		helper = new OpenIabHelper(activity_, builder.build());
		OpenIabHelper.enableDebugLogging(false);
		Log.d(TAG, "Starting in-app billing setup.");
		helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) 
			{
				Log.d(TAG, "Setup finished. Result: " + result);
				isHelperSetup = result.isSuccess();
			}
		});
		init();
	}
	
	/**
	 * After this, every entry point that checks available() returns early until bind runs again.
	 */
	public static void unbind()	{
		if (helper != null) helper.dispose();
		helper = null;
		isHelperSetup = false;
	}
	
	/**
	 * Splits on '#': "a#b#c" gives three SKUs and "a##b" gives ["a", "", "b"]. "#" gives an empty
	 * array and stops here, while "" gives [""] and is still queried.
	 */
	public static void queryProductInfo(final String skus) {
		AppActivity.instance().runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
		    	if (!available()) return;
		    	
		    	productIdsFromServer = skus.split("#");
		    	
		    	if (productIdsFromServer.length == 0) return;
		    	Log.d(TAG, "Querying inventory: " + skus);
				helper.queryInventoryAsync(true, Arrays.asList(productIdsFromServer), queryInventoryFinishedListener);
		    }
		});	
	}

	/**
	 * Used by checkUnprovided; it only processes purchases and leaves productDetails unchanged.
	 */
	private static IabHelper.QueryInventoryFinishedListener queryInventoryFinishedUnprovidedListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
		{
			Log.d(TAG, "Query inventory finished. Result: " + result);

			if (result.isFailure()) return;
			
			processPurchases(inventory.getAllPurchases());
		}
	};

	private static IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
		{
			Log.d(TAG, "Query inventory finished. Result: " + result);

			if (result.isFailure()) return;

			// Must be stored before processPurchases runs, since provideContent looks purchases up
			// in this map.
			productDetails = inventory.getSkuMap();

			// Each product: sku#title#description#price#priceMicros#currency#
			String productInfos = "";

			for (Map.Entry<String, SkuDetails> entry : productDetails.entrySet()) {
				SkuDetails skuDetails = entry.getValue();

				long priceMicro = 0;
				String currencyCode = "";
                try {
                    // This local shadows the field; on a JSON error priceMicro stays 0 and
                    // currencyCode stays "", so the currency filters below are skipped.
                    JSONObject productDetails = new JSONObject(skuDetails.getJson());
                    priceMicro = productDetails.getLong("price_amount_micros");
					currencyCode  = productDetails.getString("price_currency_code");
                }
                catch (JSONException e) {
                    Log.d(TAG, "IAB error: " + e.getMessage());
                }

                // If native code returns true for this currency, the whole listener returns: no
                // product string is sent and no purchases are processed on this query.
                if(updateInAppCurrency(currencyCode)) {
                    return;
                }

				if(needHide(skuDetails.getSku()))
					continue;

            	// An enabled list keeps only listed currencies and a disabled list drops listed
            	// ones. Example: enabled "USD,EUR" with currency "RUB" skips the product, and its
            	// log shows 990000 micros as 0.99RUB.
            	if(!currencyCode.isEmpty())
				{
					String currenciesStr = getEnabledCurrencies(skuDetails.getSku());
					if(!currenciesStr.isEmpty())
					{
						List<String> currencies = Arrays.asList(currenciesStr.split(",")); 
						if(!currencies.contains(currencyCode))
						{
							Log.d(TAG, "unavailable product: " + (float)priceMicro / 1000000 + currencyCode);
							continue;
						}
					}
					currenciesStr = getDisabledCurrencies(skuDetails.getSku());
					if(!currenciesStr.isEmpty())
					{
						List<String> currencies = Arrays.asList(currenciesStr.split(",")); 
						if(currencies.contains(currencyCode))
						{
							Log.d(TAG, "unavailable product: " + (float)priceMicro / 1000000 + currencyCode);
							continue;
						}
					}
				}

				// Converts the description's HTML markup to plain text before it is packed.
				String description = Html.fromHtml(skuDetails.getDescription()).toString();

				// Each record ends with '#', giving six fields per product; the string stays empty
				// when no product passes the filters.
				productInfos += skuDetails.getSku() + '#' 
						+ skuDetails.getTitle() + '#'
						+ description + '#'
						+ skuDetails.getPrice() + '#'
						+ priceMicro + '#'
						+ currencyCode + '#';
			}

			Log.d(TAG, productInfos.length() > 0 ? "Query inventory " + productInfos : "Query inventory empty");

			GL_nativeSetProducts(productInfos);

			processPurchases(inventory.getAllPurchases());
		}
	};

	/**
	 * Only purchases in state 0 are provided. Once provideContent accepts one, the remaining
	 * purchases meet its in-work check, and each of them reports a failure.
	 */
	private static void processPurchases(List<Purchase> purchases) {
		if (purchases == null) return;

		if (paymentInWork()) return;

		for (Purchase purchase : purchases) {
			if (purchase.getPurchaseState() != 0) continue;

			provideContent(purchase);
		}
	}

	/**
	 * true only means the purchase flow was launched. The player id is sent as developer payload
	 * and checked again in provideContent.
	 */
	public static boolean purchase(final String sku) {
		if (!available() || paymentInWork()) return false;

		helper.launchPurchaseFlow(AppActivity.instance(), sku, RC_REQUEST, purchaseFinishedListener, getPlayerId());

		return true;
	}

	private static IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
		{
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			// On failure, no purchase is put in work, so only native code is told.
			if (result.isSuccess()) {
				provideContent(purchase);
			}
			else GL_nativePurchaseFailed();
		}
	};

	/**
	 * Rejects the purchase, in this order, when it is null or another is in work, when its payload
	 * is non-empty and differs from the player id, or when its SKU has no details. Each rejection
	 * reports a failure.
	 */
	private static void provideContent(final Purchase purchase) {
		if (purchase == null || paymentInWork()) {
			GL_nativePurchaseFailed();
			return;
		}

		if(!purchase.getDeveloperPayload().isEmpty() && !purchase.getDeveloperPayload().equals(getPlayerId())) { 
		    // payment from another player
		   Log.d(TAG, "[InAppPurchaseManager] payment from another player!");
		   GL_nativePurchaseFailed(); 
		   return; 
		} 

		SkuDetails skuDetails = productDetails.get(purchase.getSku());
		if(skuDetails == null)
		{
			GL_nativePurchaseFailed();
			return;
		}

		// Marked in work before verification is posted, so purchase() and processPurchases refuse
		// new work until verificationFinished clears it.
		setPaymentInWork(purchase);

		Log.d(TAG, "provideContent() start " + purchase.getSku());

		String signedData = purchase.getOriginalJson();
		String signature = purchase.getSignature();
		// The product JSON, the signed purchase JSON and the signature go to native code for
		// checking.
		GL_nativeVerify(skuDetails.getSku(), skuDetails.getJson(), signedData, signature);

		return;
	}

    /**
     * Runs only for the OM build type. Price micros are divided by one million, so 990000 becomes
     * "0.99".
     */
    private static void appsFlayerTracking(Purchase purchase){
        if (AppActivity.isBuildType(AppActivity.BuildType.OM) ) {
            SkuDetails skuDetails = productDetails.get(purchase.getSku());
            String signedData = purchase.getOriginalJson();
            String signature = purchase.getSignature();
            {
                String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
                try {
                    JSONObject productDetails = new JSONObject(skuDetails.getJson());
                    Long priceMicro = productDetails.getLong("price_amount_micros");
                    Float priceValue = priceMicro.floatValue() / 1000000;
                    String currency = productDetails.getString("price_currency_code");

                    AppsFlyerLib.getInstance().validateAndTrackInAppPurchase(AppActivity.getContext(), base64EncodedPublicKey, signature, signedData, priceValue.toString(), currency, null);
                } catch (JSONException e) {
                    Log.d(TAG, "AppsFlyer validation failed:\n");
                }
            }
        }
    }

	/**
	 * finished=false drops the purchase without consuming it. valid only controls
	 * GL_nativeTrackPurchase; success is reported whenever the consume succeeds.
	 */
	private static void verificationFinished(final boolean finished, final boolean valid) {
		AppActivity.instance().runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
		    	if (!finished) {
					setPaymentInWork(null);
					GL_nativePurchaseFailed();
		    		return;
		    	}
		    	
		    	if (!paymentInWork()) {
		    		Log.d(TAG, "[InAppPurchaseManager] verification finished, but no payment to consume!");
		    		GL_nativePurchaseFailed();
		    		return;
		    	}

		    	// Consumes currentPurchase, the one marked in provideContent, rather than a
		    	// purchase passed in.
		    	helper.consumeAsync(currentPurchase, new IabHelper.OnConsumeFinishedListener() {
					@Override
					public void onConsumeFinished(Purchase purchase, IabResult result) {
						if (result.isSuccess()) {

							Log.d(TAG, "[InAppPurchaseManager] verification finished, consume finished");

							appsFlayerTracking(purchase);

							String productId = purchase.getSku();
							String orderId = purchase.getOrderId();
							if(valid) {
								GL_nativeTrackPurchase(productId, orderId);
							}

							// Cleared before success is posted, so paymentInWork is already false
							// when the success callback runs.
							setPaymentInWork(null);

							GL_nativePurchaseSuccessful(productId, orderId);
						} else { 
							Log.d(TAG, "[InAppPurchaseManager] verification finished, but failed to consume!");
							// The slot is cleared on a failed consume too, so the purchase can be
							// found again by a later inventory query.
							setPaymentInWork(null);
							GL_nativePurchaseFailed();
						}
					}
				});
		    }
		});	
	};
	
	/**
	 * Returns false for the CH build type. For OM, it posts a payment event only when appName is
	 * "OKReferral"; for any other build type, it logs the purchase through the Facebook
	 * AppEventsLogger. An unknown currency code makes Currency.getInstance throw, which is caught
	 * and returns false.
	 */
	public static boolean trackPurchase(String orderId, String productId, double price, String currency, String appName) {
        if(AppActivity.isBuildType(AppActivity.BuildType.CH)){

            return false;
        }

		try {
			if (AppActivity.isBuildType(AppActivity.BuildType.OM)) {
				if(appName.equals("OKReferral")){
					GameApp.getOdnoklassnikiSC().PostPaymentEvent(orderId, (float)price, currency);
				}
			}
			if (!AppActivity.isBuildType(AppActivity.BuildType.OM)) {
				GameApp.getFacebookSC();
				AppEventsLogger logger = AppEventsLogger.newLogger(AppActivity.instance());
				logger.logPurchase(BigDecimal.valueOf(price), Currency.getInstance(currency));
			}

			return true;
		}
		catch(Exception ex) {
			return false;
		}
	}
	
	/**
	 * Each wrapper keeps its arguments in final locals and calls the native method inside
	 * AppActivity.RunInGL, not on the calling thread.
	 */
	private static void GL_nativeSetProducts(final String productInfos) {
		AppActivity.RunInGL(new Runnable() {
		    @Override
		    public void run() {
				InAppBilling.nativeSetProducts(productInfos);
		    };
		});
	}

	private static void GL_nativeVerify(final String productId, final String productDetails,
			final String receipt, final String signature) {
			AppActivity.RunInGL(new Runnable() {
			    @Override
			    public void run() {
			    	InAppBilling.nativeVerify(productId, productDetails, receipt, signature);
			    };
		});	
	}

	private static void GL_nativePurchaseSuccessful(final String productId, final String orderId) {
		AppActivity.RunInGL(new Runnable() {
		    @Override
		    public void run() {
				InAppBilling.nativePurchaseSuccessful(productId, orderId);
		    };
		});
	}

	private static void GL_nativePurchaseFailed() {
		AppActivity.RunInGL(new Runnable() {
		    @Override
		    public void run() {
				InAppBilling.nativePurchaseFailed();
		    };
		});
	}

	private static void GL_nativeTrackPurchase(final String productId, final String orderId) {
		AppActivity.RunInGL(new Runnable() {
		    @Override
		    public void run() {
				InAppBilling.nativeTrackPurchase(productId, orderId);
		    };
		});
	}

    private static void GL_nativeLogErrorApsflyer(final String productId, final String orderId, final long purchaseTime, final String errorInfo) {
        AppActivity.RunInGL(new Runnable() {
            @Override
            public void run() {
                // The native method takes errorInfo before purchaseTime, the reverse of this
                // wrapper's parameter order.
                InAppBilling.nativeLogErrorApsflyer(productId, orderId, errorInfo, purchaseTime);
            };
        });
    }

	/**
	 * The result is sent as developer payload and compared against it in provideContent.
	 */
	private native static String getPlayerId();

	private native static void nativeSetProducts(String productInfos);

	private native static boolean nativeVerify(String productId, String productDetails,
			String receipt, String signature);

	private native static void nativePurchaseSuccessful(String productId, String orderId);

	private native static void nativePurchaseFailed();

	private native static void nativeTrackPurchase(String productId, String orderId);

    private native static void nativeLogErrorApsflyer(String productId, String orderId, String errorInfo, long purchaseTime);

	/**
	 * needHide and the two currency lists are consulted for each product while the product string
	 * is built.
	 */
	private native static boolean needHide(String productId);

	private native static String getEnabledCurrencies(String productId);

	private native static String getDisabledCurrencies(String productId);

	/**
	 * true makes the product query listener return before sending products or processing
	 * purchases.
	 */
	private native static boolean updateInAppCurrency(String currency);
	
}
