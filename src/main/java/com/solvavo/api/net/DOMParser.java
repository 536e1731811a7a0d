/*
 * Parses an XML string into a DOM Document and returns it wrapped as a DOMDocument for script.
 * DOMParserLibrary calls parse for parseFromString; factory setup, parsing and normalization
 * happen on every call. Parse failures are logged and rethrown as LuaError, so script sees an
 * error rather than a null result.
 */
package com.solvavo.api.net;

import android.text.TextUtils;
import android.util.Log;

import com.solvavo.android.KonyApplication;
import com.solvavo.js.api.KonyJSObject;
import com.solvavo.vm.LuaError;

import java.io.ByteArrayInputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public final class DOMParser extends KonyJSObject {


	private static String TAG = "DOMParser";

	/**
	 * Unlike XhrEventListeners, the table address is stored as is, not made persistent.
	 */
	public DOMParser(long jsTable) {
		this.nativeHandle = jsTable;
	}

	public static DOMDocument parse(final String input) {
		// Null or empty input returns null without building a parser.
		if (TextUtils.isEmpty(input)) return null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Harden the parser against external entities and DOCTYPE declarations
			String feature = null;
			// Each feature sits in its own try so a factory that rejects one still gets the rest;
			// a rejection is only logged.
			try {
				feature = XMLConstants.FEATURE_SECURE_PROCESSING;
				factory.setFeature(feature, true);
			} catch (ParserConfigurationException e) {
				KonyApplication.getKonyLoggerInstance().log(0, TAG, "Exception Setting Feature :: " + e.toString());
			}
			try {
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				KonyApplication.getKonyLoggerInstance().log(0, TAG, "Exception Setting Feature ::" + e.toString());
			}
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			} catch (ParserConfigurationException e) {
				KonyApplication.getKonyLoggerInstance().log(0, TAG, "Exception Setting Feature ::" + e.toString());
			}
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				KonyApplication.getKonyLoggerInstance().log(0, TAG, "Exception Setting Feature ::" + e.toString());
			}
			// Factory settings must be in place before newDocumentBuilder, since each builder
			// takes them at creation.
			factory.setNamespaceAware(true);
			factory.isIgnoringElementContentWhitespace();
			DocumentBuilder builder = factory.newDocumentBuilder();
			org.w3c.dom.Document xmlDocument = builder.parse(new ByteArrayInputStream(input.getBytes()));
			// normalize merges adjacent text nodes under the root, so childNodes and textContent
			// see one text node per run of text.
			xmlDocument.getDocumentElement().normalize();
			return DOMDocument.wrapNode(xmlDocument);
		}
		catch (ParserConfigurationException pcex) {
			KonyApplication.getKonyLoggerInstance().log(2, TAG, Log.getStackTraceString(pcex));
			throw new LuaError(100, "Error" , "XML Parsing Error " + pcex.getMessage());
		}
		catch (SAXException saxex) {
			KonyApplication.getKonyLoggerInstance().log(2, TAG, Log.getStackTraceString(saxex));
			throw new LuaError(100, "Error" , "XML Parsing Error " + saxex.getMessage());
		}
		catch (java.io.IOException ioex) {
			KonyApplication.getKonyLoggerInstance().log(2, TAG, Log.getStackTraceString(ioex));
			throw new LuaError(100, "Error" , "XML Parsing Error " + ioex.getMessage());
		}
	}

}
