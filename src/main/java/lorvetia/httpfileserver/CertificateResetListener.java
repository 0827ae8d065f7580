/*
 * Deletes the custom certificate and key files when the dialog button is pressed, which returns
 * the app to its default certificate.
 */
package lorvetia.httpfileserver;

import android.content.DialogInterface;

import logging.AppLogger;

public final class CertificateResetListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppUtils.certFile("custom").delete();
        AppUtils.keyFile("custom").delete();
        AppLogger.debug("MainActivity", "Certificate was reset to default");
    }
}
