/*
 * Exercises the static bridge methods the engine calls, against a live activity and the recorded
 * outputs. Most tests start the app through Program.start, so AppActivityBase.instance is set and
 * the engine record begins empty. Each test checks what a call produced: the shadowed Android
 * services, the calls recorded by the analytics and review classes, or the lines Program.engine
 * returns. Work that the bridges post to the main looper is run with Program.idle before results
 * are read. The runner turns System.exit into a recorded property, and the last test nulls the
 * activity instance to check the fallback results of several bridges.
 */
package om;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.play.core.review.ReviewManager;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import main.AppActivityBase;
import main.EltenixManagerBase;
import main.GameAppBase;
import main.NativeCallBase;
import main.PlatformBase;
import main.SBPWebViewControllerBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(ExitRecordingRunner.class)
public class BridgeTest {
    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void facebookEventCarriesItsPairs() {
        Program.start();
        // Positions are taken relative to the list size before the call, so only the events logged
        // by this test are checked.
        int before = AppEventsLogger.getEventNames().size();
        // The parameter string is split on '+' into alternating keys and values:
        // "level+5+mode+hard" becomes level=5 and mode=hard.
        NativeCallBase.reportFacebookEvent("level_up", "level+5+mode+hard");
        assertEquals("level_up", AppEventsLogger.getEventNames().get(before));
        Bundle params = AppEventsLogger.getEventParams().get(before);
        assertEquals("5", params.getString("level"));
        assertEquals("hard", params.getString("mode"));

        // A string with an odd number of parts and an empty string both log nothing, so only the
        // first call above added an event.
        NativeCallBase.reportFacebookEvent("odd", "level+5+mode");
        NativeCallBase.reportFacebookEvent("empty", "");
        assertEquals(before + 1, AppEventsLogger.getEventNames().size());
    }

    @Test
    public void appsFlyerEventsAndUserId() {
        Program.start();
        AppsFlyerLib appsFlyer = AppsFlyerLib.getInstance();
        int before = appsFlyer.getEventNames().size();
        NativeCallBase.appsFlyerLogEvent("tutorial_done");
        // The amount is passed in millionths: 1990000 is reported as 1.99 for both price and
        // revenue, and the product and currency travel alongside it.
        NativeCallBase.appsFlyerWebBankPurchase("1990000", "gems_100", "RUB");
        NativeCallBase.appsFlyerSetUserId("player-9");

        assertEquals(List.of("tutorial_done", "af_purchase"), appsFlyer.getEventNames().subList(before, before + 2));
        Map<String, Object> purchase = appsFlyer.getEventValues().get(before + 1);
        assertEquals(1.99f, (Float) purchase.get("af_price"), 0.0001f);
        assertEquals(1.99f, (Float) purchase.get("af_revenue"), 0.0001f);
        assertEquals("player-9", appsFlyer.getCustomerId());
        // A non-numeric amount is not caught by the bridge, so it surfaces to the caller as
        // NumberFormatException.
        assertThrows(NumberFormatException.class, () -> NativeCallBase.appsFlyerWebBankPurchase("free", "x", "RUB"));
    }

    @Test
    public void pidIsSavedInTheActivitysPreferences() {
        AppActivity activity = Program.start();
        NativeCallBase.savePid("777");
        // The id lands in the activity's own preferences from getPreferences, not in a named
        // shared preferences file.
        assertEquals("777", activity.getPreferences(Context.MODE_PRIVATE).getString("PID", null));
    }

    @Test
    public void emailGoesToTheMailApp() {
        AppActivity activity = Program.start();
        // Until some activity handles SENDTO with the mailto scheme the bridge reports false;
        // registering one with a matching filter makes the intent resolvable.
        assertFalse(NativeCallBase.sendEmail("help@tower.ru", "Bug", "Text"));

        ComponentName mailApp = new ComponentName("com.example.mail", "com.example.mail.Compose");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mailto");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(mailApp);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(mailApp, filter);

        assertTrue(NativeCallBase.sendEmail("help@tower.ru", "Bug", "Text"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The address is percent-encoded inside the mailto URI, so '@' appears as %40, while
        // subject and body travel as extras.
        assertEquals("mailto:help%40tower.ru", mail.getData().toString());
        assertEquals("Bug", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Text", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rateRunsTheReviewFlowOrOpensRuStore() {
        AppActivity activity = Program.start();
        int before = ReviewManager.getLaunchedFlows().size();
        // On the default Google Play platform the in-app review flow is launched once the looper
        // runs, and no activity is started.
        NativeCallBase.rateMe();
        Program.idle();
        assertEquals(before + 1, ReviewManager.getLaunchedFlows().size());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Switching the platform field to RuStoreOtherBilling makes the same call open the RuStore
        // page by URL instead, leaving the review flow count unchanged.
        activity.platform = PlatformBase.Platform.RuStoreOtherBilling;
        NativeCallBase.rateMe();
        Program.idle();
        assertEquals(before + 1, ReviewManager.getLaunchedFlows().size());
        assertEquals("https://apps.rustore.ru/app/ru.zentevik.tower", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void storePageOpensAndTheGameCloses() {
        AppActivity activity = Program.start();
        // The market URI carries the package id, and the activity is finished right after the
        // store page is started.
        NativeCallBase.openStorePage();
        assertEquals("market://details?id=ru.zentevik.tower", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closeAppFinishesAndExits() {
        AppActivity activity = Program.start();
        // The property is cleared first so the check sees only the status written by this call
        // through the exit interceptor.
        System.clearProperty("program.exit");
        NativeCallBase.closeApp();
        assertTrue(activity.isFinishing());
        assertEquals("0", System.getProperty("program.exit"));
    }

    @Test
    public void deviceFacts() {
        Program.start();
        assertEquals(PlatformBase.Platform.GooglePlay.getValue(), NativeCallBase.getPlatformType());
        // The device string is manufacturer, then model, then device, in the shape "MANUFACTURER:
        // MODEL, DEVICE".
        assertEquals(Build.MANUFACTURER + ": " + Build.MODEL + ", " + Build.DEVICE, NativeCallBase.deviceString());
        assertEquals(Locale.getDefault().getCountry(), NativeCallBase.getCountryCode());
        long startMs = GameAppBase.instance().startTimeMS;
        assertTrue(startMs > 0);
        // The getter returns whole seconds: the stored millisecond start time divided by 1000 and
        // truncated to int.
        assertEquals((int) (startMs / 1000), GameAppBase.getStartTimeMS());
    }

    /**
     * xxhdpi means a density of 3, so the 96-pixel cutout is reported as 96 / 3 = 32 points.
     */
    @Config(qualifiers = "xxhdpi")
    @Test
    public void notchHeightFromTheDisplayCutout() {
        AppActivity activity = Program.start();
        DisplayCutout cutout = new DisplayCutout(Insets.of(0, 96, 0, 0), null, null, null, null);
        // The notch getters read the cutout delivered with these insets, so they must be
        // dispatched on the decor view before asking.
        activity.getWindow().getDecorView().dispatchApplyWindowInsets(
                new WindowInsets.Builder().setDisplayCutout(cutout).build());
        assertEquals(96, NativeCallBase.getNotchHeight());
        assertEquals(32, NativeCallBase.getNotchHeightInPoints());
    }

    @Test
    public void textIsCopiedToTheClipboard() {
        Program.start();
        // The text is placed as the first item of the primary clip.
        AppActivityBase.copyTextToClipboard("TOWER-CODE");
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("TOWER-CODE", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void pickedImageReachesTheEngineAndACanceledPickSendsNothing() {
        AppActivity activity = Program.start();
        Uri image = Uri.parse("content://media/external/images/1");
        shadowOf(app().getContentResolver()).registerInputStream(image, new ByteArrayInputStream(new byte[] {1, 2, 3}));

        NativeCallBase.selectFile();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("image/*", pick.intent.getType());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of(), Program.engine());

        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
        // The picked content is read through the content resolver and passed to onImageSelected as
        // Base64 text ending in a newline.
        assertEquals(List.of("native main.AppActivityBase.onImageSelected(AQID\n)"), Program.engine());

        // A stream that reports nothing available and hands out two bytes a read still arrives whole.
        shadowOf(app().getContentResolver()).registerInputStream(image, new ByteArrayInputStream(new byte[] {4, 5, 6, 7, 8}) {
            @Override public int available() { return 0; }
            @Override public int read(byte[] b, int off, int len) { return super.read(b, off, Math.min(len, 2)); }
        });
        // The stream reports zero available and gives at most two bytes per read, yet all five
        // bytes arrive in a single encoded value.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(List.of("native main.AppActivityBase.onImageSelected(BAUGBwg=\n)"), Program.engine());
    }

    @Test
    public void currencyAccrualReachesTheHookAmountFirst() {
        Program.start();
        List<String> received = new ArrayList<>();
        // Replacing the manager on the live activity lets the test capture the arguments that
        // reach the protected hook.
        AppActivityBase.instance.eltenixManager = new EltenixManagerBase() {
            @Override
            protected void doCurrencyAccrual(String currencyAmount, String currencyName, String accrualType, String accrualSource) {
                received.addAll(List.of(currencyAmount, currencyName, accrualType, accrualSource));
            }
        };
        // currencyAccrual takes the name first and the amount second, while the hook receives the
        // amount first.
        EltenixManagerBase.currencyAccrual("gems", "50", "earned", "quest");
        assertEquals(List.of("50", "gems", "earned", "quest"), received);
    }

    /**
     * Returns the topmost child of the frame that holds the GL surface if it is a WebView, else
     * null; the looper is idled first so posted view changes are applied.
     */
    private static WebView shownWebView(AppActivity activity) {
        Program.idle();
        FrameLayout frame = (FrameLayout) activity.getGLSurfaceView().getParent();
        View top = frame.getChildAt(frame.getChildCount() - 1);
        return top instanceof WebView ? (WebView) top : null;
    }

    @Test
    public void sbpWidgetShowsOnceAndBackClosesIt() {
        AppActivity activity = Program.start();
        NativeCallBase.showSBPWidget("https://qr.nspk.ru/pay");
        WebView web = shownWebView(activity);
        // The widget WebView loads exactly the URL it was shown with.
        assertEquals("https://qr.nspk.ru/pay", shadowOf(web).getLastLoadedUrl());

        SBPWebViewControllerBase.showSbpWidget("https://qr.nspk.ru/other");
        // A second show while a widget is visible keeps the same WebView and adds no view, so the
        // frame still has two children.
        assertEquals(web, shownWebView(activity));
        assertEquals(2, ((FrameLayout) web.getParent()).getChildCount());

        // The key listener is read by reflection from View's internal listener holder, since View
        // offers no getter for it.
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(web, "mListenerInfo"), "mOnKeyListener");
        // A back key release removes the widget, so the top child of the frame is no longer a
        // WebView.
        keys.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertNull(shownWebView(activity));
    }

    @Test
    public void sbpLinksGoToAnOutsideAppOrToast() {
        AppActivity activity = Program.start();
        NativeCallBase.showSBPWidget("https://qr.nspk.ru/pay");
        WebView web = shownWebView(activity);
        // A request for a bank-scheme link in the main frame, made with a gesture, as a payment
        // page would issue it.
        WebResourceRequest bankLink = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("bank100000000111://qr.nspk.ru/pay"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        // The client takes over non-web links and starts a view intent carrying the same URI.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, bankLink));
        assertEquals("bank100000000111://qr.nspk.ru/pay", shadowOf(activity).getNextStartedActivity().getDataString());

        // With activity checks on, the same intent has no handler, and the client answers with a
        // toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, bankLink);
        assertEquals("Приложение не поддерживает переход", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hiddenKeyboardIsReportedOnce() {
        AppActivity activity = Program.start();
        View root = activity.getWindow().getDecorView();
        int width = root.getWidth(), height = root.getHeight();
        // Runs one global layout pass on the GL view's tree, which is where the keyboard listener
        // is attached.
        Runnable layout = () -> activity.getGLSurfaceView().getViewTreeObserver().dispatchOnGlobalLayout();

        layout.run();
        // The root is laid out 800 pixels taller and then back to its size, each change followed
        // by a layout pass; only one keyboardState("false") results, and the extra pass at
        // unchanged size adds no second report.
        root.layout(0, 0, width, height + 800);
        layout.run();
        root.layout(0, 0, width, height);
        layout.run();
        layout.run();
        assertEquals(List.of("eval cc.keyboardState(\"false\")"), Program.engine());
    }

    @Test
    public void scriptCallsEscapeTheirJson() {
        // The map becomes JSON, and that JSON is escaped again as a quoted script string, so each
        // quote and backslash in the value gains another level of backslashes.
        NativeCallBase.callTSObj("onData", Map.of("name", "say \"hi\" \\o/"));
        NativeCallBase.callTSBool("onFlag", true);
        assertEquals(List.of("eval cc.onData(\"{\\\"name\\\":\\\"say \\\\\\\"hi\\\\\\\" \\\\\\\\o/\\\"}\")",
                "eval cc.onFlag(\"true\")"), Program.engine());
    }

    @Test
    public void installReferrerIsStored() {
        // pid comes after utm_source and replaces it as the stored utm_source and media source;
        // the trailing part without '=' does not disturb the other keys.
        String referrer = "utm_source=google&utm_campaign=spring&utm_medium=cpc&pid=partner&junk";
        // The broadcast is limited to this package and is delivered once the main looper idles.
        app().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(app().getPackageName()).putExtra("referrer", referrer));
        Program.idle();
        SharedPreferences media = app().getSharedPreferences("APP_MEDIA_SOURCE", Context.MODE_PRIVATE);
        assertEquals("partner", media.getString("utm_source", null));
        assertEquals("spring", media.getString("utm_campaign", null));
        assertEquals("cpc", media.getString("utm_medium", null));
        SharedPreferences stored = app().getSharedPreferences("APP_STORED_REFERRER", Context.MODE_PRIVATE);
        assertEquals(referrer, stored.getString("referrer", null));
        assertEquals("partner", stored.getString("media_source", null));
    }

    @Test
    public void withoutActivityBridgesFallBack() {
        Program.start();
        // With no activity instance, none of these calls reaches the engine or throws.
        AppActivityBase.instance = null;
        NativeCallBase.reportFacebookEvent("e", "a+b");
        NativeCallBase.rateMe();
        NativeCallBase.selectFile();
        assertEquals(PlatformBase.Platform.None.getValue(), NativeCallBase.getPlatformType());
        // sendEmail reports true without an activity, the platform falls back to None, and token
        // and pending notification fall back to empty strings.
        assertTrue(NativeCallBase.sendEmail("a@b.c", "s", "t"));
        assertEquals("", NativeCallBase.getToken());
        assertEquals("", NativeCallBase.getPendingNotification());
        assertEquals(List.of(), Program.engine());
    }
}
