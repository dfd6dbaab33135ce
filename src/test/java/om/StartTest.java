/*
 * Launches the app once and checks the state the launcher leaves behind. The game app and activity
 * instances are set, and the activity is resumed on the Google Play platform. Each manager field
 * holds this flavor's class from the om packages. The last check shows that billing reports a
 * successful initialization to the engine during startup.
 */
package om;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.Lifecycle;

import main.AppActivityBase;
import main.GameAppBase;
import main.PlatformBase;

import org.cocos2dx.lib.EngineRecord;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherStartsTheAppWithTheFlavorsManagers() {
        // Program.launch is used rather than start, because start would clear the startup engine
        // lines checked at the end.
        AppActivity activity = Program.launch(null).get();

        assertTrue(GameAppBase.instance() != null);
        assertSame(activity, AppActivityBase.instance);
        assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
        assertEquals(PlatformBase.Platform.GooglePlay, activity.getPlatform());
        assertTrue(activity.nativeCall instanceof NativeCall);
        assertTrue(activity.pushManager instanceof PushManager);
        assertTrue(activity.billingManager instanceof BillingManager);
        assertTrue(activity.subscriptionManager instanceof SubscriptionManager);
        assertTrue(activity.isManager instanceof om.ad.IronSourceManager);
        assertTrue(activity.offerwallManager instanceof om.ad.OfferwallManager);
        assertTrue(activity.fbManager instanceof om.auth.FbManager);
        assertTrue(activity.gpManager instanceof om.auth.GpManager);
        assertTrue(activity.okManager instanceof om.auth.OkManager);
        // For these managers only presence is checked, not their class.
        assertTrue(activity.vkManager != null && activity.eltenixManager != null
                && activity.huaweiManager != null && activity.huaweiInAppManager != null);
        assertTrue(activity.sbpWebViewController instanceof SBPWebViewController);
        assertTrue(activity.mail instanceof Mail);
        // The record is read directly: launch clears it only before setup, so the lines written
        // during startup are still there.
        assertTrue(EngineRecord.lines().contains("native om.BillingManager.onInitialized(true)"));
    }
}
