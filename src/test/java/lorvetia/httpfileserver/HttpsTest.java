/*
 * Checks HTTPS mode end to end over real TLS sockets. https builds a connection that trusts a
 * single PEM certificate, so the handshake passes only if the server's chain leads to it. pick
 * answers the file picker the activity just started with a file URI. The first test exports the CA
 * through the menu, checks the served content and the fingerprint dialog, and restarts the server
 * to show the CA file is kept byte for byte. The second test imports a custom certificate and key
 * after rejecting a file that is not a certificate, then resets them.
 */
package lorvetia.httpfileserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

@RunWith(RobolectricTestRunner.class)
public class HttpsTest extends AppTestBase {

    /** A connection that trusts the given certificate and nothing else. */
    static HttpsURLConnection https(String url, File trusted) throws Exception {
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null, null) sets up an empty keystore, which must be done before any entry is
        // added.
        store.load(null, null);
        try (FileInputStream in = new FileInputStream(trusted)) {
            // The alias "ca" is only a label; the file must hold one X.509 certificate.
            store.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        // No key managers are given because the client presents no certificate; a null
        // SecureRandom uses the default source.
        context.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
        // Only this connection uses the narrowed trust, and default hostname checking stays on
        // unless the caller replaces it.
        c.setSSLSocketFactory(context.getSocketFactory());
        return c;
    }

    void clickDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    void pick(File file) {
        // Takes the intent of the most recent activity started for a result; the lookup gives null
        // and this line throws if none was started.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void servesOverTlsWithTheExportedCaAndKeepsTheCa() throws Exception {
        write(root, "f.txt", "secure");
        prefs().put("https", true);
        launch();
        int port = startServer();
        String url = "https://127.0.0.1:" + port + "/files/f.txt";
        // In HTTPS mode the URL shown to the user switches to the https scheme.
        assertEquals("https://127.0.0.1:" + port + "/files/", activity.urlView.getText().toString());

        shadowOf(activity).clickMenuItem(R.id.action_get_certificate);
        // The positive button opens a save picker, which pick answers with exported.pem in root as
        // the destination.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        File exported = new File(root, "exported.pem");
        pick(exported);
        // Trusting only the exported file shows that the served chain ends at that CA, with
        // hostname checks on.
        HttpsURLConnection c = https(url, exported);
        assertEquals("secure", new String(read(c), "UTF-8"));
        X509Certificate served = (X509Certificate) c.getServerCertificates()[0];

        shadowOf(activity).clickMenuItem(R.id.action_certs);
        // The certificates dialog must show the SHA-256 fingerprint of the served leaf
        // certificate, as computed by FileServer.fingerprint.
        assertTrue(dialogText().contains("SHA-256: " + FileServer.fingerprint(served, "SHA-256")));

        // Saves the CA file's content before restarting so it can be compared afterwards.
        byte[] ca = Files.readAllBytes(AppUtils.certFile("CA").toPath());
        // Ends the first run by pressing the button again and destroying the service, then a
        // second server is started on a new free port.
        activity.startButton.performClick();
        service.destroy();
        port = startServer();
        // Identical bytes mean the CA was reused rather than regenerated, which is why the file
        // exported earlier still verifies the new server.
        assertArrayEquals(ca, Files.readAllBytes(AppUtils.certFile("CA").toPath()));
        assertEquals("secure", new String(read(https("https://127.0.0.1:" + port + "/files/f.txt", exported)), "UTF-8"));
    }

    @Test
    public void customCertificateIsImportedCheckedAndReset() throws Exception {
        prefs().put("https", true);
        launch();
        // Generates a "test" certificate and key in the app's storage, then copies them into root
        // so pick can hand them over as ordinary files.
        FileServer.makeCertificate("test", null);
        File cert = Files.copy(AppUtils.certFile("test").toPath(), new File(root, "c.pem").toPath()).toFile();
        File key = Files.copy(AppUtils.keyFile("test").toPath(), new File(root, "k.pem").toPath()).toFile();

        shadowOf(activity).clickMenuItem(R.id.action_custom_certificate);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // A plain text file is rejected with a dialog, and no "custom" certificate is written.
        pick(write(root, "notes.txt", "not a certificate"));
        assertTrue(dialogText().startsWith("Failed to import certificate|"));
        assertFalse(AppUtils.certFile("custom").exists());

        shadowOf(activity).clickMenuItem(R.id.action_custom_certificate);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        pick(cert);
        assertTrue(dialogText().startsWith("Certificate imported|"));
        // The positive button on the import dialog moves on to picking the key.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        pick(key);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Import successful"));

        int port = startServer();
        HttpsURLConnection c = https("https://127.0.0.1:" + port + "/files/", cert);
        // Hostname checking is turned off, so only the chain's trust in c.pem is tested.
        c.setHostnameVerifier((host, session) -> true);
        assertEquals(200, c.getResponseCode());
        // The server presents exactly the imported "custom" certificate.
        assertEquals(AppUtils.loadCertificate("custom"), c.getServerCertificates()[0]);

        shadowOf(activity).clickMenuItem(R.id.action_custom_certificate);
        // The neutral button resets the import, deleting both the custom certificate and its key.
        clickDialog(AlertDialog.BUTTON_NEUTRAL);
        assertFalse(AppUtils.certFile("custom").exists() || AppUtils.keyFile("custom").exists());
    }
}
