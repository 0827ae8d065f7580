/*
 * Handles the asynchronous billing results for the single "pro_version" product. The SKU-details
 * result launches the purchase flow. Queried and updated purchases that match are stored on the
 * shared ServiceHelper, and an unacknowledged one is acknowledged through a new callback whose
 * onAcknowledged unlocks PRO. Unlocking always runs onProUnlocked through the host MainActivity's
 * runOnUiThread. Only a response code of 0 counts as success; other codes are logged and mostly
 * shown in a toast.
 */
package lorvetia.httpfileserver;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.internal.play_billing.ImmutableLists;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import billing.AcknowledgeParams;
import billing.BillingConnection;
import billing.BillingResult;
import billing.PurchaseParams;
import common.ServiceHelper;
import logging.AppLogger;
import purchase.SubscriptionUpdateParams;

// All callbacks for Google Play Billing
public final class BillingCallback {
  /**
   * Its target is cast to BillingConnection and its host to MainActivity by every method.
   */
  public final ServiceHelper billingHelper;

  public BillingCallback(ServiceHelper bh) {
    billingHelper = bh;
  }

  public void onSkuDetailsResponse(BillingResult billingResult, ArrayList<SkuDetails> list) {
    AppLogger.info("Billing", "Query result: " + billingResult.debugMessage);
    MainActivity activity = (MainActivity) billingHelper.host;
    if (billingResult.responseCode == 0) {
      AppLogger.info("Billing", "OK, num SKUs: " + list.size());
      // Only the first SKU is used; the query sent from ActionClickListener asks for "pro_version"
      // alone.
      SkuDetails details = list.get(0);
      JSONObject json = details.parsedJson;
      AppLogger.info("Billing", json.optString("title") + ": " + json.optString("description") + "; "
          + json.optString("price"));
      ArrayList<SkuDetails> skuList = new ArrayList<>();
      skuList.add(details);

      // Same checks as the billing flow parameters builder
      boolean empty = skuList.isEmpty();
      // With a single entry in skuList, only the emptiness and null checks can fire; the type and
      // package-name loops below need more than one SKU.
      if (empty) {
        throw new IllegalArgumentException("Details of the products must be provided.");
      }
      if (empty) {
        throw null;
      }
      if (skuList.contains(null)) {
        throw new IllegalArgumentException("SKU cannot be null.");
      }
      if (skuList.size() > 1) {
        SkuDetails first = skuList.get(0);
        String type = first.getType();
        int size = skuList.size();
        for (int i = 0; i < size; i++) {
          SkuDetails other = skuList.get(i);
          // A pair is rejected only when neither SKU is "play_pass_subs" and their types differ.
          if (!type.equals("play_pass_subs") && !other.getType().equals("play_pass_subs")
              && !type.equals(other.getType())) {
            throw new IllegalArgumentException("SKUs should have the same type.");
          }
        }
        String packageName = first.parsedJson.optString("packageName");
        int count = skuList.size();
        for (int i = 0; i < count; i++) {
          SkuDetails other = skuList.get(i);
          if (!type.equals("play_pass_subs") && !other.getType().equals("play_pass_subs")
              && !packageName.equals(other.parsedJson.optString("packageName"))) {
            throw new IllegalArgumentException("All SKUs must have the same package name.");
          }
        }
      }
      PurchaseParams params = new PurchaseParams();
      // True when the first SKU's JSON has a non-empty packageName.
      params.packageNameSet = !empty && !skuList.get(0).parsedJson.optString("packageName").isEmpty();
      int hasOldPurchase = TextUtils.isEmpty(null) && TextUtils.isEmpty(null) ? 0 : 1;
      boolean noExternalId = TextUtils.isEmpty(null);
      if (hasOldPurchase != 0 && !noExternalId) {
        throw new IllegalArgumentException("Please provide Old SKU purchase information(token/id) or original external transaction id, not both.");
      }
      params.subscriptionUpdate = new SubscriptionUpdateParams();
      params.skuDetailsList = new ArrayList<>(skuList);
      params.productDetailsList = ImmutableLists.EMPTY;
      // Only the launch result is checked here; this method does not handle the outcome of the
      // purchase itself.
      int code = ((BillingConnection) billingHelper.target).launchBillingFlow(activity, params).responseCode;
      if (code == 0) {
        AppLogger.info("Billing", "Launched purchase flow");
        return;
      }
      AppLogger.warn("Billing", "Purchase failed with code " + code);
      Toast.makeText(activity, activity.getString(2131755065, billingResult.debugMessage,
          Integer.valueOf(billingResult.responseCode)), Toast.LENGTH_LONG).show();
      return;
    }
    // A non-zero query code stops here, without trying to launch a purchase.
    AppLogger.warn("Billing", "Billing error: " + billingResult.responseCode);
    Toast.makeText(activity, activity.getString(2131755066, billingResult.debugMessage,
        Integer.valueOf(billingResult.responseCode)), Toast.LENGTH_LONG).show();
  }

  public void onPurchasesQueried(BillingResult billingResult, List<Purchase> list) {
    if (billingResult.responseCode == 0) {
      for (Purchase purchase : list) {
        // purchaseState counts as 1 when missing, and any state other than 4 is accepted. The
        // first match stops the loop, so later purchases in the list are not looked at.
        if (purchase.getSkus().contains("pro_version") && purchase.parsedJson.optInt("purchaseState", 1) != 4) {
          billingHelper.setPurchase(purchase);
          AppLogger.info("Billing", "Previous PRO purchase was found");
          ((MainActivity) billingHelper.host).runOnUiThread(() -> billingHelper.onProUnlocked());
          return;
        }
      }
      AppLogger.info("Billing", "No purchase for the PRO version was found");
      return;
    }
    AppLogger.warn("Billing", "Failed to query purchases. Code " + billingResult.responseCode + "; "
        + billingResult.debugMessage);
  }

  public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
    AppLogger.info("Billing", "Purchases updated");
    if (billingResult.responseCode == 0) {
      for (Purchase purchase : list) {
        AppLogger.info("Billing", purchase.toString());
        boolean isPro = purchase.getSkus().contains("pro_version");
        JSONObject json = purchase.parsedJson;
        // PRO is not unlocked here: an unacknowledged purchase unlocks only when onAcknowledged
        // gets code 0. A purchase without an "acknowledged" field counts as acknowledged and is
        // only stored.
        if (isPro && json.optInt("purchaseState", 1) != 4) {
          billingHelper.setPurchase(purchase);
          if (!json.optBoolean("acknowledged", true)) {
            // The token comes from "token", falling back to "purchaseToken" when that key is
            // missing.
            String token = json.optString("token", json.optString("purchaseToken"));
            if (token == null) {
              throw new IllegalArgumentException("Purchase token must be set");
            }
            AcknowledgeParams params = new AcknowledgeParams();
            params.purchaseToken = token;
            // A fresh callback on the same helper receives the acknowledgement result in
            // onAcknowledged.
            BillingCallback callback = new BillingCallback(billingHelper);
            ((BillingConnection) billingHelper.target).acknowledgePurchase(params, callback);
          }
          continue;
        }
        // The logged state is 2 when purchaseState is 4 and 1 otherwise; for example a non-PRO
        // purchase in state 0 logs state 1.
        AppLogger.warn("Billing", "Unknown products or purchase not completed: " + purchase.getSkus()
            + "; state: " + (json.optInt("purchaseState", 1) != 4 ? 1 : 2));
      }
      return;
    }
    AppLogger.info("Billing", "Purchase not completed. Code " + billingResult.responseCode + "; "
        + billingResult.debugMessage);
    // Every non-zero code shows the same toast; nothing is stored.
    Toast.makeText((MainActivity) billingHelper.host, "Purchase was not successful.", Toast.LENGTH_LONG).show();
  }

  public void onAcknowledged(BillingResult billingResult) {
    Activity activity = (MainActivity) billingHelper.host;
    if (billingResult.responseCode == 0) {
      AppLogger.info("Billing", "Acknowledged successfully");
      // Besides onPurchasesQueried, this is the only place that unlocks PRO.
      activity.runOnUiThread(() -> billingHelper.onProUnlocked());
      return;
    }
    AppLogger.warn("Billing", "Purchase not acknowledged. Code " + billingResult.responseCode + "; "
        + billingResult.debugMessage);
    Toast.makeText(activity, "Failed to acknowledge purchase. This might result in a refund.", Toast.LENGTH_LONG)
        .show();
  }
}
