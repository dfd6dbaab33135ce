/*
 * onCreate runs the base setup first and then fills every manager field of AppActivityBase for
 * this flavor, so the static bridges find them once an instance exists. Push, billing, ads, social
 * login and the web-view controller all get flavor classes. The two overrides send web-view
 * requests to the static widget bridge and log events through AppEventsLogger.
 */
package om;

import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;

import main.AppActivityBase;
import main.EltenixManagerBase;
import main.HuaweiInAppManagerBase;
import main.HuaweiManagerBase;
import main.PlatformBase;
import main.SBPWebViewControllerBase;
import main.auth.VkManagerBase;

import om.ad.IronSourceManager;
import om.ad.OfferwallManager;
import om.auth.FbManager;
import om.auth.GpManager;
import om.auth.OkManager;

/**
 * The launcher activity of the om flavor: creates this flavor's managers and sets them going. The
 * flavor has no implementation of the analytics and Huawei bridges, so they get base instances.
 */
public class AppActivity extends AppActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Base setup must come first, since mFrameLayout, used below, is read after it.
        super.onCreate(savedInstanceState);

        // Value 1 is what the engine receives as the platform type.
        platform = PlatformBase.Platform.GooglePlay;
        nativeCall = new NativeCall();
        mail = new Mail();
        eltenixManager = new EltenixManagerBase();
        huaweiManager = new HuaweiManagerBase();
        huaweiInAppManager = new HuaweiInAppManagerBase();

        pushManager = new PushManager();
        // configure is called right after construction, before the other managers exist.
        pushManager.configure();

        // Its constructor starts the billing connection at once.
        billingManager = new BillingManager();
        subscriptionManager = new SubscriptionManager();

        isManager = new IronSourceManager();
        offerwallManager = new OfferwallManager();

        fbManager = new FbManager();
        gpManager = new GpManager();
        // onCreate returns the manager that is stored, so creation and setup happen in one
        // expression.
        okManager = new OkManager().onCreate();
        vkManager = new VkManagerBase();

        sbpWebViewController = new SBPWebViewController(this, mFrameLayout);
        // No reference is kept; the listener is built for its side effects.
        new KeyboardListener();
    }

    @Override
    public void triggerWebViewShow(String url) {
        SBPWebViewControllerBase.showSbpWidget(url);
    }

    @Override
    public void logEvent(String eventName, Bundle params) {
        // A new logger is created for each event.
        AppEventsLogger.newLogger(this).logEvent(eventName, params);
    }
}
