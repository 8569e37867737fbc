package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Play's in-app billing service (the store), which can't be had here. The
 * host binds it as the service behind com.android.vending.billing.InAppBillingService.BIND.
 * It answers from a product catalogue that its caller fills and keeps the purchases it owns.
 * Its purchase screen answers unpaid (cancelled, RESPONSE_CODE 1) unless a test's own call
 * setPays(true) sets it to pay. It holds no signing key, so the signature it gives a purchase is
 * a plain digest that no purchase check can take for valid.
 */
public class PlayStoreStandIn extends IInAppBillingService.Stub
{
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int DEVELOPER_ERROR = 5;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;
    private static final int MAX_SKUS_PER_QUERY = 20;

    private final Context mContext;
    private final Map<String, JSONObject> mCatalogue = new LinkedHashMap<String, JSONObject>();
    /** Owned purchases by purchase token: { productId, purchase JSON }. */
    private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();
    private String mPendingSku;
    private String mPendingPayload;
    private boolean mPays = false;

    public PlayStoreStandIn(Context context)
    {
        mContext = context;
    }

    public synchronized void addProduct(String productId, String title, String price, long priceAmountMicros, String priceCurrencyCode) throws JSONException
    {
        mCatalogue.put(productId, new JSONObject().put("productId", productId).put("type", "inapp").put("title", title)
                .put("price", price).put("price_amount_micros", priceAmountMicros).put("price_currency_code", priceCurrencyCode));
    }

    /** Makes the product owned, as a purchase made earlier and not consumed; gives its JSON. */
    public synchronized String addPurchase(String productId, String developerPayload) throws JSONException
    {
        String token = UUID.randomUUID().toString();
        String json = new JSONObject().put("orderId", "GPA." + token).put("packageName", mContext.getPackageName())
                .put("productId", productId).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", developerPayload).put("purchaseToken", token).toString();
        mOwned.put(token, new String[] { productId, json });
        return json;
    }

    public synchronized void setPays(boolean pays)
    {
        mPays = pays;
    }

    /**
     * The purchase screen's answer to the last buy intent: the result code and data that the
     * host hands to the activity's onActivityResult.
     */
    public synchronized Instrumentation.ActivityResult answerPurchaseScreen() throws JSONException
    {
        Intent data = new Intent();
        String sku = mPendingSku;
        mPendingSku = null;
        if (sku == null || !mPays)
        {
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data.putExtra("RESPONSE_CODE", USER_CANCELED));
        }
        String json = addPurchase(sku, mPendingPayload);
        data.putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", digest(json));
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type)
    {
        return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
    {
        Bundle answer = new Bundle();
        List<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (isBillingSupported(apiVersion, packageName, type) != OK || skus == null || skus.size() > MAX_SKUS_PER_QUERY)
        {
            answer.putInt("RESPONSE_CODE", DEVELOPER_ERROR);
            return answer;
        }
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skus)
        {
            if (mCatalogue.containsKey(sku))
            {
                details.add(mCatalogue.get(sku).toString());
            }
        }
        answer.putInt("RESPONSE_CODE", OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
    {
        Bundle answer = new Bundle();
        if (isBillingSupported(apiVersion, packageName, type) != OK || !mCatalogue.containsKey(sku))
        {
            answer.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
            return answer;
        }
        for (String[] owned : mOwned.values())
        {
            if (owned[0].equals(sku))
            {
                answer.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
                return answer;
            }
        }
        mPendingSku = sku;
        mPendingPayload = developerPayload;
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                .putExtra("productId", sku).putExtra("developerPayload", developerPayload);
        answer.putInt("RESPONSE_CODE", OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
    {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] owned : mOwned.values())
        {
            skus.add(owned[0]);
            data.add(owned[1]);
            signatures.add(digest(owned[1]));
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", isBillingSupported(apiVersion, packageName, type));
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken)
    {
        return mOwned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }

    /** Stands where the store's RSA signature would be: a digest, made without any key. */
    private static String digest(String json)
    {
        try
        {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8)));
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
