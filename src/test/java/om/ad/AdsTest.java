/*
 * Tests drive the IronSource and offerwall bridges through their static entry points and fire SDK
 * callbacks straight into the activity's managers, which they reach by casting the fields of
 * AppActivityBase.instance to the om classes. Each Program.engine() call returns only the engine
 * lines recorded since the previous call, so a bare call clears the record before the step under
 * test. Program.start runs first in every test because ads() and offerwall() read the activity it
 * leaves in AppActivityBase.instance.
 */
package om.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ironsource.mediationsdk.OfferwallUser;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;

import java.util.List;

import main.AppActivityBase;
import main.ad.IronSourceManagerBase;
import main.ad.OfferwallManagerBase;

import om.Program;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Left open so each assertion appends the code, the message and the closing parenthesis; an
     * empty message records as "0, )".
     */
    private static final String REPORT = "native main.ad.IronSourceManagerBase.onReport(";
    private static final String AVAILABLE = "native main.ad.IronSourceManagerBase.onAvailableChange()";

    /**
     * The cast lets tests call the SDK listener methods, such as onAdOpened, directly; it fails
     * with a NullPointerException if no activity is set.
     */
    private static IronSourceManager ads() {
        return (IronSourceManager) AppActivityBase.instance.isManager;
    }

    private static OfferwallManager offerwall() {
        return (OfferwallManager) AppActivityBase.instance.offerwallManager;
    }

    @Test
    public void rewardedVideoOpensRewardsAndCloses() {
        Program.start();
        IronSourceManagerBase.configure();
        assertEquals(List.of(AVAILABLE), Program.engine());
        assertTrue(IronSourceManagerBase.isAvailable());

        IronSourceManagerBase.play("MainMenu");
        // A rewarded show reports codes 0, 3 and 4 in this order and ends with no ad in activity,
        // so here the whole show finishes inside play.
        assertEquals(List.of(REPORT + "0, )", REPORT + "3, )", REPORT + "4, )"), Program.engine());
        assertFalse(IronSourceManagerBase.inActivity());

        // Losing the ad clears availability and signals the engine once more with the same bare
        // onAvailableChange line.
        ads().onAdUnavailable();
        assertFalse(IronSourceManagerBase.isAvailable());
        assertEquals(List.of(AVAILABLE), Program.engine());
    }

    @Test
    public void noSecondShowWhileAnAdIsOpen() {
        Program.start();
        IronSourceManagerBase.configure();
        // Clears the AVAILABLE line left by configure, so the empty list at the end covers only
        // the show attempts.
        Program.engine();
        // An opened ad marks the bridge in activity; while it is, neither play nor
        // playInterstitial reaches the engine.
        ads().onAdOpened(new AdInfo("rewarded_video"));
        assertTrue(IronSourceManagerBase.inActivity());
        Program.engine();

        IronSourceManagerBase.play("MainMenu");
        IronSourceManagerBase.tryLoadInterstitial();
        Program.engine();
        IronSourceManagerBase.playInterstitial();
        assertEquals(List.of(), Program.engine());
    }

    @Test
    public void showFailureIsReportedAndLogged() {
        Program.start();
        // A null AdInfo is accepted; the report text is built from the error's code and message,
        // and the log line carries the tag "Rewarded video show".
        ads().onAdShowFailed(new IronSourceError(509, "No ads to show"), null);
        assertEquals(List.of(REPORT + "5, Error code: 509. Error message: No ads to show)",
                "native main.ad.IronSourceManagerBase.onLog(Rewarded video show, No ads to show, 509)"), Program.engine());
    }

    @Test
    public void interstitialIsShownAndTheNextOneLoaded() {
        Program.start();
        IronSourceManagerBase.configure();
        IronSourceManagerBase.tryLoadInterstitial();
        Program.engine();
        assertTrue(IronSourceManagerBase.interstitialIsAvailable());

        IronSourceManagerBase.playInterstitial();
        // An interstitial show reports 0, 7 and 4, and another interstitial is available again
        // right after it.
        assertEquals(List.of(REPORT + "0, )", REPORT + "7, )", REPORT + "4, )"), Program.engine());
        assertTrue(IronSourceManagerBase.interstitialIsAvailable());

        // While the interstitial is on screen it is not reported closed and blocks other shows.
        AdInfo interstitial = new AdInfo("interstitial");
        ads().onAdOpened(interstitial);
        ads().onAdShowSucceeded(interstitial);
        assertTrue(IronSourceManagerBase.inActivity());
        // Between opened and closed only code 0 arrives; codes 7 and 4 wait for onAdClosed.
        assertEquals(List.of(REPORT + "0, )"), Program.engine());
        ads().onAdClosed(interstitial);
        assertFalse(IronSourceManagerBase.inActivity());
        assertEquals(List.of(REPORT + "7, )", REPORT + "4, )"), Program.engine());
    }

    @Test
    public void interstitialLoadFailureIsReported() {
        Program.start();
        // A load failure is reported with code 5, as a show failure is; only the first recorded
        // line is checked.
        ads().onAdLoadFailed(new IronSourceError(508, "Init failed"));
        assertEquals(REPORT + "5, Error code: 508. Error message: Init failed)", Program.engine().get(0));
    }

    @Test
    public void offerwallShowsAndCreditsReachTheScript() {
        Program.start();
        OfferwallManagerBase.configure("player-1", "42");
        Program.engine();
        assertTrue(OfferwallManagerBase.isAvailable());

        // Two rounds prove the offerwall can be reopened after it closes. runOneTask runs just the
        // posted show, so isActive is seen true before Program.idle lets it close.
        for (int show = 0; show < 2; show++) {
            OfferwallManagerBase.showOfferwall();
            shadowOf(Looper.getMainLooper()).runOneTask();
            assertTrue(OfferwallManagerBase.isActive());
            Program.idle();
            assertFalse(OfferwallManagerBase.isActive());
        }

        // The five credits are set on OfferwallUser; rewardOfferwall then sends two script evals,
        // with credits, total and the flag all passed as quoted strings.
        OfferwallUser.completeOffers(5);
        OfferwallManagerBase.rewardOfferwall();
        assertEquals(List.of("eval cc.logEventOfferWall('ActivityShown', 'try add credits: 5 total: 5')",
                "eval cc.getOfferwallReward('5', '5', 'true')"), Program.engine());
    }

    @Test
    public void anotherPidBlocksTheOfferwallForGood() {
        Program.start();
        // A non-numeric second argument throws, and the failed call does not block the valid
        // configure that follows.
        assertThrows(NumberFormatException.class, () -> OfferwallManagerBase.configure("player-1", "abc"));
        OfferwallManagerBase.configure("player-1", "42");
        Program.engine();
        assertTrue(OfferwallManagerBase.isAvailable());

        // A different first argument after a successful configure logs FailShow, and from then on
        // the offerwall is unavailable and showOfferwall does nothing.
        OfferwallManagerBase.configure("player-2", "43");
        assertEquals(List.of("eval cc.logEventOfferWall('FailShow', 'Change auth. OfferWall block')"), Program.engine());
        assertFalse(OfferwallManagerBase.isAvailable());
        OfferwallManagerBase.showOfferwall();
        Program.engine();
        assertFalse(OfferwallManagerBase.isActive());
    }

    @Test
    public void offerwallFailuresAreEscapedForTheScript() {
        Program.start();
        // The message holds a quote, a backslash and a newline; the expected eval escapes each
        // with a backslash so the single-quoted script string stays whole.
        offerwall().onOfferwallShowFailed(new IronSourceError(7, "it's a \\ path\nnext"));
        assertEquals(List.of("eval cc.logEventOfferWall('FailShow', 'Error code show failed: 7. Error message: it\\'s a \\\\ path\\nnext')"),
                Program.engine());
    }

    @Test
    public void withoutActivityBridgesDoNothing() {
        Program.start();
        // With no activity, every query returns false, every call does nothing, and nothing
        // reaches the engine.
        AppActivityBase.instance = null;
        IronSourceManagerBase.configure();
        IronSourceManagerBase.play("MainMenu");
        OfferwallManagerBase.showOfferwall();
        assertFalse(IronSourceManagerBase.isAvailable() || IronSourceManagerBase.interstitialIsAvailable()
                || IronSourceManagerBase.inActivity() || OfferwallManagerBase.isAvailable() || OfferwallManagerBase.isActive());
        assertEquals(List.of(), Program.engine());
    }
}
