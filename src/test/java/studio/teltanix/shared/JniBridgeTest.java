/*
 * Checks JniBridge's static calls with an activity built before each test. It covers facts taken
 * from the test manifest and Build, the review flag's round trip, and clipboard copies and toasts.
 * Those are posted to the main looper, and the tests feed both ordinary and null input.
 */
package studio.teltanix.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class JniBridgeTest {
    private ClipboardManager clipboard;

    @Before
    public void launch() {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void appAndDeviceFactsComeFromTheManifestAndPlatform() {
        // Parsing and reprinting must give back the same string, so the device id has to be a UUID
        // in canonical lowercase form.
        assertEquals(JniBridge.getDeviceId(), UUID.fromString(JniBridge.getDeviceId()).toString());
        assertEquals("studio.teltanix.shared", JniBridge.getPackageName());
        assertEquals("1.0", JniBridge.getVersionName());
        assertEquals(1, JniBridge.getVersionCode());
        assertFalse(JniBridge.getIsDebuggable());
        assertEquals(Build.VERSION.SDK_INT, JniBridge.getOsVersionNumber());
        assertEquals(Build.VERSION.RELEASE, JniBridge.getOsVersionString());
        assertEquals("iclock", JniBridge.getDistributionChannel());

        // A null versionCode in GlobalVariables must read as 0 through JniBridge.
        GlobalVariables.INSTANCE.setVersionCode(null);
        assertEquals(0, JniBridge.getVersionCode());
    }

    @Test
    public void reviewFlagIsKept() {
        JniBridge.setIsInReview(true);
        assertTrue(JniBridge.getIsInReview());
        JniBridge.setIsInReview(false);
        assertFalse(JniBridge.getIsInReview());
    }

    @Test
    public void copyTextToClipboardCopiesTrimmedTextAndToastsOnlyWithToastText() {
        JniBridge.copyTextToClipboard("  code 42 \n", "Copied");
        idle();
        assertEquals("code 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
        assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().getGravity());

        // Null toast text copies without a toast, and null text copies nothing and shows no toast,
        // so one toast in total is expected.
        JniBridge.copyTextToClipboard("second", null);
        JniBridge.copyTextToClipboard(null, "never shown");
        idle();
        assertEquals("second", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void showToastShowsLongCentredToastAndNothingForNull() {
        JniBridge.showToast(null);
        idle();
        // Null text must show no toast at all, so the latest toast stays null.
        assertNull(ShadowToast.getLatestToast());
        JniBridge.showToast("Welcome back");
        idle();
        assertEquals("Welcome back", ShadowToast.getTextOfLatestToast());
        // Unlike the clipboard toast, whose length is not checked, this one must be LENGTH_LONG.
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().getGravity());
    }
}
