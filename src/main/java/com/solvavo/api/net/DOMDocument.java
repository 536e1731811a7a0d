/*
 * Exposes a parsed XML DOM node to script code as a read-only object. Property reads arrive at
 * getTable, which maps a fixed set of key names onto org.w3c.dom calls and wraps every node it
 * returns through wrapNode, so script only sees DOMDocument objects, strings or LuaTables.
 * getElementsByTagName is reached through DOMDocumentLibrary.execute, whose namespace matches the
 * one wrapNode passes to the VM.
 */
package com.solvavo.api.net;

import android.util.Log;

import com.solvavo.android.KonyApplication;
import com.solvavo.js.api.KonyJSObject;
import com.solvavo.vm.LuaNil;
import com.solvavo.vm.LuaTable;
import com.solvavo.vmintf.KonyJSVM;

import java.util.Objects;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

public final class DOMDocument extends KonyJSObject {
	/**
	 * The wrapped node, set once by the constructor; getTable dereferences it without a null
	 * check, and wrapNode only hands over non-null nodes.
	 */
	private org.w3c.dom.Node domNode = null;


	public DOMDocument(Object obj, long nativeHandle) {
		domNode = (org.w3c.dom.Node) obj;
		this.nativeHandle = nativeHandle;
	}

	/**
	 * A null node yields null, which is how script sees the end of a sibling chain or a missing
	 * parent; the logged stack trace comes from a fresh exception, so it records the caller, not a
	 * failure.
	 */
	public static DOMDocument wrapNode(org.w3c.dom.Node node) {
		if (node != null)
			return (DOMDocument) KonyJSVM.createJSObject("voltmx.net.DOMDocument", new Object[]{node});
		else {
			Exception exception = new Exception();
			KonyApplication.getKonyLoggerInstance().log(2, "DOMDocument", Log.getStackTraceString(exception));
			return null;
		}
	}

	/** The node itself or its first following sibling that is an element, or nil when there is none. */
	private static Object element(org.w3c.dom.Node node) {
		while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
			node = node.getNextSibling();
		}
		return node == null ? LuaNil.nil : wrapNode(node);
	}

	private DOMDocument getDocumentElement() {
		DOMDocument domDocument = null;
		try {
			if (domNode instanceof org.w3c.dom.Document)
				domDocument = DOMDocument.wrapNode(((org.w3c.dom.Document) domNode).getDocumentElement());
		} catch (Exception exception) {
			KonyApplication.getKonyLoggerInstance().log(2, "DOMDocument", Log.getStackTraceString(exception));
		}

		return domDocument;
	}

	/**
	 * Searches descendants only when the node is a Document or Element; any other node type gives
	 * an empty table, never null.
	 */
	final LuaTable getElementsByTagName(final String s) {
		org.w3c.dom.NodeList nodelist;
		if (domNode instanceof org.w3c.dom.Document) {
			nodelist = ((org.w3c.dom.Document) domNode).getElementsByTagName(s);
		} else if (domNode instanceof org.w3c.dom.Element) {
			nodelist = ((org.w3c.dom.Element) domNode).getElementsByTagName(s);
		} else {
			nodelist = null;
		}
		LuaTable table = new LuaTable();
		if (nodelist != null) {
			for (int i = 0, len = nodelist.getLength(); i < len; i++) {
				table.add(wrapNode(nodelist.item(i)));
			}
		}
		return table;
	}


	@Override
	public final Object getTable(final Object object) {
		// Keys outside the branches below fall through and read as null.
		String s = ((String) object).intern();
		Object lst = null;
		if (Objects.equals(s, "nodeName")) {
			lst = domNode.getNodeName();
		} else if (Objects.equals(s, "documentElement")) {
			lst = getDocumentElement();
		} else if (Objects.equals(s, "textContent")) {
			lst = domNode.getTextContent();
		} else if (Objects.equals(s, "firstElementChild")) {
			lst = element(domNode.getFirstChild());
		} else if (Objects.equals(s, "nextElementSibling")) {
			lst = element(domNode.getNextSibling());
		} else if (Objects.equals(s, "parentNode")) {
			lst = wrapNode(domNode.getParentNode());
		} else if (Objects.equals(s, "childNodes")) {
			LuaTable luaTable = new LuaTable();
			lst = luaTable;
			org.w3c.dom.NodeList list = domNode.getChildNodes();
			if (list != null) {
				for (int i = 0, len = list.getLength(); i < len; i++) {
					luaTable.add(wrapNode(list.item(i)));
				}
			}
		} else if (Objects.equals(s, "attributes")) {
			// For a Document the attributes come from its root element; each entry is keyed by
			// attribute name, so the table holds name-to-value strings.
			LuaTable luaTable = new LuaTable();
			lst = luaTable;
			org.w3c.dom.NamedNodeMap nodeMap = null;
			if (domNode instanceof org.w3c.dom.Document) {
				nodeMap = ((org.w3c.dom.Document) domNode).getDocumentElement().getAttributes();
			} else if (domNode instanceof org.w3c.dom.Element) {
				nodeMap = ((org.w3c.dom.Element) domNode).getAttributes();
			}
			if (nodeMap != null) {
				for (int i = 0, len = nodeMap.getLength(); i < len; i++) {
					Node node = nodeMap.item(i);
					luaTable.setTable(((Attr) node).getName(), ((Attr) node).getValue());
				}
			}
		}
		return lst;
	}

}
