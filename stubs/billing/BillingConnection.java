// Stand-in for the store's billing service (not served by the registries; billing is not rebuilt).
// It answers unpaid: it connects, describes the SKU asked for, and a purchase flow ends with
// USER_CANCELED and no purchase. It holds a purchase only when a test's own call gives it one.
package billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lorvetia.httpfileserver.BillingCallback;
import query.QueryParams;
import support.ServiceBinder;

public class BillingConnection implements ServiceBinder {
    public static final int DISCONNECTED = 0, CONNECTING = 1, CONNECTED = 2;
    public final String packageName;
    /** Receives the end of each purchase flow. */
    public final BillingCallback listener;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public int state = DISCONNECTED;
    public Purchase heldPurchase;

    public BillingConnection(String packageName, BillingCallback listener) {
        this.packageName = packageName;
        this.listener = listener;
    }

    /** Only a test calls this: the purchase the store then reports. */
    public void givePurchase(Purchase purchase) {
        heldPurchase = purchase;
    }

    public void startConnection() {
        state = CONNECTED;
    }

    public int getConnectionState() {
        return state;
    }

    public void queryPurchasesAsync(BillingCallback callback) {
        List<Purchase> list = heldPurchase == null ? Collections.emptyList() : Collections.singletonList(heldPurchase);
        handler.post(() -> callback.onPurchasesQueried(result(), list));
    }

    public void querySkuDetailsAsync(QueryParams params, BillingCallback callback) {
        ArrayList<SkuDetails> details = new ArrayList<>();
        try {
            for (String sku : params.skus) {
                details.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", "inapp")
                        .put("title", sku).put("packageName", packageName).toString()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        handler.post(() -> callback.onSkuDetailsResponse(result(), details));
    }

    public BillingResult launchBillingFlow(Activity activity, PurchaseParams params) {
        if (state != CONNECTED) return new BillingResult(-1, "Service disconnected");
        handler.post(() -> {
            if (heldPurchase == null) {
                listener.onPurchasesUpdated(new BillingResult(1, "User canceled"), Collections.emptyList());
            } else {
                listener.onPurchasesUpdated(result(), Collections.singletonList(heldPurchase));
            }
        });
        return result();
    }

    public void acknowledgePurchase(AcknowledgeParams params, BillingCallback callback) {
        handler.post(() -> callback.onAcknowledged(result()));
    }

    private BillingResult result() {
        return state == CONNECTED ? new BillingResult(0, "") : new BillingResult(-1, "Service disconnected");
    }

    @Override
    public void unbind() {
        state = DISCONNECTED;
    }
}
