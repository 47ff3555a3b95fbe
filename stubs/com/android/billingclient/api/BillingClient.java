/*
 * Queued answers run only while ready is set. consumeAsync removes every owned purchase with the
 * token, and queryPurchases sorts owned items by their catalog type.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google's Play Billing Library 2.x client. The store's product catalog and the
 * user's owned purchases are kept in memory, and the answers are posted on the main looper as the
 * real client's are. It takes no payment: a purchase flow always ends unpaid.
 */
public class BillingClient {
    /** The products on sale, filled by the caller (the example or a test). */
    public static final List<SkuDetails> catalog = new ArrayList<>();
    /** The user's unconsumed purchases, filled only by a test. */
    public static final List<Purchase> owned = new ArrayList<>();

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int DEVELOPER_ERROR = 5;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * build() does no check here, unlike the library, which throws when pending purchases were
         * not enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        ready = true;
        post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Every feature is reported as supported whatever the argument, unlike the library, which
     * answers per device.
     */
    public BillingResult isFeatureSupported(String feature) {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : catalog) {
            if (details.getType().equals(params.getSkuType()) && params.getSkusList().contains(details.getSku())) {
                found.add(details);
            }
        }
        post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : owned) {
            if (skuType.equals(typeOf(purchase.getSku()))) {
                found.add(purchase);
            }
        }
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""), found);
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener) {
        final String token = params.getPurchaseToken();
        final boolean removed = owned.removeIf(purchase -> purchase.getPurchaseToken().equals(token));
        post(() -> listener.onConsumeResponse(new BillingResult(
                removed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED, ""), token));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.getSkuDetails().getSku();
        BillingResult result = new BillingResult(BillingResponseCode.USER_CANCELED, "No payment is taken here");
        for (Purchase purchase : owned) {
            if (purchase.getSku().equals(sku) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                result = new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned");
            }
        }
        final BillingResult answer = result;
        post(() -> listener.onPurchasesUpdated(answer, null));
        return answer;
    }

    /** A product that the catalog doesn't hold counts as a one-time product. */
    private static String typeOf(String sku) {
        for (SkuDetails details : catalog) {
            if (details.getSku().equals(sku)) {
                return details.getType();
            }
        }
        return SkuType.INAPP;
    }

    /** Answers that come due after endConnection are dropped. */
    private void post(final Runnable answer) {
        mainHandler.post(() -> {
            if (ready) {
                answer.run();
            }
        });
    }
}
