/*
 * Stand-in for Google Play billing, which cannot run here (see README). Only the members that
 * billing/BillingManager calls. It answers unpaid unless a test registers a purchase.
 */
package com.android.billingclient.api;

public class BillingResult {

    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
