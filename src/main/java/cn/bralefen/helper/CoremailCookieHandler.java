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

	/**
	 * Returns the first ';' field starting with coremail= in any case, untrimmed; null if none or
	 * cookie is null.
	 */
	public static String getCoremailCookie(String cookie) {
		if (cookie != null) {
			String[] fileds = cookie.split(";");
			for (String filed : fileds) {
				if (filed.toLowerCase().trim().startsWith("coremail=")) {
					return filed;
				}
			}
		}
		return null;
	}
	
	/**
	 * Plain substring test, not a suffix match.
	 */
	public static boolean isMatchDomain(String webmian, String domian) {
		return webmian.contains(domian);
	}
}
