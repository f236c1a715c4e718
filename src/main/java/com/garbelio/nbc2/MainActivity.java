/*
 * Runs a full-screen WebView game shell wired to the QuickGameManager SDK. On create, a worker
 * thread fetches a JSON config from the app_first_url resource and posts it to the main-thread
 * handler, which picks the login and payback URLs and only then starts the SDK. Successful SDK
 * init triggers login, and a successful login loads loginUrl in the WebView with the user's id,
 * name and token. Page script calls jsbind.sendToNative with order JSON, which callPayment turns
 * into an SDK payment by looking the amount up in parallel price tables. Lifecycle callbacks are
 * forwarded to the SDK once it exists.
 */
package com.garbelio.nbc2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;

import com.torrora.android.sdk.QuickGameManager;
import com.torrora.android.sdk.bean.QGOrderInfo;
import com.torrora.android.sdk.bean.QGRoleInfo;
import com.torrora.android.sdk.bean.QGUserData;
import com.torrora.android.sdk.model.QGUserHolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    WebView webview;

    /**
     * Built in onCreate and run once on a new thread, because Android does not allow network
     * access on the main thread.
     */
    Runnable networkTask;
    /**
     * Set by the handler from the config's testUrl or defaultUrl; it stays empty until the config
     * arrives.
     */
    private String loginUrl = "";
    /**
     * Base URL for payment callbacks; the handler sets it and callPayment appends a fixed path to
     * it.
     */
    private String paybackUrl = "";

    private final String TAGSDK = "SDK";

    /**
     * Created during activity construction on the main thread, so handleMessage runs there and may
     * touch views and start the SDK.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            String val = data.getString("value");

            try {
                // Example: isTest true makes testUrl the loginUrl, isTest false makes defaultUrl
                // the loginUrl; paybackUrl is read either way. A missing key, malformed JSON or
                // the empty body of a non-200 response shows a toast and returns before the SDK is
                // started.
                JSONObject dataConfig = new JSONObject(val);
                boolean isTest = dataConfig.getBoolean("isTest");
                if (isTest) {
                    loginUrl = dataConfig.getString("testUrl");
                } else {
                    loginUrl = dataConfig.getString("defaultUrl");
                }
                paybackUrl = dataConfig.getString("paybackUrl");

            } catch (JSONException e) {
                Toast.makeText(MainActivity.this, "Parse data of index config error.", Toast.LENGTH_LONG).show();
                return;
            }

            // The SDK and WebView are set up only after the URLs are known, because the login
            // callback builds its page address from loginUrl.
            startSDKLogin(MainActivity.this);

        }
    };

    QuickGameManager sdkInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-title feature has to be requested before setContentView, otherwise the window
        // rejects the request.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);

        networkTask = new Runnable() {

            @Override
            public void run() {

                String val = "";
                try {
                    // The current time in milliseconds is added as a t parameter, so each request
                    // uses a distinct URL and is not answered from a cache.
                    String urlString = String.format("%s?t=%d", getResources().getText(R.string.app_first_url), (new Date()).getTime());

                    val = httpGet(urlString);
                    Log.d("RUN", val);

                } catch (Exception e) {
                    // Toasts have to be shown on the UI thread, so the failure message is posted
                    // there; returning here sends no message, and the SDK is never started.
                    runOnUiThread(() -> Toast.makeText(MainActivity.this, "can't find index page", Toast.LENGTH_LONG).show());
                    return;
                }


                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString("value", val);
                msg.setData(data);
                // Hands the response body to the main-thread handler, which parses it.
                handler.sendMessage(msg);
            }

        };

        new Thread(networkTask).start();
    }

    /**
     * Creates sdkInstance; until this runs, the lifecycle hooks skip the SDK and the button
     * handlers have no instance to use.
     */
    public void startSDKLogin(Activity activity) {
        SDKCallbackLogin sdkCb = new SDKCallbackLogin();
        this.sdkInstance = QuickGameManager.getInstance();
        // The init result arrives in SDKCallbackLogin.onInitFinished, which starts login when init
        // succeeds.
        this.sdkInstance.init(activity, "YOUR_QUICKGAME_PRODUCT_KEY", sdkCb);
        this.sdkInstance.onCreate(activity);

        webview = findViewById(R.id.webView);
        WebSettings settings = webview.getSettings();
        settings.setJavaScriptEnabled(true);


        // Stops pages loaded from file URLs from reading other files or other origins; these
        // setters exist only from API 16 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
        //设置是否允许WebVoew使用File协议

        settings.setAllowFileAccess(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setAllowContentAccess(true);
        settings.setAppCacheEnabled(true);
        settings.setDisplayZoomControls(false);
        settings.setDomStorageEnabled(true);
        settings.setSavePassword(false);


        // Returning true cancels navigation to local .js files; every other URL loads inside this
        // WebView.
        webview.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //根据协议的参数，判断是否是所需要的url
                if (url.startsWith("file://") && url.endsWith(".js")) {
                    return true;
                }

                return false;
            }

            // Applies the same rule on API 21 and later, where the WebView calls this
            // request-based overload instead.
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                //根据协议的参数，判断是否是所需要的url
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    String url = request.getUrl().toString();
                    if (url.startsWith("file://") && url.endsWith(".js")) {

                        return true;
                    }

                }

                return false;
            }
        });

        // Exposes AndroidtoJs to page script as the global jsbind object; only methods marked
        // @JavascriptInterface can be called.
        webview.addJavascriptInterface(new AndroidtoJs(), "jsbind");

        // Shows the initial background page; a successful login later replaces it with the
        // loginUrl page.
        webview.loadUrl("https://game.example/bs/background-bs.html");


    }

    // js通信接口
    public class AndroidtoJs {

        /**
         * The WebView calls this on its own background thread, not the UI thread, and the JSON
         * string goes straight to callPayment.
         */
        @JavascriptInterface
        public void sendToNative(String val) {
            Log.d("JSNative", "JS调用了sendToNative" + val);

            callPayment(val);
        }

    }

    /**
     * Expects JSON with orderId, subject, extInfo, an integer money, roleId, roleLevel, roleName,
     * serverName and roleVip. Any missing key or malformed JSON ends in the toast below, and no
     * payment is started.
     */
    public void callPayment(String payjson) {

        try {
            JSONObject jo = new JSONObject(payjson);

            String orderId = jo.getString("orderId");
            // The order is stored before the other keys are read, so it stays in the map even if a
            // later key is missing.
            orderInfoMap.put(orderId, jo);

            SDKCallbackPay sdkCb = new SDKCallbackPay();

            QGOrderInfo paymentInfo = new QGOrderInfo();
            paymentInfo.setOrderSubject(jo.getString("subject"));
            paymentInfo.setProductOrderId(orderId);
            paymentInfo.setExtrasParams(jo.getString("extInfo"));

            // Example: money 217 is looked up as the string "217", which gives the amount 4.99 and
            // the goods id app_id + ".03". An amount that is not in the table gives 0.0 and an
            // empty goods id.
            int money = jo.getInt("money");
            paymentInfo.setAmount(priceToUSD(String.format("%d", money)));

            String goodsId = priceToId(String.format("%d", money));
            paymentInfo.setGoodsId(goodsId);

            // An amount that is not in the price table stops here, so the SDK is never asked to
            // charge it.
            if (goodsId == "") {
                Toast.makeText(this, "GoodsId is empty", Toast.LENGTH_LONG).show();
                return;
            }

            // The path is appended with no separator, so the configured paybackUrl has to end with
            // one.
            paymentInfo.setCallbackURL(paybackUrl + "paycheckbsandroid");

            QGRoleInfo roleInfo = new QGRoleInfo();

            roleInfo.setRoleId(jo.getString("roleId"));
            roleInfo.setRoleLevel(jo.getString("roleLevel"));
            roleInfo.setRoleName(jo.getString("roleName"));
            roleInfo.setServerName(jo.getString("serverName"));
            roleInfo.setVipLevel(jo.getString("roleVip"));
            // The payment result is reported to the SDKCallbackPay created above.
            sdkInstance.pay(MainActivity.this, paymentInfo, roleInfo, sdkCb);
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "Parse data of payment error.", Toast.LENGTH_LONG).show();
        }


    }

    /**
     * Handles SDK init, login and logout; both a successful init and a logout lead to a new login
     * prompt.
     */
    private class SDKCallbackLogin implements QuickGameManager.SDKCallback {

        @Override
        public void onLoginFinished(QGUserData userData, QGUserHolder userHolder) {
            // Only state code 1 moves on to the game page; any other code leaves the current page
            // as it is.
            if (userHolder.getStateCode() == 1) {

                sdkInstance.showFloatView(MainActivity.this);

                String uid = userData.getUid();
                String token = userData.getToken();
                String username = userData.getUserName();
                // Guest accounts are sent as usermode=1 and registered accounts as usermode=0.
                int usermode = userData.isGuest() ? 1 : 0;

                // Each value is URL-encoded, so characters such as & or = in a token cannot break
                // the query. Because ? is added here, loginUrl must not already contain a query
                // string.
                String urlString = String.format("%s?uid=%s&username=%s&token=%s&os=%s&usermode=%d", loginUrl, Uri.encode(uid), Uri.encode(username), Uri.encode(token), "Android", usermode);

                Log.d("RUN", "loginUrl = " + loginUrl);

                webview.loadUrl(urlString);
            }
        }

        @Override
        public void onInitFinished(boolean isSuccess) {
            if (isSuccess) {
                callLogin();
            } else {
                Log.e(TAGSDK, "初始化失败");
            }
        }

        @Override
        public void onLogout() {
            // Login is started on the UI thread, whatever thread delivers the logout.
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callLogin();
                }
            });

        }

    }


    /**
     * Only a failed payment is logged; success and cancel do nothing in the app.
     */
    private class SDKCallbackPay implements QuickGameManager.QGPaymentCallback {
        @Override
        public void onPaySuccess(String orderId, String gameOrderId, String callBackInfo) {

        }

        @Override
        public void onPayFailed(String orderId, String gameOrderId, String callBackInfo) {
            Log.d("OnestorePayActivity", "MainActivity errorMessage:" + callBackInfo);
        }

        @Override
        public void onPayCancel(String orderId, String gameOrderId, String callBackInfo) {

        }
    }

    /**
     * Logs the profile fields that the SDK reports; this needs sdkInstance, which is set only
     * after the config has arrived.
     */
    public void getFBUser(View v) {

        Log.e("FacebookManager", "MainActivity");
        Log.e("FacebookManager", "name" + sdkInstance.getFbUserName());
        Log.e("FacebookManager", "gender" + sdkInstance.getFbUserGender());
        Log.e("FacebookManager", "pic" + sdkInstance.getFbUserPic());
    }

    /**
     * Needs sdkInstance; onInitFinished and onLogout call this method.
     */
    public void callLogin() {
        sdkInstance.login(this);
    }

    public void callUserCenter(View v) {
        sdkInstance.enterUserCenter(this);
    }

    public void closeApp(View v) {

        finish();

    }

    /**
     * Each lifecycle hook forwards to the SDK only once startSDKLogin has set sdkInstance; events
     * before the config arrives are not passed on.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (sdkInstance != null) {
            sdkInstance.onStart(this);
        }

        Log.e(TAGSDK, "onStart");
    }

    @Override
    protected void onResume() {
        if (sdkInstance != null) {
            sdkInstance.onResume(this);
        }

        super.onResume();

        Log.e(TAGSDK, "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (sdkInstance != null) {
            sdkInstance.onPause(this);
        }
        Log.e(TAGSDK, "onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (sdkInstance != null) {
            sdkInstance.onStop(this);
        }

        Log.e(TAGSDK, "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sdkInstance != null) {
            sdkInstance.onDestroy(this);
        }
        Log.e(TAGSDK, "onDestroy");
    }

    /**
     * Passes activity results to the SDK, so screens it starts for results can report back.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(TAGSDK, "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        if (sdkInstance != null) {
            sdkInstance.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.e(TAGSDK, "onRequestPermissionsResult");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (sdkInstance != null) {
            sdkInstance.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Maps an amount string to a goods id by its position in mPrices: the suffix at the same index
     * is appended to the app_id resource. This table must keep the same length and order as the
     * one in priceToUSD.
     */
    private String priceToId(String priceStr) {

        String[] mPrices = new String[]{"43", "87", "130", "217", "434", "652", "869", "1304", "2173", "2608", "3913", "4347", "8695", "21739"};
        String[] mGoodsIds = new String[]{".00", ".01", ".02", ".03", ".04", ".05", ".06", ".07", ".08", ".09", ".10", ".11", ".12", ".13"};
        ArrayList<String> mlistPrices = new ArrayList<String>(Arrays.asList(mPrices));
        // The lookup is an exact string match, so text such as "0217" or "217.0" finds nothing.
        int idx = mlistPrices.indexOf(priceStr);

        if (idx < 0) {
            return "";
        }

        return getResources().getText(R.string.app_id) + mGoodsIds[idx];
    }


    /**
     * Uses the same index lookup, here into dollar prices: "1304" is index 7, which gives 29.99,
     * and an unknown amount gives 0.0.
     */
    private Double priceToUSD(String priceStr) {
        String[] mPrices = new String[]{"43", "87", "130", "217", "434", "652", "869", "1304", "2173", "2608", "3913", "4347", "8695", "21739"};
        Double[] mDollarPrices = new Double[]{0.99, 1.99, 2.99, 4.99, 9.99, 14.99, 19.99, 29.99, 49.99, 59.99, 89.99, 99.99, 199.99, 399.99};

        ArrayList<String> mlistPrices = new ArrayList<String>(Arrays.asList(mPrices));
        int idx = mlistPrices.indexOf(priceStr);

        if (idx < 0) {
            return 0.00;
        }

        return mDollarPrices[idx];
    }

    /**
     * Order JSON objects keyed by orderId, added to by callPayment.
     */
    Map<String, JSONObject> orderInfoMap = new HashMap<String, JSONObject>();

    /**
     * Returns the body on HTTP 200 and an empty string for any other status. Connection or read
     * failures are logged and rethrown, and the finally block always disconnects.
     */
    public String httpGet(String urlStr) throws Exception {
        URL url = null;
        HttpURLConnection conn = null;
        String result = "";
        try {
            url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10000);//设置连接超时时间
            conn.setReadTimeout(10000);//设置读取超时时间
            conn.setUseCaches(false);//不使用缓存
            conn.setRequestMethod("GET");//设置请求方式为GET

            conn.setRequestProperty("Content-Type", "application/json");
            conn.addRequestProperty("Connection", "Keep-Alive");//保持连接
            conn.connect();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                try (InputStream is = conn.getInputStream()) {
                    result = streamToString(is);
                }
                Log.e("HTTPREQ", "Get方式请求成功，result--->" + result);
            } else {
                Log.e("HTTPREQ", "Get方式请求失败");
            }
        } catch (Exception e) {
            Log.e("HTTPREQ", e.toString());
            throw e;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return result;
    }

    /**
     * Reads one byte at a time until the end of the stream, then decodes the bytes with the
     * platform default charset.
     */
    private String streamToString(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int len;
        while ((len = is.read()) != -1) {
            baos.write(len);
        }
        return baos.toString();
    }


}
