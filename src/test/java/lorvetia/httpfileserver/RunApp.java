/*
 * Drives the app through its own UI the way a user would. It picks an interface and, if asked, a
 * folder through ChooseDirectory's typed-path dialog, then enters the port and presses start.
 * After that it keeps the main looper running until the service stops or the time runs out.
 */
package lorvetia.httpfileserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (not part of the test run): runs the app in Robolectric as its host and serves
 * until the given seconds have passed.
 * mvn -q test -Dtest=RunApp -Dport=8080 -Droot=/some/folder -Dinterface=lo -Dseconds=600
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp extends AppTestBase {
    @Test
    public void run() throws Exception {
        launch();
        chooseInterface(System.getProperty("interface", "lo"));
        String folder = System.getProperty("root");
        // Without the root property the folder step is skipped.
        if (folder != null) {
            activity.chooseDirButton.performClick();
            // Robolectric does not launch the chooser, so the captured intent is used to build
            // ChooseDirectory here, and its result is handed back to the main activity further
            // down.
            Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
            ChooseDirectory choose = Robolectric.buildActivity(ChooseDirectory.class, chooser).setup().get();
            choose.findViewById(R.id.btnTypePath).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) customView(dialog)).setText(folder);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            choose.findViewById(R.id.btnSelect).performClick();
            shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, shadowOf(choose).getResultIntent());
        }
        activity.portEdit.setText(System.getProperty("port", "8080"));
        activity.startButton.performClick();
        runStartedService();
        System.out.println("Serving " + FileServer.rootPath + " at " + activity.urlView.getText()
                + " (" + activity.statusView.getText() + ")");
        // The seconds are turned into an end time in milliseconds, so the default 600 gives now
        // plus 600000.
        long end = System.currentTimeMillis() + 1000L * Long.parseLong(System.getProperty("seconds", "600"));
        // The loop wakes every 200 ms and idles so that posted main-thread work keeps running. It
        // ends early when ServerService.isRunning turns false, for example after a stop from the
        // UI.
        while (ServerService.isRunning && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            idle();
        }
    }
}
