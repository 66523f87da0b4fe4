/*
 * Stand-in for Google Play billing, which cannot run here (see README). Only the members that
 * billing/BillingManager calls. It answers unpaid unless a test registers a purchase.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
    }

    private static final List<Purchase> purchases = new ArrayList<>();

    private static int responseCode = BillingResponseCode.OK;

    private final PurchasesUpdatedListener listener;

    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * For tests only: the store then owns this purchase of the SKU.
     */
    public static void registerPurchase(String sku, String orderId) {
        purchases.add(new Purchase(sku, orderId));
    }

    /**
     * For tests only: every later answer carries this code.
     */
    public static void answerWith(int code) {
        responseCode = code;
    }

    /**
     * For tests only: no purchases, every answer OK.
     */
    public static void reset() {
        purchases.clear();
        responseCode = BillingResponseCode.OK;
    }

    private static BillingResult result() {
        return new BillingResult(responseCode, responseCode == BillingResponseCode.OK ? "" : "Billing answered " + responseCode);
    }

    private static Purchase findPurchase(String sku) {
        for (Purchase purchase : purchases) {
            if (purchase.getSkus().contains(sku)) {
                return purchase;
            }
        }
        return null;
    }

    /**
     * The context is ignored in this stub; the library uses it to connect to the Play Store
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * The stub reports the setup result at once on the calling thread, whereas the library reports
     * it asynchronously once it has connected.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = responseCode == BillingResponseCode.OK;
        stateListener.onBillingSetupFinished(result());
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        BillingResult result = result();
        return new Purchase.PurchasesResult(result, result.getResponseCode() == BillingResponseCode.OK ? new ArrayList<>(purchases) : null);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            details.add(new SkuDetails(sku));
        }
        detailsListener.onSkuDetailsResponse(result(), details);
    }

    /**
     * The flow opens at once; like the real billing screen, its outcome reaches the listener
     * later: the registered purchase, or the user's cancel.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (responseCode != BillingResponseCode.OK) {
            return result();
        }
        final Purchase purchase = findPurchase(params.getSkuDetails().getSku());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (purchase != null) {
                    listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), Collections.singletonList(purchase));
                } else {
                    listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "Canceled"), null);
                }
            }
        });
        return result();
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                purchase.acknowledge();
            }
        }
        ackListener.onAcknowledgePurchaseResponse(result());
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing in this stub; in the library, build() throws when this was not called.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds even when no listener was set, unlike the library, whose build() throws in that
         * case.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
