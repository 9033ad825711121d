/*
 * Connects one Android account to a CalDAV/CardDAV server. It finds the home collections, lists
 * calendars, reads etags and event or card data through PROPFIND and REPORT, and writes or removes
 * single resources with PUT and DELETE. Every request uses the one HttpClient built in the
 * constructor. Each request helper follows at most one Location header by sending the same request
 * again to the new address. Discovered URLs are cached in AccountManager user data, and most
 * queries first resolve a home path through getUserCaldavHomePath or getCardDavHomePath.
 * isCaldavNeedUpdate must run before updateCaldavVersion, because the latter stores the
 * fingerprint the former computed.
 */
package cn.bralefen.app.dav;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.util.Log;

import cn.bralefen.app.CoremailApp;
import cn.bralefen.app.dav.exception.DavException;
import cn.bralefen.app.helper.Utility;
import cn.bralefen.helper.CoremailSSLProtocolSocketFactory;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.sourceforge.cardme.engine.VCardEngine;
import net.sourceforge.cardme.io.CompatibilityMode;
import net.sourceforge.cardme.vcard.VCard;
import net.sourceforge.cardme.vcard.exceptions.VCardParseException;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.jackrabbit.webdav.DavConstants;
import org.apache.jackrabbit.webdav.MultiStatus;
import org.apache.jackrabbit.webdav.MultiStatusResponse;
import org.apache.jackrabbit.webdav.Status;
import org.apache.jackrabbit.webdav.client.methods.PropFindMethod;
import org.apache.jackrabbit.webdav.client.methods.PutMethod;
import org.apache.jackrabbit.webdav.client.methods.ReportMethod;
import org.apache.jackrabbit.webdav.property.DavProperty;
import org.apache.jackrabbit.webdav.property.DavPropertyName;
import org.apache.jackrabbit.webdav.property.DavPropertySet;
import org.apache.jackrabbit.webdav.version.report.ReportInfo;
import org.apache.jackrabbit.webdav.version.report.ReportType;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Implements both the contact-side and calendar-side facade interfaces over Jackrabbit WebDAV
 * methods and commons-httpclient.
 */
public class JackRabbitDavFacade implements DavFacade, CaldavFacade {

	private Account account;
	private AccountManager accountManager;
	/**
	 * One client for every request of this instance, so credentials, charsets and the user agent
	 * set in the constructor apply to all calls.
	 */
	private HttpClient httpClient;
	/**
	 * Replaced by a new engine on every parse; it keeps no state between calls.
	 */
	private VCardEngine vCardEngine;
	/**
	 * Path separator used by getName to cut the last segment off a collection path.
	 */
	public static final String SPLITE="/";
	/**
	 * AccountManager user-data key of the configured well-known URL; the constructor reads its
	 * host for the auth scope and findDavHomePath requests it.
	 */
	public static final String DAV_WELL_KNOWN_URI = "davWellKnownUri";
	/**
	 * User-data key where the DAV home found by findDavHomePath is cached, so discovery runs only
	 * while it is unset.
	 */
	public static final String DAV_URI = "Dav_Uri";
	/**
	 * PROPFIND body that asks only for getetag; executePropFind parses it and sets it as the
	 * request body of every PROPFIND it sends.
	 */
	public static final String DAV_PROPFIND_XML = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n"+ " <A:propfind xmlns:A=\"DAV:\" xmlns:card=\"urn:ietf:params:xml:ns:caldav\">"+ "  <A:prop>"+ "   <A:getetag/>"+ " </A:prop>"+ " </A:propfind>";
	/**
	 * calendar-query REPORT body that matches every VEVENT inside a VCALENDAR and asks for its
	 * etag and full calendar data; getAllEvents(String) sends it.
	 */
	public static final String CALDAV_REQUEST_XML = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n" +
			   "   <C:calendar-query xmlns:D=\"DAV:\"\n" +
			   "                 xmlns:C=\"urn:ietf:params:xml:ns:caldav\">\n" +
			   "     <D:prop>\n" +
			   "       <D:getetag/>\n" +
			   "       <C:calendar-data/>\n" +
			   "     </D:prop>\n" +
			   "     <C:filter>\n" +
			   "       <C:comp-filter name=\"VCALENDAR\">\n" +
			   "         <C:comp-filter name=\"VEVENT\">\n" +
			   "         </C:comp-filter>\n" +
			   "       </C:comp-filter>\n" +
			   "     </C:filter>\n" +
			   "   </C:calendar-query>";
	/**
	 * addressbook-query REPORT body with an empty filter, so the server returns every card with
	 * its etag and data; used by pullAllCards.
	 */
	private static final String CARDAV_REPORT_XML = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n" +
			   "   <C:addressbook-query xmlns:D=\"DAV:\"\n" +
			   "                     xmlns:C=\"urn:ietf:params:xml:ns:carddav\">\n" +
			   "     <D:prop>\n" +
			   "       <D:getetag/>\n" +
			   "       <C:address-data/>\n" +
			   "     </D:prop>\n" +
			   "     <C:filter>\n" +
			   "     </C:filter>\n" +
			   "   </C:addressbook-query>";
	/**
	 * Property names in Clark notation, matched against DavPropertyName.toString() when scanning
	 * multistatus responses.
	 */
	public static final String DAV_DISPLAYNAME = "{DAV:}displayname";
	public static final String DAV_PRIVILEGE_SET = "{DAV:}current-user-privilege-set";
	public static final String ETAG_PROP_NAME = "{DAV:}getetag";

	public static final String CARDDAV_DATA_PROP_NAME = "{urn:ietf:params:xml:ns:carddav}address-data";
	public static final String CALENDAR_DATA_PROP_NAME = "{urn:ietf:params:xml:ns:caldav}calendar-data";
	/**
	 * Same text as ETAG_PROP_NAME.
	 */
	public static final String DAV_GETETAG = "{DAV:}getetag";

	/**
	 * User-data keys for the cached CardDAV home URL and the stored version fingerprints.
	 */
	public static final String CARDDAV_URI = "carddavUri";
	public static final String CARDDAV_VERSION = "carddav_version";
	public static final String  CALDAV_VERSION="caldav_version";
	public static final String CALDAV_URI = "caldavUri";

	private Long carddavServerVersion;
	/**
	 * Fingerprint last computed by isCaldavNeedUpdate; it stays null until a check succeeds, and
	 * updateCaldavVersion stores only a non-null value.
	 */
	private String caldavServerVersion;

	/**
	 * Takes the account whose name and stored password authenticate every request, and the
	 * AccountManager that holds the cached URLs and versions.
	 */
	public JackRabbitDavFacade(Account account,AccountManager accountManager) {
		this.account = account;
		this.accountManager = accountManager;
		httpClient = new HttpClient();

		httpClient.getParams().setParameter(HttpMethodParams.USER_AGENT,
				CoremailApp.getUserAgent());
		// The password goes only to the host of the account's DAV address, not to any host a
		// redirect names.
		String davWellKnownUri = accountManager.getUserData(account, DAV_WELL_KNOWN_URI);
		// When the well-known key is unset the host is null, and an AuthScope with a null host
		// matches any host.
		httpClient.getState().setCredentials(
				new AuthScope(davWellKnownUri == null ? null : android.net.Uri.parse(davWellKnownUri).getHost(), AuthScope.ANY_PORT),
				new UsernamePasswordCredentials(account.name, accountManager
						.getPassword(account)));
		// UTF-8 is used both for encoding the credentials and as the default content charset of
		// request bodies.
		httpClient.getParams().setCredentialCharset("utf-8");
		httpClient.getParams().setContentCharset("utf-8");
		
		// Protocol.registerProtocol is static, so this socket factory serves https for every
		// commons-httpclient client in the process, and each new facade registers it again on port
		// 443.
		Protocol myhttps = new Protocol("https", new CoremailSSLProtocolSocketFactory(),
				443);
		Protocol.registerProtocol("https", myhttps);
		
	}

	/**
	 * Resolves the CalDAV home, lists its entries through findAllEntriesPaths, then sends a
	 * depth-0 PROPFIND to each entry to read its display name and privileges. A failure on one
	 * entry is logged and that calendar is skipped, while failures while resolving the home or
	 * listing it propagate.
	 */
	@Override
	public List<CalendarInfo> getAllCalendarInfos() throws IOException,
			DavException {

		List<CalendarInfo> re=new ArrayList<CalendarInfo>();

		String userCaldavHomePath = getUserCaldavHomePath(account);
		List<String> calendarHomePaths = findAllEntriesPaths(userCaldavHomePath);
		
		// Reads the URL cached under CALDAV_URI; it supplies only the scheme, host and port onto
		// which the listed server paths are grafted.
		URL url = getCaldavUrl(account);
		
		for(String path:calendarHomePaths){
			try {
				String uri = new URL(url.getProtocol(),url.getHost(),url.getPort(),path).toString();
				PropFindMethod propFindMethod = new PropFindMethod(uri,DavConstants.PROPFIND_ALL_PROP_INCLUDE,DavConstants.DEPTH_0);
				httpClient.executeMethod(propFindMethod);
				
				Header locationHeader = propFindMethod.getResponseHeader("location");
				if (locationHeader != null) {
					String redirectUrl = locationHeader.getValue();
					propFindMethod = new PropFindMethod(redirectUrl,DavConstants.PROPFIND_ALL_PROP_INCLUDE,DavConstants.DEPTH_0);
					httpClient.executeMethod(propFindMethod);

				}
				MultiStatus multiStatus = propFindMethod.getResponseBodyAsMultiStatus();
				// When no display name is returned, getName falls back to the last segment of the
				// path.
				Object propValue = findPropValue(DAV_DISPLAYNAME,multiStatus);
				
				CalendarInfo calendarInfo = new CalendarInfo();
				calendarInfo.setName(getName(path, propValue));
				
				// caldav权限集中有无write权限来确定是否是可写的
				calendarInfo.setWritable(isCalendarInfoWritable(multiStatus));
				// The stored path is the absolute URL, which later PROPFIND, REPORT, PUT and
				// DELETE calls use as their target.
				calendarInfo.setPath(new URL(url.getProtocol(),url.getHost(),url.getPort(),path).toString());
				
				re.add(calendarInfo);
			} catch (Exception e) {
				Log.w("Coremail_Dav", "Exception occurred when retrieving CalendarInfo from "+path, e);
			} 
		}
		
		return re;
	}
	
	/**
	 * Scans every response and propstat for current-user-privilege-set and returns true as soon as
	 * one privilege element has a child whose local name is write. The value is cast to ArrayList,
	 * so any other value type throws ClassCastException, which getAllCalendarInfos catches and
	 * then skips that calendar.
	 */
	private boolean isCalendarInfoWritable(MultiStatus multiStatus) {
		MultiStatusResponse[] responses = multiStatus.getResponses();
		for (MultiStatusResponse response: responses){
			Status[] statuses = response.getStatus();
			for (Status status: statuses){
				Log.d("Coremail_Dav", "Status: "+status.getStatusCode());
				// Properties are read under every reported status, so properties listed in a
				// non-200 propstat are scanned too.
				DavPropertySet properties = response.getProperties(status.getStatusCode());
				for (DavProperty prop : properties) {
					DavPropertyName propName = prop.getName();
					if(propName.toString().equals(DAV_PRIVILEGE_SET)){
						Log.d("Coremail_Dav", "Found Caldav Home Path:"+prop.getValue());
						ArrayList objects = (ArrayList) prop.getValue();
						for(Object node:objects){
							if(node instanceof Element){
								Element element = (Element) node;
								for(int i=0;i<element.getChildNodes().getLength();i++){
									Node nChild = element.getChildNodes().item(i);
									if(nChild instanceof Element){
										Element eChild = (Element) nChild;
										if("write".equals(eChild.getLocalName())){
											return true;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * new URL(null) throws MalformedURLException when the CALDAV_URI key has never been set.
	 */
	private URL getCaldavUrl(Account account) throws MalformedURLException {
		return new URL(accountManager.getUserData(account,CALDAV_URI));
	}

	/**
	 * Sends a PROPFIND for getetag at the given depth and returns the first etag found in any
	 * response. With depth 1 that can be a member's etag rather than the collection's own. It
	 * returns null when no etag is present, and "" when any step fails.
	 */
	@Override
	public String getCalendarInfoEtag(CalendarInfo calendarInfo,int depth) throws IOException, DavException {
		String calendarEtag = "";
		try {
			PropFindMethod propFindMethod = executePropFind(
					 calendarInfo.getPath(),DAV_PROPFIND_XML,depth);
			calendarEtag = findPropValuesFromResult(propFindMethod,ETAG_PROP_NAME);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return calendarEtag;
	}
	
	/**
	 * Works like getCalendarInfoEtag on the CardDAV home. Home-path discovery runs inside the try,
	 * so discovery failures also give "".
	 */
	@Override
	public String getContactGroupEtag(int depth) throws IOException {
		String contactEtag = "";
		try {
			String contactsPath = getCardDavHomePath();
			PropFindMethod propFindMethod = executePropFind(
					 contactsPath,DAV_PROPFIND_XML,depth);
			contactEtag = findPropValuesFromResult(propFindMethod,ETAG_PROP_NAME);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return contactEtag;
	}
	
	
	/**
	 * Returns one map per .ics or .vcf member with keys etag and href. Passing "" as the target
	 * name means no property matches the val branch. Any failure yields the empty list.
	 */
	@Override
	public List<Map<String,Object>> getAllEtag(CalendarInfo calendarInfo,int depth) throws IOException, DavException {

		List<Map<String,Object>> lmHrefEtags=new LinkedList<Map<String,Object>>();
		try {
			PropFindMethod propFindMethod = executePropFind(
			 calendarInfo.getPath(),DAV_PROPFIND_XML,depth);
			lmHrefEtags=findEtagPropValues(propFindMethod,"");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lmHrefEtags;
	}
	
	
	/**
	 * Gives the same per-member etag and href maps as getAllEtag, but for the CardDAV home.
	 */
	@Override
	public List<Map<String,Object>> getAllVcardEtag(int depth) throws IOException, DavException {

		List<Map<String,Object>> lmHrefEtags=new LinkedList<Map<String,Object>>();
		try {
			 String contactsPath = getCardDavHomePath();
			 PropFindMethod propFindMethod = executePropFind(
			 contactsPath,DAV_PROPFIND_XML,depth);
			 lmHrefEtags=findEtagPropValues(propFindMethod,"");
		} catch (Exception e) {
			e.printStackTrace();
			// A failed listing is no empty address book: the caller must not delete from it.
			throw new IOException(e);
		}
		return lmHrefEtags;
	}
	

	@Override
	public List<Map<String, Object>> getAllEvents(CalendarInfo calendarInfo)
			throws IOException, DavException {
		return getAllEvents(calendarInfo.getPath());
	}


	/**
	 * Example: when propValue is null, /calendars/u/work/ first loses its trailing slash and then
	 * yields work; a path with no slash is returned whole.
	 */
	private String getName(String path, Object propValue) {
		String s = "";
		if(propValue==null){
			String _s = path;
			if(_s.endsWith(SPLITE)){
				_s = _s.substring(0,_s.length()-1);
			}
			s = _s.substring(_s.lastIndexOf(SPLITE)+1);
		}else{
			s = propValue.toString();
		}
		return s;
	}


	/**
	 * Hashes the current CalDAV home listing and compares it with the fingerprint stored in user
	 * data. It returns true when either value is missing, when they differ, or when anything
	 * throws, so a failed check leads to a sync rather than a skipped one. If
	 * getUserCaldavHomePath throws, caldavServerVersion keeps its earlier value.
	 */
	@Override
	public Boolean isCaldavNeedUpdate() {
		try {
			String userCaldavHomePath = getUserCaldavHomePath(account);

			caldavServerVersion = getCalDavServerVersion(userCaldavHomePath);
			String caldavLocalVersion = getCalDavLocalVersion(account,CALDAV_VERSION);

			if(caldavServerVersion!=null && caldavLocalVersion!=null){
				if(caldavLocalVersion.equals(caldavServerVersion))
					return false;
				else
					return true;
			}else{
				return true;
			}
		} catch (Exception e) {
			Log.e("Coremail_Dav", "check caldav need update fail:",e);
		}
		return true;
	}

	/**
	 * Persists the fingerprint from the last isCaldavNeedUpdate call, so a later check returns
	 * false until the server listing changes.
	 */
	@Override
	public void updateCaldavVersion() {
		if(caldavServerVersion!=null){
			accountManager.setUserData(account, CALDAV_VERSION, caldavServerVersion);
		}
		
	}


	/**
	 * A missing value and the literal text null are both treated as no stored version.
	 */
	private String getCalDavLocalVersion(Account account,String type) throws MalformedURLException {
		String sVersion = accountManager.getUserData(account,type);
		if(sVersion==null || "null".equals(sVersion))
			return null;
		else
			return sVersion;
	}
	
	/**
	 * Builds a fingerprint of a depth-1 PROPFIND on the home by joining each response href with
	 * its etag, or with __ when the etag has no value, and then hashing the text with
	 * Utility.getMD5. Example: /c/a/ with etag "1" and /c/b/ without one give the text
	 * /c/a/"1"/c/b/__. Any added, removed or changed member, or a change in response order,
	 * changes the hash. It returns null when no etag had a value or on any error.
	 */
	private String getCalDavServerVersion(String calendarHomePathUri) {
		boolean isVersionNull = true;
		try {
			String feature = "";
			PropFindMethod propFindMethod = executePropFind(
					 calendarHomePathUri,DAV_PROPFIND_XML,DavConstants.DEPTH_1);	
			MultiStatus multiStatusResponse = propFindMethod.getResponseBodyAsMultiStatus();
			MultiStatusResponse[] multiStatus = multiStatusResponse.getResponses();
			for (MultiStatusResponse response: multiStatus){
				feature+=response.getHref();
				Status[] statuses = response.getStatus();
				for (Status status: statuses){
					Log.d("Coremail_Dav", "Status: "+status.getStatusCode());
					DavPropertySet properties = response.getProperties(status.getStatusCode());
					for (DavProperty prop : properties) {
						DavPropertyName propName = prop.getName();
						if(propName.toString().equals(ETAG_PROP_NAME)){
							Log.d("Coremail_Dav", "Found Caldav Home Path:"+prop.getValue());
							if(prop.getValue()==null)
								feature+="__";
							else{
								String sVersion = (String)prop.getValue();
								feature+=sVersion;
								isVersionNull=false;
							}
						}

					}
				}
			}
			if(isVersionNull)
				return null;
			return Utility.getMD5(feature);
		} catch (Exception e) {
			Log.e("Coremail_Dav", "getCalDavServerVersion error: "+e);
		}
		return null;
	}


	/**
	 * GETs the home path, following one Location, and parses the body as XML. It expects the entry
	 * nodes to be the children of the first child of the document's first node. Each child must be
	 * an element carrying a urlPath attribute; a node without it throws, and the whole listing
	 * fails.
	 */
	private List<String> findAllEntriesPaths(String dirPath) {
		Log.d("Coremail_Dav", "Enter findAllEntriesPaths : "+dirPath);
		
		List<String> foundPaths = new ArrayList<String>();
		try {
			GetMethod getMethod = new GetMethod(dirPath);
			httpClient.executeMethod(getMethod);
			Header locationHeader = getMethod.getResponseHeader("location");
			if (locationHeader != null) {
				String redirectUrl = locationHeader.getValue();
				getMethod = new GetMethod(redirectUrl);
				httpClient.executeMethod(getMethod);

			}
			
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// the listing comes from the server, so entity references are not expanded
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document document = db.parse(getMethod.getResponseBodyAsStream());
			Node body = document.getChildNodes().item(0);
			Node node2 = body.getChildNodes().item(0);
		
			NodeList childNodes = node2.getChildNodes();
			for (int i = 0; i < childNodes.getLength(); i++) {
				Node item = childNodes.item(i);
				NamedNodeMap attributes = item.getAttributes();
				String foundPath = attributes.getNamedItem("urlPath").getTextContent();
				Log.d("Coremail_Dav","Found entry path:"+foundPath);
				foundPaths.add(foundPath);
			}
			return foundPaths;
		
		}catch (Exception e) {
			// DavException is thrown here without a throws clause, so it is unchecked and reaches
			// getAllCalendarInfos' callers.
			throw new DavException(e);
		}
	}

	/**
	 * Joins lines without their terminators using the platform default charset, so a stream
	 * holding a, newline, b gives ab; the stream is not closed.
	 */
	public static String inputStream2String(InputStream inputStream)
			throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
		String line;
		StringBuffer buffer = new StringBuffer();
		while ((line = in.readLine()) != null) {
			buffer.append(line);
		}

		return buffer.toString();
	}

	/**
	 * Uses the CALDAV_URI cache, or else finds the DAV home (cached under DAV_URI) and reads
	 * calendar-home-set from it, caching the result. It then probes /.well-known/caldav on the
	 * same scheme, host and port with redirects turned off. If the final probe answers 302, the
	 * result becomes that Location plus the suffix cas; otherwise the cached path is returned.
	 */
	private String getUserCaldavHomePath(Account account) throws IOException {
		String caldavHomePath = accountManager.getUserData(account, CALDAV_URI);
		if(caldavHomePath==null){
			String davHomePath = accountManager.getUserData(account,
					DAV_URI);
			if (davHomePath == null) {
				davHomePath = findDavHomePath(account);
				accountManager.setUserData(account, DAV_URI, davHomePath);
			}
			if(davHomePath!=null){
				caldavHomePath = findHomePathByName(davHomePath,
						"{urn:ietf:params:xml:ns:caldav}calendar-home-set");
				accountManager.setUserData(account, CALDAV_URI, caldavHomePath);
			}

		}
		if(caldavHomePath==null)
		{
			throw new DavException("Could not found caldav home path for "+account.name);
		}
		URL caldavUrl = new URL(caldavHomePath);
		
		// getPort() returns -1 when the URL names no port, so the port part is left out and the
		// probe uses the scheme's default.
		String port = caldavUrl.getPort() == -1 ? "" : (":"+caldavUrl.getPort());
		String wellKnownUrl = caldavUrl.getProtocol()+"://"+caldavUrl.getHost()+port+"/.well-known/caldav";
		GetMethod getMethod = new GetMethod(wellKnownUrl);
		getMethod.setFollowRedirects(false);
		String base64NameandPass = Utility.base64Encode(account.name + ":" +accountManager.getPassword(account));
		// Sends base64 of name:password in a request header named Basic, in addition to the
		// credentials the client holds.
		getMethod.addRequestHeader("Basic", base64NameandPass);
		httpClient.executeMethod(getMethod);
		
		Header locationHeader = getMethod.getResponseHeader("location");
		if (locationHeader != null) {
			
			String redirectUrl = locationHeader.getValue();
			
			URL url1 = new URL(wellKnownUrl);
			URL url2 = new URL(redirectUrl);
			// A Location that switches scheme, such as http to https, is requested once more. A
			// same-scheme redirect keeps the first response, whose 302 status and Location are
			// then used below.
			if(!url1.getProtocol().equals(url2.getProtocol())) {
				getMethod = new GetMethod(redirectUrl);
				getMethod.setFollowRedirects(false);
				getMethod.addRequestHeader("Basic", base64NameandPass);
				httpClient.executeMethod(getMethod);
			}
		}
		
		if (getMethod.getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY) {	
			Header locationHead = getMethod.getResponseHeader("Location");
			String url = locationHead == null ? null : locationHead.getValue();
			caldavHomePath = url + "cas";
		}
		return caldavHomePath;
	}
	


	
	public String findHomePathByName(String davHomePath,String propertyName) throws IOException  {
		PropFindMethod propFind = new PropFindMethod(davHomePath);
		httpClient.executeMethod(propFind);
		Header locationHeader = propFind.getResponseHeader("location");
		if (locationHeader != null) {
			String redirectUrl = locationHeader.getValue();
			propFind = new PropFindMethod(redirectUrl);
			httpClient.executeMethod(propFind);
		}
		MultiStatus multiStatus;
		try {
			multiStatus = propFind.getResponseBodyAsMultiStatus();
		} catch (org.apache.jackrabbit.webdav.DavException e) {
			// Jackrabbit's parse error is replaced by this package's DavException carrying the raw
			// response body.
			throw new DavException("Response from dav-server could not be parsed:"+propFind.getResponseBodyAsString());
		}
		Object propValue = findPropValue(propertyName,multiStatus);
		String s = null;
		if(propValue!=null){
			URI uri = propFind.getURI();
			uri.setPath(propValue.toString());
			s=uri.toString();
		}
		return s;
	}




	/**
	 * Turns each response whose href contains .ics or .vcf into a map, so the collection's own
	 * entry is dropped. Only properties under a 200 status are read: the target property goes
	 * under val, and getetag goes under etag together with the response href under href. A
	 * matching response with no 200 properties still adds an empty map.
	 */
	private List<Map<String,Object>> findAllPropValues(String targetPropName,MultiStatus multiStatus) {
		List<Map<String,Object>> re=new LinkedList<Map<String, Object>>();
		MultiStatusResponse[] responses = multiStatus.getResponses();
		for (MultiStatusResponse response: responses){
			Map<String,Object> mre=new HashMap<String, Object>();
			// Matching is by substring anywhere in the href, not only at its end.
			if(response.getHref().contains(".ics")||response.getHref().contains(".vcf")){
				Status[] statuses = response.getStatus();
				for (Status status: statuses){
					Log.d("Coremail_Dav", "Status: "+status.getStatusCode());
					if(HttpStatus.SC_OK==status.getStatusCode()){
						DavPropertySet properties = response.getProperties(status.getStatusCode());
						for (DavProperty prop : properties) {
							DavPropertyName propName = prop.getName();
							if(propName.toString().equals(targetPropName)){
								Log.d("Coremail_Dav", "Found prop value:"+prop.getValue());
								if(prop!=null)
								mre.put("val", prop.getValue());
								
							}else if(propName.toString().equals(ETAG_PROP_NAME)){
								Log.d("Coremail_Dav", "Found etag prop value:"+prop.getValue());
								if(prop!=null){
									mre.put("etag", prop.getValue());
									mre.put("href", response.getHref());
								}
								
							}
						}
					}
				}

				re.add(mre);
			}
		}
		return re;
	}
	

	/**
	 * Returns the text of the first property with the given name across all responses and
	 * statuses, including non-200 propstats, or null when none matches.
	 */
	private Object findPropValue(String targetPropName,MultiStatus multiStatus) {
		MultiStatusResponse[] responses = multiStatus.getResponses();
		for (MultiStatusResponse response: responses){
			Status[] statuses = response.getStatus();
			for (Status status: statuses){
				Log.d("Coremail_Dav", "Status: "+status.getStatusCode());
				DavPropertySet properties = response.getProperties(status.getStatusCode());
				for (DavProperty prop : properties) {
					DavPropertyName propName = prop.getName();
					if(propName.toString().equals(targetPropName)){
						Log.d("Coremail_Dav", "Found Caldav Home Path:"+prop.getValue());
						return findText(prop.getValue());
					}
				}
			}
		}
		return null;
	}
	
	

	/**
	 * A DOM node gives its text content when that is not blank. A collection gives the first
	 * non-blank text found by recursing into its elements. A String is returned as is, even when
	 * blank. Anything else gives null. Example: a list holding a whitespace text node and then an
	 * href element containing /cal/ gives /cal/.
	 */
	private String findText(Object node) {
		
		if(Node.class.isInstance(node)){
			String text = ((Node)node).getTextContent();
			if(text!=null && text.trim().length()>0)
				return text;
		}else if(Collection.class.isInstance(node)){
			Collection collection = (Collection) node;
			for(Object obj:collection){
				String s = findText(obj);
				if(s!=null && s.trim().length()>0)
					return s;
			}
		}else if(String.class.isInstance(node)){
			return node.toString();
		}

		return null;
	}

	/**
	 * GETs the stored well-known URL with redirects turned off, follows a cross-scheme Location
	 * once, and takes the Location of a final 302 as the DAV home. Any other final status gives
	 * null, and the callers then cache that null under DAV_URI.
	 */
	public String findDavHomePath(Account account) throws IOException {
		String davHomePath = null;
		// 获取well-known URI
		String davWellKnownHost = accountManager.getUserData(account,DAV_WELL_KNOWN_URI);

		GetMethod getMethod = new GetMethod(davWellKnownHost);
		getMethod.setFollowRedirects(false);
		httpClient.executeMethod(getMethod);
		
		Header locationHeader = getMethod.getResponseHeader("location");
		if (locationHeader != null) {
			String redirectUrl = locationHeader.getValue();
			
			URL url1 = new URL(davWellKnownHost);
			URL url2 = new URL(redirectUrl);
			if(!url1.getProtocol().equals(url2.getProtocol())) {
				getMethod = new GetMethod(redirectUrl);
				getMethod.setFollowRedirects(false);
				
				httpClient.executeMethod(getMethod);
			}
		}
		
		if (getMethod.getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY) {					
			Header locationHead = getMethod.getResponseHeader("Location");
			davHomePath = (locationHead == null ? null : locationHead.getValue());
		}
		return davHomePath;
	}


 
	
	/**
	 * Resolves the CardDAV home, sends the addressbook-query REPORT at depth 1, and parses each
	 * returned address-data into a VCard keyed by its href, one single-entry map per card. A card
	 * that fails to parse, including one with no val entry, is logged and skipped. Any other
	 * failure is wrapped in DavException.
	 */
	@Override
	public List<Map<String, VCard>> pullAllCards() throws IOException {
		List<Map<String, VCard>> allVCards = new LinkedList<Map<String, VCard>>();
		try {
			String cardDavHomePath = getCardDavHomePath();
			Log.d("Coremail_Dav", "Found carddav home path:"+cardDavHomePath);
			ReportMethod method = executeReport(
					cardDavHomePath,CARDAV_REPORT_XML,DavConstants.DEPTH_1);
			List<Map<String,Object>> allCardStrs = findPropValuesFromResult(method,CARDDAV_DATA_PROP_NAME);
			for(Map<String,Object> obj:allCardStrs){
				try {
					Map<String, VCard> mCard = new HashMap<String, VCard>();
					mCard.put((String)obj.get("href"), buildVCard(obj.get("val").toString()));
					allVCards.add(mCard);
				} catch (Exception e) {
					Log.w("Coremail_Dav", "Exception occurred when building VCard:"+obj, e);
				}
			}
			return allVCards;
		} catch (Exception e) {
			throw new DavException(e);
		}
	}

	/**
	 * Sends the caller's REPORT body to the CardDAV home and returns the raw maps with val, etag
	 * and href. Any failure, including home discovery, gives the empty list.
	 */
	@Override
	public List<Map<String,Object>> pullChangeCards(String requestXML) throws IOException {
		List<Map<String,Object>> propValues = new ArrayList<Map<String,Object>>();
		try {
			String cardDavHomePath = getCardDavHomePath();
			Log.d("Coremail_Dav", "pullChangeCards : Found carddav home path: "+cardDavHomePath);
			ReportMethod method = executeReport(cardDavHomePath,requestXML,DavConstants.DEPTH_1);
			propValues = findPropValuesFromResult(method,CARDDAV_DATA_PROP_NAME);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return propValues;
	}


	/**
	 * GETs one card, following one Location, and parses the body only when the final status is
	 * 200; any other status gives null.
	 */
	private VCard getVCard(String path) throws IOException,
			VCardParseException {
		GetMethod getMethod = new GetMethod(path);
		httpClient.executeMethod(getMethod);
		
		Header locationHeader = getMethod.getResponseHeader("location");
		if(locationHeader != null){
			String redirectUrl = locationHeader.getValue();
			getMethod = new GetMethod(redirectUrl);
			httpClient.executeMethod(getMethod);
		}
		if (getMethod.getStatusCode() == HttpStatus.SC_OK) {
			return buildVCard(getMethod.getResponseBodyAsString());
		}
		return null;
	}

	private VCard buildVCard(String cardStr) throws IOException,
			VCardParseException {
		VCardEngine vCardEngine = getvCardEngine();
		Log.d("Coremail_Dav", "Got vcf:\n"+cardStr);
		return vCardEngine.parse(cardStr);
	}

	/**
	 * Each call builds a new engine set to RFC 2426 compatibility with UTF-8 forced, and stores it
	 * in the field.
	 */
	private VCardEngine getvCardEngine() {
		vCardEngine = new VCardEngine();
		vCardEngine.setCompatibilityMode(CompatibilityMode.RFC2426);
		vCardEngine.setForcedCharset("utf-8");
		return vCardEngine;
	}

	/**
	 * Mirrors getUserCaldavHomePath for contacts: it reads the cache, or discovers through
	 * addressbook-home-set. It then probes /.well-known/carddav, and a final 302 gives that
	 * Location plus abs/default. The probe is sent on every call, so every contact operation costs
	 * at least one extra GET.
	 */
	private String getCardDavHomePath() throws IOException {
		String cardDavHomePath = accountManager.getUserData(account,
				CARDDAV_URI);
		if (cardDavHomePath == null) {
			String davHomePath = accountManager.getUserData(account,
					DAV_URI);
			if (davHomePath == null) {
				davHomePath = findDavHomePath(account);
				accountManager.setUserData(account, DAV_URI, davHomePath);
			}
			if(davHomePath!=null){
				cardDavHomePath = findHomePathByName(davHomePath,
						"{urn:ietf:params:xml:ns:carddav}addressbook-home-set");
				accountManager.setUserData(account, CARDDAV_URI, cardDavHomePath);
			}

		}
		if(cardDavHomePath==null)
		{
			throw new DavException("Could not find Carddav home path for "+account.name);
		}
		URL carddavUrl = new URL(cardDavHomePath);
		
		String port = carddavUrl.getPort() == -1 ? "" : (":"+carddavUrl.getPort());
		String wellKnownUrl = carddavUrl.getProtocol()+"://"+carddavUrl.getHost()+port+"/.well-known/carddav";
		GetMethod getMethod = new GetMethod(wellKnownUrl);
		getMethod.setFollowRedirects(false);
		String base64NameandPass = Utility.base64Encode(account.name + ":" +accountManager.getPassword(account));
		getMethod.addRequestHeader("Basic", base64NameandPass);
		httpClient.executeMethod(getMethod);
		
		Header locationHeader = getMethod.getResponseHeader("location");
		if (locationHeader != null) {
			
			String redirectUrl = locationHeader.getValue();
			
			URL url1 = new URL(wellKnownUrl);
			URL url2 = new URL(redirectUrl);
			if(!url1.getProtocol().equals(url2.getProtocol())) {
				getMethod = new GetMethod(redirectUrl);
				getMethod.setFollowRedirects(false);
				getMethod.addRequestHeader("Basic", base64NameandPass);
				httpClient.executeMethod(getMethod);
			}
		}
		
		if (getMethod.getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY) {					
			Header locationHead = getMethod.getResponseHeader("Location");
			String url = locationHead == null ? null : locationHead.getValue();
			cardDavHomePath = url + "abs/default";
		}
		Log.d("Coremail_Dav", "Got carddav home path:"+cardDavHomePath);
		return cardDavHomePath;
	}


	
	/**
	 * Sends the caller's REPORT body to the calendar's URL at depth 1 and returns per-event maps
	 * with val, etag and href. Failures surface as the unchecked DavException.
	 */
	@Override
	public List<Map<String,Object>> getChangeEvents(CalendarInfo calendarInfo,String requestXML) {
		List<Map<String,Object>> propValues;
		try {
			Log.d("Coremail_Dav", "Report: "+calendarInfo.getPath());
			ReportMethod method = executeReport(
					calendarInfo.getPath(),requestXML,DavConstants.DEPTH_1);
			propValues = findPropValuesFromResult(method,CALENDAR_DATA_PROP_NAME);
		} catch (Exception e) {
			throw new DavException(e);
		}
		return propValues;
	}
	/**
	 * Like getChangeEvents but with the fixed all-VEVENT query, so it returns every event in the
	 * collection.
	 */
	@Override
	public List<Map<String, Object>> getAllEvents(String calendarHomePathUri) {
		List<Map<String, Object>> propValues;
		try {
			Log.d("Coremail_Dav", "Report: "+calendarHomePathUri);
			ReportMethod method = executeReport(
			 calendarHomePathUri,CALDAV_REQUEST_XML,DavConstants.DEPTH_1);
			propValues = findPropValuesFromResult(method,CALENDAR_DATA_PROP_NAME);
		} catch (Exception e) {
			throw new DavException(e);
		}
		return propValues;
	}
	

	private List<Map<String,Object>> findPropValuesFromResult(ReportMethod method,String propName)
			throws IOException, org.apache.jackrabbit.webdav.DavException {
		MultiStatus multiStatus = method.getResponseBodyAsMultiStatus();
		return findAllPropValues(propName, multiStatus);
	}
	
	/**
	 * Returns the first matching property text from a PROPFIND response; findText always yields a
	 * String or null, so the cast holds.
	 */
	private String findPropValuesFromResult(PropFindMethod propFindMethod,String propName)
			throws IOException, org.apache.jackrabbit.webdav.DavException {
		MultiStatus multiStatus = propFindMethod.getResponseBodyAsMultiStatus();
	
		return (String)findPropValue(propName, multiStatus);
	}
	
	private List<Map<String,Object>> findEtagPropValues(PropFindMethod propFindMethod,String propName)
			throws IOException, org.apache.jackrabbit.webdav.DavException {
		MultiStatus multiStatus = propFindMethod.getResponseBodyAsMultiStatus();
		return findAllPropValues(propName, multiStatus);
	}
	
	/**
	 * Builds a REPORT whose ReportInfo carries the depth, then sets the parsed reportXml as its
	 * request body. On a Location header the body is parsed again for the new method, and that
	 * response is returned without following further. getBytes uses the platform charset, which
	 * matches the ASCII-only bodies defined above.
	 */
	private ReportMethod executeReport(String calendarHomePathUri,String reportXml,int depth)
			throws IOException, SAXException, ParserConfigurationException {
		ReportMethod method = new ReportMethod(calendarHomePathUri,new ReportInfo(ReportType.EXPAND_PROPERTY,depth));
		method.setRequestBody(javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
				new ByteArrayInputStream(reportXml.getBytes())));
		
		httpClient.executeMethod(method);
		
		Header locationHeader = method.getResponseHeader("location");
		if(locationHeader != null){
			String redirectUrl = locationHeader.getValue();
			method = new ReportMethod(redirectUrl,new ReportInfo(ReportType.EXPAND_PROPERTY,depth));
			method.setRequestBody(javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
					new ByteArrayInputStream(reportXml.getBytes())));
			
			httpClient.executeMethod(method);
		}
		
		return method;
	}
	
	/**
	 * Shared across calls and set only after a DELETE returns, so after an IOException it still
	 * holds the status of an earlier call.
	 */
	private int deletestatusCode;
	
	/**
	 * Success covers 204, 200 and 404, so deleting a resource that is already gone counts as done;
	 * any other status or exception gives false.
	 */
	@Override
	public boolean deleteEvent(String uri) {
		boolean result = false;
		
		
		try {

			DeleteMethod method = executeDelete(uri);
			deletestatusCode = method.getStatusLine().getStatusCode();

			switch(deletestatusCode) {
			case HttpStatus.SC_NO_CONTENT:
			case HttpStatus.SC_OK:
			case HttpStatus.SC_NOT_FOUND:
				result = true;
				break;
				
			}
		} catch (IOException e) {
			if (deletestatusCode == HttpStatus.SC_NOT_FOUND)
				result = true;
			else
				e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Sends a PROPFIND at the given depth with the parsed reportXml as its body, following one
	 * Location header the same way executeReport does.
	 */
	private PropFindMethod executePropFind(String calendarHomePathUri,String reportXml,int depth)
			throws IOException, SAXException, ParserConfigurationException {
		PropFindMethod method = new PropFindMethod(calendarHomePathUri,DavConstants.PROPFIND_ALL_PROP_INCLUDE,depth);
		method.setRequestBody(javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
				new ByteArrayInputStream(reportXml.getBytes())));
		
		httpClient.executeMethod(method);
		
		Header locationHeader = method.getResponseHeader("location");
		if(locationHeader != null){
			String redirectUrl = locationHeader.getValue();
			method = new PropFindMethod(redirectUrl,DavConstants.PROPFIND_ALL_PROP_INCLUDE,depth);
			method.setRequestBody(javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
					new ByteArrayInputStream(reportXml.getBytes())));
			
			httpClient.executeMethod(method);
		}
		
		return method;
	}
	
	/**
	 * Sends DELETE and reissues it once to a Location, and the caller reads the status of the last
	 * request sent.
	 */
	private DeleteMethod executeDelete(String uri)
	throws IOException, SAXException, ParserConfigurationException {
		DeleteMethod method = new DeleteMethod(uri);
		
		httpClient.executeMethod(method);
		
		Header locationHeader = method.getResponseHeader("location");
		if(locationHeader != null){
			String redirectUrl = locationHeader.getValue();
			method = new DeleteMethod(redirectUrl);
			
			httpClient.executeMethod(method);
		}
		
		return method;
		}
	

	/**
	 * PUTs the data as application/xml in UTF-8, following one Location. Any ETag the server
	 * returns is appended to the caller's list. Only 201 Created counts as success, so a PUT that
	 * overwrites an existing resource and gets 200 or 204 returns false.
	 */
	@Override
	public boolean createEvent(String uri, String data, List<String> etag) {
		boolean result = false;
		try {
			PutMethod method = new PutMethod(uri);
			Log.d("Coremail_Dav", "createEvent : "+data);
			method.setRequestEntity(new StringRequestEntity(data, "application/xml;charset=\"" + "UTF-8" + "\"", "UTF-8"));
			httpClient.executeMethod(method);
			
			Header locationHeader = method.getResponseHeader("location");
			if(locationHeader != null){
				String redirectUrl = locationHeader.getValue();
				method = new PutMethod(redirectUrl);
				method.setRequestEntity(new StringRequestEntity(data, "application/xml;charset=\"" + "UTF-8" + "\"", "UTF-8"));
				httpClient.executeMethod(method);
			}
			
			// The caller's list receives the etag even when the status is later judged a failure.
			Header header = method.getResponseHeader("ETag");
			if (header != null)
				etag.add(header.getValue());
			
			int statusCode = method.getStatusLine().getStatusCode();
			switch(statusCode) {
			case HttpStatus.SC_CREATED:
				result = true;
				break;				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Same PUT as createEvent, but 200, 201 and 204 all count as success. A 412, like any other
	 * status or exception, gives false.
	 */
	@Override
	public boolean updateEvent(String uri, String data, List<String> etag) {
		boolean result = false;
		try {
			PutMethod method = new PutMethod(uri);
			Log.d("Coremail_Dav", "updateEvent : "+data);
			method.setRequestEntity(new StringRequestEntity(data, "application/xml;charset=\"" + "UTF-8" + "\"", "UTF-8"));
			httpClient.executeMethod(method);
			
			Header locationHeader = method.getResponseHeader("location");
			if(locationHeader != null){
				String redirectUrl = locationHeader.getValue();
				method = new PutMethod(redirectUrl);
				method.setRequestEntity(new StringRequestEntity(data, "application/xml;charset=\"" + "UTF-8" + "\"", "UTF-8"));
				httpClient.executeMethod(method);
			}
			Header header = method.getResponseHeader("ETag");
			if (header != null)
				etag.add(header.getValue());
			
			int statusCode = method.getStatusLine().getStatusCode();
			switch(statusCode) {
			case HttpStatus.SC_OK:
			case HttpStatus.SC_CREATED:
			case HttpStatus.SC_NO_CONTENT:
				result = true;
				break;
			case HttpStatus.SC_PRECONDITION_FAILED:
				result = false;
				break;				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

}
