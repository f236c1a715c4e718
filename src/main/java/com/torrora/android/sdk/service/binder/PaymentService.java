package com.torrora.android.sdk.service.binder;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;

import com.torrora.android.sdk.utils.log.QGLog;
import com.torrora.server.SdkServer;

import org.json.JSONObject;

public class PaymentService extends Binder {

    public static final String ACTION_VERIFY = "com.torrora.android.sdk.VERIFY_GOOGLE_PLAY_ON_NOT_PAYING";
    private static final String TAG = "PaymentService";

    private final Context context;

    public PaymentService(Context context) {
        this.context = context;
    }

    /**
     * Asks the SDK server to verify a Google Play purchase against the SDK order, and broadcasts its
     * reply inside the app: extra "data" with the reply {"data":{"message":…}}, or "error_data".
     */
    public void verifyPurchase(String purchaseJson, String signatureVersion, String sdkOrderNum) {
        // setPackage keeps the broadcast inside this app. The intent is built first so both
        // outcomes send it.
        Intent intent = new Intent(ACTION_VERIFY).setPackage(context.getPackageName());
        try {
            // Runs on the calling thread and waits for the reply.
            JSONObject reply = SdkServer.request("verify", new JSONObject().put("purchaseJson", purchaseJson)
                    .put("signatureVersion", signatureVersion).put("orderNum", sdkOrderNum));
            intent.putExtra("data", reply.toString());
        } catch (Exception e) {
            QGLog.LogException(e);
            intent.putExtra("error_data", e.toString());
        }
        context.sendBroadcast(intent);
    }
}
