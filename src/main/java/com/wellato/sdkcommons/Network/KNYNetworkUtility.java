/*
 * GET and POST build a request and hand it to send, which runs it on a cached thread pool through
 * KNYHttpConnector and calls back on that pool thread, not the caller's. POST first copies the
 * headers, adds a Content-Type and may turn params into the body. send joins query parameters onto
 * the URL, then reads response and exception from the service parameters and passes both to the
 * callback.
 */
package com.wellato.sdkcommons.Network;

import com.wellato.sdkcommons.Exceptions.NetworkException;
import com.wellato.sdkcommons.Logger.KNYLoggerUtility;
import com.wellato.sdkcommons.Network.NetworkCore.INetworkCallback;
import com.wellato.sdkcommons.Network.NetworkCore.KNYHttpConnector;
import com.wellato.sdkcommons.Network.NetworkCore.KNYHttpRequest;
import com.wellato.sdkcommons.Network.NetworkCore.KNYHttpResponse;
import com.wellato.sdkcommons.Network.NetworkCore.KNYHttpServiceParameters;

import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Sends HTTP requests on a background thread and calls back on it with
 * {"httpResponse": KNYHttpResponse, "IntegrityStatus": KNYIntegrityCheckStatus}, or a null map when no
 * response came. An HTTP status of 400 or more is reported as a NetworkException beside the response.
 */
public final class KNYNetworkUtility {
    /**
     * Cached pool: idle threads are reused and a new thread starts whenever all are busy, so
     * concurrent requests are not capped.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private KNYNetworkUtility() {
    }

    public static void GET(String url, Map<String, String> queryParams, HashMap<String, String> headers,
                           INetworkCallback callback, Map<String, Object> options) {
        send("GET", url, queryParams, headers, null, callback, options);
    }

    public static void POST(String url, Map<String, String> params, HashMap<String, String> headers,
                            KNYRequestContentType contentType, String body, INetworkCallback callback, Map<String, Object> options) {
        // Copies the caller's headers, so adding Content-Type never changes their map.
        HashMap<String, String> requestHeaders = headers == null ? new HashMap<String, String>() : new HashMap<>(headers);
        if (!requestHeaders.containsKey("Content-Type")) {
            requestHeaders.put("Content-Type", contentType.getMimeType());
        }
        // Params become the body only when no body is given; e.g. {a:'1'} sends {"a":"1"} as JSON
        // or a=1 as a form. If a body is given, params stay and go on the URL.
        if (body == null && params != null) {
            body = contentType == KNYRequestContentType.KNYRequestContentTypeJSON
                    ? new JSONObject(params).toString() : query(params);
            params = null;
        }
        // A POST with neither body nor params sends an empty body.
        send("POST", url, params, requestHeaders, body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8), callback, options);
    }

    private static void send(final String method, final String url, final Map<String, String> queryParams,
                             final HashMap<String, String> headers, final byte[] body, final INetworkCallback callback,
                             final Map<String, Object> options) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Stays null unless a response object came back, which lets callers tell a missing
                // response apart.
                HashMap<String, Object> result = null;
                NetworkException error;
                try {
                    String fullUrl = url;
                    if (queryParams != null && !queryParams.isEmpty()) {
                        // Uses & when the URL already has a query; e.g. "/x?a=1" with {b:'2'}
                        // becomes "/x?a=1&b=2".
                        fullUrl += (url.contains("?") ? "&" : "?") + query(queryParams);
                    }
                    KNYHttpServiceParameters parameters = new KNYHttpServiceParameters(
                            new KNYHttpRequest(new URL(fullUrl), method, headers, body), options);
                    KNYHttpConnector.invoke(parameters);
                    KNYHttpResponse response = parameters.getResponse();
                    error = parameters.getException();
                    if (response != null) {
                        result = new HashMap<>(2);
                        result.put("httpResponse", response);
                        result.put("IntegrityStatus", KNYIntegrityCheckStatus.notChecked);
                        // An error from the connector wins; a status of 400 or more adds error
                        // 2030 only when none is set, so a 404 arrives as the response map plus
                        // that error.
                        if (error == null && response.getStatusCode() >= 400) {
                            error = new NetworkException(2030, "SDKCommonsDomain",
                                    "Server answered with HTTP status " + response.getStatusCode());
                        }
                    }
                } catch (Exception e) {
                    // Failures such as a malformed URL land here; the callback then gets a null
                    // map if no response was read.
                    KNYLoggerUtility.getSharedInstance().logError("Request to " + url + " failed: " + e);
                    error = new NetworkException(2030, "SDKCommonsDomain", "Network call failed: " + e.getMessage(), e);
                }
                callback.onNetworkResponseReceived(result, error);
            }
        });
    }

    private static String query(Map<String, String> params) {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            // Keys and values are UTF-8 URL-encoded, spaces becoming '+'; a null value is sent as
            // the text "null" through String.valueOf.
            query.append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(String.valueOf(param.getValue()), StandardCharsets.UTF_8));
        }
        return query.toString();
    }
}
