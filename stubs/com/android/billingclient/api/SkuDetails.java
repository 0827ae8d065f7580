// Stand-in for the billing library's SkuDetails: a product's JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class SkuDetails {
    public final JSONObject parsedJson;

    public SkuDetails(String json) throws JSONException {
        parsedJson = new JSONObject(json);
    }

    /**
     * The library's SkuDetails gives the product id as one string from getSku; this stub instead
     * returns a one-element list, holding "" when productId is absent.
     */
    public ArrayList<String> getSkus() {
        ArrayList<String> skus = new ArrayList<>();
        skus.add(parsedJson.optString("productId"));
        return skus;
    }

    public String getType() {
        return parsedJson.optString("type");
    }
}
