/*
 * Checks the script arguments for the kony.wearable calls and passes the converted values to the
 * wearable layer. execute compares the interned method name with each supported name. It rejects a
 * short or null argument array with LuaError code 100 and a missing or wrongly typed argument with
 * code 101. It then calls WearableModule, WearableForegroundListeners or the static setters on
 * KonyWearableListenerService. Optional arguments given as nil or Java null become null before
 * they are passed on. Only getConnectedNodes returns a value; every other branch, and any name
 * that matches nothing, returns null.
 */
package com.solvavo.js.api;

import com.solvavo.api.io.RawBytes;
import com.solvavo.api.util.CommonUtil;
import com.solvavo.api.wearable.KonyWearableListenerService;
import com.solvavo.api.wearable.WearableForegroundListeners;
import com.solvavo.api.wearable.WearableModule;
import com.solvavo.libintf.JSLibrary;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaError;
import com.solvavo.vm.LuaNil;
import com.solvavo.vm.LuaTable;

import java.util.Objects;

/**
 * <p> Javascript library exposing the kony.wearable APIs.
 */
public final class WearableLibrary extends JSLibrary {

    /**
     * Always returns null, so this class supplies no namespace string of its own.
     */
    @Override
    public final String getNameSpace() {
        return null;
    }

    @Override
    public final Object[] execute(final String method, final Object[] methodParams) {
        // Interning gives a canonical string, but every branch below compares with Objects.equals,
        // so matching would hold without it.
        final String methodName = method.intern();

        // putDataItem(path, payloadTable, statusCallback[, options]) needs three elements in the
        // array even when the payload or callback is nil; options is read only if a fourth element
        // exists.
        if (Objects.equals(methodName, "putDataItem")) {
            // Example: putDataItem("/a", nil) has only two elements and throws code 100 before any
            // slot is inspected.
            if (methodParams == null || methodParams.length < 3) {
                throw new LuaError(100, "Error",
                        "Insufficient number of arguments passed to kony.wearable.putDataItem()");
            }
            String path = null;
            LuaTable payloadTable = null;
            Function statusCallback = null;
            LuaTable options = null;
            // Presence is checked before conversion, so a missing path gets its own message
            // instead of the wrong-type one.
            if ((methodParams[0] == LuaNil.nil) || (methodParams[0] == null)) {
                throw new LuaError(101, "Error",
                        "path argument of kony.wearable.putDataItem() can't be null ");
            }

            // A null result from CommonUtil.convertToType means the value could not become a
            // String, and it is reported as a wrong type.
            path = (String) CommonUtil.convertToType(methodParams[0], 2);
            if (path == null) {
                throw new LuaError(101, "Error",
                        "Invalid type of argument passed to path parameter of kony.wearable.putDataItem()");
            }
            // Only the first character is tested: "/sync" passes and "sync" throws code 101.
            if (!path.startsWith("/")) {
                throw new LuaError(101, "Error",
                        "path argument of kony.wearable.putDataItem() must start with single \"/\" (forward slash)character ");
            }

            // nil and Java null both leave payloadTable null, and it is passed on that way; any
            // other value that is not a LuaTable throws.
            if (methodParams[1] != LuaNil.nil && methodParams[1] != null) {
                if (!(methodParams[1] instanceof LuaTable)) {
                    throw new LuaError(101, "Error",
                            "Invalid type of argument passed to payloadTable parameter of kony.wearable.putDataItem()");
                }

                payloadTable = (LuaTable) methodParams[1];
            }

            // An empty table is rejected but an absent one is allowed: {} throws code 101, while
            // nil reaches sendDataItem as null. The size is taken from the table's map field.
            if (payloadTable != null && payloadTable.map.size() == 0) {
                throw new LuaError(101, "Error",
                        "Invalid type of argument passed to payloadTable parameter of kony.wearable.putDataItem(): Expected type is object with key:value pair's");
            }

            // The status callback is optional: nil gives null, and a value that is not a Function
            // throws.
            if (methodParams[2] != LuaNil.nil && methodParams[2] != null) {
                if (!(methodParams[2] instanceof Function)) {
                    throw new LuaError(101, "Error",
                            "Invalid type of argument passed to statusCallback parameter of kony.wearable.putDataItem()");
                }

                statusCallback = (Function) methodParams[2];
            }

            // The length test stops a three-element call from indexing past the end of the array,
            // and options then stays null.
            if (methodParams.length > 3 && methodParams[3] != LuaNil.nil && methodParams[3] != null) {
                if (!(methodParams[3] instanceof LuaTable)) {
                    throw new LuaError(101, "Error",
                            "Invalid type of argument passed to options parameter of kony.wearable.putDataItem()");
                }

                options = (LuaTable) methodParams[3];
            }

            // The call goes to the module singleton, and nothing from it is returned to the
            // script.
            WearableModule.getInstance().sendDataItem(path, payloadTable, statusCallback, options);

            return null;
        }

        // addForegroundDataItemListener(onDataItemReceiver, errorCallback) needs both slots to
        // exist; the receiver must be a non-nil Function, and the error callback may be nil.
        if (Objects.equals(methodName, "addForegroundDataItemListener")) {
            if (methodParams == null || methodParams.length < 2) {
                throw new LuaError(100, "Error",
                        "Insufficient number of arguments passed to kony.wearable.addForegroundDataItemListener ()");
            }
            Function onDataItemReceiver = null;
            Function errorCallback = null;
            // Presence and type are tested separately so that nil and a value of the wrong type
            // get different messages.
            if (((methodParams[0] == LuaNil.nil) || (methodParams[0] == null))) {
                throw new LuaError(101, "Error",
                        "onDataItemReceiver parameter of kony.wearable.addForegroundDataItemListener() can't be null ");
            }

            if (!(methodParams[0] instanceof Function)) {
                throw new LuaError(101, "Error",
                        "Invalid type of argument passed to onDataItemReceiver of kony.wearable.addForegroundDataItemListener()");
            }

            onDataItemReceiver = (Function) methodParams[0];

            // A nil errorCallback reaches addDataItemListener as null.
            if (methodParams[1] != LuaNil.nil && methodParams[1] != null) {
                if (!(methodParams[1] instanceof Function)) {
                    throw new LuaError(101, "Error",
                            "Invalid type of argument passed to errorCallback parameter of kony.wearable.addForegroundDataItemListener()");
                }

                errorCallback = (Function) methodParams[1];
            }

            WearableForegroundListeners.getInstance().addDataItemListener(onDataItemReceiver, errorCallback);

            return null;
        }

        // setDataItemListener(listener) goes to a static method of KonyWearableListenerService,
        // not to the foreground singleton that the add and remove branches use.
        if (Objects.equals(methodName, "setDataItemListener")) {
            // length <= 0 rejects only an empty array, so a one-element array holding nil passes.
            if (methodParams == null || methodParams.length <= 0) {
                throw new LuaError(100, "Error",
                        "Insufficient number of arguments passed to kony.wearable.setDataItemListener ()");
            }
            Function listenerFunc = null;
            // nil or null is passed on as null instead of being rejected, unlike the mandatory
            // listener in the add branches.
            if ((methodParams[0] == LuaNil.nil) || (methodParams[0] == null)) {
                listenerFunc = null;
            } else {
                if (!(methodParams[0] instanceof Function)) {
                    throw new LuaError(101, "Error",
                            "Invalid type of parameter passed to  kony.wearable.setDataItemListener()");
                }
                listenerFunc = (Function) methodParams[0];
            }

            // This branch has no return of its own and falls through to the final return null.
            KonyWearableListenerService.setDataItemListener(listenerFunc);

        } else if (Objects.equals(methodName, "removeForegroundDataItemListener")) {

            // Takes no arguments. methodParams is never read, so null or any count is accepted.
            WearableForegroundListeners.getInstance().removeDataItemListener();
        } else if (Objects.equals(methodName, "sendMessage")) {
            // sendMessage(path, payload, statusCallback[, options]) checks the path exactly as
            // putDataItem does, but its payload is a single value, not a table.
            if (methodParams == null || methodParams.length < 3) {
                throw new LuaError(100, "Error",
                        "Insufficient number of arguments passed to kony.wearable.sendMessage()");
            }
            String path = null;
            Object payload = null;
            Function statusCallback = null;
            LuaTable options = null;
            if ((methodParams[0] == LuaNil.nil) || (methodParams[0] == null)) {
                throw new LuaError(101, "Error", "path parameter of kony.wearable.sendMessage() can't be null ");
            } else {
                path = (String) CommonUtil.convertToType(methodParams[0], 2);
                if (path == null) {
                    throw new LuaError(101, "Error",
                            "Invalid type of argument passed to path parameter of kony.wearable.sendMessage()");
                }
                if (!path.startsWith("/")) {
                    throw new LuaError(101, "Error",
                            "path argument of kony.wearable.sendMessage() must start with single \"/\" (forward slash)character ");
                }
            }
            if (methodParams[1] != LuaNil.nil && methodParams[1] != null) {
                // Only a String or RawBytes payload is accepted. The empty branch lets both reach
                // the assignment below, and a number or a table throws code 101.
                if (methodParams[1] instanceof String || methodParams[1] instanceof RawBytes) {
                } else {
                    throw new LuaError(101, "Error",
                            "Invalid type of argument passed to payload parameter of kony.wearable.sendMessage()");
                }

                payload = methodParams[1];
            } else {
                payload = null;
            }
            // As in putDataItem, the status callback may be nil, and any other value must be a
            // Function.
            if (methodParams[2] != LuaNil.nil && methodParams[2] != null) {
                if (!(methodParams[2] instanceof Function)) {
                    throw new LuaError(101, "Error",
                            "Invalid type of argument passed to statusCallback parameter of kony.wearable.sendMessage()");
                } else {
                    statusCallback = (Function) methodParams[2];
                }
            }

            // The optional fourth argument is handled as in putDataItem: if it is absent, nil or
            // null, options stays null.
            if (methodParams.length > 3 && methodParams[3] != LuaNil.nil && methodParams[3] != null) {
                if (!(methodParams[3] instanceof LuaTable)) {
                    throw new LuaError(101, "Error",
                            "Invalid type of argument passed to options parameter of kony.wearable.sendMessage()");
                }

                options = (LuaTable) methodParams[3];
            }

            // payload is null here when the script passed nil or Java null.
            WearableModule.getInstance().sendMessage(path, payload, statusCallback, options);

            return null;
        } else if (Objects.equals(methodName, "addForegroundMessageListener")) {
            // addForegroundMessageListener follows addForegroundDataItemListener: a mandatory
            // Function listener, plus an error callback in a second slot that must exist but may
            // hold nil.
            if (methodParams == null || methodParams.length < 2) {
                throw new LuaError(100, "Error",
                        "Insufficient number of arguments passed to kony.wearable.addForegroundMessageListener ()");
            }
            Function messageListener = null;
            Function errorCallback = null;
            if ((methodParams[0] == LuaNil.nil) || (methodParams[0] == null)) {
                throw new LuaError(101, "Error",
                        "MessageListener parameter of kony.wearable.addForegroundMessageListener() can't be null ");
            } else {
                if (!(methodParams[0] instanceof Function)) {
                    throw new LuaError(101, "Error",
                            "Invalid type of argument passed to MessageListener of kony.wearable.addForegroundMessageListener()");
                }
                messageListener = (Function) methodParams[0];
            }

            if (methodParams[1] != LuaNil.nil && methodParams[1] != null) {
                if (!(methodParams[1] instanceof Function)) {
                    throw new LuaError(101, "Error",
                            "Invalid type of argument passed to errorCallback parameter of kony.wearable.addForegroundMessageListener()");
                }

                errorCallback = (Function) methodParams[1];
            }

            // The listener goes to the same WearableForegroundListeners singleton that
            // removeForegroundMessageListener later calls removeMessageListener on.
            WearableForegroundListeners.getInstance().addMessageListener(messageListener, errorCallback);

            return null;
        } else if (Objects.equals(methodName, "setMessageListener")) {
            // setMessageListener follows setDataItemListener: it needs at least one element,
            // passes nil on as null, and throws for anything other than a Function.
            if (methodParams == null || methodParams.length <= 0) {
                throw new LuaError(100, "Error",
                        "Insufficient number of arguments passed to kony.wearable.setMessageListener()");
            }
            Function listenerFunc = null;
            if ((methodParams[0] == LuaNil.nil) || (methodParams[0] == null)) {
                listenerFunc = null;
            } else {
                if (!(methodParams[0] instanceof Function)) {
                    throw new LuaError(101, "Error",
                            "Invalid type of parameter passed to  kony.wearable.setMessageListener()");
                }

                listenerFunc = (Function) methodParams[0];
            }

            // Like setDataItemListener, this falls through to the final return null.
            KonyWearableListenerService.setMessageListener(listenerFunc);
        } else if (Objects.equals(methodName, "removeForegroundMessageListener")) {
            // Like removeForegroundDataItemListener, this reads no arguments, so methodParams may
            // be null or any length.
            WearableForegroundListeners.getInstance().removeMessageListener();
        } else if (Objects.equals(methodName, "getConnectedNodes")) {

            // getInstance() runs before the static getConnectedNodes(). Its result is discarded,
            // so only the ordering and any effect of the call remain.
            WearableModule.getInstance();
            return WearableModule.getConnectedNodes();
        } else if (Objects.equals(methodName, "addCapabilityChangeListener")) {
            // addCapabilityChangeListener(capability, onCapabilityChanged, errorCallback) tests
            // the count first, so methodParams[0] is read only once three elements are known to
            // exist.
            if (methodParams == null || methodParams.length < 3) {
                throw new LuaError(100, "Error",
                        "Insufficient number of arguments passed to kony.wearable.addCapabilityChangeListener()");
            } else if ((methodParams[0] == LuaNil.nil) || (methodParams[0] == null)) {
                throw new LuaError(101, "Error",
                        "capability argument of kony.wearable.addCapabilityChangeListener() can't be null ");
            }

            // The capability name is converted as a path is, but no leading slash is required.
            String capability = (String) CommonUtil.convertToType(methodParams[0], 2);
            if (capability == null) {
                throw new LuaError(101, "Error",
                        "Invalid type of argument passed to path parameter of kony.wearable.addCapabilityChangeListener()");
            }
            Function onCapabilityChanged = null;
            Function errorCallback = null;
            // Unlike the error callback, the change callback cannot be nil.
            if ((methodParams[1] == LuaNil.nil) || (methodParams[1] == null)) {
                throw new LuaError(101, "Error",
                        "onCapabilityChanged parameter of kony.wearable.addCapabilityChangeListener() can't be null ");
            } else {
                if (!(methodParams[1] instanceof Function)) {
                    throw new LuaError(101, "Error",
                            "Invalid type of argument passed to onCapabilityChanged parameter of kony.wearable.addCapabilityChangeListener()");
                }
                onCapabilityChanged = (Function) methodParams[1];
            }

            // A nil errorCallback is passed to addCapabilityListener as null.
            if (methodParams[2] != LuaNil.nil && methodParams[2] != null) {
                if (!(methodParams[2] instanceof Function)) {
                    throw new LuaError(101, "Error",
                            "Invalid type of argument passed to errorCallback parameter of kony.wearable.addCapabilityChangeListener()");
                }

                errorCallback = (Function) methodParams[2];
            }

            // Listeners are registered per capability string, and removeCapabilityChangeListener
            // takes that same string.
            WearableModule.getInstance().addCapabilityListener(capability, onCapabilityChanged, errorCallback);
        } else if (Objects.equals(methodName, "removeCapabilityChangeListener")) {
            // removeCapabilityChangeListener(capability) needs one non-nil argument that converts
            // to a String.
            if (methodParams == null || methodParams.length <= 0) {
                throw new LuaError(100, "Error",
                        "Insufficient number of arguments passed to kony.wearable.removeCapabilityChangeListener()");
            } else if ((methodParams[0] == LuaNil.nil) || (methodParams[0] == null)) {
                throw new LuaError(101, "Error",
                        "capability argument of kony.wearable.removeCapabilityChangeListener() can't be null ");
            }

            String capability = (String) CommonUtil.convertToType(methodParams[0], 2);
            if (capability == null) {
                throw new LuaError(101, "Error",
                        "Invalid type of argument passed to path parameter of kony.wearable.removeCapabilityChangeListener()");
            }

            // Only the capability string is passed; no callback is involved in removal.
            WearableModule.getInstance().removeCapabilityListener(capability);
        } else if (Objects.equals(methodName, "getCapabilityAsync")) {
            // getCapabilityAsync(capability, capabilityCallback) needs both arguments, and neither
            // may be nil; it has no error callback.
            if (methodParams == null || methodParams.length < 2) {
                throw new LuaError(100, "Error",
                        "Insufficient number of parameters passed to kony.wearable.getCapabilityAsync()");
            } else if ((methodParams[0] == LuaNil.nil) || (methodParams[0] == null)) {
                throw new LuaError(101, "Error",
                        "capability argument of kony.wearable.getCapabilityAsync() can't be null ");
            }

            String capability = (String) CommonUtil.convertToType(methodParams[0], 2);
            if (capability == null) {
                throw new LuaError(101, "Error",
                        "Invalid type of argument passed to path parameter of kony.wearable.getCapabilityAsync()");
            }

            Function capabilityCallback = null;
            // The callback is mandatory because it is the only way the result of getCapability can
            // reach the script.
            if ((methodParams[1] == LuaNil.nil) || (methodParams[1] == null)) {
                throw new LuaError(101, "Error",
                        "capabilityCallback parameter of getCapabilityAsync can't be null ");
            } else {
                if (!(methodParams[1] instanceof Function)) {
                    throw new LuaError(101, "Error",
                            "Invalid type of argument passed to capabilityCallback parameter of getCapabilityAsync()");
                }

                capabilityCallback = (Function) methodParams[1];
            }

            // This branch returns nothing itself; the script gets null from the final return.
            WearableModule.getInstance().getCapability(capability, capabilityCallback);
        } else if (Objects.equals(methodName, "openAppListingInPlayStoreOnRemoteDevice")) {

            // openAppListingInPlayStoreOnRemoteDevice(appPackageName, nodeId, statusCallback)
            // converts the package name and node id to Strings and rejects nil for both; only the
            // callback is optional.
            if (methodParams == null || methodParams.length < 3) {
                throw new LuaError(100, "Error",
                        "Insufficient number of arguments passed to kony.wearable.openAppListingInPlayStoreOnRemoteDevice()");
            }

            Function statusCallback = null;
            String appPackageName = null;
            String nodeId = null;

            if ((methodParams[0] == LuaNil.nil) || (methodParams[0] == null)) {
                throw new LuaError(101, "Error",
                        "appPackageName argument of kony.wearable.openAppListingInPlayStoreOnRemoteDevice() can't be null ");
            } else {

                appPackageName = (String) CommonUtil.convertToType(methodParams[0], 2);
                if (appPackageName == null) {
                    throw new LuaError(101, "Error",
                            "Invalid type of argument passed to appPackageName parameter of kony.wearable.openAppListingInPlayStoreOnRemoteDevice()");
                }


            }

            if ((methodParams[1] == LuaNil.nil) || (methodParams[1] == null)) {
                throw new LuaError(101, "Error",
                        "nodeId argument of kony.wearable.openAppInPlayStoreOnRemoteDevice() can't be null ");
            } else {

                // The node id goes through the same conversion, and a null result is rejected just
                // as for the package name.
                nodeId = (String) CommonUtil.convertToType(methodParams[1], 2);
                if (nodeId == null) {
                    throw new LuaError(101, "Error",
                            "Invalid type of argument passed to nodeId parameter of kony.wearable.openAppListingInPlayStoreOnRemoteDevice()");
                }


            }

            // A nil statusCallback leaves the callback null.
            if (methodParams[2] != LuaNil.nil && methodParams[2] != null) {
                if (!(methodParams[2] instanceof Function)) {
                    throw new LuaError(101, "Error",
                            "Invalid type of argument passed to statusCallback parameter of kony.wearable.openAppListingInPlayStoreOnRemoteDevice()");

                }

                statusCallback = (Function) methodParams[2];
            }
            // The call is made as openAppInPlayStore with the arguments in their script order:
            // package, node, callback.
            WearableModule.getInstance().openAppInPlayStore(appPackageName, nodeId, statusCallback);
        }
        // Branches without their own return reach this line, as does any method name that matches
        // nothing, so an unknown name gives null, not an error.
        return null;
    }

}
