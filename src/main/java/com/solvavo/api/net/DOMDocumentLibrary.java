/*
 * Registers the script method getElementsByTagName under the DOMDocument namespace and builds
 * DOMDocument instances from the node and native handle passed in.
 */
package com.solvavo.api.net;

import android.text.TextUtils;

import com.solvavo.android.KonyApplication;
import com.solvavo.libintf.JSLibrary;

import java.util.Objects;

public final class DOMDocumentLibrary extends JSLibrary {
	private static final String methodNames[] =
		{
			"getElementsByTagName"
		};

	@Override
	public final String[] getMethods() {
		return methodNames;
	}

	@Override
	public final String getNameSpace() {
		return "voltmx.net.DOMDocument";
	}

	@Override
	public final Object[] execute(String s, final Object[] args) {
		// args[0] is taken as the target document for every method.
		final DOMDocument doc = (DOMDocument) args[0];

		if (Objects.equals(s.intern(), "getElementsByTagName")) {
			final String query = (String) args[1];
			// A null or empty tag gives null after a log entry, not an empty table.
			if (!TextUtils.isEmpty(query)) {
				return new Object[]{doc.getElementsByTagName(query)};
			} else {
				KonyApplication.getKonyLoggerInstance().log(0, "DOMDocumentLibrary", "element tag query is null");
			}
		}
		return null;
	}

	@Override
	public final Object createInstance(final Object[] args, final long luaTableAddress) {
		return new DOMDocument(args[0], luaTableAddress);
	}
}
