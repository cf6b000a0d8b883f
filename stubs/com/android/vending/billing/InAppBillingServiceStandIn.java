/*
 * Stand-in for Google Play's in-app billing service. Not Google Play: it takes no money. Billing
 * is supported, the player owns nothing, and the buy intent it hands out stands for the Play
 * purchase screen closed by the player: its result is RESULT_CANCELED with RESPONSE_CODE 1 (user
 * canceled), the extras of the intent it wraps. Only a test's own call to addOwnedPurchase gives
 * the player a purchase.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class InAppBillingServiceStandIn extends IInAppBillingService.Stub {
    private final Context m_Context;
    private final ArrayList<String> m_Data = new ArrayList<>();
    private final ArrayList<String> m_Signatures = new ArrayList<>();

    public InAppBillingServiceStandIn(Context context) {
        m_Context = context;
    }

    /** For tests only: the player owns this purchase. */
    public void addOwnedPurchase(String json, String signature) {
        m_Data.add(json);
        m_Signatures.add(signature);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Answers OK (0) for any version and type, whereas Play answers 3 (billing unavailable)
        // when it cannot bill.
        return 0;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                .putExtra("RESPONSE_CODE", 1);
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", 0);
        b.putParcelable("BUY_INTENT", PendingIntent.getActivity(m_Context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return b;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", 0);
        // Type and continuation token are ignored, and unlike Play no INAPP_PURCHASE_ITEM_LIST of
        // SKUs is put in the bundle.
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(m_Data));
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(m_Signatures));
        return b;
    }

    /** Answers ITEM_NOT_OWNED (8) unless an owned purchase's JSON holds the token. */
    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (int i = 0; i < m_Data.size(); i++) {
            if (m_Data.get(i).contains("\"purchaseToken\":\"" + purchaseToken + "\"")) {
                m_Data.remove(i);
                m_Signatures.remove(i);
                return 0;
            }
        }
        return 8;
    }
}
