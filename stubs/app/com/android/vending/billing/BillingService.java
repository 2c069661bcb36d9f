// Stand-in for the store's billing service (no billing library is served): it knows of no
// subscription and refuses every purchase. Only test code can mark one as bought.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;

import io.reactivex.Single;

public final class BillingService {
    private static final BillingService INSTANCE = new BillingService();

    /** Set only by test code, in this package. */
    boolean subscribed = false;

    public static BillingService getInstance(Context context) {
        return INSTANCE;
    }

    /** Whether the user holds the subscription sku. */
    public Single<Boolean> isSubscribed(String sku) {
        return Single.fromCallable(() -> subscribed);
    }

    /** Buys the sku; this stand-in refuses with the store's reason. */
    public Single<Boolean> purchase(Activity activity, String sku) {
        return Single.error(new BillingException("Purchases are not available: this device has no store to pay with."));
    }

    public static final class BillingException extends RuntimeException {
        public BillingException(String message) {
            super(message);
        }
    }
}
