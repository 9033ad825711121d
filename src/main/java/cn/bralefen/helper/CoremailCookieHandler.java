/*
 * Keeps one process-wide map from URL to cookie, with reads and writes synchronized on the map,
 * and offers static helpers that pick the coremail field out of a cookie string and test a domain
 * by substring.
 */
package cn.bralefen.helper;

import java.util.HashMap;
import java.util.Map;

public class CoremailCookieHandler {

	private static CoremailCookieHandler instance = null;
	private static Map<String, String> cookieMap = new HashMap<String, String>();

	public static CoremailCookieHandler getInstance() {
		if (instance == null) {
			instance = new CoremailCookieHandler();
		}
		return instance;
	}

	public String getCookie(String url) {
		synchronized (cookieMap) {
			return cookieMap.get(url);
		}
	}

	public void setCookie(String url, String cookie) {
		synchronized (cookieMap) {
			cookieMap.put(url, cookie);
		}
	}

	public static String getCoremailCookie(String cookie) {
		if (cookie != null) {
			String[] fields = cookie.split(";");
			for (String field : fields) {
				// Matching ignores case and surrounding spaces, but the field is returned
				// untrimmed, e.g. " Coremail=abc" from "a=1; Coremail=abc".
				if (field.toLowerCase().trim().startsWith("coremail=")) {
					return field;
				}
			}
		}
		return null;
	}
	
	public static boolean isMatchDomain(String webDomain, String domain) {
		return webDomain.contains(domain);
	}
}
