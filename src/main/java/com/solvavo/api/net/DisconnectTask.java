/*
 * Runnable that disconnects an HttpConnection's URL connection, passes true to an HttpConnection
 * helper, then quietly closes the response stream; it does nothing while urlConnection is null.
 */
package com.solvavo.api.net;

import com.solvavo.api.util.CommonUtil;

final class DisconnectTask implements Runnable {
	private HttpConnection connection;


	DisconnectTask(HttpConnection connection) {
		this.connection = connection;
	}


	@Override
	public final void run() {
		if (connection.urlConnection != null) {
			connection.urlConnection.disconnect();
			HttpConnection.setAborted(connection, true);
			CommonUtil.closeQuietly(connection.responseStream);
		}
	}
}
