/*
 * Exposes static accessors that read app and device details from the shared GlobalVariables
 * singleton or from Build.VERSION, plus helpers that copy text to the clipboard and show centered
 * toasts. The UI helpers post their work to the game activity's UI thread, so they return before
 * the clipboard or toast is touched.
 */
package studio.teltanix.shared;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

public class JniBridge {
    public static String getDeviceId() {
        return GlobalVariables.INSTANCE.getTalkingDataDeviceId();
    }

    public static String getPackageName() {
        return GlobalVariables.INSTANCE.getPackageName();
    }

    public static String getVersionName() {
        return GlobalVariables.INSTANCE.getVersionName();
    }

    public static int getVersionCode() {
        // A null version code is reported as 0, so callers always get a primitive instead of a
        // null unboxing failure.
        Integer versionCode = GlobalVariables.INSTANCE.getVersionCode();
        return versionCode != null ? versionCode : 0;
    }

    public static boolean getIsDebuggable() {
        return GlobalVariables.INSTANCE.isDebuggable();
    }

    public static boolean getIsInReview() {
        return GlobalVariables.INSTANCE.isInReview();
    }

    /**
     * Writes the shared flag that getIsInReview reads back, so later calls from any caller see the
     * new value.
     */
    public static void setIsInReview(boolean isInReview) {
        GlobalVariables.INSTANCE.setInReview(isInReview);
    }

    public static int getOsVersionNumber() {
        return Build.VERSION.SDK_INT;
    }

    public static String getOsVersionString() {
        return Build.VERSION.RELEASE;
    }

    public static void copyTextToClipboard(final String text, final String toastText) {
        try {
            // The outer catch covers only posting the runnable, such as a failing getGameActivity
            // call; failures inside run are caught separately on the UI thread.
            GlobalVariables.INSTANCE.getGameActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ClipboardManager clipboard = (ClipboardManager) GlobalVariables.INSTANCE.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
                        // Surrounding whitespace is stripped before copying; a null text throws
                        // here, is logged by the inner catch, and no toast appears.
                        ClipData clip = ClipData.newPlainText("simple text", text.trim());
                        clipboard.setPrimaryClip(clip);
                        // A null toastText copies silently; any other value shows a short toast
                        // centered on screen.
                        if(toastText != null) {
                            Toast toast = Toast.makeText(GlobalVariables.INSTANCE.getApplication(), toastText, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }
                    catch (Exception e) {
                        Log.e("copyTextToClipboard", e.getMessage());
                    }
                }
            });
        }
        catch (Exception e) {
            Log.e("copyTextToClipboard", e.getMessage());
        }
    }

    public static void showToast(final String text) {
        GlobalVariables.INSTANCE.getGameActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Unlike copyTextToClipboard, nothing here is caught; a null text simply shows no
                // toast.
                if(text != null) {
                    Toast toast = Toast.makeText(GlobalVariables.INSTANCE.getApplication(), text, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });
    }

    public static String getDistributionChannel() {
        // Returns a fixed literal, independent of any stored state.
        return "iclock";
    }
}
