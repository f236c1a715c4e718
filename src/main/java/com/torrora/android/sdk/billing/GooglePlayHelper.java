/*
 * Wraps the Play Billing client for one-time in-app products. It drives setup, product lookup, the
 * purchase flow and consumption, and reports each outcome to a PaymentCallback. All state sits in
 * static fields shared by the singleton and the static methods: the billing client, the current
 * activity, cached SkuDetails, the current SDK order number, and a "quickOrder" preferences file
 * holding the last order number and product id. Owned purchases found at init or on a 5-second
 * timer go to a bound PaymentService for verification; a broadcast carries the result back through
 * a Handler, and a success consumes the stored pending purchase. Call getInstance and setCallback
 * first, and queryProduct before launchPurchase.
 */
package com.torrora.android.sdk.billing;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.torrora.android.sdk.bean.QGUserData;
import com.torrora.android.sdk.service.QuickGameSdkService;
import com.torrora.android.sdk.service.binder.PaymentService;
import com.torrora.android.sdk.service.SdkContext;
import com.torrora.android.sdk.utils.log.QGLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * The single instance serves as the PurchasesUpdatedListener for every BillingClient built in
 * initBilling and startSetup.
 */
public class GooglePlayHelper implements PurchasesUpdatedListener {
    /**
     * Replaced on each initBilling or startSetup call, so the static methods use whichever client
     * was built last.
     */
    private static BillingClient billingClient;
    /**
     * Holds the activity from the last getInstance call; binding, receiver registration and
     * preference access all go through it.
     */
    private static Activity activity;
    private static SharedPreferences preferences;
    private static SharedPreferences.Editor editor;
    private static Timer queryTimer;
    private static PaymentCallback callback;
    /**
     * Filled by queryProduct and read by launchPurchase, keyed by product id; entries are never
     * removed here.
     */
    private static Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
    /**
     * Overwritten for each purchase in the history loops, so with several owned purchases the one
     * consumed on a verification success is the last one seen.
     */
    private static Purchase pendingPurchase = null;
    private static PaymentService paymentService = null;
    private static OrderVerifyReceiver orderReceiver = null;
    /**
     * Set by launchPurchase and handed to onPurchaseSuccess; it stays "" until the first launch.
     */
    private static String orderNumber = "";
    private static final String TAG = "Overseas.GPHelper";
    public static String signatureVersion = "SIGNATURE-V3";
    /**
     * Set true by startSetup and false once a history query returns a list; it is not read inside
     * this class.
     */
    public static boolean needHistoryCheck = true;
    public static boolean released = false;

    /**
     * The holder builds the instance on the first getInstance call, and JVM class initialization
     * makes that creation happen once.
     */
    private static class InstanceHolder {

        private static final GooglePlayHelper instance = new GooglePlayHelper();
    }

    /**
     * Overwrites the shared activity on every call, even though the same instance is returned each
     * time.
     */
    public static GooglePlayHelper getInstance(Activity activity) {
        GooglePlayHelper.activity = activity;
        return InstanceHolder.instance;
    }

    /**
     * Binding is asynchronous: paymentService stays null until serviceConnection receives the
     * binder. BIND_AUTO_CREATE starts the service if it is not running.
     */
    private void bindPaymentService() {
        Log.d(TAG, "bindService");
        Intent intent = new Intent(activity,
                QuickGameSdkService.class);
        intent.setAction(
                "com.torrora.android.sdk.PAYMENT_SERVICE");

        activity.bindService(intent, serviceConnection
                , Context.BIND_AUTO_CREATE);
    }


    /**
     * Registers at most once while orderReceiver is non-null. On API 33 and up a runtime receiver
     * must declare whether it is exported, and RECEIVER_NOT_EXPORTED limits it to broadcasts from
     * within the app.
     */
    private void registerOrderReceiver() {

        Log.d(TAG, "registerReceiver");

        if (orderReceiver == null) {


            IntentFilter filter = new IntentFilter();
            filter.addAction(
                    "com.torrora.android.sdk.VERIFY_GOOGLE_PLAY_ON_NOT_PAYING");

            orderReceiver = new OrderVerifyReceiver();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.registerReceiver(orderReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                activity.registerReceiver(orderReceiver, filter);
            }
        }

    }

    /**
     * Static so that release can call it; clearing the field lets registerOrderReceiver register
     * again later.
     */
    private static void unregisterOrderReceiver() {

        Log.d(TAG, "unRegisterReceiver");

        if (orderReceiver != null) {
            activity.unregisterReceiver(orderReceiver);
            orderReceiver = null;
        }

    }

    /**
     * Every purchase in one OK batch is reported with the same current orderNumber. An OK code
     * with a null list takes the failure branch, giving a message such as "code:0msg:" followed by
     * the debug message.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        QGLog.d(TAG, "onPurchasesUpdated && responseCode:" + billingResult.getResponseCode() + "&&purchase:" + purchases);
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            Log.d(TAG, "onPurchasesUpdated");

            for (Purchase p : purchases) {
                QGLog.e(TAG, "purchase：" + p.toString() + "&&sku:" + p.getSku());


                QGLog.e(TAG, "orderNum：" + orderNumber);

                callback.onPurchaseSuccess(p, orderNumber);

            }

        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            Log.d(TAG, "user pay cancel");
            callback.onPurchaseCanceled();
        } else {
            String msg = "code:" + billingResult.getResponseCode() + "msg:" + billingResult.getDebugMessage();
            Log.d(TAG, "user pay failed:" + msg);
            callback.onPurchaseFailed(msg);

        }
    }


    /**
     * Turns the verification broadcast into a Handler message. The extras are checked in the order
     * result, error_data, data, and each later match overwrites arg1, so a bundle holding both
     * error_data and data yields arg1 3. Other actions leave what at 0, which the handler ignores.
     */
    private static class OrderVerifyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;

            Bundle bundle = intent.getExtras();
            Message msg = handler.obtainMessage();
            if ("com.torrora.android.sdk.VERIFY_GOOGLE_PLAY_ON_NOT_PAYING".equals(action)) {
                msg.what = 1003;
            }

            if (bundle.containsKey("result")) {
                msg.arg1 = 1;
            }
            if (bundle.containsKey("error_data")) {
                msg.arg1 = 2;
                msg.obj = bundle.getString("error_data");
            }
            if (bundle.containsKey("data")) {
                msg.arg1 = 3;
                msg.obj = bundle.getString("data");
            }
            msg.sendToTarget();
        }
    }

    public void setCallback(PaymentCallback callback1) {
        callback = callback1;
    }

    /**
     * Does nothing; purchase results arrive through onPurchasesUpdated instead.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {


    }

    /**
     * Registers the receiver and starts the service binding before building the client. Once setup
     * succeeds it checks the purchases the device already owns and asks the service to verify the
     * ones that match the stored order.
     */
    public void initBilling(final Activity activity) {
        registerOrderReceiver();
        bindPaymentService();
        Log.i(TAG, "initBilling");
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The billing client is ready. You can query purchases here.
                    Log.d(TAG, "The BillingClient is ready");

                    Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);

                    if (result.getPurchasesList() != null) {
                        needHistoryCheck = false;
                        // Preferences are read once before the loop, so every owned purchase is
                        // compared with the same stored order and product id.
                        preferences = activity.getSharedPreferences("quickOrder", Context.MODE_PRIVATE);
                        String quickNum = preferences.getString("quickNum", "");
                        String sku = preferences.getString("sku", "");
                        for (Purchase purchase : result.getPurchasesList()) {
                            QGLog.e(TAG, "history purchases:" + purchase);
                            QGLog.d(TAG, "缓存sdk订单：" + quickNum + "&&商品：" + sku);
                            pendingPurchase = purchase;
                            Log.d(TAG, purchase.getOriginalJson() + "&&&&" + quickNum);
                            // Example: with stored quickNum "A1" and sku "gem_100", a purchase for
                            // "gem_100" is sent for verification, while one for "gem_500" is
                            // skipped but still becomes pendingPurchase.
                            if (quickNum != null && !quickNum.equals("") && sku.equals(purchase.getSku())) {
                                paymentService.verifyPurchase(purchase.getOriginalJson(), signatureVersion, quickNum);
                            }
                        }
                    }


                } else {
                    // Handle any other error codes.
                    Log.e(TAG, "The BillingClient failed" + billingResult.getDebugMessage());

                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A dropped connection is reported as a setup failure with an empty message; no
                // reconnection is attempted here.
                callback.onSetupFailed("");
            }

        });
    }

    /**
     * Unlike initBilling, this only stops the history timer, builds a fresh client and reports the
     * setup result; it neither checks owned purchases nor touches the receiver or service.
     */
    public void startSetup(final Activity activity) {
        Log.i(TAG, "startSetup");
        stopQueryTimer();
        needHistoryCheck = true;
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The billing client is ready.
                    Log.d(TAG, "The BillingClient is ready");
                    callback.onSetupSuccess();
                } else {
                    // Handle any other error codes.
                    Log.e(TAG, "The BillingClient failed" + billingResult.getDebugMessage());
                    callback.onSetupFailed(billingResult.getDebugMessage());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                callback.onSetupFailed("");
            }

        });
    }

    /**
     * The runnable runs directly on the calling thread. If any owned purchase exists, the first
     * non-null one is reported through onHistoryPurchaseFound and the method returns without
     * fetching product details; otherwise it asks asynchronously for the details of the single
     * product id.
     */
    public void queryProduct(final String productId) {
        Log.d(TAG, "queryPurchases && productId:" + productId);

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                if (result.getPurchasesList() != null
                        && !result.getPurchasesList().isEmpty()) {
                    Log.e(TAG, "PurchasesList is not null");
                    for (Purchase purchase : result.getPurchasesList()) {
                        if (purchase != null) {
                            callback.onHistoryPurchaseFound(purchase);
                            QGLog.d(TAG, "历史：OriginalJson：" + purchase.getOriginalJson() + "&&sku:" + purchase.getSku());
                            return;
                        }
                    }
                }
                List<String> skuList = new ArrayList<>();
                skuList.add(productId);
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                billingClient.querySkuDetailsAsync(params.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult,
                                                             List<SkuDetails> skuDetailsList) {
                                QGLog.d(TAG, "result code:" + billingResult.getResponseCode());
                                // An OK result with an empty list counts as a failure, so
                                // onSkuQueryFailed fires, not onSkuDetailsReady.
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null && !skuDetailsList.isEmpty()) {
                                    for (SkuDetails details : skuDetailsList) {
                                        String sku = details.getSku();
                                        details.getPrice();
                                        skuDetailsMap.put(details.getSku(), details);
                                        // Fires once per returned detail; with one product id
                                        // requested that is normally a single call.
                                        callback.onSkuDetailsReady();
                                        QGLog.d(TAG, "sku" + sku);
                                    }
                                } else {
                                    QGLog.e(TAG, "querry failed");
                                    callback.onSkuQueryFailed("querry failed " + billingResult.getDebugMessage());
                                }
                            }
                        }
                );
            }
        };

        runnable.run();
    }


    /**
     * Stores the order number and product id before starting the flow, so that a later initBilling
     * can match an unconsumed purchase to this order. The cached SkuDetails for productId must
     * already exist from queryProduct.
     */
    public static void launchPurchase(final Activity activity, final String productId, String sdkOrderNum) {

        final QGUserData userData = SdkContext.getInstance().getUserManager().getUserData();

        orderNumber = sdkOrderNum;
        preferences = activity.getSharedPreferences("quickOrder", Context.MODE_PRIVATE);
        editor = preferences.edit();
        editor.putString("quickNum", sdkOrderNum);
        editor.putString("sku", productId);
        // commit writes synchronously, so the stored order is on disk before the billing flow
        // opens.
        editor.commit();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetailsMap.get(productId))
                        .setAccountId(userData.getUid()).build();
                billingClient.launchBillingFlow(activity, flowParams);
            }
        };

        runnable.run();
    }

    /**
     * Consumes the purchase just made; the result goes to onConsumeSuccess or onConsumeFailed.
     */
    public static void consumeCurrent(Purchase purchase) {
        Log.d(TAG, "consumeCurrentAsync");
        consumePurchase(purchase);
    }

    /**
     * Consumes a purchase found in history. This method checks the callback for null because the
     * Handler can reach it at any time. On success the whole quickOrder file is cleared before the
     * callback runs.
     */
    public static void consumeHistoryPurchase(final Purchase purchase) {
        Log.d(TAG, "consumeHistoryAsync");
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken())
                .setDeveloperPayload(purchase.getDeveloperPayload()).build();
        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String s) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "历史消耗成功");
                    if (null != callback) {
                        preferences = activity.getSharedPreferences("quickOrder", Context.MODE_PRIVATE);
                        editor = preferences.edit();
                        editor.clear();
                        editor.commit();
                        callback.onHistoryConsumeSuccess();
                    }

                } else {
                    Log.e(TAG, "历史消耗失败&&msg：" + billingResult.getDebugMessage());
                    if (null != callback) {
                        callback.onHistoryConsumeFailed(billingResult.getDebugMessage());
                    }
                }
            }
        });
    }

    /**
     * Consumption frees the product so it can be bought again. Clearing quickOrder on success
     * stops later init or timer checks from verifying this order again.
     */
    static void consumePurchase(Purchase purchase) {
        Log.e(TAG, "");

        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken())
                .setDeveloperPayload(purchase.getDeveloperPayload()).build();
        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String s) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "消耗成功");

                    preferences = activity.getSharedPreferences("quickOrder", Context.MODE_PRIVATE);
                    editor = preferences.edit();
                    editor.clear();
                    editor.commit();
                    callback.onConsumeSuccess();
                } else {
                    Log.e(TAG, "消耗失败&&msg：" + billingResult.getDebugMessage());
                    callback.onConsumeFailed(billingResult.getDebugMessage());
                }
            }
        });
    }

    /**
     * Each call creates a daemon Timer that fires at once and then every 5000 ms. When the client
     * is ready, each owned purchase is sent for verification with the stored order number, and
     * unlike initBilling there is no product id match.
     */
    public void resumeQuery() {
        Log.d(TAG, "resumeQuery");
        final TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {

                if (billingClient != null && billingClient.isReady()) {

                    Log.d(TAG, "The BillingClient is ready");

                    Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);

                    if (result.getPurchasesList() != null) {
                        needHistoryCheck = false;
                        for (Purchase purchase : result.getPurchasesList()) {
                            // Preferences are re-read for each purchase, so a clear made by a
                            // finished consumption is seen on the next pass.
                            preferences = activity.getSharedPreferences("quickOrder", Context.MODE_PRIVATE);
                            String quickNum = preferences.getString("quickNum", "");
                            String sku = preferences.getString("sku", "");
                            pendingPurchase = purchase;
                            QGLog.d(TAG, "历史GP订单" + purchase.getOriginalJson() + "&&缓存订单：" + quickNum + "&&缓存商品id：" + sku);
                            paymentService.verifyPurchase(purchase.getOriginalJson(), signatureVersion, quickNum);
                        }
                    }
                }

            }
        };
        // A daemon timer does not keep the process alive, and its task runs on the timer thread,
        // not the main thread.
        queryTimer = new Timer(true);
        queryTimer.schedule(timerTask, 0, 5000);
    }

    /**
     * Nulling the field after cancel lets repeated calls, such as the one in startSetup, skip
     * safely.
     */
    public void stopQueryTimer() {
        if (queryTimer != null) {
            queryTimer.cancel();
            queryTimer = null;
        }
    }

    /**
     * Unbinds only while paymentService is set; once onServiceDisconnected has cleared it, the
     * unbind is skipped.
     */
    public void release() {
        released = true;
        unregisterOrderReceiver();
        if (paymentService != null) {
            activity.unbindService(serviceConnection);
        }
        stopQueryTimer();
    }

    /**
     * The no-argument Handler constructor attaches it to the looper of the thread that first
     * initializes this class, so messages are handled there.
     */
    static Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1003:

                    // arg1 1 is ignored, 2 logs the error text, and 3 parses the JSON reply.
                    switch (msg.arg1) {

                        case 1:
                            break;
                        //请求出错
                        case 2:
                            QGLog.e(TAG, "验证历史订单失败" + msg.obj.toString());
                            break;

                        case 3:
                            QGLog.d(TAG, "验证历史订单成功" + msg.obj);
                            try {
                                // Expects a reply shaped like {"data":{"message":"..."}}. A
                                // message containing "AsyRequestSuccess" consumes pendingPurchase;
                                // a missing key or bad JSON throws, and the exception is only
                                // logged.
                                String message = (new JSONObject((String) msg.obj)).getJSONObject("data").getString("message");
                                if (message.contains("AsyRequestSuccess")) {
                                    consumeHistoryPurchase(pendingPurchase);
                                } else {
                                    QGLog.e(TAG, "验证历史订单失败&& msg:" + msg.obj.toString());
                                }

                            } catch (Exception e) {
                                QGLog.e(TAG, "verify history google play order Exception." + e.getMessage());
                                break;
                            }
                        // Case 3 falls through to here, which only breaks.
                        default:
                            break;
                    }
                    break;
            }
        }
    };

    /**
     * An instance field, unlike most state, so release unbinds the same object that
     * bindPaymentService passed in. If the binder is not a PaymentService, the cast throws, the
     * trace is printed, and paymentService keeps its earlier value.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected");
            try {
                paymentService = (PaymentService) service;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected");
            // Clearing the reference makes release skip unbindService once the service is gone.
            paymentService = null;
        }
    };
}
