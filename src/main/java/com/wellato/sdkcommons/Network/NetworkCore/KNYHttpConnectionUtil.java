/*
 * Performs one blocking HTTP or HTTPS exchange for a request held in a KNYHttpServiceParameters
 * object and writes the outcome back into that same object, either a KNYHttpResponse plus an
 * optional NetworkException, or only an exception when the device reports no connected network.
 * Each call first reloads pinning settings from an assets properties file; if that file cannot be
 * read, a shared static flag switches off the custom socket factory and public key pinning for
 * this and every later call. The call order is: open the connection, apply pinning settings, set
 * headers and timeouts, connect, check pinning, write the body, then read status, headers and
 * body. The body is either buffered into a byte array or handed over as an open stream.
 */
package com.wellato.sdkcommons.Network.NetworkCore;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.wellato.sdkcommons.Exceptions.NetworkException;
import com.wellato.sdkcommons.Logger.KNYLoggerUtility;
import com.wellato.sdkcommons.Network.KNYNetworkHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.apache.http.conn.ConnectTimeoutException;

class KNYHttpConnectionUtil {

	// Bypassing the SSL verification for native app applied for both requests and downloads
	private static boolean isNativeApp = false;

	/**
	 * This will invoke the http/https connection with the provided Request and
	 * will return the response & Exception if any.
	 * @param context
	 * @param httpserviceParams which will have the request
	 */
	public static void invokeHttpConnection(Context context, KNYHttpServiceParameters httpserviceParams) {
		// These start as null or 0 so that whatever was captured before a failure still goes into
		// the response. For example, statusCode stays 0 if the exception happens before a response
		// code is read.
		NetworkException networkException = null;
		byte[] responseBody = null;
		InputStream responseStream = null;
		KNYHttpRequest request = httpserviceParams.getRequest();
		URL URLToConnect = request.getUrl();
		String responseMessage = null;
		Map<String, List<String>> headers = null;
		int statusCode = 0;

		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// A null active network, as with airplane mode, counts as disconnected and leads to the
		// 2036 branch below without opening any connection.
		boolean isConnected = activeNetwork != null
				&& activeNetwork.isConnected();

		if (isConnected) {

			HttpURLConnection urlConnection = null;
			// Prepare the URLConnection
			try {

				// Open the connection to the endpoint URL
				urlConnection = (HttpURLConnection) URLToConnect
						.openConnection();

				// This must run before the socket factory is fetched so that KNYSSLSocketFactory
				// is configured first. It may also set isNativeApp, which the next check reads.
				configureSSLPinning();

				//Pinning certification is applied for both requests and downloads
				if (!(isNativeApp) && urlConnection instanceof HttpsURLConnection) {
					((HttpsURLConnection) urlConnection).setSSLSocketFactory(KNYSSLSocketFactory.getSocketFactory());
				}

				// The same timeout value serves as both the connect limit and the read limit.
				urlConnection.setConnectTimeout(httpserviceParams
						.getConnectionTimeout());
				urlConnection.setReadTimeout(httpserviceParams
						.getConnectionTimeout());

				urlConnection.setRequestMethod(request.getMethod());

				//set the reqiest headers
				setRequestHeaders(urlConnection, request.getHeaders());

				urlConnection.setDoInput(true);

				// to prevent caching
				urlConnection.addRequestProperty("Cache-Control", "no-cache");
				// The Cache-Control header is added after the caller's headers with
				// addRequestProperty, so a caller-supplied Cache-Control value is kept alongside
				// no-cache rather than replaced.
				urlConnection.setUseCaches(false);

				// fixed-length streaming of the request body
				byte[] requestBody = request.getBody();
				// Fixed-length mode and doOutput must be set before connect(). A null body skips
				// both, so no output stream is ever opened.
				if (requestBody != null) {
					urlConnection.setDoOutput(true);
					urlConnection
							.setFixedLengthStreamingMode(requestBody.length);
				}

				// connect
				urlConnection.connect();

				//Public key pinning is checked once connected, when enabled
				if (!(isNativeApp) && urlConnection instanceof HttpsURLConnection &&
						KNYPublicKeyPinningManager.isPinningEnabled()) {
					// Pinning is checked after connect() but before writeRequestBody, so body
					// bytes are only written once this check has returned.
					KNYPublicKeyPinningManager keyPinningManager = new KNYPublicKeyPinningManager();
					keyPinningManager.handlePinning((HttpsURLConnection) urlConnection);
				}

				if (requestBody != null) {
					writeRequestBody(urlConnection, requestBody);
				}

				// getResponseCode completes the exchange, and any failure to reach the server can
				// also surface here as one of the exceptions caught below.
				statusCode = urlConnection.getResponseCode();
				responseMessage = urlConnection.getResponseMessage();
				headers = urlConnection.getHeaderFields();

				// In streaming mode the open stream is passed to the caller, who must read and
				// close it. The buffered path closes the stream itself.
				if (isStreaming(httpserviceParams)) {
					responseStream = getResponseStream(urlConnection);
				}else {
					//read for responses
					responseBody = readResponseBody(urlConnection);
				}
			} catch (ConnectException e) {
				// The more specific IOException subclasses are caught before the final IOException
				// clause. That order is required, because otherwise the general clause would
				// shadow them. Each clause maps the failure to its own code: 2034, 2035, 2031,
				// 2032, 2033, and 2030 for other IO errors.
				KNYLoggerUtility.getSharedInstance().logError(
						Log.getStackTraceString(e));

				String errorMessage = String.format("%s: %s",
						"Unable to connect to host", URLToConnect);

				networkException = new NetworkException(
						2034, "SDKCommonsDomain", errorMessage, e);
			} catch (UnknownHostException e) {
				KNYLoggerUtility.getSharedInstance().logError(
						Log.getStackTraceString(e));

				String errorMessage = String.format("%s: %s",
						"Host is not found", URLToConnect);

				networkException = new NetworkException(
						2035, "SDKCommonsDomain",
                errorMessage, e);
			} catch (ConnectTimeoutException e) {
				KNYLoggerUtility.getSharedInstance().logError("Network Call failed due to Connection timeout");

				KNYLoggerUtility.getSharedInstance().logError(
						Log.getStackTraceString(e));

				String errorMessage = String.format("%s: %s",
						"Network call failed due to connection timeout", "Exception while making a network connection to "
						+ URLToConnect + " With Connection timeout issue");

				networkException = new NetworkException(
						2031, "SDKCommonsDomain",
                errorMessage, e);
			} catch (SocketTimeoutException e) {
				KNYLoggerUtility.getSharedInstance().logError(
						"Network Call failed due to socket timeout");

				KNYLoggerUtility.getSharedInstance().logError(
						Log.getStackTraceString(e));

				String errorMessage = String.format("%s: %s",
						"Network call failed due to socket connection timeout", e.getMessage());

				networkException = new NetworkException(
						2032, "SDKCommonsDomain",
                errorMessage, e);
			} catch (GeneralSecurityException | SSLException e) {

				KNYLoggerUtility.getSharedInstance().logError("Network Call failed while making secure connection");
				KNYLoggerUtility.getSharedInstance().logError(Log.getStackTraceString(e));
				String errorMessage = String.format("%s: %s",
						"Network call failed due to security related issues", URLToConnect);

				networkException = new NetworkException(2033, "SDKCommonsDomain", errorMessage, e);

			} catch (IOException e) {

				KNYLoggerUtility.getSharedInstance().logError(Log.getStackTraceString(e));

				String errorMessage = String.format("%s: %s",
						"Network call failed due to IO related issues " + e.getMessage(), "Exception while making a network connection to "
						+ URLToConnect);

				networkException = new NetworkException(
						2030, "SDKCommonsDomain",
                errorMessage, e);
			}

			// The response object is built even after a failure, so callers receive both the
			// partial response and the exception and must check the exception first.
			KNYHttpResponse response = new KNYHttpResponse();
			response.setBody(responseBody);
			response.setResponseStream(responseStream);
			response.setHeaders(headers);
			response.setStatusCode(statusCode);
			response.setStatusMsg(responseMessage);

			httpserviceParams.setResponse(response);
			httpserviceParams.setException(networkException);
		} else {
			// No response object is set in this branch, so the parameters object holds only the
			// 2036 exception.
			networkException = new NetworkException(
					2036, "SDKCommonsDomain",
					"No active internet connectivity found", null);
			httpserviceParams.setException(networkException);
		}
	}


	/**
	 * Streaming is enabled only when the "streamResponse" option's text parses as "true", ignoring
	 * case. A missing key gives false, and so does a null value: its toString throws, the
	 * exception is caught, logged, and false is returned.
	 */
	private static boolean isStreaming(KNYHttpServiceParameters httpserviceParams) {
		boolean result = false;
		Map customParam = httpserviceParams.getOptions();
		if (customParam != null && customParam.containsKey("streamResponse")) {
			try {
				Object streamingValue = customParam.get("streamResponse");
				result = Boolean.parseBoolean(streamingValue.toString());
			} catch (Exception e) {
				KNYLoggerUtility.getSharedInstance().logInfo("Exception in parsing streamResponse value : " + Log.getStackTraceString(e));
			}
		}
		return result;
	}


	/**
	 * Closing the buffered stream flushes the bytes to the connection. A failure while closing is
	 * logged rather than thrown, but a failure while writing still propagates to
	 * invokeHttpConnection.
	 */
	private static void writeRequestBody(HttpURLConnection urlConnection,
										 byte... requestBody) throws IOException {
		BufferedOutputStream bos = null;
		try {
			bos = new BufferedOutputStream(urlConnection.getOutputStream());
			bos.write(requestBody);
		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					KNYLoggerUtility.getSharedInstance().logError(
							Log.getStackTraceString(e));
				}
			}
		}
	}

	/**
	 * Set the request headers.
	 *
	 * @param urlConnection
	 * @param headers
	 */
	private static void setRequestHeaders(HttpURLConnection urlConnection, Map<String, String> headers) {
		// Each map entry is appended with addRequestProperty. A null or empty map adds nothing.
		if (headers != null && !headers.isEmpty()) {
			Set<String> headerKeys = headers.keySet();
			for (String headerKey : headerKeys) {
				String headerValue = headers.get(headerKey);
				urlConnection.addRequestProperty(headerKey, headerValue);
			}
		}
	}

	private static InputStream getResponseStream(
			HttpURLConnection urlConnection) throws IOException {
		InputStream inputStream;
		// Codes 400 through 599 read the error stream, which HttpURLConnection may return as null
		// when there is no error body. Every other code uses the normal input stream.
		int respCode = urlConnection.getResponseCode();
		if ((respCode >= 400) && (respCode < 600)) {
			inputStream = urlConnection.getErrorStream();
		} else {
			inputStream = urlConnection.getInputStream();
		}
		return inputStream;
	}

	private static byte[] readResponseBody(HttpURLConnection urlConnection)
			throws IOException {
		BufferedInputStream bis = null;
		try {
			// The declared Content-Length selects the read strategy. A length of 0 skips both
			// branches, so the method returns null.
			Integer contLength = urlConnection.getContentLength();
			InputStream inputStream = getResponseStream(urlConnection);
			// A null error stream yields a null body instead of an exception.
			if (inputStream == null) {
				return null;
			}
			bis = new BufferedInputStream(inputStream);

			byte responseBody[] = null;
			if (contLength > 0) {

				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];

				int numChunk = 0;
				int lastOffset = 0;
				// Reading stops at the declared length even if more bytes arrive. For example,
				// with a length of 2500: 1024 + 1024 bytes are read, then at most 452 more are
				// copied, even if the read returns 1024.
				while (lastOffset < contLength && (numChunk = bis.read(buffer)) != -1) {
					int toCopy = Math.min(numChunk, contLength - lastOffset);
					bos.write(buffer, 0, toCopy);
					lastOffset += toCopy;
				}
				responseBody = bos.toByteArray();
			}
			else if(contLength < 0){
				//content length is lower than 0, which probably is -1 caused
				//by response of chunked transfer encoding
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// With no declared length, the stream is read until end of stream with no size
				// limit.
				byte[] buffer = new byte[1024];
				int numChunk = 0;
				while((numChunk = bis.read(buffer)) != -1){
					bos.write(buffer, 0, numChunk);
				}
				responseBody = bos.toByteArray();
			}
			return responseBody;

		} finally {

			// Closing the buffered stream also closes the underlying response stream. Close errors
			// are logged so that they never replace the returned body.
			if (bis != null) {
				try {
					bis.close();
				} catch (Exception e) {
					KNYLoggerUtility.getSharedInstance().logError(
							Log.getStackTraceString(e));
				}
			}
		}
	}

	/**
	 *  Load the application.properties file to read information related to SSL certificates, public key hashes and
	 *  set the indicator isNativeApp - The indicator is used to determine request/response for both requests and downloads
	 *
	 */
	private static void configureSSLPinning() {
		// The properties are reloaded from assets on every request, and both pinning components
		// are reconfigured from the same loaded set.
		final Properties applicationProperties = new Properties();
		final Context context = KNYNetworkHelper.getApplicationContext();
		InputStream propertiesInputStream = null;

		try {
			// It needs to set different file when it runs in tablet
			String PROPERTY_FILENAME = (KNYNetworkHelper.isTablet()) ? "tab/application.properties" : "application.properties";
			// Tablets read the file from the "tab/" asset folder, and other devices read it from
			// the asset root.
			propertiesInputStream =
					context.getAssets().open(PROPERTY_FILENAME);
			applicationProperties.load(propertiesInputStream);
			KNYSSLSocketFactory.configure(applicationProperties);
			KNYPublicKeyPinningManager.configure(applicationProperties);

		} catch (IOException e) {
			// Only a failure to open or load the file sets the flag. No code here ever resets it
			// to false, so pinning stays off for the lifetime of the class once a load has failed.
			isNativeApp = true;
			KNYLoggerUtility.getSharedInstance().logWarning("[configureSSLPinning] Could not find application.properties file.");
			KNYLoggerUtility.getSharedInstance().logDebug("[configureSSLPinning] isNativeApp = "+ isNativeApp);

		}finally {
			if(propertiesInputStream != null) {
				try {
					propertiesInputStream.close();
				} catch (IOException e) {
					KNYLoggerUtility.getSharedInstance().logError("[configureSSLPinning] Failed to close the input/output files.");
				}
			}

		}
	}
}
