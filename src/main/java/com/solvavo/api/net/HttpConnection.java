/*
 * The connection of a script XHR object, over HttpURLConnection; cookies go through the app's cookie
 * store (KonyCookieStore, installed at start). abort runs DisconnectTask off the main thread, which
 * closes the connection and its response stream and sets the aborted flag; the object's listeners
 * then get the "abort" event.
 */
package com.solvavo.api.net;

import android.os.Bundle;
import android.os.Message;

import com.solvavo.android.KonyMain;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaTable;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public final class HttpConnection {
	HttpURLConnection urlConnection;
	InputStream responseStream;
	private volatile boolean aborted;
	private final XhrEventListeners listeners;

	public HttpConnection(String url, XhrEventListeners listeners) throws IOException {
		this.urlConnection = (HttpURLConnection) new URL(url).openConnection();
		this.listeners = listeners;
	}

	/** Sends the request and gives the response body; an abort closes it. */
	public final InputStream getResponseStream() throws IOException {
		responseStream = urlConnection.getInputStream();
		return responseStream;
	}

	public final void abort() {
		KonyMain.getRuntime().runOnWorker(new DisconnectTask(this));
	}

	public final boolean isAborted() {
		return aborted;
	}

	static void setAborted(HttpConnection connection, boolean aborted) {
		connection.aborted = aborted;
		if (aborted) {
			connection.dispatch("abort");
		}
	}

	/** Calls the listeners still registered for the event, on the main thread, with an event {type}. */
	final void dispatch(String eventName) {
		List<Function> list = listeners == null ? null : listeners.getListeners(eventName);
		if (list == null) {
			return;
		}
		LuaTable event = new LuaTable();
		event.setTable("type", eventName);
		for (Function callback : list) {
			Message msg = KonyMain.getMainHandler().obtainMessage(7, callback);
			Bundle data = new Bundle();
			data.putSerializable("key0", event);
			msg.setData(data);
			msg.sendToTarget();
		}
	}
}
