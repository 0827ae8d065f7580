/*
 * Tests of ShareActivity. A multi-file share starts the service itself and lists the names. It
 * serves each file under /share/ by its position and name, answers 404 outside that range, and
 * takes more files from a document picker. Finishing the screen stops the service and turns
 * sharing off. A share without streams or with an unsupported action is refused with a toast.
 */
package lorvetia.httpfileserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ShareTest extends AppTestBase {

    /**
     * EXTRA_STREAM is added only for a non-null list, so passing null tests a share with no files
     * at all. setup takes the activity through create, start and resume.
     */
    ActivityController<ShareActivity> share(String action, ArrayList<Uri> streams) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class).setAction(action);
        if (streams != null) intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
        return Robolectric.buildActivity(ShareActivity.class, intent).setup();
    }

    @Test
    public void sharedFilesAreListedServedAndStoppedWithTheScreen() throws Exception {
        int port = freePort();
        // The port and interface are stored before the screen opens because the screen starts the
        // server on its own.
        prefs().put("interface", "lo").put("port", port);
        ArrayList<Uri> files = new ArrayList<>(Arrays.asList(Uri.fromFile(write(root, "one.txt", "first")),
                Uri.fromFile(write(root, "two.txt", "second"))));
        ActivityController<ShareActivity> controller = share(Intent.ACTION_SEND_MULTIPLE, files);
        ShareActivity screen = controller.get();
        runStartedService();
        assertTrue(ServerService.isRunning);
        assertEquals(String.format(screen.getString(R.string.share_msg), 2), screen.countView.getText().toString());
        assertEquals("one.txt\ntwo.txt\n", screen.fileListView.getText().toString());
        String url = "http://127.0.0.1:" + port + "/share/";
        assertEquals(url, screen.urlView.getText().toString());
        String page = get(url);
        // Links carry each file's index in the shared list, so the second file is at
        // /share/1/two.txt.
        assertTrue(page.contains("href=\"/share/0/one.txt\"") && page.contains("href=\"/share/1/two.txt\""));
        assertEquals("second", get(url + "1/two.txt"));
        // Only indexes 0 and 1 exist, so index 2 is not found.
        assertEquals(404, open(url + "2/x").getResponseCode());
        // Climbing out of /share/ into the file browser gives 404, not a listing.
        assertEquals(404, open("http://127.0.0.1:" + port + "/share/../files/").getResponseCode());

        screen.findViewById(R.id.btnAddFiles).performClick();
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(write(root, "three.txt", "3"))));
        // The count is expected to refresh only after the screen is paused and resumed.
        controller.pause().resume();
        assertEquals(String.format(screen.getString(R.string.share_msg), 3), screen.countView.getText().toString());

        screen.findViewById(R.id.btnDone).performClick();
        assertTrue(screen.isFinishing());
        // Destroying the screen must stop the service and clear the sharing flag together.
        controller.destroy();
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
        assertFalse(ServerService.isRunning || FileServer.sharing);
    }

    @Test
    public void emptyAndUnsupportedSharesAreRefused() {
        // A send-multiple intent without streams is refused with a toast, and sharing stays off.
        share(Intent.ACTION_SEND_MULTIPLE, null);
        assertEquals("Nothing to share", ShadowToast.getTextOfLatestToast());
        share(Intent.ACTION_VIEW, null);
        assertEquals("Unsupported intent action", ShadowToast.getTextOfLatestToast());
        assertFalse(FileServer.sharing);
    }
}
