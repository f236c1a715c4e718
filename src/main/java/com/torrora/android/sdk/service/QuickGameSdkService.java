/*
 * Each onBind creates a new PaymentService bound to this service's context.
 */
package com.torrora.android.sdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.torrora.android.sdk.service.binder.PaymentService;

/** Bound by action com.torrora.android.sdk.PAYMENT_SERVICE; its binder verifies purchases. */
public class QuickGameSdkService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return new PaymentService(this);
    }
}
