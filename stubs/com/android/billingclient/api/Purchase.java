// Stand-in for the billing library's Purchase (not served by the registries): a purchase's JSON.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class Purchase {
    public final JSONObject parsedJson;

    /**
     * The library's Purchase is built from the purchase JSON together with its signature; this
     * stub takes only the JSON and keeps no signature.
     */
    public Purchase(String json) throws JSONException {
        parsedJson = new JSONObject(json);
    }

    public ArrayList<String> getSkus() {
        ArrayList<String> skus = new ArrayList<>();
        JSONArray ids = parsedJson.optJSONArray("productIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) skus.add(ids.optString(i));
        } else if (parsedJson.has("productId")) {
            skus.add(parsedJson.optString("productId"));
        }
        return skus;
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + parsedJson;
    }
}
