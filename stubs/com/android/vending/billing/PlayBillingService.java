// Stand-in for Google Play's in-app billing service (outside code that can't be had): answers the
// IInAppBillingService calls from a catalogue of SKU details and the purchases it holds, both filled
// through the static methods below. It answers unpaid: getBuyIntent goes to buyAnswer, whose default
// reports that the user cancelled. A test may replace buyAnswer with its own answer.
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayBillingService extends Service {
    public static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4,
            DEVELOPER_ERROR = 5, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

    /** What getBuyIntent answers for a known SKU that is not owned yet. */
    public interface BuyAnswer {
        Bundle answer(String packageName, String sku, String developerPayload);
    }

    /**
     * Answers USER_CANCELED straight from getBuyIntent with no BUY_INTENT, unlike Play, whose
     * getBuyIntent gives a PendingIntent and reports a cancel only through the purchase activity's
     * result.
     */
    public static final BuyAnswer UNPAID = new BuyAnswer() {
        public Bundle answer(String packageName, String sku, String developerPayload) {
            return code(USER_CANCELED);
        }
    };

    public static volatile BuyAnswer buyAnswer = UNPAID;

    /** SKU to its details JSON, for type "inapp". */
    private static final Map<String, String> catalogue = new LinkedHashMap<String, String>();
    /** Purchase JSON to its signature. */
    private static final Map<String, String> held = new LinkedHashMap<String, String>();

    public static synchronized void addSku(String sku, String price, String currency, long micros) {
        try {
            // The details carry no title or description, unlike Play's SKU details JSON, which
            // includes both.
            catalogue.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", price)
                    .put("price_currency_code", currency).put("price_amount_micros", micros).toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Makes the service hold a purchase, as Play does once it is paid. */
    public static synchronized void hold(String purchaseJson, String signature) {
        held.put(purchaseJson, signature);
    }

    public static synchronized void reset() {
        catalogue.clear();
        held.clear();
        buyAnswer = UNPAID;
    }

    private static Bundle code(int response) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", response);
        return b;
    }

    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static boolean supported(int apiVersion, String type) {
        // Only type "inapp" is served here, so "subs" gets BILLING_UNAVAILABLE or DEVELOPER_ERROR
        // in this stub, unlike Play, which serves subscriptions under API version 3.
        return apiVersion >= 3 && "inapp".equals(type);
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return supported(apiVersion, type) ? OK : BILLING_UNAVAILABLE;
        }

        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
            if (!supported(apiVersion, type) || skus == null) {
                return code(DEVELOPER_ERROR);
            }
            ArrayList<String> details = new ArrayList<String>();
            synchronized (PlayBillingService.class) {
                for (String sku : skus) {
                    if (catalogue.containsKey(sku)) {
                        details.add(catalogue.get(sku));
                    }
                }
            }
            Bundle b = code(OK);
            b.putStringArrayList("DETAILS_LIST", details);
            return b;
        }

        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            if (!supported(apiVersion, type)) {
                return code(DEVELOPER_ERROR);
            }
            synchronized (PlayBillingService.class) {
                if (!catalogue.containsKey(sku)) {
                    return code(ITEM_UNAVAILABLE);
                }
                for (String json : held.keySet()) {
                    JSONObject o = parse(json);
                    if (sku.equals(o.optString("productId")) && packageName.equals(o.optString("packageName"))) {
                        return code(ITEM_ALREADY_OWNED);
                    }
                }
            }
            return buyAnswer.answer(packageName, sku, developerPayload);
        }

        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            if (!supported(apiVersion, type)) {
                return code(DEVELOPER_ERROR);
            }
            ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), sigs = new ArrayList<String>();
            synchronized (PlayBillingService.class) {
                for (Map.Entry<String, String> e : held.entrySet()) {
                    JSONObject o = parse(e.getKey());
                    if (packageName.equals(o.optString("packageName"))) {
                        skus.add(o.optString("productId"));
                        data.add(e.getKey());
                        sigs.add(e.getValue());
                    }
                }
            }
            Bundle b = code(OK);
            b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", sigs);
            return b;
        }

        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            if (apiVersion < 3) {
                return DEVELOPER_ERROR;
            }
            synchronized (PlayBillingService.class) {
                for (String json : held.keySet()) {
                    JSONObject o = parse(json);
                    if (packageName.equals(o.optString("packageName"))
                            && purchaseToken.equals(o.optString("purchaseToken", o.optString("token")))) {
                        held.remove(json);
                        return OK;
                    }
                }
            }
            return ITEM_NOT_OWNED;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
