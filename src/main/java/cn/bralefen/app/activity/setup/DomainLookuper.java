/*
 * Resolves, for one user id, the base address of the mail server's web site and rebuilds
 * address-book and calendar URIs on top of it. lookupGAL builds a lookup request from a server
 * address and the uid, fetches it once with useSSL=true and then once without, cuts a site prefix
 * out of the response text, and keeps that prefix only if a verify request to it returns a
 * non-empty body. The accepted prefix is held in lookupResult, so lookupCaldav, lookupCarddav and
 * lookupDav give a URI only after a lookupGAL call has set it. Each request follows at most one
 * redirect.
 */
package cn.bralefen.app.activity.setup;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class DomainLookuper {
	/**
	 * Default uid, used by the one-argument lookupGAL overloads.
	 */
	private String uid;
	/**
	 * Site prefix from the last lookupGAL call; null when no response gave a usable prefix, and
	 * reused by the DAV lookups below.
	 */
	private String lookupResult;
	
	public DomainLookuper(String uid){
		this.uid=uid;
	}
	
	
	public Object lookupGAL(URI url) {
		return lookupGAL(url, uid);
	}
	public Object lookupGAL(String url) {
		return lookupGAL(url, uid,true);
	}

	public Object lookupGAL(URI url, String uid) {
		if(url == null) return null;
		return lookupGAL(url.toString(),uid, true);
	}


	/**
	 * Returns a URI when a prefix passes the verify request, Boolean.FALSE when the non-SSL
	 * response gave a prefix that failed it, and null when neither response gave a prefix or an
	 * exception was thrown.
	 */
	public Object lookupGAL(String url, String uid, boolean first) {
		if(url == null || uid == null) return null;
		
		Object result = null;
		// Only a first call turns a bare server address into the lookup request; a call with first
		// false sends url as it is.
		if(first){
			url = url.trim();
			// For example, a trimmed base "X" becomes "X/coremail/lookup.jsp?type=simple&uid="
			// plus the encoded uid, while "X/coremail/" gets only the lookup.jsp part.
			url += (url.endsWith("/") ? (""):("/"));
			url += (url.endsWith("coremail/") ? (""):("coremail/"));
			url += ("lookup.jsp?type=simple&uid=" + Uri.encode(uid));
		}
		
		try {
			lookupResult = getSubSiteUrl(url, true);
			if(lookupResult != null && testURLUseful(lookupResult)){
				result = URI.create(lookupResult);
			}else{
				// The non-SSL request is tried whenever the SSL one gives no prefix or a prefix
				// that fails verification.
				lookupResult = getSubSiteUrl(url, false);
				if(lookupResult != null && testURLUseful(lookupResult))
					result = URI.create(lookupResult);
				else if(lookupResult != null){
					lookupResult = null;
					result = Boolean.FALSE;
				}
			}
		} catch (Exception e) {
			Log.e("Coremail", "Lookup domain for " + uid + " failed , " , e);
		}
		
		return result;
	}
	
	/**
	 * Sends the lookup request, optionally with useSSL=true, and cuts the prefix out of the whole
	 * body: "X/coremail/index.jsp" gives "X/coremail/", "X/coremail/..." keeps up to and including
	 * "/coremail/", and a bare "X/coremail" gets a trailing slash added. Any other body, a missing
	 * connection or an exception gives null.
	 */
	private String getSubSiteUrl(String url,boolean useSSL){
		try {
			URL urlObject = new URL(url + (useSSL ? ("&useSSL=true") : ("")));
	    	HttpURLConnection conn = getHttpURLConnection(urlObject);
	    	if(conn != null){
	    		BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"), 128);
	        	StringBuilder sb = new StringBuilder();
	        	for (String line = null; (line = reader.readLine()) != null;) {
	        		sb.append(line).append("\n");
	        	}
	        	reader.close();
	        	conn.disconnect();
	        	String response = sb.toString();
	        	if(response.contains("index.jsp"))
	        		return response.substring(0,response.indexOf("index.jsp"));
	        	else if(response.contains("/coremail/"))
	        		return response.substring(0,response.indexOf("/coremail/") + "/coremail/".length());
	        	else if(response.contains("/coremail"))
	        		return response.substring(0,response.indexOf("/coremail") + "/coremail".length()) + "/";
	        	else 
	        		return null;
	    	}else{
	    		return null;
	    	}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				return null;
			} catch (Exception e1) {
			}
		}

		return null;
	}
	
	/**
	 * Passes every check to the platform's default hostname verifier; set on each HTTPS connection
	 * opened below.
	 */
	static final HostnameVerifier VERIFY_HOST = new HostnameVerifier() {   
        public boolean verify(String hostname, SSLSession session) {   
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);   
        }   
    };

    /**
     * Opens a GET with 5-second connect and read timeouts and, on a 301, 302 or 303 with a
     * Location header, drops it and opens the target once; a redirect from that second request is
     * not followed. Any IOException gives null.
     */
    private HttpURLConnection getHttpURLConnection(URL url){
    	HttpURLConnection conn;
    	try {
    		URLConnection urlConnection = url.openConnection();
			conn = (HttpURLConnection)urlConnection; 
			setHostnameVerifier(url, urlConnection);
			conn.setRequestMethod("GET");
			conn.setReadTimeout(5000);
			conn.setConnectTimeout(5000);
			conn.connect();
			int statuscode=conn.getResponseCode(); 
			if(statuscode==HttpURLConnection.HTTP_MOVED_TEMP || statuscode==HttpURLConnection.HTTP_MOVED_PERM||statuscode==HttpURLConnection.HTTP_SEE_OTHER){
				String location = conn.getHeaderField("Location"); 
				if(location != null){
					conn.disconnect();
					URL locationUrl = new URL(location);
					urlConnection = locationUrl.openConnection();
					conn = (HttpURLConnection)urlConnection; 
					setHostnameVerifier(locationUrl, urlConnection);
					conn.setRequestMethod("GET");
					conn.setReadTimeout(5000);
					conn.setConnectTimeout(5000);
					conn.connect();
				}
			}
		} catch (IOException e) {
			return null;
		}
    	
		return conn;
    }
    
    private void setHostnameVerifier(URL url, URLConnection conn) {
    	boolean isHttps = "https".equals(url.getProtocol().toLowerCase());
    	if (isHttps) {
    		HttpsURLConnection httpsURLConnection = (HttpsURLConnection) conn;
    		httpsURLConnection.setHostnameVerifier(VERIFY_HOST);
    	}
    }
	
	/**
	 * The three DAV lookups keep the tail of the given URI from "dav/users/" onward and put
	 * lookupResult in front of it; an input without that marker makes substring throw, which is
	 * logged, and the result stays null.
	 */
	public URI lookupCaldav(URI caldavUri) {
		if(caldavUri == null) return null;

		return lookupCaldav(caldavUri.toString());
	}
	
	public URI lookupCaldav(String caldavStr) {
		URI caldavUri = null;
		try{
			if(caldavStr != null && caldavStr.length() != 0 && lookupResult != null && lookupResult.length() != 0){
				caldavStr = caldavStr.substring(caldavStr.indexOf("dav/users/"));
				caldavUri = URI.create(lookupResult + caldavStr);
			}
		}catch(Exception e){
			Log.e("Coremail", "Lookup Caldav uri fail for " + uid, e);
		}
		
		return caldavUri;
	}
	
	public URI lookupCarddav(URI carddavUri) {
		if(carddavUri == null) return null;
		
		return lookupCarddav(carddavUri.toString());
	}
	
	public URI lookupCarddav(String carddavStr) {
		URI carddavUri = null;
		try{
			if(carddavStr != null && carddavStr.length() != 0 && lookupResult != null && lookupResult.length() != 0){
				carddavStr = carddavStr.substring(carddavStr.indexOf("dav/users/"));
				carddavUri = URI.create(lookupResult + carddavStr);
			}
		}catch(Exception e){
			Log.e("Coremail", "Lookup carddav uri fail for " + uid, e);
		}
		
		return carddavUri;
	}
	
	public URI lookupDav(URI davUri) {
		if(davUri == null) return null;
		
		return lookupDav(davUri.toString());
	}
	
	public URI lookupDav(String davStr) {
		URI davUri = null;
		try{
			if(davStr != null && davStr.length() != 0 && lookupResult != null && lookupResult.length() != 0){
				davStr = davStr.substring(davStr.indexOf("dav/users/"));
				davUri = URI.create(lookupResult + davStr);
			}
		}catch(Exception e){
			Log.e("Coremail", "Lookup dav uri fail for " + uid, e);
		}
		
		return davUri;
	}
	
	/**
	 * Counts a prefix as usable when the verify page under it returns any non-empty body; an error
	 * or an empty body gives false. The prefix must end in a slash for the appended path to land
	 * under it.
	 */
	private boolean testURLUseful(String url){
		try {
			URL urlObject = new URL(url + "s?func=global:verify");
	    	HttpURLConnection conn = getHttpURLConnection(urlObject);
	    	if(conn != null){
	    		BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"), 128);
	        	StringBuilder sb = new StringBuilder();
	        	for (String line = null; (line = reader.readLine()) != null;) {
	        		sb.append(line).append("\n");
	        	}
	        	reader.close();
	        	conn.disconnect();
	        	if(sb.length() > 0) return true;
	    	}
		} catch (Exception e) {
		}
		
		return false;
	}
}
