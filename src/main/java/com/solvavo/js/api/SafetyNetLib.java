/*
 * Validates script arguments for four SafetyNet operations selected by method name, then hands
 * them to a newly created SafetyNetVerifier, which reports outcomes through the supplied callback
 * Functions. Each failed check logs an exit message and throws a LuaError whose code is unique to
 * that check, running from 100 to 111. The checks run in argument order, so the error reported is
 * for the first bad argument. No branch assigns a result, so execute returns null or throws, and
 * an unknown name falls through to return null without logging.
 */
package com.solvavo.js.api;

import app.imaging.SafetyNetVerifier;
import com.solvavo.android.KonyApplication;
import com.solvavo.libintf.JSLibrary;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaError;

import java.util.Objects;

public final class SafetyNetLib extends JSLibrary{

    @Override
    public final Object[] execute(String method, Object[] argv) {
        Object[] resultArr = null;

        String message;
        // The interned name is compared with Objects.equals, which tests string content, so each
        // branch matches on equal text.
        String methodName = method.intern();
        if (Objects.equals(methodName, "attest")) {
            // attest needs at least four arguments in the order API key string, nonce string,
            // success Function, failure Function; extra arguments are ignored. For example, three
            // arguments give code 100 before any type is checked.
            if (argv.length < 4) {
                message = " EXIT voltmx.safetynet.attest via invalid number of params";
                KonyApplication.getKonyLoggerInstance().log(1, "JSSafetyNetLib", message);
                throw new LuaError(100, "Error", "Invalid number of parameters for voltmx.safetynet.attest()");
            }

            if (!(argv[0] instanceof String)) {
                message = " EXIT voltmx.safetynet.attest via invalid api key param";
                KonyApplication.getKonyLoggerInstance().log(1, "JSSafetyNetLib", message);
                throw new LuaError(101, "Error", "Invalid API KEY parameter for voltmx.safetynet.attest()");
            }

            if (!(argv[1] instanceof String)) {

                message = " EXIT voltmx.safetynet.attest via invalid nonce param";
                KonyApplication.getKonyLoggerInstance().log(1, "JSSafetyNetLib", message);
                throw new LuaError(102, "Error", "Invalid nonce parameter for voltmx.safetynet.attest()");
            }

            if (!(argv[2] instanceof Function)) {

                message = " EXIT voltmx.safetynet.attest via invalid success callback param";
                KonyApplication.getKonyLoggerInstance().log(1, "JSSafetyNetLib", message);
                throw new LuaError(103, "Error", "Invalid success callback parameter for voltmx.safetynet.attest()");
            }

            if (!(argv[3] instanceof Function)) {

                message = " EXIT voltmx.safetynet.attest via invalid failure callback param";
                KonyApplication.getKonyLoggerInstance().log(1, "JSSafetyNetLib", message);
                throw new LuaError(104, "Error", "Invalid failure callback parameter for voltmx.safetynet.attest()");
            }

            // A fresh verifier is built per call, so this class keeps no state between requests.
            new SafetyNetVerifier().attest((String)argv[0], (String)argv[1], (Function)argv[2], (Function)argv[3]);
        } else if (Objects.equals(methodName, "isVerifyAppsEnabled")) {
            // Only the first callback is required here; an empty argv gives code 105.
            if (argv.length <= 0) {
                message = " EXIT voltmx.safetynet.isVerifyAppsEnabled via invalid number of params";
                KonyApplication.getKonyLoggerInstance().log(1, "JSSafetyNetLib", message);
                throw new LuaError(105, "Error", "Invalid number of parameters for voltmx.safetynet.isVerifyAppsEnabled()");
            }

            if (!(argv[0] instanceof Function)) {

                message = " EXIT voltmx.safetynet.isVerifyAppsEnabled via invalid param type";
                KonyApplication.getKonyLoggerInstance().log(1, "JSSafetyNetLib", message);
                throw new LuaError(106, "Error", "Invalid callback parameter for voltmx.safetynet.isVerifyAppsEnabled()");
            }

            // The second callback is optional: one Function argument passes null, and a second
            // argument that is not a Function is also replaced by null instead of raising an
            // error.
            new SafetyNetVerifier().isVerifyAppsEnabled((Function)argv[0], argv.length > 1 && argv[1] instanceof Function ? (Function) argv[1] : null);
        } else if (Objects.equals(methodName, "enableVerifyApps")) {
            if (argv.length <= 0) {
                message = " EXIT voltmx.safetynet.enableVerifyApps via invalid number of params";
                KonyApplication.getKonyLoggerInstance().log(1, "JSSafetyNetLib", message);
                throw new LuaError(107, "Error", "Invalid number of parameters for voltmx.safetynet.enableVerifyApps()");
            }

            if (!(argv[0] instanceof Function)) {

                message = " EXIT voltmx.safetynet.enableVerifyApps via invalid param type";
                KonyApplication.getKonyLoggerInstance().log(1, "JSSafetyNetLib", message);
                throw new LuaError(108, "Error", "Invalid callback parameter for voltmx.safetynet.enableVerifyApps()");
            }

            // Same optional-second-callback rule as isVerifyAppsEnabled, with codes 107 and 108
            // for the required first argument.
            new SafetyNetVerifier().enableVerifyApps((Function)argv[0], argv.length > 1 && argv[1] instanceof Function ? (Function) argv[1] : null);
        } else if (Objects.equals(methodName, "listHarmfulApps")) {
            // Unlike the two verify-apps calls, both callbacks are mandatory here, so one argument
            // fails with code 109.
            if (argv.length < 2) {
                message = " EXIT voltmx.safetynet.listHarmfulApps via invalid number of params";
                KonyApplication.getKonyLoggerInstance().log(1, "JSSafetyNetLib", message);
                throw new LuaError(109, "Error", "Invalid number of parameters for voltmx.safetynet.listHarmfulApps()");
            }

            if (!(argv[0] instanceof Function)) {

                message = " EXIT voltmx.safetynet.listHarmfulApps via invalid param type";
                KonyApplication.getKonyLoggerInstance().log(1, "JSSafetyNetLib", message);
                throw new LuaError(110, "Error", "Invalid success callback parameter for voltmx.safetynet.listHarmfulApps()");
            }

            if (!(argv[1] instanceof Function)) {

                message = " EXIT voltmx.safetynet.listHarmfulApps via invalid param type";
                KonyApplication.getKonyLoggerInstance().log(1, "JSSafetyNetLib", message);
                throw new LuaError(111, "Error", "Invalid failure callback parameter for voltmx.safetynet.listHarmfulApps()");
            }

            new SafetyNetVerifier().listHarmfulApps((Function)argv[0], (Function)argv[1]);
        }

        // Results come back through the callbacks, never through this return value.
        return resultArr;
    }

    @Override
    public final String getNameSpace() {
        // Namespace under which the four method names above are exposed to scripts.
        return "voltmx.safetynet";
    }
}
