/*
 * Steps that GooglePlayHelper reports for one payment: setup, leftover consumption, product query,
 * purchase and consumption. pay's implementation starts the next step on success and reports
 * failure otherwise.
 */
package com.torrora.android.sdk.billing;

import com.android.billingclient.api.Purchase;

/** What GooglePlayHelper reports, step by step, of one payment. */
public interface PaymentCallback {

    void onSetupSuccess();

    void onSetupFailed(String message);

    void onHistoryPurchaseFound(Purchase purchase);

    void onHistoryConsumeSuccess();

    void onHistoryConsumeFailed(String message);

    void onSkuDetailsReady();

    void onSkuQueryFailed(String message);

    void onPurchaseSuccess(Purchase purchase, String sdkOrderNum);

    void onPurchaseCanceled();

    void onPurchaseFailed(String message);

    void onConsumeSuccess();

    void onConsumeFailed(String message);
}
