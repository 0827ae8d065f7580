// Stand-in: the parameters of a purchase flow.
package billing;

import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import purchase.SubscriptionUpdateParams;

public class PurchaseParams {
    public boolean packageNameSet;
    public SubscriptionUpdateParams subscriptionUpdate;
    public ArrayList<SkuDetails> skuDetailsList;
    public List<?> productDetailsList;
}
