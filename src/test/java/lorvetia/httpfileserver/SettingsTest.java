/*
 * Tests of the settings screen. Without pro, the pro-only items and autostart are disabled, while
 * staticMode and https still take effect: staticMode changes reach the running server, and https
 * shows a restart notice. The tests also check that ipConfirmation asks for the notification
 * permission and that Up finishes the screen. After the unlock, the pro items are enabled and
 * listings show previews in grid mode, and an all-files-access dialog leads to the system settings
 * page for this package.
 */
package lorvetia.httpfileserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestBase {
    /**
     * Keys that must be disabled before the purchase and enabled after it.
     */
    static final String[] PRO_KEYS = {"background", "preview", "maxPreviewSize", "displayMode"};
    SettingsActivity settings;

    /**
     * Builds SettingsActivity the first time it is called in a test and reuses it afterwards. It
     * looks up the key in the fragment with id settings, and findPreference gives null for an
     * unknown key.
     */
    Preference pref(String key) {
        if (settings == null) settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        return ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings)).findPreference(key);
    }

    @Test
    public void proItemsAreDisabledAndChangesReachTheRunningServer() throws Exception {
        write(root, "index.html", "site");
        launch();
        int port = startServer();
        for (String key : PRO_KEYS) assertFalse(key, pref(key).isEnabled());
        assertFalse(pref("autostart").isEnabled());
        // Without static mode the root only redirects, so the same request after the click below
        // shows whether the change reached the running server.
        assertEquals(307, open("http://127.0.0.1:" + port + "/").getResponseCode());

        pref("staticMode").performClick();
        assertEquals("site", get("http://127.0.0.1:" + port + "/"));

        pref("https").performClick();
        assertEquals("Enabling or disabling HTTPS requires the server to be restarted", ShadowToast.getTextOfLatestToast());

        pref("ipConfirmation").performClick();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(settings).getLastRequestedPermission().requestedPermissions);
        settings.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void proEnablesItemsAndPreviews() throws Exception {
        write(root, "pic.png", "png");
        prefs().put("preview", true).put("displayMode", "grid");
        launch();
        int port = startServer();
        // Preview is on in the preferences, but without pro the listing must contain no images.
        assertFalse(get("http://127.0.0.1:" + port + "/files/").contains("<img"));
        // The server is stopped and its service destroyed before the unlock, so the next
        // startServer begins a new service after pro is on.
        activity.startButton.performClick();
        service.destroy();
        unlockPro();
        for (String key : PRO_KEYS) assertTrue(key, pref(key).isEnabled() && !"PRO only".equals(String.valueOf(pref(key).getSummary())));
        port = startServer();
        String listing = get("http://127.0.0.1:" + port + "/files/");
        assertTrue(listing.contains("<img src=\"pic.png\""));
        assertTrue(listing.contains("class=\"grid\""));
    }

    @Test
    public void storageDialogOpensAllFilesAccess() {
        AppOpsManager ops = RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class);
        // The app op is marked MODE_ERRORED for this app's own uid and package, and launch is then
        // expected to show the storage dialog.
        shadowOf(ops).setMode(92, android.os.Process.myUid(), RuntimeEnvironment.getApplication().getPackageName(), AppOpsManager.MODE_ERRORED);
        launch();
        assertTrue(dialogText().startsWith("Storage permission|"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", next.getAction());
        assertEquals("package:lorvetia.httpfileserver", next.getDataString());
    }
}
