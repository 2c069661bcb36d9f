package com.android.vending.billing;

/**
 * Test code's only way to make the billing stand-in answer that the subscription is bought.
 */
public final class Billing {
    private Billing() {
    }

    public static void setSubscribed(boolean subscribed) {
        BillingService.getInstance(null).subscribed = subscribed;
    }
}
