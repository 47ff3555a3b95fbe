/*
 * Tests BillingManager under Robolectric against the stubbed BillingClient. Each test fills the
 * client's static catalog and owned lists and starts a PaymentServer, whose dealPays and payLogs
 * record the bodies that PaymentApi sends. Every callback is appended to events as a string, so
 * each test can assert the exact order of notices. Stub answers wait on the main looper until
 * idle() runs them, while server answers come from PaymentApi's threads, so await polls for them.
 */
package com.dropbox.mfsdk.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.dropbox.mfsdk.AppConfig;
import com.dropbox.mfsdk.PaymentApi;
import com.dropbox.mfsdk.net.PaymentCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import paymentserver.PaymentServer;
import studio.teltanix.shared.GameActivity;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    /**
     * Read once per class load; purchase times are set from it so that NOW and NOW minus three
     * days fall on either side of the two-day limit that purchaseOlderThanTwoDaysIsOnlyReported
     * checks.
     */
    private static final long NOW = System.currentTimeMillis();
    /**
     * 3 × 24 × 3600 × 1000 = 259,200,000 ms; the L makes the last multiply long.
     */
    private static final long THREE_DAYS = 3 * 24 * 3600 * 1000L;

    private final List<String> events = new ArrayList<>();
    private final BillingManager.BillingCallback callback = new BillingManager.BillingCallback() {
        @Override
        public void onBillingClientSetupFinished() {
            events.add("setup");
        }

        @Override
        public void onConsumeFinished(String token, int result) {
            events.add("consumed " + token + " " + result);
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            events.add("purchases " + purchases.stream().map(Purchase::getSku).collect(Collectors.toList()));
        }

        @Override
        public void onError(int code, String message) {
            events.add("error " + code + " " + message);
        }
    };
    private GameActivity activity;
    private PaymentServer server;

    @Before
    public void setUp() throws Exception {
        // The stub's lists are static and outlive a test, so each test empties them before adding
        // one inapp and one subs product.
        BillingClient.catalog.clear();
        BillingClient.owned.clear();
        BillingClient.catalog.add(new SkuDetails("{\"productId\":\"gems\",\"type\":\"inapp\",\"price\":\"$0.99\"}"));
        BillingClient.catalog.add(new SkuDetails("{\"productId\":\"vip\",\"type\":\"subs\",\"price\":\"$4.99\"}"));
        server = new PaymentServer();
        // PaymentApi reads serverUrl at request time, so each test's new server must be set here
        // before any delivery starts.
        AppConfig.serverUrl = server.url();
        AppConfig.price = "0.99";
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void own(String sku, String token, int state, long time, String payload, boolean acknowledged)
            throws Exception {
        // orderId becomes "GPA." plus the token, and developerPayload carries the order id that
        // the delivery tests expect as a fallback.
        Purchase purchase = new Purchase("{\"orderId\":\"GPA." + token + "\",\"productId\":\"" + sku
                + "\",\"purchaseTime\":" + time + ",\"purchaseState\":" + state + ",\"purchaseToken\":\"" + token
                + "\",\"developerPayload\":\"" + payload + "\",\"acknowledged\":" + acknowledged + "}", "signature");
        BillingClient.owned.add(purchase);
    }

    /**
     * Idles once so that events already holds "setup" and a "purchases [...]" entry before the
     * test acts.
     */
    private BillingManager started() {
        BillingManager manager = new BillingManager(activity);
        manager.setListener(callback);
        idle();
        return manager;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, as the server's answers come from other threads. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 polls with 10 ms sleeps, about five seconds; after that, assertTrue fails the
        // test if the condition still does not hold.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void setupFinishesThenOwnedPurchasesAreRestored() throws Exception {
        own("gems", "t1", Purchase.PurchaseState.PURCHASED, NOW, "order-1", false);
        BillingManager.getOrCreateInstance(activity).setListener(callback);
        idle();
        assertEquals(Arrays.asList("setup", "purchases [gems]"), events);
        await(() -> events.contains("consumed t1 0"));
    }

    @Test
    public void startPurchaseLooksUpOneTimeProductsThenSubscriptions() {
        BillingManager manager = started();
        manager.startPurchase("gems", "order-1");
        idle();
        manager.startPurchase("vip", "order-2");
        idle();
        manager.startPurchase("unknown", "order-3");
        idle();
        // Both known products end in the stub's USER_CANCELED (code 1). vip is found only as a
        // subscription, and "unknown" matches neither type, which gives code 5 with the asserted
        // message.
        assertEquals(Arrays.asList("setup", "purchases []", "error 1 No payment is taken here",
                "error 1 No payment is taken here", "error 5 item dose not exist"), events);
        assertEquals("order-2", PreferenceManager.getDefaultSharedPreferences(activity).getString("vip", null));
    }

    @Test
    public void ownedProductIsQueriedAgainAndDeliveredWithTheSavedOrderId() throws Exception {
        BillingManager manager = started();
        // Owned only after start, so the first query found nothing; the stub answers startPurchase
        // with ITEM_ALREADY_OWNED (7), and a second query is expected at index 2.
        own("gems", "t1", Purchase.PurchaseState.PURCHASED, NOW, "payload-1", false);
        manager.startPurchase("gems", "order-7");
        await(() -> events.contains("consumed t1 0"));
        assertEquals("purchases [gems]", events.get(2));
        // The delivery carries the order id given to startPurchase, not the purchase's payload.
        assertEquals("order-7", server.dealPays.get(0).getString("orderId"));
        assertTrue(server.payLogs.isEmpty());
    }

    @Test
    public void deliveryFallsBackToPayloadAndConsumesOnlyUnacknowledged() throws Exception {
        own("gems", "t1", Purchase.PurchaseState.PURCHASED, NOW, "payload-1", false);
        own("vip", "t2", Purchase.PurchaseState.PURCHASED, NOW, "payload-2", true);
        started();
        // Only t1 is consumed because t2 is already acknowledged, yet both are expected to be
        // delivered, each with its payload as the order id.
        await(() -> server.dealPays.size() == 2 && events.contains("consumed t1 0"));
        assertEquals(Arrays.asList("payload-1", "payload-2"),
                server.dealPays.stream().map(deal -> deal.getString("orderId")).sorted().collect(Collectors.toList()));
        assertEquals(Arrays.asList("setup", "purchases [gems, vip]", "consumed t1 0"), events);
    }

    @Test
    public void deliveryRefusedByServerIsReportedAndConsumed() throws Exception {
        // An empty payload leaves no order id; the server's refusal must be logged as "Deal pay
        // result is not ok", and the purchase is still consumed.
        own("gems", "t1", Purchase.PurchaseState.PURCHASED, NOW, "", false);
        started();
        await(() -> events.contains("consumed t1 0")
                && server.payLogs.stream().anyMatch(log -> "Deal pay result is not ok".equals(log.getString("errorMessage"))));
        assertEquals("", server.dealPays.get(0).getString("orderId"));
    }

    @Test
    public void purchaseOlderThanTwoDaysIsOnlyReported() throws Exception {
        // Three days back is past the two-day window, so there is no dealPay, and the log keeps
        // the original purchaseTime.
        own("gems", "t1", Purchase.PurchaseState.PURCHASED, NOW - THREE_DAYS, "order-1", false);
        started();
        await(() -> events.contains("consumed t1 0"));
        assertTrue(server.dealPays.isEmpty());
        assertEquals("GPNotify Time out", server.payLogs.get(0).getString("errorMessage"));
        assertEquals(NOW - THREE_DAYS, (long) server.payLogs.get(0).getLong("purchaseTime"));
    }

    @Test
    public void pendingPurchaseStartsThePurchaseFlowAgain() throws Exception {
        own("gems", "t1", Purchase.PurchaseState.PENDING, NOW, "order-9", false);
        started();
        // A pending purchase is expected to relaunch the flow, which the stub answers with code 1,
        // and its payload is saved under the product id.
        assertEquals(Arrays.asList("setup", "purchases [gems]", "error 1 No payment is taken here"), events);
        assertEquals("order-9", PreferenceManager.getDefaultSharedPreferences(activity).getString("gems", null));
        assertTrue(server.dealPays.isEmpty());
    }

    @Test
    public void consumeForwardsResultAndSkipsATokenScheduledTwice() throws Exception {
        BillingManager manager = started();
        own("gems", "t1", Purchase.PurchaseState.PURCHASED, NOW, "", false);
        // Owned after setup, so nothing else consumes t1. The repeated token must give no second
        // event, and t9, never owned, gets ITEM_NOT_OWNED (8).
        manager.consume(ConsumeParams.newBuilder().setPurchaseToken("t1").build());
        manager.consume(ConsumeParams.newBuilder().setPurchaseToken("t1").build());
        manager.consume(ConsumeParams.newBuilder().setPurchaseToken("t9").build());
        idle();
        assertEquals(Arrays.asList("setup", "purchases []", "consumed t1 0", "consumed t9 8"), events);
        assertTrue(BillingClient.owned.isEmpty());
    }

    @Test
    public void publicQueries() throws Exception {
        BillingManager manager = started();
        List<String> found = new ArrayList<>();
        // SUBS with both ids returns only vip, because the stub matches on type as well as id.
        manager.querySkuDetails(SkuType.SUBS, Arrays.asList("gems", "vip"), (result, details) -> {
            for (SkuDetails skuDetails : details) {
                found.add(skuDetails.getSku());
            }
        });
        own("vip", "t2", Purchase.PurchaseState.PENDING, NOW, "order-2", false);
        manager.queryPurchases();
        idle();
        assertEquals(Arrays.asList("vip"), found);
        assertTrue(manager.areSubscriptionsSupported());
        assertEquals("purchases [vip]", events.get(2));
    }

    @Test
    public void destroyEndsTheConnectionAndDropsLaterResults() {
        BillingManager manager = started();
        manager.startPurchase("gems", "order-1");
        // destroy is expected to end the connection before idling, and the stub then drops the
        // purchase answer that is still queued.
        manager.destroy();
        idle();
        assertEquals(Arrays.asList("setup", "purchases []"), events);
    }

    @Test
    public void paymentServerErrorsReachOnFaild() throws Exception {
        List<Integer> codes = new ArrayList<>();
        PaymentCallback recorder = new PaymentCallback() {
            @Override
            public void onSuccess(String json) {
            }

            @Override
            public void onFaild(int code, String errormsg) {
                codes.add(code);
            }
        };
        // A path the server does not serve gives 404; after stop, the connection itself fails and
        // onFaild gets the initial -1.
        AppConfig.serverUrl = server.url() + "/missing";
        PaymentApi.dealPay("{}", "signature", "order-1", recorder);
        await(() -> codes.size() == 1);
        server.stop();
        AppConfig.serverUrl = server.url();
        PaymentApi.uploadPayLog("{}", "signature", "order-1", NOW, "error", recorder);
        await(() -> codes.size() == 2);
        assertEquals(Arrays.asList(404, -1), codes);
    }
}
