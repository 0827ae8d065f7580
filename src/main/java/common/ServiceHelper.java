/*
 * Connects the main screen to Play billing and turns on PRO once a purchase is found. The
 * constructor builds the connection with a BillingCallback bound to this helper. connect starts
 * the connection. refresh queries earlier purchases, but only while the connection state is
 * CONNECTED. onProUnlocked sets the shared PRO flag, stores it in preferences and updates the
 * host's title and menu.
 */
package common;

import com.android.billingclient.api.Purchase;

import billing.BillingConnection;
import logging.AppLogger;
import lorvetia.httpfileserver.AppUtils;
import lorvetia.httpfileserver.BillingCallback;
import lorvetia.httpfileserver.MainActivity;
import lorvetia.httpfileserver.R;

/**
 * Billing helper of the main screen: connects, restores purchases and unlocks PRO.
 */
public final class ServiceHelper {
    public final MainActivity host;
    public final BillingConnection target;
    public Purchase purchase;

    public ServiceHelper(MainActivity host) {
        this.host = host;
        target = new BillingConnection(host.getPackageName(), new BillingCallback(this));
    }

    public void connect() {
        target.startConnection();
    }

    /** Asks for the purchases made so far; BillingCallback unlocks PRO for one. */
    public void refresh() {
        // Without this check the query is skipped rather than queued, so a refresh before the
        // connection reaches CONNECTED does nothing.
        if (target.getConnectionState() == BillingConnection.CONNECTED) {
            target.queryPurchasesAsync(new BillingCallback(this));
        }
    }

    public void setPurchase(Purchase p) {
        purchase = p;
    }

    public void onProUnlocked() {
        AppLogger.info("Billing", "PRO unlocked");
        AppUtils.enabled = true;
        // Saves the PRO flag under the preference key that AppUtils documents for it.
        host.prefs.edit().putBoolean("notification", true).apply();
        host.setTitle(R.string.app_fullname);
        // Asks the host to build its options menu again now that the flag is set.
        host.invalidateOptionsMenu();
    }
}
