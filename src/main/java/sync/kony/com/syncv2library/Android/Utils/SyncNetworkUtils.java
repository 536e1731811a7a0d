/*
 * Sends JSON requests to the sync service through KNYNetworkUtility and turns each raw reply into
 * either a response string or a NetworkException for an INetworkSyncCallback. POST and GET both
 * build their headers with getConsolidatedHeaders, which adds fixed headers, reporting params and
 * the token from SyncMFUtils, then lets the caller's map override them. Each call wraps the
 * caller's callback in an adapter. With no library error, the adapter checks the body, the
 * integrity status and the opstatus, in that order; with a library error, it attaches the HTTP
 * status and body to the exception. checkErrorCode separately turns a code and info pair into an
 * exception.
 */
package sync.kony.com.syncv2library.Android.Utils;

import com.wellato.sdkcommons.Exceptions.NetworkException;
import com.wellato.sdkcommons.Network.KNYIntegrityCheckStatus;
import com.wellato.sdkcommons.Network.KNYNetworkUtility;
import com.wellato.sdkcommons.Network.KNYRequestContentType;
import com.wellato.sdkcommons.Network.NetworkCore.INetworkCallback;
import com.wellato.sdkcommons.Network.NetworkCore.KNYHttpResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sync.kony.com.syncv2library.Android.Interfaces.Handlers.INetworkSyncCallback;
import sync.kony.com.syncv2library.Android.Logger.SyncLogger;

/**
 * Holds only static members and keeps no state of its own, so results reach callers only through
 * their callbacks.
 */
public final class SyncNetworkUtils {

    /**
     *
     * creates the headers with the required Authorization and reporting params
     * and send the request to SyncMF service
     *
     * @param url     SyncMF channel endpoint for POST request
     * @param headers headers to be sent along with request
     *                headers should not be null
     * @param params  dictionary of parametes
     * @param body    http POST body
     * @param options optional params
     */
    public static void POST(String url, final HashMap<String, String> headers, final Map<String, String> params, String body, final INetworkSyncCallback networkCallBack, final Map<String, Object> options) {

        // The body goes out with the JSON content type, and the outcome arrives later through
        // networkCallBack rather than as a return value.
        KNYNetworkUtility.POST(url, params, getConsolidatedHeaders(headers), KNYRequestContentType.KNYRequestContentTypeJSON, body, getNetworkCallbackHandler(networkCallBack), options);

    }

    /**
     *
     * creates the headers with the required Authorization params
     * and send the GET request to SyncMF service
     *
     * @param url     SyncMF channel endpoint for GET request
     * @param headers headers to be sent along with request
     *                headers should not be null
     * @param params  dictionary of parametes
     * @param options optional params
     */
    public static void GET(String url, final HashMap<String, String> headers, final Map<String, String> params,final INetworkSyncCallback networkCallBack, final Map<String, Object> options) {

        // Same header and callback handling as POST, but no body or content type is passed.
        KNYNetworkUtility.GET(url, params, getConsolidatedHeaders(headers), getNetworkCallbackHandler(networkCallBack), options);

    }

    /**
     * Builds a fresh map on every call, so the caller's map is never modified; defaults go in
     * first and the caller's entries last.
     */
    private static HashMap<String, String> getConsolidatedHeaders(final HashMap<String, String> headers) {

        final HashMap<String,String> consolidatedHeaders=new HashMap<String,String>();
        consolidatedHeaders.put("X-Http-Method-Override", "GET");
        consolidatedHeaders.put("Content-Type", "application/json");

        final String reportingParams = SyncMFUtils.getReportingParams();
        // A missing reporting params value only logs a warning and leaves that header out; the
        // request is still sent.
        if (CommonUtils.isNullOrEmptyString(reportingParams)) {
            SyncLogger.getSharedInstance().logWarning(SyncNetworkUtils.class.getName(),"ReportingParams are either null or empty");
        } else {
            consolidatedHeaders.put("X-Voltmx-ReportingParams",reportingParams);
        }

        final String token = SyncMFUtils.getToken();

        SyncLogger.getSharedInstance().logDebug("SyncNetworkUtils", "Setting token for RequestHeader");

        // The token is read anew for every request, so a token refreshed in SyncMFUtils applies to
        // the next call.
        consolidatedHeaders.put("X-Voltmx-Authorization", token);

        // Because putAll runs last, a caller entry with the same key replaces the default; for
        // example, a caller "Content-Type" wins over application/json. A null map makes
        // HashMap.putAll throw NullPointerException, hence the non-null rule in the Javadoc.
        consolidatedHeaders.putAll(headers);

        return consolidatedHeaders;

    }

    /**
     * Adapts the library callback to the sync callback; each branch below ends in a single call to
     * networkCallback, with either a response string, an error, or both.
     */
    private static INetworkCallback getNetworkCallbackHandler(final INetworkSyncCallback networkCallback) {

        return new INetworkCallback() {

            @Override
            public void onNetworkResponseReceived(HashMap responseHashMap, NetworkException error) {

                if (error==null)  {
                    if(responseHashMap != null) {
                        KNYHttpResponse httpResponse = (KNYHttpResponse) responseHashMap.get("httpResponse");
                        String response = null;
                        if (httpResponse != null) {
                            byte[] httpResponseBody = httpResponse.getBody();

                            if (httpResponseBody != null) {
                                // Decodes the body with the platform default charset; an absent
                                // body leaves response null, which validateOpStatus later reports
                                // as 2037.
                                response = new String(httpResponseBody);
                                SyncLogger.getSharedInstance().logDebug("SyncNetworkUtils", "Response body of network call : " + response);
                            }

                            // The integrity status is read from the same response map under
                            // "IntegrityStatus" and rebuilt as an enum constant from its value.
                            KNYIntegrityCheckStatus integrityCheckStatus = KNYIntegrityCheckStatus.valueOf(((KNYIntegrityCheckStatus) responseHashMap.get(
                                    "IntegrityStatus")).getKNYIntegrityCheckStatusValue());

                            Boolean integrityCheckPassed = isMessageIntegrityPreserved(integrityCheckStatus);
                            // Integrity is checked before opstatus, so a failed integrity check
                            // yields 2043 and the body's opstatus is never examined.
                            if (integrityCheckPassed) {

                                try {
                                    // A false result maps to 2038, while an exception from
                                    // validateOpStatus (2037 or 2044) is passed on as is.
                                    if (!validateOpStatus(response)) {
                                        error = new NetworkException(2038, "OfflineObjectsError", "Server responded with error opstatus");
                                    }
                                } catch (NetworkException err) {
                                    error = err;
                                }

                            } else {
                                SyncLogger.getSharedInstance().logError("SyncNetworkUtils", "HTTP message integrity check failed.");
                                error = new NetworkException(2043, "OfflineObjectsError", "HTTP message integrity check failed.");
                            }

                        } else {
                            SyncLogger.getSharedInstance().logError(SyncNetworkUtils.class.getName(), "No response object sent from server.");
                            error = new NetworkException(2037, "OfflineObjectsError", "Network response is either null or invalid JSON");
                        }

                        // The body string is passed even when an error was set; for example, an
                        // opstatus of 8009 delivers both the body and a 2038 error.
                        networkCallback.onNetworkResponseReceived(response, error);
                    } else {
                        SyncLogger.getSharedInstance().logError(SyncNetworkUtils.class.getName(), "No response dictionary sent from server.");
                        error = new NetworkException(2037, "OfflineObjectsError", "Network response is either null or invalid JSON");
                        networkCallback.onNetworkResponseReceived(null, error);
                    }
                } else {

                    // The library already reported a failure, so the only work here is enriching
                    // that error with HTTP details when a response object exists.
                    if(responseHashMap != null) {
                        KNYHttpResponse httpResponse = (KNYHttpResponse) responseHashMap.get("httpResponse");
                        if(httpResponse != null) {
                            // 504: gateway timeout
                            if (httpResponse.getStatusCode() == 504) {
                                // This replaces the library's exception, so for a 504 the caller
                                // sees 2031, and the userInfo below is attached to the new
                                // exception.
                                error = new NetworkException(2031, "OfflineObjectsError", "Network call failed due to connection timeout");
                            }
                            HashMap<String, Object> httpStuff = new HashMap<String, Object>();
                            httpStuff.put("httpStatus", httpResponse.getStatusCode());
                            if(httpResponse.getBody() != null) {
                                httpStuff.put("userInfo", new String(httpResponse.getBody()));
                            }

                            // The caller receives the status under "httpStatus" and, when present,
                            // the body text under "userInfo".
                            error.setUserInfo(httpStuff);
                        }
                    }
                    // No response string is passed on the failure path, even if the server sent a
                    // body.
                    networkCallback.onNetworkResponseReceived(null, error);
                }

            }
        };
    }


    /**
     *
     * verify whether the response contains valid opstatus
     * @param strResponse response str from server
     * @return boolean value true if the response contains valid opstatus
     */

    private static boolean validateOpStatus(final String strResponse) throws NetworkException {
        try {
            // A null string or non-JSON text throws here and is handled by the catch below as
            // 2037.
            final JSONObject jObjResponse = new JSONObject(strResponse);
            if(!jObjResponse.has("opstatus")) {
                SyncLogger.getSharedInstance().logError(SyncNetworkUtils.class.getName(), "Server response doesn't contain the key opstatus.");
                final String msg = String.format("%s: %s", "Network response is either null or invalid JSON", "opstatus key missing in response");
                throw new NetworkException(2037, "OfflineObjectsError", msg);
            }
            final int opstatusResp = jObjResponse.getInt("opstatus");

            SyncLogger.getSharedInstance().logInfo(SyncNetworkUtils.class.getName(), "Server responded with opstatus:  " + opstatusResp);

            boolean isValid = false;

            // Accepts 0 and the closed range 500100 to 500200. For example, 0 and 500150 return
            // true; 500300 returns false, which the caller turns into 2038.
            if(opstatusResp == 0 || (opstatusResp >= 500100 && opstatusResp<= 500200)) {
                isValid = true;
            }

            // 500210 lies outside the accepted range and is singled out as an upload already in
            // progress (2044), distinct from the generic opstatus failure.
            if(!isValid && opstatusResp == 500210) {
                throw new NetworkException(2044, "OfflineObjectsError", "The upload request is already in progress");
            }

            return isValid;
        } catch (NullPointerException | JSONException e) {
            // Also reached when opstatus exists but is not an integer, since getInt throws
            // JSONException; the original exception is kept as the cause.
            SyncLogger.getSharedInstance().logError(SyncNetworkUtils.class.getName(), "Error in converting response to JSON object.");
            final String message = String.format("%s: %s","Network response is either null or invalid JSON",
                    "Error occurred while retrieving opstatus: " + e.toString());
            throw new NetworkException(2037, "OfflineObjectsError", message,e);
        }
    }

    private static Boolean isMessageIntegrityPreserved(final KNYIntegrityCheckStatus integrityStatusCode) {

        Boolean messageIntegrityPreserved = false;

        // Only the failed constant counts as a failure; every other status, including any value
        // that means no check was made, is treated as preserved.
        if (integrityStatusCode == KNYIntegrityCheckStatus.failed) {
            messageIntegrityPreserved = false;
        } else {
                messageIntegrityPreserved = true;
        }

        return messageIntegrityPreserved;
    }

    public static void checkErrorCode(int errCode,String errInfo) throws NetworkException{

        // Throws when either part signals an error. For example, (0, null) and (0, "") return
        // normally, while (0, "x") throws with code 0 and (12, null) throws with null info.
        if(errCode != 0 || (errInfo != null && errInfo.length() > 0)) {
            throw new NetworkException(errCode, "OfflineObjectsError",errInfo, null);
        }
    }
}
