/*
 * Runs one of several actions, chosen by the integer given at construction, when a dialog button
 * is clicked or a preference changes. The actions are starting a "pro_version" purchase through
 * the billing connection, opening a storage-access settings screen, launching the PEM import or
 * export pickers, asking for a document tree, or requesting the notification permission. The owner
 * is cast to MainActivity for codes 0 to 5 and to SettingsActivity.SettingsFragment for any other
 * code, so the owner passed in must match the code.
 */
package lorvetia.httpfileserver;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.preference.Preference;

import java.util.ArrayList;

import billing.BillingConnection;
import common.ServiceHelper;
import logging.AppLogger;
import query.QueryParams;

public final class ActionClickListener implements DialogInterface.OnClickListener, Preference.OnPreferenceChangeListener {
    /**
     * Selects the branch taken by onClick; the clicked button index is ignored.
     */
    public final int action;
    public final Object owner;

    public ActionClickListener(int i, Object o) {
        action = i;
        owner = o;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0: {
                ServiceHelper helper = ((MainActivity) owner).serviceHelper;
                BillingConnection connection = (BillingConnection) helper.target;
                // Only state 2 lets the purchase go ahead. Otherwise a reconnect is started,
                // except when the state is 1, so a connection in state 1 is not restarted; the
                // user is asked to retry in either case.
                if (connection.getConnectionState() != 2) {
                    AppLogger.warn("Billing", "Could not proceed with purchase. Billing connection state: "
                            + connection.getConnectionState());
                    if (connection.getConnectionState() != 1) {
                        helper.connect();
                    }
                    Toast.makeText((MainActivity) helper.host, "Billing not ready. Please try again later.",
                            Toast.LENGTH_SHORT).show();
                } else {
                    ArrayList<String> skus = new ArrayList<>();
                    skus.add("pro_version");
                    ArrayList<String> skuCopy = new ArrayList<>(skus);
                    QueryParams params = new QueryParams(1);
                    params.skus = skuCopy;
                    // The details arrive in BillingCallback.onSkuDetailsResponse, which launches
                    // the purchase flow for the first returned SKU.
                    connection.querySkuDetailsAsync(params, new BillingCallback(helper));
                }
                break;
            }
            case 1: {
                Context context = (MainActivity) owner;
                try {
                    Uri uri = Uri.parse("package:" + context.getPackageName());
                    // Before API 33, apps using legacy storage get this app's details screen; all
                    // others get the all-files-access screen. If no activity handles the intent,
                    // the click does nothing.
                    String settingsAction = AppUtils.usesLegacyStorage(context) && Build.VERSION.SDK_INT < 33
                            ? "android.settings.APPLICATION_DETAILS_SETTINGS"
                            : "android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION";
                    context.startActivity(new Intent(settingsAction, uri));
                } catch (ActivityNotFoundException ignored) {}
                break;
            }
            // Codes 2 and 3 open the same picker; importingKey tells CertificateFileCallback
            // whether the picked file is stored as the key or as the certificate.
            case 2:
                ((MainActivity) owner).importingKey = true;
                ((MainActivity) owner).importLauncher.launch("application/x-pem-file");
                break;
            case 3:
                ((MainActivity) owner).importingKey = false;
                ((MainActivity) owner).importLauncher.launch("application/x-pem-file");
                break;
            case 4:
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                ((MainActivity) owner).startActivityForResult(intent, 11);
                break;
            case 5:
                ((MainActivity) owner).exportLauncher.launch("cert.pem");
                break;
            default:
                // The permission result is reported under request code 12.
                ActivityCompat.requestPermissions(((SettingsActivity.SettingsFragment) owner)
                        .requireActivity(), new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        12);
                break;
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Runs this listener's own action, since onClick switches on the field and not on the
        // argument, and always accepts the new value; no branch reads the null dialog.
        onClick(null, 0);
        return true;
    }
}
