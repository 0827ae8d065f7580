/*
 * Receives the URI picked in a document picker and either exports the "CA" certificate (mode 0) or
 * imports a PEM file into the "custom" certificate or key (any other mode). On import, the
 * activity's importingKey flag, set by ActionClickListener before the picker opens, decides which
 * file is written. Import is a two-step sequence: after a certificate loads, a dialog with an
 * ActionClickListener of code 2 opens the key picker. Only a successful key import tells the user
 * to restart the server.
 */
package lorvetia.httpfileserver;

import android.net.Uri;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import logging.AppLogger;

public final class CertificateFileCallback implements ActivityResultCallback<Uri> {
    public final int mode;
    public final MainActivity activity;

    public CertificateFileCallback(MainActivity a, int mode) {
        this.mode = mode;
        activity = a;
    }

    @Override
    public void onActivityResult(Uri uri) {
        MainActivity self = activity;
        switch (mode) {
            default:
                // importingKey is read when the result arrives, so it must still hold the value
                // set when the picker was launched.
                String label = self.importingKey? "key" : "certificate";
                // Cancelling the key step removes the certificate written in the first step, so it
                // is not left without a key; cancelling the certificate step changes nothing.
                if (uri == null) {
                    AppLogger.debug("MainActivity", "Certificate import was cancelled");
                    if (self.importingKey) // Reset unfinished certificates
                        AppUtils.certFile("custom").delete();
                } else {
                    try {
                        AppLogger.debug("MainActivity", "Importing " + label);
                        File dst = self.importingKey? AppUtils.keyFile("custom") : AppUtils.certFile("custom");
                        InputStream in = self.getContentResolver().openInputStream(uri);
                        // The destination is overwritten. If the copy or the test load throws, the
                        // catch deletes it, so no custom file remains for that step.
                        FileOutputStream out = new FileOutputStream(dst);

                        byte[] buf = new byte[1024];
                        int len;
                        // Copies in 1024-byte chunks until read returns -1 at the end of the
                        // stream.
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                        out.close();

                        //Test if can be loaded
                        if (self.importingKey) AppUtils.loadPrivateKey("custom");
                        else AppUtils.loadCertificate("custom");
                    } catch (Exception e) {
                        AppLogger.error("MainActivity", "Failed to import " + label, e);
                        // A file that does not load is not kept.
                        (self.importingKey ? AppUtils.keyFile("custom") : AppUtils.certFile("custom")).delete();
                        AppUtils.showMessageDialog(self, "Failed to import " + label,
                                e.toString(), null);
                        return;
                    }

                    if (self.importingKey) //Done, restart server
                        Toast.makeText(self, "Import successful. Please restart server for change to take effect.",
                                Toast.LENGTH_LONG).show();
                    else //Key must be imported as well
                        AppUtils.showMessageDialog(self, "Certificate imported",
                                "Now please select the private key, also in .pem format",
                                new ActionClickListener(2, self));
                }
                break;
            case 0:
                if (uri == null) // Export was cancelled
                    break;
                AppLogger.debug("MainActivity", "Exporting certificate...");
                File src = AppUtils.certFile("CA"); // Use the original CA cert
                try {
                    InputStream in = new FileInputStream(src);
                    // The CA certificate is written to the location the user chose in the save
                    // picker.
                    OutputStream out = self.getContentResolver().openOutputStream(uri);

                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    in.close();
                    out.close();
                } catch (Exception e) {
                    AppLogger.error("MainActivity", "Failed to export certificate", e);
                    // Only the exception text is shown; no file is deleted, because the source is
                    // only read.
                    AppUtils.showMessageDialog(self, "Failed to export certificate", e.toString(), null);
                }
                break;
        }
    }
}
