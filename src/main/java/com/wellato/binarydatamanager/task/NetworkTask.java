/*
 * Downloads a binary blob with HTTP GET requests in byte ranges and publishes each received piece
 * as a Chunk in the task's output context. execute unpacks the input context into fields, and
 * builds the full URL unless the task is an online download. downloadChunk then sets the Range and
 * authorization headers and issues a GET whose callback feeds handleResponse. A 206 reply records
 * the chunk, advances totalBytesDownloaded and requests the next range until the known size is
 * reached, or, when the size is reported as "*", until an empty chunk arrives; a 200 reply
 * delivers the whole body as one chunk. The task state is checked before each request and each
 * response, so a Paused, Cancelled or Errored task stops the chain, and failures are raised as
 * BinaryDataException.
 */
package com.wellato.binarydatamanager.task;

import android.net.Uri;

import com.wellato.TaskFramework.Constants.TaskState;
import com.wellato.TaskFramework.Core.Task;
import com.wellato.TaskFramework.Exceptions.InvalidTaskInputException;
import com.wellato.binarydatamanager.constant.BinaryDataManagerConstants;
import com.wellato.binarydatamanager.exception.BinaryDataException;
import com.wellato.binarydatamanager.misc.BinaryLogger;
import com.wellato.binarydatamanager.misc.Chunk;
import com.wellato.binarydatamanager.util.CommonUtils;
import com.wellato.sdkcommons.Exceptions.NetworkException;
import com.wellato.sdkcommons.Network.KNYNetworkUtility;
import com.wellato.sdkcommons.Network.NetworkCore.INetworkCallback;
import com.wellato.sdkcommons.Network.NetworkCore.KNYHttpResponse;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UnknownFormatConversionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * This is Network task for perform HTTP(s) network operation
 */
public class NetworkTask extends Task {

    /**
     * Bytes requested per range (1048576 is 1 MiB); a ChunkSize input can override it, and a value
     * of zero or less makes setRangeRequestHeader send no Range header.
     */
    private int chunkSize = 1048576;
    /**
     * Offset of the next byte to request; seeded from the TotalBytesDownloaded input and advanced
     * by each 206 body length, so it is also the start of the next Range.
     */
    private int totalBytesDownloaded = 0;
    /**
     * Total blob size; zero means not yet known, in which case the first 206 reply's Content-Range
     * fills it in.
     */
    private int totalFileSize = 0;
    private String scopeName;
    private String tableName;
    /**
     * Primary key names and values that buildURL appends as query parameters.
     */
    private HashMap<String, String> pkTable;
    /**
     * Starts as the URL input; for non-online tasks buildURL extends it with the scope, table,
     * keys and ids.
     */
    private String url;
    private Map<String, String> queryParams;
    private HashMap<String, String> headers;
    private String blobId;
    private String sessionID;
    private String clientID;
    private String authKey;
    /**
     * Set when Content-Range gives the total as "*"; from then on chunks are requested until one
     * comes back empty instead of comparing against totalFileSize.
     */
    private boolean isAsteriskReceived = false;
    /**
     * Mirrors the OnlineDownloadTask input; when true, the URL is used as given and ScopeName,
     * TableName and PrimaryKeyTable are neither required nor read.
     */
    private boolean isOnlineTask = false;

    /**
     * Constructs a new Task with the specified name.
     *
     * @param taskName the name which is used to identify the task.
     */
    public NetworkTask(String taskName) {
        super(taskName);
    }

    /**
     * Every task must override this method in order to validate the task for predefined set of keys.
     *
     * @throws InvalidTaskInputException with suitable information.
     */

    @Override
    public void validateInput() throws InvalidTaskInputException {
        // Checks run in order and the first failure is thrown, its cause wrapped inside
        // InvalidTaskInputException.
        if (inputContext == null || inputContext.size() == 0) {
            NullPointerException pe = new NullPointerException("Null or empty inputContext for " + this.getClass().getName());
            throw new InvalidTaskInputException(pe);
        }

        if (!inputContext.containsKey("BlobID")) {
            InvalidParameterException iae = new InvalidParameterException("Could not find BlobID");
            throw new InvalidTaskInputException(iae);
        }

        if (!inputContext.containsKey("URL")) {
            InvalidParameterException iae = new InvalidParameterException("Could not find URL");
            throw new InvalidTaskInputException(iae);
        }

        // BlobID must be a String, but unlike URL it is not checked for being empty.
        Object obj = inputContext.get("BlobID");
        if (!(obj instanceof String)) {
            UnknownFormatConversionException iae = new UnknownFormatConversionException("The value of BlobID is not a String");
            throw new InvalidTaskInputException(iae);
        }

        // Add null/empty check
        obj = inputContext.get("URL");
        if (!(obj instanceof String)) {
            UnknownFormatConversionException iae = new UnknownFormatConversionException("The value of URL is not a String");
            throw new InvalidTaskInputException(iae);
        }
        if (obj.toString().length() == 0) {
            NullPointerException iae = new NullPointerException("Empty value for URL");
            throw new InvalidTaskInputException(iae);
        }

        // The scope, table and key checks apply only when OnlineDownloadTask is absent or false;
        // its value is cast to Boolean, so it must hold a Boolean.
        if (!inputContext.containsKey("OnlineDownloadTask") ||
            !((Boolean) inputContext.get("OnlineDownloadTask"))) {
            if (!inputContext.containsKey("ScopeName")) {
                InvalidParameterException iae = new InvalidParameterException("Could not find ScopeName");
                throw new InvalidTaskInputException(iae);
            }
            if (!inputContext.containsKey("TableName")) {
                InvalidParameterException iae = new InvalidParameterException("Could not find TableName");
                throw new InvalidTaskInputException(iae);
            }
            if (!inputContext.containsKey("PrimaryKeyTable")) {
                InvalidParameterException iae = new InvalidParameterException("Could not find PrimaryKeyTable");
                throw new InvalidTaskInputException(iae);
            } // Check for scopeName and TableName
            obj = inputContext.get("ScopeName");
            if (!(obj instanceof String)) {
                UnknownFormatConversionException iae = new UnknownFormatConversionException("The value of ScopeName is not a String");
                throw new InvalidTaskInputException(iae);
            }
            if (obj.toString().length() == 0) {
                NullPointerException iae = new NullPointerException("Empty value for ScopeName");
                throw new InvalidTaskInputException(iae);
            }

            obj = inputContext.get("TableName");
            if (!(obj instanceof String)) {
                UnknownFormatConversionException iae = new UnknownFormatConversionException("The value of TableName is not a String");
                throw new InvalidTaskInputException(iae);
            }
            if (obj.toString().length() == 0) {
                NullPointerException iae = new NullPointerException("Empty value for TableName");
                throw new InvalidTaskInputException(iae);
            }

            // Must be a HashMap specifically, because unpackInputContext casts the value to
            // HashMap.
            if (!(inputContext.get("PrimaryKeyTable") instanceof HashMap)) {
                UnknownFormatConversionException iae = new UnknownFormatConversionException("The value of PrimaryKeyTable is not a HashMap");
                throw new InvalidTaskInputException(iae);
            }
        }
    }

    /**
     * Unpacks the inputContext and makes it available in the class
     */
    @SuppressWarnings("unchecked")
    private void unpackInputContext() {
        // Reads from a copy of inputContext, so later changes to the context do not affect this
        // unpacking.
        Map<String, Object> inputContextMap = new HashMap<>(inputContext);

        blobId = (String) inputContextMap.get("BlobID");
        url = (String) inputContextMap.get("URL");
        // Optional; stays null when absent and is passed unchanged to the GET call.
        queryParams = (Map<String, String>) inputContextMap.get("queryParams");

        // Any Number is accepted and truncated by intValue, e.g. 512.9 becomes 512; any other
        // value falls back to the 1 MiB default with a warning.
        if (inputContextMap.containsKey("ChunkSize")) {
            try {
                Object objChunkSize = inputContextMap.get("ChunkSize");
                if (objChunkSize instanceof Number) {
                    chunkSize = ((Number) objChunkSize).intValue();
                } else {
                    BinaryLogger.logWarning("Could not parse non-numeric value of ChunkSize : using default = 1048576");
                    chunkSize = 1048576;
                }
            } catch (Exception e) {
                BinaryLogger.logWarning("Could not parse ChunkSize : using default = 1048576");
                chunkSize = 1048576;
            }
        }

        // TotalBytesDownloaded and TotalFileSize let a download resume at a given offset with a
        // known size; both must be Integer values for these casts.
        if (inputContextMap.containsKey("TotalBytesDownloaded")) {
            totalBytesDownloaded = (Integer) inputContextMap.get("TotalBytesDownloaded");
        }
        BinaryLogger.logDebug("Starting download for " + totalBytesDownloaded);

        if (inputContextMap.containsKey("TotalFileSize")) {
            totalFileSize = (Integer) inputContextMap.get("TotalFileSize");
        }

        if (inputContextMap.containsKey("X-Voltmx-Authorization"))
            authKey = (String) inputContextMap.get("X-Voltmx-Authorization");

        if (inputContextMap.containsKey("headers")) {
            // Copies the caller's headers into a new map, so the Range and authorization entries
            // added later go into the copy only.
            headers = new HashMap<>((Map<String, String>) inputContextMap.get("headers"));
        }

        // headers must be non-null because setRangeRequestHeader and setAuthKeyRequestHeader put
        // into it on every chunk.
        if (headers == null) {
            headers = new HashMap<>();
        }

        // Session and client ids are read before buildURL runs below, since buildURL appends them
        // to the URL.
        if (inputContextMap.containsKey("SessionID")) {
            sessionID = (String) inputContextMap.get("SessionID");
        }
        if (inputContextMap.containsKey("ClientID")) {
            clientID = (String) inputContextMap.get("ClientID");
        }
        if (inputContextMap.containsKey("OnlineDownloadTask")) {
            isOnlineTask = (Boolean) inputContextMap.get("OnlineDownloadTask");
        }
        // The field default is false, so a missing OnlineDownloadTask key leads to the
        // scope/table/key URL being built.
        if (!isOnlineTask) {
            scopeName = (String) inputContextMap.get("ScopeName");
            tableName = (String) inputContextMap.get("TableName");
            pkTable = (HashMap<String, String>) inputContextMap.get("PrimaryKeyTable");

            buildURL();
        }
    }

    /**
     * Forms the complete URL along with the scopeName,tableName and the primary key table
     */
    private void buildURL() {
        // The scope is joined to the base URL with no separator; e.g. base "<base>/", scope "s1",
        // table "t1" and key id=5 give "<base>/s1/t1/binary?type=bytes&id=5".
        if (scopeName != null && scopeName.length() > 0) {
            url = String.format("%s%s", url, Uri.encode(scopeName));
        }
        if (tableName != null && tableName.length() > 0) {
            url = String.format("%s/%s/binary?type=bytes", url, Uri.encode(tableName));
        }
        // Each key and value is URI-encoded; they are appended in HashMap iteration order, which
        // is unspecified.
        if (pkTable != null && pkTable.size() > 0) {
            for (String pk : pkTable.keySet()) {
                BinaryLogger.logDebug("[NetworkTask buildURL] adding primaryKey " + pk + " with value " + pkTable.get(pk));
                url = String.format("%s&%s=%s", url, Uri.encode(pk), Uri.encode(pkTable.get(pk)));
            }
        }
        if (clientID != null) {
            BinaryLogger.logDebug("[NetworkTask buildURL] adding client id " + clientID);
            url = String.format("%s&%s=%s", url, "clientid", Uri.encode(clientID));
        }
        // Unlike the client id, the session id is appended without URI encoding.
        if (sessionID != null) {
            BinaryLogger.logDebug("[NetworkTask buildURL] adding konysyncsessionid");
            url = String.format("%s&%s=%s", url, "konysyncsessionid", sessionID);
        }
        // The session id is masked so that it does not end up in the logs
        String loggedUrl = (sessionID != null && sessionID.length() > 0) ? url.replace(sessionID, "****") : url;
        BinaryLogger.logDebug("[NetworkTask buildURL] URL formed for binary download" + " " + loggedUrl);
    }

    /**
     * Puts the authorization key into headers when it is non-empty; this runs before every chunk
     * request and overwrites the same entry each time.
     */
    private void setAuthKeyRequestHeader() {
        if (authKey != null && authKey.length() > 0) {
            headers.put("X-Voltmx-Authorization", authKey);
        }
    }

    /**
     * Sets the ranges of bytes to download in the request header
     */
    private void setRangeRequestHeader() {

        // Example: with nothing downloaded yet and the default chunk size, startByte is 0 and
        // endByte is 1048575.
        if (chunkSize > 0) {
            int startByte = totalBytesDownloaded;

            // The HTTP Range end is inclusive, hence the minus one; e.g. start 2097152 gives end
            // 3145727.
            int endByte = startByte + chunkSize - 1;

            // When the size is known and the range would reach past it, the end is clamped; e.g.
            // size 1500000 and start 1048576 give 2097151, clamped to 1499999.
            if (totalFileSize > 0) {
                if (endByte > totalFileSize) {
                    endByte = totalFileSize - 1;
                }

            }

            BinaryLogger.logDebug("Setting range request header to startByte " + startByte + " - " + endByte);

            // Overwrites the previous chunk's Range entry, since the same headers map is reused
            // for every request.
            String range = String.format("bytes=%d-%d", startByte, endByte);
            headers.put("Range", range);
        }
    }

    /**
     * Overriding the Task's method,which unpacks the input context and every
     * task must implement for its own logic
     */
    @Override
    public void execute() {
        BinaryLogger.logInfo("unpack Input Context..");
        // Must precede downloadChunk, which relies on the url, headers and counters set here;
        // execute only starts the first chunk, and later chunks are requested from handleResponse.
        unpackInputContext();

        downloadChunk();
    }

    /**
     * Downloads the chunk from the server
     */
    private void downloadChunk() {
        // Checked before every request, so a pause, cancel or error stops the chain between
        // chunks.
        if (isTaskInterrupted()) {
            BinaryLogger.logDebug("[NetworkTask downloadChunk] State is " + getState() + ". Next request will not be processed for blobId " + blobId);
            return;
        }

        BinaryLogger.logDebug("[NetworkTask downloadChunk] Starting download for the chunk..");

        // Both headers are refreshed in the shared map before each request, so each GET carries
        // the current range.
        setRangeRequestHeader();
        setAuthKeyRequestHeader();


        INetworkCallback completionCallback = new INetworkCallback() {
            @Override
            public void onNetworkResponseReceived(HashMap hashMapResponse, NetworkException ne) {
                // A null response map is reported as failure code 6003 with status 0, carrying the
                // network exception.
                if (hashMapResponse == null) {
                    int responseCode = 0;
                    String msg = String.format("%s with status code %d", "Network operation failed ", responseCode);

                    BinaryDataException binaryDataException = new BinaryDataException(6003,
                        msg, ne, blobId);
                    handleError(binaryDataException);
                } else {
                    // Status, headers and body come from the "httpResponse" entry; handleResponse
                    // may call downloadChunk again, which makes the whole download a chain of
                    // these callbacks.
                    KNYHttpResponse knyHttpResponse = (KNYHttpResponse)hashMapResponse.get("httpResponse");

                    int responseCode = knyHttpResponse.getStatusCode();
                    Map<String, List<String>> responseHeader =  knyHttpResponse.getHeaders();
                    byte[] responseBody = knyHttpResponse.getBody();

                    handleResponse(responseCode, responseHeader, responseBody, ne);
                }
            }
        };


        // The reply arrives through completionCallback; network options are derived from the full
        // inputContext.
        KNYNetworkUtility.GET(url, queryParams, headers, completionCallback, CommonUtils.getNetworkOptions(inputContext));

    }

    private boolean isTaskInterrupted() {
        // Paused, Cancelled and Errored all count as interrupted; Ended and other states do not.
        return getState() == TaskState.Paused || getState() == TaskState.Cancelled
            || getState() == TaskState.Errored;
    }

    @Override
    public boolean cancel() {
        // Only changes the state; a request already sent is not stopped, but its response is
        // dropped by the state check in handleResponse.
        setState(TaskState.Cancelled);
        return true;
    }

    /**
     * Parse errors recieved from server to Binary Data Exeception
     *
     * @param response for response of the server
     * @return converted error to Binary Data Exception
     */
    private BinaryDataException parseErrorResponse(String response) {
        // Returns null when the body is not JSON, lacks the "d" object, or "d.error" is false; a
        // JSONException is logged, not rethrown.
        BinaryDataException binaryDataException = null;
        try {
            JSONObject jsonObject = new JSONObject(response);
            jsonObject = jsonObject.getJSONObject("d");
            if (jsonObject == null) {
                return null;
            }

            // When the server flags an error, it becomes code 6002 with the server's mfcode and
            // msg in the message.
            if (jsonObject.getBoolean("error")) {
                binaryDataException = new BinaryDataException(
                    6002,
                    String.format("%s due to mfcode - %s - %s", "Download operation of binary failed ",
                                  jsonObject.getString("mfcode"),
                                  jsonObject.getString("msg")), blobId);
            }
        } catch (JSONException e) {
            BinaryLogger.logError("Error in BinaryDataException " + e);
        }
        return binaryDataException;
    }

    /**
     * return Response Header
     *
     * @param responseHeaders for headers of response
     * @param key             for particular key of header
     * @return the value of that particular key of header
     */
    private String getResponseHeader(Map<String, List<String>> responseHeaders, final String key) {
        if (responseHeaders == null)
            return null;

        // Header names are compared ignoring case and the first value of the matching list is
        // returned; null header names are skipped.
        for (String headerKey : responseHeaders.keySet()) {
            String value = responseHeaders.get(headerKey).get(0);
            if (headerKey == null) {
                continue;
            }
            if (headerKey.equalsIgnoreCase(key)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Update getting bytes downloaded
     *
     * @param downloadedBytes for currently downloaded bytes
     */
    private void updateDownloadedBytes(int downloadedBytes) {
        // Called only after a 206 chunk has been written to outputContext, so that chunk records
        // its own start offset.
        totalBytesDownloaded += downloadedBytes;
        BinaryLogger.logDebug("[NetworkTask] totalBytesDownloaded updated to " + totalBytesDownloaded);
    }

    /**
     * Populates file size from HTTP response
     *
     * @param responseHeaders for headers of response
     */
    private void populateFileSizeFromHttpResponse(Map<String, List<String>> responseHeaders) {
        BinaryLogger.logDebug("[NetworkTask] Populate file size from Http Response..");
        // A missing Content-Range raises code 6004; handleResponse then stops the 206 path if the
        // state has become Errored.
        String contentRange = getResponseHeader(responseHeaders, "content-range");
        if (contentRange == null) {
            handleError(new BinaryDataException(6004,
                                                "Content-Range response header not received from the server.", blobId));
            return;
        }
        String rangeParts = contentRange.substring(contentRange.indexOf('/') + 1);
        if (rangeParts.equals("*")) {
            isAsteriskReceived = true;
            BinaryLogger.logInfo("[NetworkTask] -> Asterisk Received in Content-Range");
        } else {
            totalFileSize = Integer.parseInt(rangeParts);
            BinaryLogger.logDebug("[NetworkTask] Total File Size calculated is " + totalFileSize);
        }

    }

    /**
     * Handles error
     *
     * @param e for exception thrown while downloading file
     */
    private void handleError(Exception e) {
        // Single point through which download failures are passed to raiseError.
        raiseError(e);
    }

    /**
     * Handles the HTTP response received for a download request
     *
     * @param responseCode for server response code
     */
    public void handleResponse(int responseCode, Map<String, List<String>> responseHeader, byte[] responseBody, NetworkException ne) {
        // Responses that arrive after a pause, cancel or error produce no output and request
        // nothing further.
        if (isTaskInterrupted()) {
            BinaryLogger.logDebug("[NetworkTask - onHttpResponse] NetworkTask in " + getState() + " return!");
            return;
        }

        BinaryLogger.logDebug("[NetworkTask onHttpResponse] handling status code " + responseCode);
        // The body is decoded with the platform default charset; a null or empty body gives "".
        String responseString = getResponseString(responseBody);
        switch (responseCode) {
                // Status 0 is treated as a failure to reach the server and reported as code 6001.
                case 0:
                    BinaryLogger.logDebug("[NetworkTask - onHttpResponse] Status Code 0 -> Throwable error " + ne);
                    String msg = String.format("%s %s", "Cannot connect to the server ", ne.getMessage());

                    BinaryDataException binaryDataException = new BinaryDataException(
                            6001,
                            msg, ne, blobId);
                    handleError(binaryDataException);
                    break;

                case 200:
                    String contentType = getResponseHeader(responseHeader, "Content-Type");

                    // A non-zero opstatus in a JSON body becomes the error code itself;
                    // Integer.MIN_VALUE means no opstatus was found, so the download goes on.
                    int opstatus = getOpstatusFromResponseBody(responseString);
                    if (opstatus != 0 && opstatus != Integer.MIN_VALUE) {
                        BinaryDataException binaryDataException2 = new BinaryDataException(opstatus,
                                "Download operation of binary failed ", blobId);
                        raiseError(binaryDataException2);
                        break;
                    }

                    // JSON replies are checked for the {"d": {"error": true}} error envelope
                    // before the body is treated as file data.
                    if (contentType != null
                            && contentType.toLowerCase().contains("application/json")) {
                        BinaryDataException e = parseErrorResponse(responseString);
                        if (e != null) {
                            BinaryLogger.logDebug("[NetworkTask - onHttpResponse] -> Exception raised" + e);
                            handleError(e);
                            break;
                        }
                    }
                    // A 200 reply carries the whole blob, so one chunk from offset 0 is published
                    // with TotalFileSize set to the body length and IsDownloadComplete set to
                    // true, then the task ends.
                    Chunk dataChunk;
                    if (responseBody == null) {
                        dataChunk = new Chunk(BinaryDataManagerConstants.EMPTY_BUFFER, 0, 0, 0);
                        BinaryLogger.logWarning("Empty Response received from server");
                        outputContext.put("TotalFileSize", 0);
                    } else {
                        dataChunk = new Chunk(responseBody, 0, responseBody.length, responseBody.length);
                        BinaryLogger.logDebug("Size of total file downloaded.. " + responseBody.length);
                        outputContext.put("TotalFileSize", responseBody.length);
                    }
                    outputContext.put("DataChunk", dataChunk);
                    outputContext.put("IsDownloadComplete", true);
                    taskContextUpdated();
                    BinaryLogger.logInfo("[NetworkTask - onHttpResponse] - File Download Complete with status code 200!!");
                    setState(TaskState.Ended);

                    break;
                case 206:
                    // A 206 with Content-Length 0 arrives with no body: that is the empty chunk.
                    if (responseBody == null) responseBody = BinaryDataManagerConstants.EMPTY_BUFFER;
                    // The file size is read only once, from the first 206 reply, when neither the
                    // input nor an earlier reply supplied it and no asterisk has been seen.
                    if (totalFileSize == 0 && !isAsteriskReceived) {
                        populateFileSizeFromHttpResponse(responseHeader);
                        if (getState() == TaskState.Errored) break;
                    }

                    BinaryLogger.logDebug("[NetworkTask - onHttpResponse] Size of the chunk data downloaded... " + responseBody.length);

                    // Built before updateDownloadedBytes, so the start is this chunk's offset and
                    // the end adds its length; e.g. the second 1 MiB chunk spans 1048576 to
                    // 2097152.
                    Chunk chunk = new Chunk(responseBody, totalBytesDownloaded,
                            totalBytesDownloaded + responseBody.length, totalFileSize);
                    outputContext.put("DataChunk", chunk);
                    outputContext.put("TotalFileSize", totalFileSize);

                    if (responseBody.length == 0) {
                        // As empty response came from server so Download is complete
                        outputContext.put("IsDownloadComplete", true);
                    }

                    updateDownloadedBytes(responseBody.length);
                    taskContextUpdated();

                    // Example: with size 2500000 and 1 MiB chunks, the totals 1048576 and 2097152
                    // lead to more requests, and after a third chunk of 402848 bytes the total
                    // equals the size, so the task ends; with an asterisk, only an empty chunk
                    // ends it.
                    if (isAsteriskReceived && responseBody.length > 0) {
                        BinaryLogger.logInfo("[NetworkTask - onHttpResponse] File not completely downloaded..Calling download Chunk");
                        downloadChunk();
                    } else if (!isAsteriskReceived && totalBytesDownloaded < totalFileSize) {
                        // Download next chunk
                        BinaryLogger.logInfo("[NetworkTask - onHttpResponse] File not completely downloaded..Calling download Chunk");
                        downloadChunk();
                    } else {
                        BinaryLogger.logInfo("[NetworkTask - onHttpResponse] File Download Complete..");
                        setState(TaskState.Ended);
                    }

                    break;

                // Any other status is reported as code 6003, with the status in the message.
                default:
                    BinaryLogger.logDebug("[NetworkTask - onHttpResponse] Status Code -> " + responseCode + " Throwable error " + ne);
                    msg = String.format("%s with status code %d", "Network operation failed ", responseCode);

                    binaryDataException = new BinaryDataException(6003,
                            msg, ne, blobId);
                    handleError(binaryDataException);
                    break;
        }
    }

    /**
     * <p>
     * Get Op status from response json object.
     */
    private int getOpstatusFromResponseBody(String responseString) {
        // Integer.MIN_VALUE is the "not found" sentinel; a body that is not JSON or has no int
        // opstatus leaves it unchanged, because the exception is swallowed.
        int opstatus = Integer.MIN_VALUE;

        try {
            opstatus = new JSONObject(responseString).getInt("opstatus");
        } catch (Exception e) {
        }
        return opstatus;
    }

    /**
     * <p>
     * Converts the response body to a string
     */
    private String getResponseString(byte[] responseBody) {
        // Returns "" for a null or empty body, so the JSON parsers get a string and fail into
        // their own fallbacks.
        String responseString = "";
        if (responseBody != null && responseBody.length != 0) {
            responseString = new String(responseBody);
        }
        return responseString;
    }
}
