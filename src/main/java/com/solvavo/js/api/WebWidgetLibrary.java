/*
 * Handles voltmx.ui.WebWidget script calls. Most method names go unchanged, with the same
 * parameters, to one shared Library obtained from WindowLibrary.getWebWidgetLibrary(), and its
 * result is returned. setSafeBrowsingResponse and setClientCertificate are handled here instead:
 * their arguments are checked, a failure throws a LuaError carrying 11001, and the call goes to
 * the BrowserWidget in the first slot. These two branches, like unknown names, return null.
 */
package com.solvavo.js.api;

import com.solvavo.api.ui.BrowserWidget;
import com.solvavo.api.util.CommonUtil;
import com.solvavo.libintf.JSLibrary;
import com.solvavo.libintf.Library;
import com.solvavo.vm.LuaError;
import com.solvavo.vm.LuaTable;

import java.util.Objects;

/**
 * <p> Javascript library for the voltmx.ui.WebWidget methods.
 */
public final class WebWidgetLibrary extends JSLibrary {
    /**
     * This field is static, so every instance shares it. The first constructor call sets it, so
     * execute needs at least one instance to have been built.
     */
    private static Library library = null;

    /**
     * Constructor.
     */
    public WebWidgetLibrary() {
        // The null check means later instances reuse the library that was fetched first.
        if (library == null) {
            library = com.solvavo.api.WindowLibrary.getWebWidgetLibrary();
        }
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public final String getNameSpace() {
        return "voltmx.ui.WebWidget";
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public final Object[] execute(final String method, Object[] params) {
        // Interning makes the == test in the setClientCertificate branch match the string literal;
        // the other branches use Objects.equals and do not depend on it.
        final String methodName = method.intern();
        Object[] retArgs = null;
        if (Objects.equals(methodName, "reload")) {
            retArgs = library.execute("reload", params);
        } else if (Objects.equals(methodName, "goBack")) {
            retArgs = library.execute("goBack", params);
        } else if (Objects.equals(methodName, "goForward")) {
            retArgs = library.execute("goForward", params);
        } else if (Objects.equals(methodName, "canGoBack")) {
            retArgs = library.execute("canGoBack", params);
        } else if (Objects.equals(methodName, "canGoForward")) {
            retArgs = library.execute("canGoForward", params);
        } else if (Objects.equals(methodName, "clearHistory")) {
            retArgs = library.execute("clearHistory", params);
        }  else if (Objects.equals(methodName, "loadData")) {
            retArgs = library.execute("loadData", params);
        }  else if (Objects.equals(methodName, "evaluateJavaScript")) {
            retArgs = library.execute("evaluateJavaScript", params);
        }  else if (Objects.equals(methodName, "evaluateJavaScriptAsync")) {
            retArgs = library.execute("evaluateJavaScriptAsync", params);
        } else if (Objects.equals(methodName, "setResponse")) {
            retArgs = library.execute("setResponse", params);
        }  else if (Objects.equals(methodName, "setSafeBrowsingResponse")) {
            // The fourth argument is only read once the argument count is known to be valid
            Object isProceed = (params != null && params.length == 4) ? CommonUtil.toBoolean(params[3]) : null;
            if (params == null ||
                    params.length != 4 ||
                    !(params[1] instanceof String) ||
                    !(params[2] instanceof Double) ||
                    isProceed == null
            ) {
                throw new LuaError("Invalid number of arguments or invalid type of arguments to browser widget setSafeBrowsingResponse() method",
                    11001);
            }

            String requestId = (String) params[1];
            // The numeric response is truncated toward zero, so 2.7 becomes 2.
            int response = ((Double) params[2]).intValue();
            ((BrowserWidget)params[0]).setSafeBrowsingResponse(requestId, response, (Boolean) isProceed);
        } else if (methodName == "setClientCertificate") {
            LuaTable cc;
            // cc is the second argument when it is a LuaTable and null otherwise, and instanceof
            // on null is false, so a missing or non-table argument throws.
            if (params == null || params.length <= 1 || !((cc = params[1] instanceof LuaTable ? (LuaTable)params[1] : null) instanceof LuaTable)) {
                throw new LuaError("Invalid number of arguments or invalid type of arguments to browser widget setClientCertificate() method", 11001);
            }
            
            ((BrowserWidget)params[0]).setClientCertificate(cc);
        }
        return retArgs;
    }
}
