/*
 * Stand-in for Google Play billing, which cannot run here (see README). Only the members that
 * billing/BillingManager calls. It answers unpaid unless a test registers a purchase.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
