/*
 * Routes addEventListener and removeEventListener calls from script to the XhrEventListeners in
 * args[0], with args[1] as the event name and args[2] as the callback; both return null to script.
 */
package com.solvavo.api.net;

import com.solvavo.libintf.JSLibrary;

import java.util.Objects;

public final class EventListenerLibrary extends JSLibrary {
	private static String methodNames[] =
	{
		"addEventListener",
	    "removeEventListener"
	};

	@Override
	public final String[] getMethods() {
		return methodNames;
	}

	@Override
	public final Object[] execute(String s, Object[] args) {
		XhrEventListeners listeners = (XhrEventListeners) args[0];
		s = s.intern();
		if (Objects.equals(s, "addEventListener")) {
			listeners.addListener((String) args[1], args[2]);
		} else if (Objects.equals(s, "removeEventListener")) {
			listeners.removeListener((String) args[1], args[2]);
		}

		return null;
	}

	/**
	 * Each new instance turns the script table address into a persistent handle through the
	 * XhrEventListeners constructor.
	 */
	@Override
	public final Object createInstance(final Object[] args, final long luaTableAddress) {
		return new XhrEventListeners(luaTableAddress);
	}

	@Override
	public final String getNameSpace() {
		return null;
	}
}
