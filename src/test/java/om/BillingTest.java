/*
 * Robolectric tests drive the om billing through the static BillingManagerBase bridges after
 * Program.start, make purchases with PaidPurchases, and compare the lists of native-call strings
 * that Program.engine returns. They cover the in-app path from details to consume, unknown SKUs,
 * failed and canceled updates, rejected unconsumed purchases, the subscription lifecycle, and
 * bridges with no activity or manager.
 */
package om;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PaidPurchases;

import java.util.List;

import main.AppActivityBase;
import main.BillingManagerBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private static final String INAPP = BillingClient.SkuType.INAPP;
    private static final String SUBS = BillingClient.SkuType.SUBS;

    /**
     * Casts to the om type to reach mBillingClient.
     */
    private static BillingManager inApp() {
        return (BillingManager) AppActivityBase.instance.billingManager;
    }

    private static SubscriptionManager subs() {
        return (SubscriptionManager) AppActivityBase.instance.subscriptionManager;
    }

    /**
     * One init with two ids gives one onProductRequestSuccess call whose details mention both
     * products.
     */
    @Test
    public void inAppPurchaseFromDetailsToConsume() throws Exception {
        Program.start();
        BillingManagerBase.init(new String[] {"gems_100", "gems_500"});
        List<String> details = Program.engine("onProductRequestSuccess");
        assertEquals(1, details.size());
        assertTrue(details.get(0).contains("\"productId\":\"gems_100\"") && details.get(0).contains("gems_500"));

        BillingManagerBase.purchase("gems_100", "order-1");
        // Purchasing without paying ends in onCanceled, the only om.BillingManager call recorded.
        assertEquals(List.of("native om.BillingManager.onCanceled()"), Program.engine("om.BillingManager"));

        // pay owns the purchase and calls onPurchasesUpdated, so onSuccess carries the token and
        // SKU.
        PaidPurchases.pay(inApp().mBillingClient, INAPP, "gems_100", "tok1");
        assertTrue(Program.engine().contains("native om.BillingManager.onSuccess(tok1, gems_100)"));

        BillingManagerBase.consume("gems_100", true);
        // After idling, the billing client owns nothing, so consumeAsync succeeded.
        Program.idle();
        assertTrue(PaidPurchases.owned(inApp().mBillingClient, INAPP).isEmpty());
    }

    @Test
    public void unknownSkuLaunchesNothing() {
        Program.start();
        BillingManagerBase.init(new String[] {"gems_100"});
        // The init reports are read and thrown away, so the assertion sees only what purchase
        // produced.
        Program.engine();
        BillingManagerBase.purchase("gems_999", "order-1");
        // gems_999 is not in mSkus, so no flow starts and the engine hears nothing.
        assertEquals(List.of(), Program.engine());
    }

    @Test
    public void failedAndCanceledUpdatesReachTheEngine() {
        Program.start();
        inApp().onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ERROR).build(), null);
        inApp().onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.USER_CANCELED).build(), null);
        // The ERROR code arrives as 6, and both outcomes reach the engine in the order they were
        // sent.
        assertEquals(List.of("native om.BillingManager.onFailure(6)", "native om.BillingManager.onCanceled()"), Program.engine());
    }

    @Test
    public void unconsumedPurchasesAreReportedAndARejectedOneIsNotConsumed() throws Exception {
        Program.start();
        BillingManagerBase.init(new String[] {"gems_100"});
        // Owned without calling the listener, so only the unconsumed check can find it.
        PaidPurchases.own(inApp().mBillingClient, INAPP, "gems_100", "tok2");
        Program.engine();

        BillingManagerBase.checkUnconsumedProducts();
        assertEquals(List.of("native om.BillingManager.onSuccess(tok2, gems_100)"), Program.engine());

        // The rejection empties mPurchases, so the consume that follows finds nothing and the
        // purchase stays owned.
        BillingManagerBase.onVerifyFail();
        BillingManagerBase.consume("gems_100", false);
        Program.idle();
        assertEquals(1, PaidPurchases.owned(inApp().mBillingClient, INAPP).size());
    }

    @Test
    public void subscriptionIsActiveOnlyOnceAcknowledged() throws Exception {
        Program.start();
        BillingManagerBase.initSub(new String[] {"vip"});
        assertEquals(1, Program.engine("om.SubscriptionManager.onProductRequestSuccess").size());

        BillingManagerBase.subscribe("vip");
        // Blocked while the subscription flow is open; the payment ends the block.
        assertTrue(BillingManagerBase.blockedByNative());
        PaidPurchases.pay(subs().mBillingClient, SUBS, "vip", "sub1");
        assertFalse(BillingManagerBase.blockedByNative());
        assertTrue(Program.engine().contains("native om.SubscriptionManager.onSuccess(sub1, vip)"));
        // A paid but unacknowledged subscription does not count as active yet.
        assertFalse(BillingManagerBase.checkActiveSub());

        BillingManagerBase.consumeSub("vip");
        Program.engine();
        BillingManagerBase.checkUnconsumedSubs();
        // Once consumeSub has acknowledged it, the unconsumed check does not report it again, and
        // it counts as active.
        assertEquals("acknowledged purchase is not reported again", List.of(), Program.engine());
        assertTrue(BillingManagerBase.checkActiveSub());
    }

    @Test
    public void unpaidSubscriptionUnblocksAndCancels() {
        Program.start();
        BillingManagerBase.initSub(new String[] {"vip"});
        Program.engine();
        BillingManagerBase.subscribe("vip");
        assertTrue(BillingManagerBase.blockedByNative());
        // Subscribing without paying reports onCanceled and lifts the block.
        assertTrue(Program.engine().contains("native om.SubscriptionManager.onCanceled()"));
        assertFalse(BillingManagerBase.blockedByNative());
        assertFalse(BillingManagerBase.checkActiveSub());
    }

    @Test
    public void withoutActivityOrManagerBridgesDoNothing() {
        AppActivity activity = Program.start();
        // With no subscription manager, both subscription queries return false.
        activity.subscriptionManager = null;
        assertFalse(BillingManagerBase.blockedByNative());
        assertFalse(BillingManagerBase.checkActiveSub());

        // With no activity, every bridge call returns without any engine call.
        AppActivityBase.instance = null;
        BillingManagerBase.init(new String[] {"gems_100"});
        BillingManagerBase.purchase("gems_100", "o");
        BillingManagerBase.onVerifyFailSub();
        assertFalse(BillingManagerBase.checkActiveSub());
        assertEquals(List.of(), Program.engine());
    }
}
