/*
 * Exposes parseFromString to script: args[0] is the DOMParser instance, args[1] the XML text and
 * args[2] a type string, and the result is one wrapped document.
 */
package com.solvavo.api.net;

import com.solvavo.libintf.JSLibrary;
import com.solvavo.vm.LuaNil;

import java.util.Objects;

public final class DOMParserLibrary extends JSLibrary {
	private static String methodNames[] =
	{
		"parseFromString"
	};

	@Override
	public final String[] getMethods() {
		return methodNames;
	}

	@Override
	public final Object[] execute(String s, final Object[] args) {
		if (Objects.equals(s.intern(), "parseFromString")) {
			// A missing parser object returns null; nil or missing text becomes null, which parse
			// turns into a null document.
			if (args[0] == null || args[0] == LuaNil.nil) {
				return null;
			}
			String inp = (args.length < 2 || args[1] == null || args[1] == LuaNil.nil) ? null : (String) args[1];
			String type = (args.length < 3 || args[2] == null || args[2] == LuaNil.nil) ? null : (String) args[2];
			DOMParser doc = (DOMParser) args[0];
			return new Object[]{DOMParser.parse(inp)};
		}
		return null;
	}

	@Override
	public final Object createInstance(final Object[] args, final long luaTableAddress) {
		return new DOMParser(luaTableAddress);
	}

	@Override
	public final String getNameSpace() {
		return null;
	}
}
