/*
 * Wraps the Play Billing client in a process-wide singleton that connects when built, buys a
 * single SKU, and turns each completed purchase into either a server-side delivery or a logged
 * report. A purchase starts in startPurchase, which stores the order id under the SKU in default
 * SharedPreferences, looks the SKU up first as an in-app product and then as a subscription, and
 * launches the billing flow. Results arrive in onPurchasesUpdated, whose purchases go through
 * handlePurchase and handlePurchaseState to verifyAndDeliver or reportPurchase; both call
 * PaymentApi and may consume the token. Client work goes through executeWhenReady, which
 * reconnects first while the connected flag is false, and the BillingCallback given to setListener
 * receives setup, update, consume and error events.
 */
package com.dropbox.mfsdk.google;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.FeatureType;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.Purchase.PurchasesResult;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.dropbox.mfsdk.AppConfig;
import com.dropbox.mfsdk.PaymentApi;
import com.dropbox.mfsdk.store.ProductPriceStore;
import com.dropbox.mfsdk.net.ApiResponse;
import com.dropbox.mfsdk.net.PaymentCallback;
import com.dropbox.mfsdk.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Registered as the client's PurchasesUpdatedListener when the client is built, so results of
 * launchBillingFlow come back to onPurchasesUpdated on this object.
 */
public class BillingManager implements PurchasesUpdatedListener {
    private static final String TAG = "BillingManager";
    /**
     * Shared instance behind getOrCreateInstance and getInstance; the Activity passed on the first
     * creating call is kept for its lifetime.
     */
    private static BillingManager instance;
    private final Activity activity;
    private BillingClient billingClient;
    /**
     * Set true only in a successful setup callback and false on service disconnect;
     * executeWhenReady reads it to decide whether to reconnect before running work.
     */
    private boolean connected;
    /**
     * Tokens already handed to consume, created lazily on the first call and used to skip repeat
     * requests for the same token; entries are never removed.
     */
    private Set<String> consumedTokens;
    private BillingCallback listener;
    /**
     * Purchases collected since the last successful query: handlePurchase appends without
     * duplicates, onQueryPurchasesFinished clears it, and the whole list goes to the listener
     * after each OK update.
     */
    private final List<Purchase> purchases = new ArrayList<>();
    /**
     * Response code of the latest setup attempt, successful or not; stays -1 until the first setup
     * callback.
     */
    private int lastResponseCode = -1;

    /**
     * Calls on the listener are not null-checked, so setListener must run before setup completes
     * or any purchase result arrives.
     */
    public interface BillingCallback {

        void onBillingClientSetupFinished();

        /**
         * result is the BillingResponseCode of the consume response, and token is the purchase
         * token the client passes back.
         */
        void onConsumeFinished(String token, int result);

        void onPurchasesUpdated(List<Purchase> purchases);

        void onError(int code, String message);
    }

    /**
     * Creates the instance on the first call only; on later calls the Activity argument is
     * ignored.
     */
    public static BillingManager getOrCreateInstance(Activity activity) {
        if (instance == null) {
            instance = new BillingManager(activity);
        }
        return instance;
    }

    /**
     * Returns null until getOrCreateInstance has run.
     */
    public static BillingManager getInstance() {
        return instance;
    }

    /**
     * Builds the client with pending purchases enabled and this object as update listener, then
     * connects at once; a successful setup notifies the listener and queries owned purchases so
     * unfinished ones are handled. Being public, direct construction does not set the singleton
     * field.
     */
    public BillingManager(Activity activity) {
        this.activity = activity;
        Logger.debug(TAG, "Creating Billing client.");
        this.billingClient = BillingClient.newBuilder(this.activity).setListener(this).enablePendingPurchases().build();
        Logger.debug(TAG, "Starting setup.");
        startConnection(new Runnable() {
            @Override
            public void run() {
                listener.onBillingClientSetupFinished();
                Logger.debug(TAG, "Setup successful. Querying inventory.");
                queryPurchases();
            }
        });
    }

    /**
     * Dispatches on the response code: OK with a list handles each purchase; user cancel and
     * unknown codes go to onError; ITEM_ALREADY_OWNED triggers a fresh query so the owned item is
     * handled there. An OK result with a null list falls to the last branch and reaches onError
     * with code OK.
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, @Nullable List<Purchase> purchases) {
        if (result.getResponseCode() == BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
            // Passes this.purchases, not the argument, so the listener sees everything gathered
            // since the last query cleared the list.
            listener.onPurchasesUpdated(this.purchases);
        } else if (result.getResponseCode() == BillingResponseCode.USER_CANCELED) {
            listener.onError(result.getResponseCode(), result.getDebugMessage());
            Logger.info(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
        } else if (result.getResponseCode() == BillingResponseCode.ITEM_ALREADY_OWNED) {
            queryPurchases();
        } else {
            Logger.info(TAG, "onPurchasesUpdated() got unknown responseCode: " + result.getResponseCode());
            listener.onError(result.getResponseCode(), result.getDebugMessage());
        }
    }

    /**
     * Returns the singleton field for chaining.
     */
    public BillingManager setListener(BillingCallback listener) {
        this.listener = listener;
        return instance;
    }

    /**
     * Saves orderId under the SKU key first, so verifyAndDeliver and reportPurchase can find it
     * when the purchase returns. The SKU is tried as INAPP; an error or empty list retries it as
     * SUBS, and if that also fails the listener gets DEVELOPER_ERROR. Each SkuDetails returned
     * launches a flow using its own type.
     */
    public void startPurchase(final String sku, String orderId) {
        savePreference(sku, orderId);
        final List<String> skuList = new ArrayList<>();
        skuList.add(sku);
        querySkuDetails(SkuType.INAPP, skuList, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if (billingResult.getResponseCode() != BillingResponseCode.OK || skuDetailsList.isEmpty()) {
                    querySkuDetails(SkuType.SUBS, skuList, new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                            if (billingResult.getResponseCode() != BillingResponseCode.OK || skuDetailsList.isEmpty()) {
                                listener.onError(BillingResponseCode.DEVELOPER_ERROR, "item dose not exist");
                                return;
                            }
                            for (SkuDetails skuDetails : skuDetailsList) {
                                launchPurchase(skuDetails, skuDetails.getType());
                            }
                        }
                    });
                } else {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        launchPurchase(skuDetails, skuDetails.getType());
                    }
                }
            }
        });
    }

    /**
     * Form with no replaced SKUs; skuType is passed along but not used in the flow parameters.
     */
    public void launchPurchase(final SkuDetails skuDetails, String skuType) {
        launchPurchaseFlow(skuDetails, null, skuType);
    }

    /**
     * Builds the flow parameters from skuDetails alone; oldSkus only affects the log line, and the
     * BillingResult from launchBillingFlow is dropped, the outcome arriving later in
     * onPurchasesUpdated.
     */
    public void launchPurchaseFlow(final SkuDetails skuDetails, final ArrayList<String> oldSkus, String skuType) {
        executeWhenReady(new Runnable() {
            public void run() {
                Logger.debug(TAG, "Launching in-app purchase flow. Replace old SKU? " + (oldSkus != null));
                BillingFlowParams purchaseParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();

                billingClient.launchBillingFlow(activity, purchaseParams);
            }
        });
    }

    /**
     * Ends the connection and clears the client only when the client reports ready; otherwise the
     * reference is kept.
     */
    public void destroy() {
        Logger.debug(TAG, "Destroying the manager.");
        if (this.billingClient != null && this.billingClient.isReady()) {
            this.billingClient.endConnection();
            this.billingClient = null;
        }
    }

    /**
     * Runs the async SKU lookup once connected and forwards the result unchanged; inside this
     * method the listener parameter shadows the BillingCallback field.
     */
    public void querySkuDetails(final String itemType, final List<String> skuList, final SkuDetailsResponseListener listener) {
        executeWhenReady(new Runnable() {

            public void run() {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(itemType);
                billingClient.querySkuDetailsAsync(params.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult,
                                                             List<SkuDetails> skuDetailsList) {
                                listener.onSkuDetailsResponse(billingResult, skuDetailsList);
                            }
                        });
            }
        });
    }

    /**
     * The token is recorded before the async call, so any later call with the same token is
     * skipped even if the first consume fails. The outcome reaches the listener's
     * onConsumeFinished.
     */
    public void consume(final ConsumeParams params) {
        if (consumedTokens == null) {
            consumedTokens = new HashSet<>();
        } else if (consumedTokens.contains(params.getPurchaseToken())) {
            Logger.info(TAG, "ConsumeAsync : Token was already scheduled to be consumed - skipping...");
            return;
        }
        consumedTokens.add(params.getPurchaseToken());

        final ConsumeResponseListener consumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                listener.onConsumeFinished(purchaseToken, billingResult.getResponseCode());
            }
        };

        executeWhenReady(new Runnable() {
            @Override
            public void run() {
                billingClient.consumeAsync(params, consumeListener);
            }
        });
    }

    /**
     * Adds the purchase unless an equal one is already collected, then routes it by state; repeats
     * are still routed.
     */
    private void handlePurchase(Purchase purchase) {
        Logger.debug(TAG, "HandlePurchase : Got a purchase: " + purchase);
        if (!purchases.contains(purchase)) {
            purchases.add(purchase);
        }
        handlePurchaseState(purchase);
    }

    /**
     * A PURCHASED purchase inside the time window is verified and delivered, an older one only
     * reported. Any other state, such as pending, reruns startPurchase with the SKU and developer
     * payload, which also overwrites the stored order id for that SKU.
     */
    private void handlePurchaseState(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Purchases older than two days are only reported, not delivered
            if (purchase.getPurchaseTime() + 172800000 > ((new Date()).getTime())) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                Logger.info(TAG, "chaseTime: " + dateFormat.format(new Date(purchase.getPurchaseTime())));
                Logger.info(TAG, "Start deal pay success");
                verifyAndDeliver(purchase);
            } else {
                Logger.info(TAG, "Start upload log");
                reportPurchase(purchase, "GPNotify Time out");
            }
        } else {
            startPurchase(purchase.getSku(), purchase.getDeveloperPayload());
        }
    }


    /**
     * Takes the order id saved by startPurchase, falling back to the developer payload. When
     * neither exists it files a report and still calls dealPay with that id. An "ok" reply
     * consumes an unacknowledged purchase with the order id as payload and stores AppConfig.price
     * against the order; any other reply or a failure is reported.
     */
    private void verifyAndDeliver(final Purchase purchase) {
        String tOrderID = getPreference(purchase.getSku(), "");
        if (tOrderID.isEmpty()) {
            tOrderID = purchase.getDeveloperPayload();
        }
        if (tOrderID == null || tOrderID.isEmpty()) {
            reportPurchase(purchase, "Order id don't exist");
        }
        final String orderId = tOrderID;
        PaymentApi.dealPay(purchase.getOriginalJson(), purchase.getSignature(), orderId, new PaymentCallback() {
            @Override
            public void onSuccess(String json) {
                if (json.equals("ok")) {
                    if (!purchase.isAcknowledged()) {
                        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).setDeveloperPayload(orderId).build();
                        consume(consumeParams);
                    }
                    double price = Double.valueOf(AppConfig.price);
                    ProductPriceStore.getInstance().savePrice(orderId, price);
                } else {
                    reportPurchase(purchase, "Deal pay result is not ok");
                }
                Logger.info(TAG, "DealPaySuccess" + json);

            }

            @Override
            public void onFaild(int code, String errormsg) {
                // Runs the PaymentCallback base handler before logging and reporting.
                super.onFaild(code, errormsg);
                Logger.info(TAG, "DealPayFailed code: " + code + " message: " + errormsg);
                reportPurchase(purchase, "Deal pay failed");
            }
        });
    }


    /**
     * Uploads the purchase data, the stored order id (empty if none was saved) and the purchase
     * time. The reply is parsed with fastjson into ApiResponse<String>; only a messageCode of
     * 10770 consumes an unacknowledged purchase, so other codes leave it unconsumed. Parse errors
     * are logged and swallowed.
     */
    private void reportPurchase(final Purchase purchase, String errorMessage) {
        String orderId = getPreference(purchase.getSku(), "");
        PaymentApi.uploadPayLog(purchase.getOriginalJson(),
                purchase.getSignature(),
                orderId,
                purchase.getPurchaseTime(),
                errorMessage,
                new PaymentCallback() {
                    @Override
                    public void onSuccess(String json) {
                        Logger.info(TAG, "Upload onSuccess : " + json);
                        try {
                            ApiResponse<String> ret = JSONObject.parseObject(json, new TypeReference<ApiResponse<String>>() {
                            });
                            if (ret.messageCode == 10770) {
                                Logger.info(TAG, "Upload log success");
                                if (!purchase.isAcknowledged()) {
                                    ConsumeParams consumeParams = ConsumeParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();
                                    consume(consumeParams);
                                }
                            }
                        } catch (Exception e) {
                            Logger.error(TAG, e.getMessage());
                        }
                    }

                    @Override
                    public void onFaild(int code, String errormsg) {
                        Logger.error(TAG, errormsg);
                    }
                });
    }

    /**
     * Drops the result if the client was destroyed or the INAPP query failed. Otherwise it clears
     * the collected list so it holds only owned purchases and reuses onPurchasesUpdated, giving
     * each the same handling as a new purchase.
     */
    private void onQueryPurchasesFinished(PurchasesResult result) {
        if (this.billingClient == null || result.getResponseCode() != BillingResponseCode.OK) {
            Logger.warn(TAG, "Billing client was null or result code (" + result.getResponseCode()
                    + ") was bad - quitting");
            return;
        }
        Logger.debug(TAG, "Query inventory was successful.");
        this.purchases.clear();
        onPurchasesUpdated(result.getBillingResult(), result.getPurchasesList());
    }

    /**
     * Synchronous check on the current client; logs non-OK codes and returns true only for OK.
     */
    public boolean areSubscriptionsSupported() {
        BillingResult billingResult = this.billingClient.isFeatureSupported(FeatureType.SUBSCRIPTIONS);
        int responseCode = billingResult.getResponseCode();
        if (responseCode != BillingResponseCode.OK) {
            Logger.warn(TAG, "areSubscriptionsSupported() got an error response: " + responseCode);
        }
        return responseCode == BillingResponseCode.OK;
    }

    /**
     * Once connected, queries INAPP purchases and, when subscriptions are supported, SUBS too,
     * merging an OK subscription list into the INAPP one; the combined result goes to
     * onQueryPurchasesFinished.
     */
    public void queryPurchases() {
        executeWhenReady(new Runnable() {
            @Override
            public void run() {
                long time = System.currentTimeMillis();
                PurchasesResult purchasesResult = billingClient.queryPurchases(SkuType.INAPP);
                Logger.info(TAG, "Querying purchases elapsed time: "
                        + (System.currentTimeMillis() - time) + "ms");
                Logger.info(TAG, "Querying purchasesResult code: " + purchasesResult.getResponseCode() + " res: " + purchasesResult.getPurchasesList().size());
                if (!areSubscriptionsSupported()) {
                    if (purchasesResult.getResponseCode() == BillingResponseCode.OK) {
                        Logger.info(TAG, "Skipped subscription purchases query since they are not supported");
                    } else {
                        Logger.warn(TAG, "queryPurchases() got an error response code: "
                                + purchasesResult.getResponseCode());
                    }
                } else {
                    PurchasesResult subscriptionResult
                            = billingClient.queryPurchases(SkuType.SUBS);
                    Logger.info(TAG, "Querying purchases and subscriptions elapsed time: "
                            + (System.currentTimeMillis() - time) + "ms");
                    Logger.info(TAG, "Querying subscriptions result code: "
                            + subscriptionResult.getResponseCode()
                            + " res: " + subscriptionResult.getPurchasesList().size());
                    if (subscriptionResult.getResponseCode() == BillingResponseCode.OK) {
                        // Appends into the list held by the INAPP result, so one PurchasesResult
                        // carries both kinds.
                        purchasesResult.getPurchasesList().addAll(
                                subscriptionResult.getPurchasesList());
                    } else {
                        Logger.error(TAG, "Got an error response trying to query subscription purchases");
                    }
                }

                onQueryPurchasesFinished(purchasesResult);
            }

        });
    }


    /**
     * executeOnSuccess runs only on an OK setup; a failed setup runs nothing and leaves connected
     * unchanged, so the queued work is dropped. lastResponseCode is recorded for either outcome.
     */
    public void startConnection(final Runnable executeOnSuccess) {
        this.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Logger.debug(TAG, "Setup finished. Response code: " + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    connected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
                lastResponseCode = billingResult.getResponseCode();
            }

            @Override
            public void onBillingServiceDisconnected() {
                connected = false;
            }
        });
    }

    /**
     * Runs the task now if connected; otherwise starts a new connection with the task as its
     * success action, so each call while disconnected starts its own attempt.
     */
    private void executeWhenReady(Runnable theRunnable) {
        if (this.connected) {
            theRunnable.run();
        } else {
            startConnection(theRunnable);
        }
    }

    /**
     * Writes asynchronously via apply and returns false only when default preferences are
     * unavailable. Keys are SKUs, so a later purchase of the same SKU replaces the stored order
     * id.
     */
    private boolean savePreference(String key, String value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(key, value);
            editor.apply();
            return true;
        }
        return false;
    }

    /**
     * Reads the order id stored under a SKU, or defaultValue when none is stored or preferences
     * are unavailable.
     */
    private String getPreference(String key, String defaultValue) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        if (sharedPref != null) {
            return sharedPref.getString(key, defaultValue);
        }
        return defaultValue;
    }

}
