/*
 * Signs a game's player in, shows the account and pays orders. init stores the product code and
 * the SDKCallback, and login and logout later report to that callback, so init must run before
 * them. login asks the SDK server for an account, then keeps it in SdkContext and in
 * CachedPreferences, where showFloatView, enterUserCenter and pay read it. pay numbers the order
 * on the SDK server before driving GooglePlayHelper step by step through a PaymentCallback. init,
 * login and pay post their work to one main-thread Handler, so results arrive after the call
 * returns, and the lifecycle methods forward the activity's events to GooglePlayHelper.
 */
package com.torrora.android.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.android.billingclient.api.Purchase;
import com.torrora.android.sdk.bean.QGOrderInfo;
import com.torrora.android.sdk.bean.QGRoleInfo;
import com.torrora.android.sdk.bean.QGUserData;
import com.torrora.android.sdk.billing.GooglePlayHelper;
import com.torrora.android.sdk.billing.PaymentCallback;
import com.torrora.android.sdk.model.QGUserHolder;
import com.torrora.android.sdk.service.SdkContext;
import com.torrora.android.sdk.utils.CachedPreferences;
import com.torrora.android.sdk.utils.DeviceInfo;
import com.torrora.android.sdk.utils.log.QGLog;
import com.torrora.server.SdkServer;

import org.json.JSONException;
import org.json.JSONObject;

/** The SDK's entry point: sign-in, the account screen and Google Play payment. */
public class QuickGameManager {

    /**
     * Receives init, sign-in and logout results; the instance given to init is the one that login
     * and the logout button report to.
     */
    public interface SDKCallback {
        void onLoginFinished(QGUserData userData, QGUserHolder userHolder);

        void onInitFinished(boolean isSuccess);

        void onLogout();
    }

    /**
     * Receives the end of one pay call: the SDK order number (empty when numbering failed), the
     * game's order id, and the extras string on success or cancel or the error message on failure.
     */
    public interface QGPaymentCallback {
        void onPaySuccess(String orderId, String gameOrderId, String callBackInfo);

        void onPayFailed(String orderId, String gameOrderId, String callBackInfo);

        void onPayCancel(String orderId, String gameOrderId, String callBackInfo);
    }

    private static final String TAG = "QuickGameManager";
    /**
     * The preferences file and key where login keeps the last account as a JSON object with only
     * "uid" and "token".
     */
    private static final String LOGIN_PREFS = "qg_login";
    private static final String LOGIN_INFO = "login_info";
    private static final QuickGameManager instance = new QuickGameManager();

    /**
     * Bound to the main looper, so posted bodies run later on the main thread in the order they
     * were posted.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set only by onCreate and read only by onActivityResult.
     */
    private Activity activity;
    private SDKCallback sdkCallback;
    /**
     * The "fb" object of the last login reply; null when the reply had none and after logout.
     */
    private JSONObject fbProfile;
    /**
     * The last account button added; its context tells showFloatView whether this activity already
     * has one.
     */
    private Button floatView;

    public static QuickGameManager getInstance() {
        return instance;
    }

    /** Reports onInitFinished later, on the main thread. */
    public void init(Activity activity, String productCode, final SDKCallback callback) {
        // Sets the package-private field that QuickGameSDKImpl.getProductCode returns.
        QuickGameSDKImpl.getInstance().productCode = productCode;
        sdkCallback = callback;
        // Always reports success; posting makes the callback run after init has returned.
        mainHandler.post(() -> callback.onInitFinished(true));
    }

    /**
     * Signs in later, on the main thread: asks the SDK server for the account kept in
     * CachedPreferences (a new guest when none is kept), keeps the one it gets and reports it.
     */
    public void login(final Activity activity) {
        mainHandler.post(() -> {
            // Both stay null and 0 unless every step succeeds, so a failure reports a null account
            // with state 0.
            QGUserData userData = null;
            int stateCode = 0;
            try {
                DeviceInfo device = DeviceInfo.collect(activity);
                CachedPreferences prefs = new CachedPreferences(activity, LOGIN_PREFS);
                JSONObject request = new JSONObject().put("deviceId", device.getDeviceId())
                        .put("serialNum", device.getSerialNum()).put("devIDShort", device.getDevIDShort())
                        .put("sdkVersion", device.getSdkVersion()).put("gameVersion", device.getGameVersion())
                        .put("platform", device.getPlatform()).put("productCode", device.getProductCode())
                        .put("channelCode", device.getChannelCode()).put("token", device.getToken())
                        .put("time", device.getTime());
                // An empty string means no account is kept and the request goes without uid, for a
                // new guest. Otherwise the kept uid and token are sent, and LaunchTest expects the
                // same uid back with a new token.
                String kept = prefs.getString(LOGIN_INFO, "");
                if (!kept.isEmpty()) {
                    // A kept value that is not JSON or lacks "uid" or "token" throws
                    // JSONException, so the login ends with state 0.
                    JSONObject keptInfo = new JSONObject(kept);
                    request.put("uid", keptInfo.getString("uid")).put("userToken", keptInfo.getString("token"));
                }
                // Only the reply's "data" object is read; a missing field makes getString or
                // getBoolean throw, ending in state 0.
                JSONObject account = SdkServer.request("login", request).getJSONObject("data");
                userData = new QGUserData(account.getString("uid"), account.getString("userName"),
                        account.getString("token"), account.getBoolean("isGuest"));
                // optJSONObject gives null when "fb" is absent or not an object, which clears any
                // earlier profile.
                fbProfile = account.optJSONObject("fb");
                // pay and enterUserCenter read the account from here.
                SdkContext.getInstance().getUserManager().setUserData(userData);
                // startEdit, the put and commit go in this order; only uid and token are saved,
                // the two fields read back above.
                prefs.startEdit();
                prefs.putString(LOGIN_INFO, new JSONObject().put("uid", userData.getUid())
                        .put("token", userData.getToken()).toString());
                prefs.commit();
                // Reached only when no step above threw; QGUserHolder reads 1 as signed in.
                stateCode = 1;
            } catch (JSONException | RuntimeException e) {
                QGLog.LogException(e);
            }
            // Called after both the success and the caught-failure paths, so each login call
            // reports once.
            sdkCallback.onLoginFinished(userData, new QGUserHolder(stateCode));
        });
    }

    /** A small button over the game that opens the account screen; shown once per activity. */
    public void showFloatView(final Activity activity) {
        // Same button on the same activity means it is already shown; another activity gets a new
        // button and the field moves to it.
        if (floatView != null && floatView.getContext() == activity) {
            return;
        }
        floatView = new Button(activity);
        floatView.setText("Account");
        floatView.setOnClickListener(v -> enterUserCenter(activity));
        // Added over the activity's content, at the top and start corner.
        activity.addContentView(floatView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
    }

    /** The account screen: the signed-in account and a logout. */
    public void enterUserCenter(Activity activity) {
        QGUserData userData = SdkContext.getInstance().getUserInfo();
        // Without an account nothing is shown, only a debug log.
        if (userData == null) {
            QGLog.d(TAG, "no account is signed in");
            return;
        }
        // The message is the name, a newline, "uid: " and the uid; for a guest AccountTest expects
        // "guest" plus the uid as the name.
        new AlertDialog.Builder(activity).setTitle("Your account")
                .setMessage(userData.getUserName() + "\nuid: " + userData.getUid())
                .setPositiveButton("Logout", (dialog, which) -> {
                    // Clears the account and profile before onLogout, so the game sees no account
                    // when it reacts; the login info kept in preferences stays.
                    SdkContext.getInstance().getUserManager().setUserData(null);
                    fbProfile = null;
                    sdkCallback.onLogout();
                })
                .setNegativeButton("Back", null)
                .show();
    }

    /**
     * Each getFbUser method returns "" with no profile, and optString's "" when its key is
     * missing.
     */
    public String getFbUserName() {
        return fbProfile == null ? "" : fbProfile.optString("name");
    }

    public String getFbUserGender() {
        return fbProfile == null ? "" : fbProfile.optString("gender");
    }

    public String getFbUserPic() {
        return fbProfile == null ? "" : fbProfile.optString("pic");
    }

    /**
     * Numbers the order through the SDK server, then pays it through Google Play: setup, product
     * query (a leftover purchase is consumed first), purchase flow, consume; the result goes to
     * payCallback with the SDK order number and the game's order id.
     */
    public void pay(final Activity activity, final QGOrderInfo orderInfo, final QGRoleInfo roleInfo,
                    final QGPaymentCallback payCallback) {
        // Runs posted on the main thread, so pay returns before the order is numbered.
        mainHandler.post(() -> {
            final String gameOrderId = orderInfo.getProductOrderId();
            final String goodsId = orderInfo.getGoodsId();
            final String extras = orderInfo.getExtrasParams();
            QGUserData userData = SdkContext.getInstance().getUserInfo();
            final String orderNum;
            try {
                // Takes the failure path below: onPayFailed with an empty order number and the
                // message "not signed in".
                if (userData == null) {
                    throw new IllegalStateException("not signed in");
                }
                // The reply's "data.orderNum" becomes the SDK order number; JSONObject.put leaves
                // out keys whose value is null, as with the empty QGRoleInfo in PaymentTest.
                orderNum = SdkServer.request("order", new JSONObject().put("uid", userData.getUid())
                        .put("token", userData.getToken()).put("goodsId", goodsId)
                        .put("amount", orderInfo.getAmount()).put("productOrderId", gameOrderId)
                        .put("subject", orderInfo.getOrderSubject()).put("extras", extras)
                        .put("callbackURL", orderInfo.getCallbackURL()).put("roleId", roleInfo.getRoleId())
                        .put("roleName", roleInfo.getRoleName()).put("roleLevel", roleInfo.getRoleLevel())
                        .put("serverName", roleInfo.getServerName()).put("vipLevel", roleInfo.getVipLevel()))
                        .getJSONObject("data").getString("orderNum");
            } catch (JSONException | RuntimeException e) {
                QGLog.LogException(e);
                // Returns here, so no billing step starts for an order without a number.
                payCallback.onPayFailed("", gameOrderId, e.getMessage());
                return;
            }
            QGLog.d(TAG, "pay " + goodsId + " at " + orderInfo.getAmount() + ", order " + orderNum);
            final GooglePlayHelper helper = GooglePlayHelper.getInstance(activity);
            // Failures go through failed, so the game gets the SDK order number with them, unlike
            // the empty one above.
            helper.setCallback(new PaymentCallback() {
                public void onSetupSuccess() {
                    helper.queryProduct(goodsId);
                }

                private void failed(String message) {
                    payCallback.onPayFailed(orderNum, gameOrderId, message);
                }

                public void onSetupFailed(String message) {
                    failed(message);
                }

                public void onHistoryPurchaseFound(Purchase purchase) {
                    // Once it is consumed, onHistoryConsumeSuccess queries the product again and
                    // the payment carries on.
                    GooglePlayHelper.consumeHistoryPurchase(purchase);
                }

                public void onHistoryConsumeSuccess() {
                    helper.queryProduct(goodsId);
                }

                public void onHistoryConsumeFailed(String message) {
                    failed(message);
                }

                public void onSkuDetailsReady() {
                    // PaymentTest finds this order number kept as "quickNum" in the "quickOrder"
                    // preferences.
                    GooglePlayHelper.launchPurchase(activity, goodsId, orderNum);
                }

                public void onSkuQueryFailed(String message) {
                    failed(message);
                }

                public void onPurchaseSuccess(Purchase purchase, String sdkOrderNum) {
                    // Success is reported only once this consumption succeeds, in
                    // onConsumeSuccess.
                    GooglePlayHelper.consumeCurrent(purchase);
                }

                public void onPurchaseCanceled() {
                    // Cancel passes the extras string, as success does, not a message.
                    payCallback.onPayCancel(orderNum, gameOrderId, extras);
                }

                public void onPurchaseFailed(String message) {
                    failed(message);
                }

                public void onConsumeSuccess() {
                    payCallback.onPaySuccess(orderNum, gameOrderId, extras);
                }

                public void onConsumeFailed(String message) {
                    failed(message);
                }
            });
            // The callback is set before setup starts, so setup's result reaches it.
            helper.startSetup(activity);
        });
    }

    public void onCreate(Activity activity) {
        // Kept because onActivityResult gets no activity of its own.
        this.activity = activity;
        GooglePlayHelper.getInstance(activity).initBilling(activity);
    }

    public void onStart(Activity activity) {
    }

    public void onResume(Activity activity) {
        GooglePlayHelper.getInstance(activity).resumeQuery();
    }

    public void onPause(Activity activity) {
        GooglePlayHelper.getInstance(activity).stopQueryTimer();
    }

    public void onStop(Activity activity) {
    }

    public void onDestroy(Activity activity) {
        GooglePlayHelper.getInstance(activity).release();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Uses the activity from onCreate, so onCreate must have run first.
        GooglePlayHelper.getInstance(activity).onActivityResult(requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
