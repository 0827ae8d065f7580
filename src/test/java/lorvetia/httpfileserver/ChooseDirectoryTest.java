/*
 * Exercises the folder chooser that MainActivity opens and checks that the server then serves what
 * was chosen. openChooser takes the intent the chooser button sent and builds ChooseDirectory from
 * it. select clicks the chooser's select button and hands its result back to MainActivity, which
 * is then checked through pathView and by starting the server and fetching /files/. The tests
 * cover browsing a plain folder tree, the ":HOME" list of storage roots, and the document-tree
 * picker used when external_storage is on.
 */
package lorvetia.httpfileserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ChooseDirectoryTest extends AppTestBase {

    /**
     * Robolectric does not launch activities started for a result, so the intent is taken from the
     * shadow and the chooser is built by hand.
     */
    ChooseDirectory openChooser() {
        activity.chooseDirButton.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ChooseDirectory.class, intent).setup().get();
    }

    void select(ChooseDirectory chooser) {
        chooser.findViewById(R.id.btnSelect).performClick();
        // Delivers the chooser's result intent to MainActivity as if the chooser had finished with
        // RESULT_OK.
        shadowOf(activity).receiveResult(chooser.getIntent(), Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
    }

    @Test
    public void chosenFolderBecomesTheServedRoot() throws Exception {
        write(root, "a/inside.txt", "x");
        new File(root, "b").mkdirs();
        write(root, "top.txt", "t");
        launch();
        ChooseDirectory chooser = openChooser();
        // Entry 0 is the up item and only folders are listed, so neither top.txt nor inside.txt
        // appears.
        assertEquals(Arrays.asList("../ (UP)", "a", "b"), chooser.entries);
        ListView list = chooser.findViewById(R.id.dirList);
        // Index 1 is "a"; the click on index 0 afterwards is the up entry, which returns to root.
        shadowOf(list).performItemClick(1);
        assertEquals(new File(root, "a").getAbsolutePath(), ChooseDirectory.currentPath);
        shadowOf(list).performItemClick(0);
        assertEquals(root.getAbsolutePath(), ChooseDirectory.currentPath);

        chooser.findViewById(R.id.btnTypePath).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) customView(dialog)).setText(new File(root, "b").getAbsolutePath());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Folder b is empty, so only the up entry is left.
        assertEquals(Arrays.asList("../ (UP)"), chooser.entries);
        assertEquals(new File(root, "b").getAbsolutePath(), chooser.pathView.getText().toString());

        // Back retraces the folders visited rather than going up: the path went root, a, root, b,
        // so the first press gives root and the second gives a.
        chooser.onBackPressed();
        assertEquals(root.getAbsolutePath(), ChooseDirectory.currentPath);
        chooser.onBackPressed();
        assertEquals(new File(root, "a").getAbsolutePath(), ChooseDirectory.currentPath);
        select(chooser);
        // The chosen folder comes back with a trailing slash.
        assertEquals(new File(root, "a").getAbsolutePath() + "/", activity.pathView.getText().toString());
        int port = startServer();
        // The /files/ listing now shows the contents of a.
        assertTrue(get("http://127.0.0.1:" + port + "/files/").contains("inside.txt"));
    }

    @Test
    public void homeListsStorageRootsAndServesBelowThem() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        write(storage, "music/song.txt", "la la");
        launch();
        ChooseDirectory chooser = openChooser();
        while (!":HOME".equals(ChooseDirectory.currentPath)) shadowOf(chooser.<ListView>findViewById(R.id.dirList)).performItemClick(0);
        assertEquals("Internal storage", chooser.entries.get(0));
        // pathByName maps the display name to the external storage directory that resetApp
        // registered.
        assertEquals(storage.getAbsolutePath(), chooser.pathByName.get("Internal storage"));
        select(chooser);
        assertEquals(":HOME", activity.pathView.getText().toString());
        int port = startServer();
        String base = "http://127.0.0.1:" + port + "/files/";
        // Storage roots are listed by display name, with the space URL-encoded as %20.
        assertTrue(get(base).contains("href=\"Internal%20storage/\""));
        assertEquals("la la", get(base + "Internal%20storage/music/song.txt"));
        // A name that is not a storage root returns 404.
        assertEquals(404, open(base + "Elsewhere/").getResponseCode());
    }

    @Test
    public void treeFromAnotherProviderIsRefusedAndATreePickedTwiceKeepsItsGrant() {
        // With external_storage on, the chooser button launches the system document-tree picker
        // instead of ChooseDirectory.
        prefs().put("external_storage", true);
        launch();
        Uri before = FileServer.rootUri;
        activity.chooseDirButton.performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.example.cloud/tree/x")));
        assertTrue(dialogText().startsWith("Unsupported provider|"));
        assertEquals(before, FileServer.rootUri);
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3Ax");
        // Picks the same tree twice; the assertion below checks that the first persisted grant is
        // still that tree.
        for (int i = 0; i < 2; i++) {
            activity.chooseDirButton.performClick();
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        }
        assertEquals(tree, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
    }
}
