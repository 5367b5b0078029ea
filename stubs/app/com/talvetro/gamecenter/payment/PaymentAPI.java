/*
 * Stand-in for the billing service's client (the payment SDK's charge view), which is not rebuilt
 * here. It takes no payment: the charge view is a toast that shows what the game handed it and
 * answers unpaid.
 */
package com.talvetro.gamecenter.payment;

import android.app.Application;
import android.util.Log;
import android.widget.Toast;

public class PaymentAPI {
    private static final String TAG = "PaymentAPI";
    private final Application app;

    private PaymentAPI(Application app) {
        this.app = app;
    }

    public static PaymentAPI getInstance(Application app) {
        return new PaymentAPI(app);
    }

    /** Opens the charge view for backInfo (JSON of the server and role); nothing is ever paid. */
    public void showChargeView(String backInfo) {
        Log.i(TAG, "showChargeView " + backInfo);
        Toast.makeText(app, "未支付 " + backInfo, Toast.LENGTH_LONG).show();
    }
}
