package com.solvavo.js.api;

import android.os.Bundle;
import android.os.Message;

import com.solvavo.android.KonyApplication;
import com.solvavo.android.KonyMain;
import com.solvavo.hybrid.HybridDataConverter;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaTable;

import java.io.Serializable;

import standin.PaymentService;

/**
 * Asks the payment service whether a payment can be made and for the payment data of a request;
 * the answers reach the callbacks on the main thread.
 */
public final class PaymentHandler {
    private static PaymentHandler instance;

    public static synchronized PaymentHandler getInstance() {
        if (instance == null) {
            instance = new PaymentHandler();
        }
        return instance;
    }

    /** The callback gets true when the service can take a payment by the methods supported. */
    public final void canWeMakePayment(Function successCallback, LuaTable methodSupported) {
        post(successCallback, PaymentService.isReadyToPay(json(methodSupported)));
    }

    /** The callback gets {status "success", paymentData} or {status "failure", errorMessage}. */
    public final void getPaymentData(Object paymentDataRequest, Object methodSupported, Object successCallback) {
        LuaTable result = new LuaTable();
        try {
            result.setTable("paymentData", PaymentService.loadPaymentData(json(paymentDataRequest)));
            result.setTable("status", "success");
        } catch (Exception e) {
            KonyApplication.getKonyLoggerInstance().log(2, "PaymentHandler", "No payment: " + e.getMessage());
            result.setTable("status", "failure");
            result.setTable("errorMessage", e.getMessage());
        }
        if (successCallback instanceof Function) {
            post((Function) successCallback, result);
        }
    }

    private static String json(Object value) {
        return value instanceof LuaTable ? HybridDataConverter.serialize((LuaTable) value, 0) : String.valueOf(value);
    }

    private static void post(Function callback, Serializable value) {
        Message msg = KonyMain.getMainHandler().obtainMessage(7, callback);
        Bundle data = new Bundle();
        data.putSerializable("key0", value);
        msg.setData(data);
        msg.sendToTarget();
    }
}
