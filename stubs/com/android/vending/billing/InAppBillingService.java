// Stand-in for the Play Store's billing service, which BillingActivity binds with the action
// "com.android.vending.billing.InAppBillingService.BIND". It answers as a store with nothing paid:
// the coin packs are listed, no item is owned, and every buy intent is refused (no BUY_INTENT).
// Only a test's own call to addPurchase makes an item owned; consumePurchase takes it away again.
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class InAppBillingService extends Service {

    /** Billing API v3 response codes. */
    public static final int RESULT_OK = 0;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ERROR = 6;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    private static final class Owned {
        final String sku;
        final String purchaseData;
        final String signature;
        final String purchaseToken;

        Owned(String sku, String purchaseData, String signature, String purchaseToken) {
            this.sku = sku;
            this.purchaseData = purchaseData;
            this.signature = signature;
            this.purchaseToken = purchaseToken;
        }
    }

    private static final List<Owned> owned = new ArrayList<>();

    /**
     * Makes an item owned, as if it had been paid for. purchaseData is the purchase JSON the store
     * would return (it must hold "purchaseToken"); signature is passed on as it is.
     */
    public static void addPurchase(String sku, String purchaseData, String signature) throws JSONException {
        String token = new JSONObject(purchaseData).getString("purchaseToken");
        synchronized (owned) {
            owned.add(new Owned(sku, purchaseData, signature, token));
        }
    }

    /** Forgets every owned item. */
    public static void clearPurchases() {
        synchronized (owned) {
            owned.clear();
        }
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle result = new Bundle();
            ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
            if (skus == null) {
                result.putInt("RESPONSE_CODE", RESULT_ERROR);
                return result;
            }
            ArrayList<String> details = new ArrayList<>();
            try {
                for (String sku : skus) {
                    details.add(skuDetails(sku).toString());
                }
            } catch (JSONException | NumberFormatException e) {
                // One SKU without a number after its last underscore fails the whole request,
                // whereas the Play Store leaves out SKUs it does not know and still answers
                // RESULT_OK.
                result.putInt("RESPONSE_CODE", RESULT_ERROR);
                return result;
            }
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("DETAILS_LIST", details);
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", isOwned(sku) ? RESULT_ITEM_ALREADY_OWNED : RESULT_BILLING_UNAVAILABLE);
            return result;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            // The type and continuation token are ignored: every owned item comes back in one page
            // for any type, while the Play Store lists in-app items and subscriptions separately
            // and may page them.
            ArrayList<String> skus = new ArrayList<>();
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            synchronized (owned) {
                for (Owned item : owned) {
                    skus.add(item.sku);
                    data.add(item.purchaseData);
                    signatures.add(item.signature);
                }
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return result;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (owned) {
                Iterator<Owned> it = owned.iterator();
                while (it.hasNext()) {
                    if (it.next().purchaseToken.equals(purchaseToken)) {
                        it.remove();
                        return RESULT_OK;
                    }
                }
            }
            return RESULT_ITEM_NOT_OWNED;
        }
    };

    /**
     * A pack "coins_N" holds N coins and costs N cents in USD.
     */
    private static JSONObject skuDetails(String sku) throws JSONException {
        // Unlike the Play Store, which returns the prices set for the app, the details here are
        // made up from the SKU: "coins_250" gives price "$2.50", price_amount_micros 2500000 and
        // title "250 coins".
        long coins = Long.parseLong(sku.substring(sku.lastIndexOf('_') + 1));
        JSONObject details = new JSONObject();
        details.put("productId", sku);
        details.put("type", "inapp");
        details.put("price", String.format(java.util.Locale.US, "$%d.%02d", coins / 100, coins % 100));
        details.put("price_amount_micros", coins * 10000L);
        details.put("price_currency_code", "USD");
        details.put("title", coins + " coins");
        details.put("description", coins + " coins for your balance");
        return details;
    }

    private static boolean isOwned(String sku) {
        synchronized (owned) {
            for (Owned item : owned) {
                if (item.sku.equals(sku)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
