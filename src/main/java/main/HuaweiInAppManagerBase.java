/*
 * Static entry points route Huawei in-app purchase calls to the huaweiInAppManager of the live
 * AppActivityBase and drop them when no instance exists; that manager field must be set. The hooks
 * here are empty. Results go back to native code through onSuccess or onCanceled.
 */
package main;

import android.content.Intent;

import java.io.IOException;

import org.json.JSONException;

public class HuaweiInAppManagerBase {
    public static void init(String jsonSku)
    {
        if(AppActivityBase.instance!= null )
        {
            AppActivityBase.instance.huaweiInAppManager.doInit(jsonSku);
        }
    }

    public static void purchase(String productId)
    {
        if(AppActivityBase.instance!= null )
        {
            AppActivityBase.instance.huaweiInAppManager.doPurchase(productId);
        }
    }

    /**
     * Declares JSONException so that an overriding doConsume can pass it to the caller.
     */
    public static void consume(String productId) throws JSONException
    {
        if(AppActivityBase.instance!= null )
        {
            AppActivityBase.instance.huaweiInAppManager.doConsume(productId);
        }
    }

    public static void createPayRequest(String productId, String productName, String productDesc, String devPayload) {
        if(AppActivityBase.instance!= null )
        {
            AppActivityBase.instance.huaweiInAppManager.doCreatePayRequest(productId, productName, productDesc, devPayload);
        }
    }

    public static void checkUnconsumedProducts(){
        if(AppActivityBase.instance!= null )
        {
            AppActivityBase.instance.huaweiInAppManager.doCheckUnconsumedPurchases();
        }
    }

    protected void doCreatePayRequest(String productId, String productName, String productDesc, String devPayload) {
    }

    protected void doInit(String jsonSku)
    {
    }

    protected void doCheckUnconsumedPurchases(){}

    protected void doPurchase(String productId)
    {
    }

    protected void doConsume(String productId) throws JSONException
    {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) throws IOException, JSONException {
    }

    /**
     * Native callback that receives the purchase signature, the purchase data and a result code.
     */
    public native static void onSuccess(String inAppDataSignature, String InAppPurData, int res);
    public native static void onCanceled();
}
