package com.garbelio.nbc2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import com.android.billingclient.api.BillingClient;
import com.torrora.android.sdk.QuickGameManager;
import com.torrora.android.sdk.bean.QGOrderInfo;
import com.torrora.android.sdk.bean.QGRoleInfo;
import com.torrora.android.sdk.billing.GooglePlayHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    /**
     * The page's order JSON; %d takes the money, and the tests use 87 for a known price and 88 for
     * one with no goods id.
     */
    private static final String ORDER = "{\"orderId\":\"A1\",\"subject\":\"Gems\",\"extInfo\":\"x\",\"money\":%d,"
            + "\"roleId\":\"r1\",\"roleLevel\":\"3\",\"roleName\":\"Ann\",\"serverName\":\"s1\",\"roleVip\":\"0\"}";

    @After
    public void tearDown() {
        Host.stop();
    }

    private static void sendToNative(MainActivity activity, int money) {
        ((MainActivity.AndroidtoJs) shadowOf(activity.webview).getJavascriptInterface("jsbind"))
                .sendToNative(String.format(ORDER, money));
    }

    private static boolean logged(String tag, String text) {
        // True when any log line of the tag contains the text.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    private static List<?> owned(MainActivity activity) {
        // The owned in-app purchases as a new billing client reports them.
        return BillingClient.newBuilder(activity).build().queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
    }

    @Test
    public void pageCallReachesGooglePlayAndEndsUnpaid() throws Exception {
        MainActivity activity = Host.signedIn();
        sendToNative(activity, 87);
        // Waits for the pay activity's error log, the end of a flow that takes no payment.
        Host.idleUntil(() -> logged("OnestorePayActivity", "MainActivity errorMessage:"));
        // Money 87 leads to the goods id ending ".01" at 1.99.
        assertTrue(logged("QuickGameManager", "pay com.garbelio.nbc2.01 at 1.99"));
        assertTrue(logged("BillingStandIn", "purchase flow for com.garbelio.nbc2.01"));
        assertTrue(logged("OnestorePayActivity", "takes no payment"));
        // The order is kept under "quickOrder" with goods id and a "QG" order number; the last
        // test relies on it.
        SharedPreferences order = activity.getSharedPreferences("quickOrder", 0);
        assertEquals("com.garbelio.nbc2.01", order.getString("sku", ""));
        assertTrue(order.getString("quickNum", "").startsWith("QG"));
    }

    @Test
    public void unknownPriceToastsGoodsIdIsEmpty() throws Exception {
        MainActivity activity = Host.signedIn();
        sendToNative(activity, 88);
        // Money 88 maps to no goods id.
        assertEquals("GoodsId is empty", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leftoverIsConsumedFirstThenThePaidPurchaseIsConsumed() throws Exception {
        MainActivity activity = Host.signedIn();
        // Seeds a leftover of another product and makes the next purchase flow pay.
        BillingClient.addOwnedPurchase("com.garbelio.nbc2.05");
        BillingClient.payNextFlow();
        // Amount and role fields stay null.
        QGOrderInfo order = new QGOrderInfo();
        order.setProductOrderId("A2");
        order.setGoodsId("com.garbelio.nbc2.01");
        order.setExtrasParams("x");
        final List<String> results = new ArrayList<>();
        QuickGameManager.getInstance().pay(activity, order, new QGRoleInfo(), new QuickGameManager.QGPaymentCallback() {
            public void onPaySuccess(String orderId, String gameOrderId, String callBackInfo) {
                results.add("success " + orderId + " " + gameOrderId + " " + callBackInfo);
            }

            public void onPayFailed(String orderId, String gameOrderId, String callBackInfo) {
                results.add("failed " + callBackInfo);
            }

            public void onPayCancel(String orderId, String gameOrderId, String callBackInfo) {
                results.add("cancel");
            }
        });
        Host.idleUntil(() -> !results.isEmpty());
        // Success carries "QG" and digits as the order number, the game's order id and the extras.
        assertTrue(results.toString(), results.get(0).matches("success QG\\d+ A2 x"));
        // Both the leftover and the new purchase were consumed.
        assertTrue(owned(activity).isEmpty());
        // The kept order is cleared after success.
        assertTrue(activity.getSharedPreferences("quickOrder", 0).getAll().isEmpty());
    }

    @Test
    public void leftoverPurchaseOfTheKeptOrderIsVerifiedAndConsumedAtStart() throws Exception {
        MainActivity unpaid = Host.signedIn();
        sendToNative(unpaid, 87);
        Host.idleUntil(() -> logged("OnestorePayActivity", "MainActivity errorMessage:"));
        Host.stop();
        // Drops the callback from the earlier pay.
        GooglePlayHelper.getInstance(unpaid).setCallback(null); // as in a new process
        // Owned purchase of the product the kept order names.
        BillingClient.addOwnedPurchase("com.garbelio.nbc2.01");

        final MainActivity activity = Host.signedIn();
        // Waits for the start-up check to consume it.
        Host.idleUntil(() -> owned(activity).isEmpty());
        // The billing helper logged a successful verification.
        assertTrue(logged("Overseas.GPHelper", "AsyRequestSuccess"));
    }
}
