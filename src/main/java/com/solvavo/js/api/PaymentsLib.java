/*
 * Exposes two payment operations to the scripting runtime under the "payment" namespace, choosing
 * between them by method id in execute. canWeMakePayment requires a callback as its first
 * argument, optionally takes a table of supported methods, and hands both to a newly built
 * PaymentHandler. getPaymentData needs an activity context and at least two arguments, then passes
 * the request, supported methods and an optional third-argument callback to the shared
 * PaymentHandler instance. Both paths return null, and argument problems surface as LuaError code
 * 100 for count and 101 for type.
 */
package com.solvavo.js.api;

import com.solvavo.android.KonyApplication;
import com.solvavo.android.KonyMain;
import com.solvavo.libintf.JSLibrary;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaError;
import com.solvavo.vm.LuaTable;

public final class PaymentsLib extends JSLibrary {

    private static final String[] methods = {
            "canWeMakePayment", "getPaymentData"
    };

    public PaymentsLib() {
    }

    @Override
    public Object[] execute(String methodId, Object[] params) {
        KonyApplication.getKonyLoggerInstance().log(1, "JSPaymentsLib", " ENTER  kony.payment." + methodId);
        methodId = methodId.intern();

        if (methodId.equals("canWeMakePayment")) {
            // A null or empty argument array is a count error (code 100), kept distinct from the
            // type error (code 101) raised further down.
            if (params == null || params.length <= 0)  {
                KonyApplication.getKonyLoggerInstance().log(1, "JSPaymentsLib", " EXIT  kony.payment.canWeMakePayment via invalid no of args");
                throw new LuaError(100, "Error", "Invalid number of arguments to canWeMakePayment()");
            } else if (params.length > 0) {
                Object fcParam = params[0];
                if (fcParam instanceof Function) {
                    Function successCallback = (Function)fcParam;
                    LuaTable methodSupported = null;
                    // The second argument is optional, and a non-table value there is ignored
                    // rather than rejected, so null reaches the handler.
                    if (params.length > 1) {
                        Object supportedMethods = params[1];
                          if(supportedMethods instanceof LuaTable) {
                             methodSupported = (LuaTable) supportedMethods;
                          }
                    }

                    // Unlike getPaymentData, this path builds a new handler on each call instead
                    // of using the shared instance.
                    PaymentHandler paymentHandler = new PaymentHandler();
                    paymentHandler.canWeMakePayment(successCallback,methodSupported);

                    KonyApplication.getKonyLoggerInstance().log(1, "JSPaymentsLib", " EXIT  kony.payment.canWeMakePayment ");
                    return null;
                }
            }
            // Reached when the first argument is not a Function, for example a string or a table.
            KonyApplication.getKonyLoggerInstance().log(1, "JSPaymentsLib", " EXIT  kony.payment.canWeMakePayment via invalid args expected funcation input");
            throw new LuaError(101, "Error", "Invalid type of arguments to canWeMakePayment()");
        } else if (methodId.equals("getPaymentData")) {
           // Without an activity context the call returns null before the arguments are checked,
           // so no error is raised.
           if (KonyMain.getActivityContext() == null) {
                KonyApplication.getKonyLoggerInstance().log(1, "JSPaymentsLib", " EXIT  kony.payment.getPaymentData via konyactivity is null");
                return null;
           }

           if (params == null || params.length < 2)  {
                KonyApplication.getKonyLoggerInstance().log(1, "JSPaymentsLib", " EXIT  kony.payment.getPaymentData via invalid no of args ");
                throw new LuaError(100, "Error", "Invalid number of arguments to getPaymentData()");
            }

           // The length is at least 2 here, so only the third argument can fall back to null.
           Object paymentDataRequest = params.length > 0 ? params[0] : null;
           Object methodSupported = params.length > 1 ? params[1] : null;
           Object successCallback = params.length > 2 ? params[2] : null;

           PaymentHandler paymentHandler = PaymentHandler.getInstance();
           paymentHandler.getPaymentData(paymentDataRequest, methodSupported, successCallback);

           KonyApplication.getKonyLoggerInstance().log(1, "JSPaymentsLib", " EXIT  kony.payment.getPaymentData ");
        }
        return null;
    }

    @Override
    public String getNameSpace() {
        // Scripts reach the methods handled by execute under this namespace name.
        return "payment";
    }
}
