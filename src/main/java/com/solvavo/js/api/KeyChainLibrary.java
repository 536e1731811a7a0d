/*
 * Exposes save, retrieve and remove of secure data under "keychain", forwarding each to a static
 * KeyChainManager method. Each method expects a LuaTable as its first argument with an
 * "identifier" string, and save also needs a "securedata" string. Missing or wrongly typed input
 * does not raise an error; it returns -50 in a one-element array. An unknown method name returns
 * null.
 */
package com.solvavo.js.api;

import com.solvavo.android.KonyApplication;
import com.solvavo.api.util.CommonUtil;
import com.solvavo.libintf.JSLibrary;
import com.solvavo.vm.LuaTable;

public final class KeyChainLibrary extends JSLibrary {

        @Override
    public final Object[] execute(final String methodName, Object[] aArgs) {
        Object[] objects = null;
        KonyApplication.getKonyLoggerInstance().log(1, "JSKeyChainLib", " EXIT kony.keychain." + methodName);

        // Checked before the switch, so even an unknown name returns -50 when called with no
        // arguments.
        if (aArgs.length <= 0) {
            KonyApplication.getKonyLoggerInstance().log(1, "JSKeyChainLib", " EXIT kony.keychain." + methodName + " via invalid args");
            return new Object[]{-50};
        }
        switch (methodName.intern()) {
            case "save":
                // Stays -50 unless the table holds both "securedata" and "identifier" as Strings.
                int errorCode = -50;
                if (aArgs[0] instanceof LuaTable) {
                    LuaTable saveInfoTable = (LuaTable) aArgs[0];
                    Object secureData = saveInfoTable.getTable("securedata");
                    if (secureData instanceof String) {
                        Object identifier = saveInfoTable.getTable("identifier");
                        if (identifier instanceof String) {
                        	// The padding type is converted with a fallback, read as a Double and
                        	// truncated to an int, so 2.0 becomes 2.
                        	Object encryptionPadding = CommonUtil.convertToTypeOrDefault(saveInfoTable.getTable("encryptionPaddingType"), 1, 1);
                            int encryptionPaddingType = ((Double)encryptionPadding).intValue();
                            errorCode = KeyChainManager.storeSecureData((String) identifier, (String) secureData,encryptionPaddingType);
                        } 
                    }
                }
                objects = new Object[]{errorCode};
                KonyApplication.getKonyLoggerInstance().log(1, "JSKeyChainLib", " EXIT kony.keychain." + methodName);
                break;
            case "retrieve":
                // Typed Object because it holds either whatever getSecureData returns or the
                // Integer -50, so the caller must check its type.
                Object errorObj = -50;
                if (aArgs[0] instanceof LuaTable) {
                    LuaTable retriveInfoTable = (LuaTable) aArgs[0];
                    Object identifierObj = retriveInfoTable.getTable("identifier");
                    if (identifierObj instanceof String) {
                        errorObj = KeyChainManager.getSecureData((String) identifierObj);
                    }
                }
                objects = new Object[]{errorObj};
                KonyApplication.getKonyLoggerInstance().log(1, "JSKeyChainLib", " EXIT kony.keychain." + methodName);
                break;
            case "remove":
                // Same -50 default as save when the table or the identifier is missing or wrongly
                // typed.
                int errorCodeObj = -50;
                if (aArgs[0] instanceof LuaTable) {
                    LuaTable removeInfoTable = (LuaTable) aArgs[0];
                    Object identifierObj = removeInfoTable.getTable("identifier");
                    if (identifierObj instanceof String) {
                        errorCodeObj = KeyChainManager.removeSecureData((String) identifierObj);
                    }
                }
                objects = new Object[]{errorCodeObj};
                KonyApplication.getKonyLoggerInstance().log(1, "JSKeyChainLib", " EXIT kony.keychain." + methodName);
                break;
        }

        return objects;
    }

    @Override
    public final String getNameSpace() {
        return "keychain";
    }
}
