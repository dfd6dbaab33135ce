/*
 * called builds each line from Arrays.deepToString with its brackets cut off; for example,
 * onReport(0, "") records "native main.ad.IronSourceManagerBase.onReport(0, )", and a method with
 * no arguments records "()". The casts to Object keep a SKU array as one argument, so deepToString
 * prints its elements inside brackets. The AdSource shadows record under AdSource's own name, not
 * under the subclass that made the call.
 */
package org.cocos2dx.lib;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for the engine's native library: Robolectric shadows of the project's native methods
 * (listed in robolectric.properties), each recording its call with the arguments in EngineRecord.
 */
public class EngineNatives {
    static void called(Class<?> owner, String method, Object... args) {
        String list = Arrays.deepToString(args);
        EngineRecord.record("native " + owner.getName() + "." + method + "(" + list.substring(1, list.length() - 1) + ")");
    }

    @Implements(className = "main.AppActivityBase")
    public static class AppActivityBaseNatives extends ShadowActivity {
        @Implementation
        protected void onImageSelected(String imagePng) {
            called(main.AppActivityBase.class, "onImageSelected", imagePng);
        }
    }

    @Implements(main.NativeCallBase.class)
    public static class NativeCallBaseNatives {
        @Implementation
        protected static void forceUpdateToken() {
            called(main.NativeCallBase.class, "forceUpdateToken");
        }
    }

    @Implements(main.HuaweiManagerBase.class)
    public static class HuaweiManagerBaseNatives {
        @Implementation
        protected static void onLogin(boolean loggedIn, int res) {
            called(main.HuaweiManagerBase.class, "onLogin", loggedIn, res);
        }

        @Implementation
        protected static void onFailure(int res) {
            called(main.HuaweiManagerBase.class, "onFailure", res);
        }
    }

    @Implements(main.HuaweiInAppManagerBase.class)
    public static class HuaweiInAppManagerBaseNatives {
        @Implementation
        protected static void onSuccess(String inAppDataSignature, String inAppPurData, int res) {
            called(main.HuaweiInAppManagerBase.class, "onSuccess", inAppDataSignature, inAppPurData, res);
        }

        @Implementation
        protected static void onCanceled() {
            called(main.HuaweiInAppManagerBase.class, "onCanceled");
        }
    }

    @Implements(main.ad.AdSource.class)
    public static class AdSourceNatives {
        @Implementation
        protected static void onAvailableChange() {
            called(main.ad.AdSource.class, "onAvailableChange");
        }

        @Implementation
        protected static void onLog(String tag, String message, int code) {
            called(main.ad.AdSource.class, "onLog", tag, message, code);
        }

        @Implementation
        protected static void onReport(int code, String message) {
            called(main.ad.AdSource.class, "onReport", code, message);
        }
    }

    @Implements(main.ad.AppLovinManagerBase.class)
    public static class AppLovinManagerBaseNatives {
        @Implementation
        protected static void onAvailableChange() {
            called(main.ad.AppLovinManagerBase.class, "onAvailableChange");
        }

        @Implementation
        protected static void onLog(String tag, String id, int code) {
            called(main.ad.AppLovinManagerBase.class, "onLog", tag, id, code);
        }

        @Implementation
        protected static void onReport(int code, String message) {
            called(main.ad.AppLovinManagerBase.class, "onReport", code, message);
        }
    }

    @Implements(main.ad.IronSourceManagerBase.class)
    public static class IronSourceManagerBaseNatives {
        @Implementation
        protected static void onAvailableChange() {
            called(main.ad.IronSourceManagerBase.class, "onAvailableChange");
        }

        @Implementation
        protected static void onLog(String tag, String message, int code) {
            called(main.ad.IronSourceManagerBase.class, "onLog", tag, message, code);
        }

        @Implementation
        protected static void onReport(int code, String message) {
            called(main.ad.IronSourceManagerBase.class, "onReport", code, message);
        }
    }

    @Implements(main.auth.FbManagerBase.class)
    public static class FbManagerBaseNatives {
        @Implementation
        protected static void onLogin(boolean loggedIn, int res) {
            called(main.auth.FbManagerBase.class, "onLogin", loggedIn, res);
        }
    }

    @Implements(main.auth.GpManagerBase.class)
    public static class GpManagerBaseNatives {
        @Implementation
        protected static void onLogin(boolean loggedIn, int res) {
            called(main.auth.GpManagerBase.class, "onLogin", loggedIn, res);
        }
    }

    @Implements(main.auth.OkManagerBase.class)
    public static class OkManagerBaseNatives {
        @Implementation
        protected static void onLogin(boolean loggedIn, int res) {
            called(main.auth.OkManagerBase.class, "onLogin", loggedIn, res);
        }
    }

    @Implements(main.auth.VkManagerBase.class)
    public static class VkManagerBaseNatives {
        @Implementation
        protected static void onLogin(boolean loggedIn, int res) {
            called(main.auth.VkManagerBase.class, "onLogin", loggedIn, res);
        }
    }

    @Implements(om.BillingManager.class)
    public static class BillingManagerNatives {
        @Implementation
        protected static void onCanceled() {
            called(om.BillingManager.class, "onCanceled");
        }

        @Implementation
        protected static void onFailure(int code) {
            called(om.BillingManager.class, "onFailure", code);
        }

        @Implementation
        protected static void onSuccess(String purchaseToken, String sku) {
            called(om.BillingManager.class, "onSuccess", purchaseToken, sku);
        }

        @Implementation
        protected static void onInitialized(boolean succeed) {
            called(om.BillingManager.class, "onInitialized", succeed);
        }

        @Implementation
        protected static void onProductRequestSuccess(Object[] skuDetailsList) {
            called(om.BillingManager.class, "onProductRequestSuccess", (Object) skuDetailsList);
        }

        @Implementation
        protected static void onProductRequestFailure(int code) {
            called(om.BillingManager.class, "onProductRequestFailure", code);
        }
    }

    @Implements(om.SubscriptionManager.class)
    public static class SubscriptionManagerNatives {
        @Implementation
        protected static void onCanceled() {
            called(om.SubscriptionManager.class, "onCanceled");
        }

        @Implementation
        protected static void onFailure(int code) {
            called(om.SubscriptionManager.class, "onFailure", code);
        }

        @Implementation
        protected static void onSuccess(String purchaseToken, String sku) {
            called(om.SubscriptionManager.class, "onSuccess", purchaseToken, sku);
        }

        @Implementation
        protected static void onInitialized(boolean succeed) {
            called(om.SubscriptionManager.class, "onInitialized", succeed);
        }

        @Implementation
        protected static void onProductRequestSuccess(Object[] skuDetailsList) {
            called(om.SubscriptionManager.class, "onProductRequestSuccess", (Object) skuDetailsList);
        }

        @Implementation
        protected static void onProductRequestFailure(int code) {
            called(om.SubscriptionManager.class, "onProductRequestFailure", code);
        }
    }
}
