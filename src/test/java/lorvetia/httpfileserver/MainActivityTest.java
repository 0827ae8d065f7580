/*
 * Checks MainActivity on its own, without serving files. On first launch it shows the warning once
 * and the default port. Bad ports and an unknown interface keep the server from starting. Choosing
 * an interface fills in the URL and its QR code, and a long press copies the URL.
 */
package lorvetia.httpfileserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

    @Test
    public void startsWithWarningOnceAndDefaultPort() {
        // Built without launch, so no preferences are seeded, as on a first install.
        org.robolectric.android.controller.ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("Warning|" + first.get().getString(R.string.warning), dialogText());
        assertEquals("8080", first.get().portEdit.getText().toString());
        // ShadowDialog.reset clears the latest dialog, so a null result for the second activity
        // proves no warning was shown again.
        first.stop();
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void invalidPortsAndMissingInterfaceDoNotStart() {
        launch();
        // Empty, 80 and 65536 are all refused; 65536 is one past the highest TCP port.
        for (String port : new String[]{"", "80", "65536"}) {
            ShadowDialog.reset();
            activity.portEdit.setText(port);
            activity.startButton.performClick();
            assertTrue(dialogText().startsWith("Invalid port number|"));
            assertFalse(ServerService.isRunning);
        }
        // An interface name the device does not have.
        activity.interfaceName = "nosuch0";
        activity.portEdit.setText("8080");
        activity.startButton.performClick();
        assertEquals("Please select a usable network interface.", ShadowToast.getTextOfLatestToast());
        assertFalse(ServerService.isRunning);
        // No service intent was recorded, so the button did nothing beyond showing the toast.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void interfaceDialogSetsUrlAndLongPressCopiesIt() {
        // Starts from an unknown interface so that the dialog's choice is what sets the URL.
        prefs().put("interface", "nosuch0");
        launch();
        activity.interfacesButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(activity.interfaceNames.contains("lo"));
        // The spinner lists every name in interfaceNames.
        assertEquals(activity.interfaceNames.size(), ((android.widget.Spinner) customView(dialog)).getAdapter().getCount());
        ((android.widget.Spinner) customView(dialog)).setSelection(activity.interfaceNames.indexOf("lo"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("lo", activity.interfaceView.getText().toString());
        assertEquals("http://127.0.0.1:8080/files/", activity.urlView.getText().toString());
        // The QR view holds a bitmap drawable once a URL is set.
        assertNotNull(((BitmapDrawable) activity.qrView.getDrawable()).getBitmap());

        activity.urlView.performLongClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://127.0.0.1:8080/files/", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
