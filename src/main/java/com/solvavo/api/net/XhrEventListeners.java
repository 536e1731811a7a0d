/*
 * Holds per-event callback lists for a script XHR object. Callbacks arrive through
 * addEventListener via EventListenerLibrary, or by assigning an on-prefixed property, which
 * setTable turns into addListener; getListeners hands a list to whoever dispatches the event. The
 * native handle is a persistent reference made in the constructor and released by dispose.
 */
package com.solvavo.api.net;

import com.solvavo.js.api.KonyJSObject;
import com.solvavo.vm.Function;
import com.solvavo.vmintf.KonyJSVM;

import java.util.Hashtable;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XhrEventListeners extends KonyJSObject {

	/**
	 * Hashtable is synchronized and each list is copy-on-write, so a dispatcher can iterate a list
	 * while script adds or removes callbacks.
	 */
	private Hashtable<String, CopyOnWriteArrayList<Function> > listeners =
		new Hashtable<String, CopyOnWriteArrayList<Function>>();

	public XhrEventListeners(long jsTable) {
		this.nativeHandle = KonyJSVM.createPersistent(jsTable);
	}

	public final void addListener(String eventName, Object callback) {
		// Non-function values, such as assigning null to a handler, are ignored; event names
		// outside the check below get no list.
		if (!(callback instanceof Function)) return;
		eventName = eventName.intern();
		Function cb = (Function) callback;

		if (Objects.equals(eventName,"loadstart") || Objects.equals(eventName,"progress") ||
			Objects.equals(eventName,"load") || Objects.equals(eventName,"loadend") ||
			Objects.equals(eventName,"readystatechange") || Objects.equals(eventName,"error") ||
			Objects.equals(eventName,"abort") || Objects.equals(eventName,"timeout")) {
			CopyOnWriteArrayList<Function> evntlistners = listeners.get(eventName);
			if (evntlistners == null) {
				evntlistners= new CopyOnWriteArrayList<Function>();
				listeners.put(eventName, evntlistners);
			}
			evntlistners.add(cb);
		}
	}

	public final void removeListener(String eventName, Object callback) {
		CopyOnWriteArrayList<Function> evntlistners = listeners.get(eventName);
		if (evntlistners != null) {
			evntlistners.remove(callback);
		}
	}

	public final CopyOnWriteArrayList<Function> getListeners(String eventName) {
		return listeners.get(eventName);
	}

	@Override
	public final void setTable(Object key, Object value) {
		// The value is stored on the script object first so reading the property back works; each
		// assignment then appends a listener and leaves earlier ones registered.
		super.setTable(key, value);
		String key1 = ((String) key).intern();
		if (Objects.equals(key1, "onloadstart")) {
			addListener("loadstart", value);
		} else if (Objects.equals(key1, "onprogress")) {
			addListener("progress", value);
		} else if (Objects.equals(key1, "onload")) {
			addListener("load", value);
		} else if (Objects.equals(key1, "onloadend")) {
			addListener("loadend", value);
		} else if (Objects.equals(key1, "onreadystatechange")) {
			addListener("readystatechange", value);
		} else if (Objects.equals(key1, "ontimeout")) {
			addListener("timeout", value);
		} else if (Objects.equals(key1, "onerror")) {
			addListener("error", value);
		} else if (Objects.equals(key1, "onabort")) {
			addListener("abort", value);
		}
	}

	public final void dispose() {
		// Zeroing the handle makes a second dispose a no-op.
		if (this.nativeHandle != 0L) {
			KonyJSVM.disposePersistent(this.nativeHandle);
			this.nativeHandle = 0;
		}
	}

}
