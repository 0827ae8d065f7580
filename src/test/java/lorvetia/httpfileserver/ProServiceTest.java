/*
 * Robolectric tests of the paid path and the background service. One test runs a purchase that
 * ends unpaid, and one starts from a purchase already given, which unlocks pro and lets the
 * foreground notification's Stop action end the service. The other two check that a network loss
 * and return replaces the file server, and that a boot broadcast starts the saved server only when
 * autostart is on. Each test drives the activity and service through helpers inherited from
 * AppTestBase and reads results from Robolectric shadows.
 */
package lorvetia.httpfileserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProServiceTest extends AppTestBase {

    @Test
    public void purchaseFlowEndsUnpaid() {
        launch();
        // The menu item first shows a confirmation dialog, and only its positive button starts the
        // purchase flow.
        shadowOf(activity).clickMenuItem(R.id.action_purchase);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The purchase result arrives as posted work, so the looper has to run before the toast
        // can be read.
        idle();
        assertEquals("Purchase was not successful.", ShadowToast.getTextOfLatestToast());
        assertFalse(AppUtils.isEnabled());
    }

    @Test
    public void givenPurchaseUnlocksProAndBackgroundServiceStopsFromItsNotification() throws Exception {
        // The preference is set before launch so that it is already in place when the activity
        // starts.
        prefs().put("background", true);
        launch();
        unlockPro();
        assertEquals(activity.getString(R.string.app_fullname), activity.getTitle().toString());
        assertFalse(activity.toolbar.getMenu().findItem(R.id.action_purchase).isEnabled());
        assertTrue(prefs().p.getBoolean("notification", false));

        startServer();
        assertEquals(activity.getString(R.string.server_listening, FileServer.port), activity.statusView.getText().toString());
        // The notification that stops the service is the one the service last posted in the
        // foreground, and its first action is Stop.
        Notification running = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Stop", running.actions[0].title.toString());
        running.actions[0].actionIntent.send();
        idle();
        // Robolectric only records a stop request, so the test destroys the service controller
        // itself and clears it, then idles so the activity shows the not-running status.
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
        service.destroy();
        service = null;
        idle();
        assertEquals(activity.getString(R.string.server_not_running), activity.statusView.getText().toString());
    }

    @Test
    public void networkComingBackOnTheSameAddressRestartsTheServer() throws Exception {
        launch();
        String url = "http://127.0.0.1:" + startServer() + "/files/";
        FileServer before = service.get().fileServer;
        // Calling the callback directly with a null network imitates a loss followed by a return,
        // with no real connectivity change.
        service.get().networkCallback.onLost(null);
        service.get().networkCallback.onAvailable(null);
        assertNotSame(before, service.get().fileServer);
        assertFalse(before.isAlive());
        assertEquals(200, open(url).getResponseCode());
    }

    @Test
    public void bootStartsTheSavedServerOnlyWithAutostart() throws Exception {
        int port = freePort();
        // Autostart starts off, so the first boot broadcast below must start nothing.
        prefs().put("root", root.getAbsolutePath() + "/").put("interface", "lo").put("port", port).put("autostart", false);
        write(root, "boot.txt", "x");
        android.content.Intent boot = new android.content.Intent(android.content.Intent.ACTION_BOOT_COMPLETED);
        RuntimeEnvironment.getApplication().sendBroadcast(boot);
        idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        prefs().put("autostart", true);
        RuntimeEnvironment.getApplication().sendBroadcast(boot);
        idle();
        // Robolectric only records the start intent, so the service has to be run explicitly
        // before the port answers.
        runStartedService();
        java.net.HttpURLConnection files = open("http://127.0.0.1:" + port + "/files/");
        assertEquals(200, files.getResponseCode());
        assertTrue(new String(read(files)).contains("boot.txt"));
    }
}
