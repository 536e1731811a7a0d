/*
 * Implements java.net.CookieStore with cookies grouped under a URI key. add drops a cookie whose
 * domain does not cover the request host, rebuilds the key from the cookie's domain and path, and
 * replaces any stored cookie equal under CookieComparator. get gathers every key whose host and
 * path cover the request, getCookies each key once; both filter out expired cookies. Lookups and
 * changes synchronize on the store.
 */
package com.solvavo.api.net;

import com.solvavo.android.KonyApplication;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class KonyCookieStore
implements CookieStore {

	private final Comparator<HttpCookie> comparator = new CookieComparator();
	private Map<URI, ArrayList<HttpCookie>> cookiesByUri;
	/**
	 * Scratch list reassigned by add, remove and getCookiesFor; get returns this same list object.
	 */
	private ArrayList<HttpCookie> cookieList;

	public KonyCookieStore() {
		this.cookieList = new ArrayList<>();
		this.cookiesByUri = new HashMap<>();
	}

	@Override
	public final synchronized void add(URI uri, HttpCookie cookie) {
		if (null != cookie) {
			// A cookie with no domain is kept for any URI; with a domain, a null URI or a
			// non-matching host drops it without notice.
			if (cookie.getDomain() != null && !domainMatchesHost(cookie.getDomain(), uri == null ? null : uri.getHost())) {
				return;
			}
			uri = KonyCookieStore.normalizeCookieUri(uri, cookie);
			if (null == (this.cookieList = this.cookiesByUri.get(uri))) {
				this.cookieList = new ArrayList<HttpCookie>();
				this.cookiesByUri.put(uri, this.cookieList);
			}
			Iterator<HttpCookie> it = this.cookieList.iterator();
			while (it.hasNext()) {
				HttpCookie hc = it.next();
				// At most one stored cookie with the same name, domain and path is removed.
				if (this.comparator.compare(cookie, hc) != 0) continue;
				it.remove();
				break;
			}
			// An expired cookie is not added, so a replacement with Max-Age 0 deletes the stored
			// one.
			if (!cookie.hasExpired()) {
				this.cookieList.add(cookie);
			}
		}
	}

	private static boolean domainMatchesHost(String domain, String host) {
		// Example: domain .example.com against host api.example.com gives d = example.com, and the
		// host ends with .example.com, so it matches; host badexample.com does not.
		if (host == null) return false;
		String d = domain.startsWith(".") ? domain.substring(1) : domain;
		if (d.isEmpty()) return false;
		return host.equalsIgnoreCase(d) || host.toLowerCase(Locale.ROOT).endsWith("." + d.toLowerCase(Locale.ROOT));
	}

	private static URI normalizeCookieUri(URI uri, HttpCookie cookie) {
		if (cookie.getDomain() != null) {
			String domain = cookie.getDomain();
			if (domain.charAt(0) == '.') {
				domain = domain.substring(1);
			}
			try {
				// Example: scheme https, domain .example.com and no path give a key with scheme
				// https, host example.com and path /; on a syntax error the request URI stays the
				// key.
				uri = new URI(uri.getScheme() == null ? "http" : uri.getScheme(), domain, cookie.getPath() == null ? "/" : cookie.getPath(), null);
			}
			catch (URISyntaxException e) {
				KonyApplication.getKonyLoggerInstance().log(3, "KonyCookieStoreURLConn", e.getMessage());
			}
		}
		return uri;
	}

	public final void addCookies(URI uri, HttpCookie[] cookies) {
		for (HttpCookie cookie : cookies) {
			this.add(uri, cookie);
		}
	}

	@Override
	public final synchronized List<HttpCookie> get(URI uri) {
		return this.getCookiesFor(uri);
	}

	@Override
	public final synchronized List<HttpCookie> getCookies() {
		ArrayList<HttpCookie> list = new ArrayList<HttpCookie>();
		Iterator<URI> iterator = this.cookiesByUri.keySet().iterator();
		while (iterator.hasNext()) {
			URI key = iterator.next();
			list.addAll(this.cookiesByUri.get(key));
		}
		list.removeIf(HttpCookie::hasExpired);
		return list;
	}

	@Override
	public final synchronized List<URI> getURIs() {
		return new ArrayList<URI>(this.cookiesByUri.keySet());
	}

	@Override
	public final synchronized boolean remove(URI object, HttpCookie cookie) {
		// Only the exact key is searched, and HttpCookie.equals decides which entry goes.
		return null != (this.cookieList = this.cookiesByUri.get(object)) && this.cookieList.remove(cookie);
	}

	@Override
	public final synchronized boolean removeAll() {
		this.cookiesByUri.clear();
		return true;
	}

	@Override
	public final String toString() {
		return this.cookiesByUri.toString();
	}

	public final synchronized void clearCookies(){
		this.cookiesByUri.clear();
	}

	private synchronized List<HttpCookie> getCookiesFor(URI uri) {
		this.cookieList = new ArrayList();
		Iterator<URI> iterator = this.cookiesByUri.keySet().iterator();
		while (iterator.hasNext()) {
			URI key = iterator.next();
			String stored = key.getHost();
			String requested = uri.getHost();
			// Host must match exactly or be a subdomain of the stored host
			if (!requested.equalsIgnoreCase(stored) && !requested.endsWith("." + stored)) continue;
			stored = key.getPath();
			requested = uri.getPath();
			// Path must match exactly or lie under the stored path
			if (!(requested.equals(stored) || (requested.startsWith(stored) && stored.charAt(stored.length() - 1) == '/') || requested.startsWith(stored) && requested.substring(stored.length()).charAt(0) == '/')) continue;
			this.cookieList.addAll(this.cookiesByUri.get(key));
		}
		// Expired cookies leave only the result; they stay in the map until replaced or cleared.
		if (!this.cookieList.isEmpty()) {
			Iterator<HttpCookie> cookieIterator = this.cookieList.iterator();
			while (cookieIterator.hasNext()) {
				if (!cookieIterator.next().hasExpired()) continue;
				cookieIterator.remove();
			}
		}
		return this.cookieList;
	}

	final class CookieComparator implements Comparator {
		private KonyCookieStore outer;

		CookieComparator() {
			this.outer = KonyCookieStore.this;
		}

		@Override
		public final int compare(Object first, Object second) {
			HttpCookie cookie = (HttpCookie)first;
			HttpCookie other = (HttpCookie)second;
			// Names compare case-sensitively, domains case-insensitively with null as empty, and
			// paths case-sensitively with null as a slash; zero means the same cookie.
			int result = cookie.getName().compareTo(other.getName());
			if (result == 0) {
				String domain = cookie.getDomain() == null ? "" : cookie.getDomain();
				result = domain.compareToIgnoreCase(other.getDomain() == null ? "" : other.getDomain());
			}
			if (result == 0) {
				String path = cookie.getPath() == null ? "/" : cookie.getPath();
				result = path.compareTo(other.getPath() == null ? "/" : other.getPath());
			}
			return result;
		}
	}
}
