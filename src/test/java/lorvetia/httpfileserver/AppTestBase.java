/*
 * Gives each Robolectric test a fresh app to drive. resetApp clears the static state that
 * ServerService, FileServer, AppUtils and the log buffer keep between tests, then sets up a
 * temporary root folder and the host answers the app asks for. launch seeds the preferences and
 * builds MainActivity. Under Robolectric the start button only records a service intent, so
 * runStartedService must follow to build and run the service, and stopServer destroys it after
 * each test. The static HTTP helpers then talk to the running server over real loopback sockets.
 */
package lorvetia.httpfileserver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import logging.AppLogger;

/** Drives the app as a user and the host would: MainActivity, its dialogs, the started service. */
public abstract class AppTestBase {
    /**
     * Set by launch and null until then, so every helper that touches the activity needs launch to
     * have run first.
     */
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    /**
     * Null until runStartedService builds it; stopServer destroys it after each test.
     */
    public ServiceController<ServerService> service;
    /**
     * A new temporary directory for each test, which launch stores as the "root" preference with a
     * trailing slash.
     */
    public File root;

    /**
     * Statics live on across tests in the same JVM, so every flag, list and buffer an earlier test
     * may have changed is reset before the next test runs.
     */
    @Before
    public void resetApp() throws IOException {
        ServerService.isRunning = false;
        ServerService.pendingConfirm = false;
        ServerService.filesDir = null;
        AppUtils.enabled = false;
        FileServer.homeEnabled = false;
        FileServer.sharing = false;
        FileServer.sharedUris.clear();
        FileServer.whitelist.clear();
        FileServer.blacklist.clear();
        ServerService.serviceHandler.target.clear();
        AppLogger.logBuffer.text.setLength(0);
        // Created under the system temp directory and not removed here.
        root = Files.createTempDirectory("root").toFile();
        // The host's part: a device without managed restrictions answers an empty bundle.
        android.content.RestrictionsManager rm = RuntimeEnvironment.getApplication().getSystemService(android.content.RestrictionsManager.class);
        shadowOf(rm).setApplicationRestrictions(new android.os.Bundle());
        // a storage volume,
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("sdcard");
        // and knows which package runs under this uid.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setPackagesForUid(android.os.Binder.getCallingUid(), RuntimeEnvironment.getApplication().getPackageName());
    }

    @After
    public void stopServer() {
        // The guard is needed because tests that never start the server leave service null.
        if (service != null) service.destroy();
        service = null;
    }

    public SharedPrefs prefs() {
        return new SharedPrefs();
    }

    /** The app's default preferences, as SettingsFragment writes them. */
    public static class SharedPrefs {
        /**
         * Uses the name Android gives default preferences, the package name plus "_preferences";
         * mode 0 is MODE_PRIVATE.
         */
        public final android.content.SharedPreferences p = RuntimeEnvironment.getApplication()
                .getSharedPreferences("lorvetia.httpfileserver_preferences", 0);

        /**
         * Picks the typed setter from the value's runtime class, and anything else is cast to
         * String, so a Long would throw ClassCastException. commit writes synchronously, so the
         * app sees the value as soon as this returns. Returns this so calls can be chained.
         */
        public SharedPrefs put(String key, Object value) {
            if (value instanceof Boolean) p.edit().putBoolean(key, (Boolean) value).commit();
            else if (value instanceof Integer) p.edit().putInt(key, (Integer) value).commit();
            else p.edit().putString(key, (String) value).commit();
            return this;
        }
    }

    public MainActivity launch() {
        // These are written before the activity is built so that its first creation reads them;
        // "lo" makes the URLs point at 127.0.0.1.
        prefs().put("root", root.getAbsolutePath() + "/").put("interface", "lo").put("warning_shown", true);
        // setup runs the activity through create, start, post-create, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Runs whatever the activity posted to the main looper during setup.
        idle();
        return activity;
    }

    /** A PRO purchase that the billing stand-in is given by the test, restored on resume. */
    public void unlockPro() throws Exception {
        // The purchase JSON has purchaseState 0 for the product "pro_version" and is handed
        // straight to serviceHelper.target.
        activity.serviceHelper.target.givePurchase(new com.android.billingclient.api.Purchase(
                "{\"productId\":\"pro_version\",\"purchaseState\":0,\"purchaseToken\":\"t\"}"));
        controller.pause().resume();
        idle();
    }

    public static void idle() {
        // Robolectric's paused looper runs posted tasks only when asked; idle runs every task due
        // now but not delayed ones.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static int freePort() throws IOException {
        // Port 0 lets the OS pick any free port. The socket is closed before returning, so the
        // server can then bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Picks the interface through the app's dialog. */
    public void chooseInterface(String name) {
        activity.interfacesButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Spinner spinner = customView(dialog);
        // The index comes from activity.interfaceNames, so the spinner's entries must follow the
        // order of that list.
        spinner.setSelection(activity.interfaceNames.indexOf(name));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The title and the message of the latest dialog. */
    public static String dialogText() {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // alertTitle is AppCompat's title view. A missing message becomes "" after the separator,
        // giving for example "Unsupported provider|".
        android.widget.TextView title = d.findViewById(androidx.appcompat.R.id.alertTitle);
        android.widget.TextView message = d.findViewById(android.R.id.message);
        return title.getText() + "|" + (message == null ? "" : message.getText());
    }

    /** The view a dialog was given. */
    @SuppressWarnings("unchecked")
    public static <T extends android.view.View> T customView(AlertDialog dialog) {
        // AppCompat places the view given to setView inside its custom container, and child 0 is
        // that view. The cast is unchecked, so a wrong T fails at the caller's assignment.
        return (T) ((android.view.ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
    }

    /** Presses Start on the port given and runs the service MainActivity started. */
    public int startServer() throws IOException {
        int port = freePort();
        activity.portEdit.setText(String.valueOf(port));
        activity.startButton.performClick();
        // Pressing Start only requests the service; this builds and runs it from the recorded
        // intent.
        runStartedService();
        return port;
    }

    public void runStartedService() {
        // getNextStartedService removes the intent it returns, so each started service can be run
        // only once.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertTrue("a service was started", started != null);
        // startCommand(0, 1) delivers the intent with flags 0 and startId 1.
        service = Robolectric.buildService(ServerService.class, started).create().startCommand(0, 1);
        idle();
    }

    public static String get(String url) throws IOException {
        return new String(read(open(url)), StandardCharsets.UTF_8);
    }

    public static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so tests can assert 3xx codes themselves.
        c.setInstanceFollowRedirects(false);
        return c;
    }

    public static byte[] read(HttpURLConnection c) throws IOException {
        // HttpURLConnection throws from getInputStream for codes 400 and up, so error bodies are
        // read from getErrorStream instead.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // read returns -1 at end of stream, and the loop also stops on 0.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    public static File write(File dir, String name, String text) throws IOException {
        File f = new File(dir, name);
        // Creates any missing folders, so names such as "a/inside.txt" work.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }
}
