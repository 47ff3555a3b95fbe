/*
 * game() prints each JniBridge value, then copies the -Dtext value and shows a toast, reading both
 * back through Robolectric shadows after idling the main looper. payment() sets up a PaymentServer
 * and a two-product catalog, then buys gems_100, vip_month and the -Dsku product in turn, printing
 * each BillingCallback notice. Nothing is asserted, so the printed output is the only result.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.dropbox.mfsdk.AppConfig;
import com.dropbox.mfsdk.google.BillingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import paymentserver.PaymentServer;
import studio.teltanix.shared.GameActivity;
import studio.teltanix.shared.GlobalVariables;
import studio.teltanix.shared.JniBridge;

/**
 * Starts the program under Robolectric, from its manifest, and plays the caller's part:
 * game() calls JniBridge as the engine's native code does, payment() uses the payment SDK.
 * The README gives the commands; -Dtext=... and -Dsku=... choose the input.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void game() {
        // The activity must exist first, since GameActivity.onCreate stores itself in
        // GlobalVariables.
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        System.out.println("getDeviceId: " + JniBridge.getDeviceId());
        System.out.println("getPackageName: " + JniBridge.getPackageName());
        System.out.println("getVersionName: " + JniBridge.getVersionName());
        System.out.println("getVersionCode: " + JniBridge.getVersionCode());
        System.out.println("getIsDebuggable: " + JniBridge.getIsDebuggable());
        System.out.println("getOsVersionNumber: " + JniBridge.getOsVersionNumber());
        System.out.println("getOsVersionString: " + JniBridge.getOsVersionString());
        System.out.println("getDistributionChannel: " + JniBridge.getDistributionChannel());
        JniBridge.setIsInReview(true);
        System.out.println("getIsInReview after setIsInReview(true): " + JniBridge.getIsInReview());

        // The default has leading and trailing spaces, which copyTextToClipboard is expected to
        // trim, as JniBridgeTest checks.
        String text = System.getProperty("text", "  Invite code: 7QX-42  ");
        JniBridge.copyTextToClipboard(text, "Copied!");
        // Clipboard and toast work is posted to the main looper, so it has to run before the
        // values are read back.
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        System.out.println("copyTextToClipboard: clipboard holds [" + clipboard.getPrimaryClip().getItemAt(0).getText()
                + "], toast: " + ShadowToast.getTextOfLatestToast());
        JniBridge.showToast("Level " + text.trim() + " unlocked");
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("showToast: " + ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void payment() throws Exception {
        PaymentServer server = new PaymentServer();
        AppConfig.serverUrl = server.url();
        AppConfig.price = "0.99";
        // querySkuDetailsAsync searches this static catalog by type and id; vip_month is a
        // subscription, so a one-time lookup misses it.
        BillingClient.catalog.add(new SkuDetails("{\"productId\":\"gems_100\",\"type\":\"inapp\",\"price\":\"$0.99\"}"));
        BillingClient.catalog.add(new SkuDetails("{\"productId\":\"vip_month\",\"type\":\"subs\",\"price\":\"$4.99\"}"));
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();

        BillingManager manager = BillingManager.getOrCreateInstance(activity).setListener(new BillingManager.BillingCallback() {
            @Override
            public void onBillingClientSetupFinished() {
                System.out.println("onBillingClientSetupFinished");
            }

            @Override
            public void onConsumeFinished(String token, int result) {
                System.out.println("onConsumeFinished: " + token + " result " + result);
            }

            @Override
            public void onPurchasesUpdated(List<Purchase> purchases) {
                System.out.println("onPurchasesUpdated: " + purchases);
            }

            @Override
            public void onError(int code, String message) {
                System.out.println("onError: " + code + " " + message);
            }
        });
        // Lets the stub's setup answer and first purchase query reach the listener before any
        // buying starts.
        shadowOf(Looper.getMainLooper()).idle();
        for (String sku : new String[]{"gems_100", "vip_month", System.getProperty("sku", "no_such_item")}) {
            System.out.println("startPurchase " + sku);
            // The stub takes no payment, so each purchase should print onError; the default
            // no_such_item is in neither type and gives an error of its own.
            manager.startPurchase(sku, "order-" + sku);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Ends billing and stops the server so that neither outlasts the run.
        manager.destroy();
        server.stop();
    }
}
