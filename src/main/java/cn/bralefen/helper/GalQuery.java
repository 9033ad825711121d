/*
 * Wraps the mail server's web API for login, reading and composing mail, attachment and avatar
 * transfer, push registration and directory lookups. Each public call first looks up the session
 * id that coremailLogin stored for the same host, port and user, then builds an XML body and posts
 * it through postRequest or postFile with the stored cookie and user agent, and accepts the JSON
 * reply only when its "code" equals S_OK. Only login fills the session map, so the other calls
 * return null or false until a login for the same triple has succeeded. Cookies set by responses
 * are captured per key through CoremailCookieHandler and sent again on later requests. Auto-match
 * results fill a second static map from row index to directory id, which coremailOabGet reads to
 * build a contacts cursor from GalContactRow and GalProjection.
 */
package cn.bralefen.helper;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import cn.bralefen.app.CoremailApp;
import cn.bralefen.app.helper.Constants;
import cn.bralefen.app.helper.Utility;
import cn.bralefen.app.mail.AttachmentInfo;
import cn.bralefen.app.mail.ComposeInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances hold only a lock and the verify flag. Session ids and contact id mappings are static,
 * so every instance sees what any login or auto-match stored.
 */
public class GalQuery {

    /**
     * Written into the ACCOUNT_TYPE column of every contact row built by GalContactRow.
     */
    public static final String COREMAIL_ACCOUNT_MANAGER_TYPE = "cn.bralefen";

    /**
     * Maps the getSidHashKey value to the sid returned by user:login. coremailLogin is the only
     * writer; every request method reads it under mLock and gives up with null when no entry
     * exists.
     */
    private static HashMap<String, String> mSidMap = new HashMap<String, String>();
    /**
     * Maps the user name joined with a result index to the directory id from an auto-match reply.
     * coremailAutoMatch writes it and coremailOabGet reads it, passing contactId as the index;
     * user "a" and index 2 give the key "a2".
     */
    private static HashMap<String, String> mID2CoremailIDMap = new HashMap<String, String>();
    /**
     * Every reply's "code" field is compared against this, ignoring case, so "s_ok" also counts as
     * success.
     */
    public static final String S_OK = "S_OK";

    /**
     * Installed on HTTPS connections only while doNotVerify is set. Each check is handed straight
     * to the platform's default hostname verifier, so the decision is the same as when no verifier
     * is set.
     */
    static final HostnameVerifier VERIFY_HOST = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    /**
     * Set only by trustSSL and read by setHostnameVerifier for every connection this instance
     * opens afterwards.
     */
    private boolean doNotVerify = false;
    /**
     * Held around each read of the session or id map and around the writes in coremailLogin and
     * coremailAutoMatch.
     */
    private Lock mLock = new ReentrantLock();

    private static String getSidHashKey(String host, int nPort, String user){

    	return host + nPort + user;
    	
    }
    /**
     * Posts the password to user:login and, on S_OK, stores var.sid under the host, port and user
     * key, replacing any earlier sid. Returns true only in that case; a null host, any other code
     * or any exception gives false.
     */
    public boolean coremailLogin(String host, int nPort, String user, String passwd) {
    	boolean success = false;

        if(host == null) {
            return false;
        } else {
            try {
                // The password goes into a CDATA section, so markup characters in it need no
                // escaping.
                String strBody = "<?xml version=\"1.0\"?><object><string name=\"password\"><![CDATA[" + passwd + "]]></string><boolean name=\"forceCookieCheck\">true</boolean></object>";
                // host must already carry the scheme, because the URL is built as host, colon,
                // port and path; a bare host name fails to parse and ends in the
                // MalformedURLException branch, returning false.
                URL url = new URL(host + ":" + nPort + "/coremail/s?func=user:login&uid=" + URLEncoder.encode(user, "UTF-8"));

                // The cookie key matches the sid key, so cookies set by the login response are
                // stored where later calls for the same account look for them.
                String result = postRequest(url,strBody,getSidHashKey(host, nPort, user));
                JSONObject jObject = new JSONObject(result);
                String strCode = jObject.getString("code");
                // A reply without "code" or without var.sid throws a JSONException, which the
                // generic catch turns into false.
                if(strCode.equalsIgnoreCase(S_OK)) {
                    String var = jObject.getJSONObject("var").getString("sid");
                    // The old entry is removed and the new sid put under the lock, so other calls
                    // on this instance read either the old sid or the new one.
                    mLock.lock();
                    mSidMap.remove(getSidHashKey(host, nPort, user));
                    mSidMap.put(getSidHashKey(host, nPort, user), var);
                    mLock.unlock();
                    return true;
                }
                return success;
            } catch(MalformedURLException e) {
                Log.e("Coremail", "GAL MalformedURLException in CoremailLogin", e);
            } catch(IOException e) {
                Log.e("Coremail", "GAL IOException in CoremailLogin", e);
            } catch(Exception e) {
                Log.e("Coremail", "GAL Exception in CoremailLogin", e);
            }
            return false;
        } 
    }

    /**
     * Asks mbox:compose to save the draft whose id composeInfo holds, ignoring the reply. Then it
     * copies the stored session cookie into the WebView cookie store, so pages under /coremail/s
     * shown in a WebView share the same session.
     */
    public void composeSave(String host, int nPort, String user, ComposeInfo composeInfo) {
        try {
            mLock.lock();
            String cookieManagerKey = getSidHashKey(host, nPort, user);
            String sid = mSidMap.get(cookieManagerKey);
            mLock.unlock();

            String strBody = "<?xml version=\"1.0\"?><object><string name=\"id\">"+ composeInfo.getId() + "</string><string name=\"action\">save</string></object>";
            // On Android the default charset is UTF-8, so turning the string into bytes and
            // decoding them as UTF-8 gives back an equal string. The same step recurs in the other
            // calls.
            String strUTF8Body = new String(strBody.getBytes(), "UTF-8");
            URL url = new URL(host + ":" + nPort + "/coremail/s?func=mbox:compose&sid=" + sid);
            postRequest(url, strUTF8Body, cookieManagerKey);

            // The cookie is copied only after the post, so any cookie that postRequest captured
            // from this reply is included.
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            String cookie = CoremailCookieHandler.getInstance().getCookie(cookieManagerKey);
            cookieManager.setCookie(host + ":" + nPort + "/coremail/s", cookie);
            CookieSyncManager.getInstance().sync();
        } catch(MalformedURLException e) {
            Log.e("Coremail", "GAL MalformedURLException in mbox:readMessage", e);
        } catch(IOException e) {
            Log.e("Coremail", "GAL IOException in mbox:readMessage", e);
        } catch(Exception e) {
            Log.e("Coremail", "GAL Exception in mbox:readMessage", e);
        }
    }

    /**
     * Requests one message by id from mbox:readMessage, asking for html, text and attachment
     * attributes, with supportSMIME set from smimeDecrypt. Returns the reply's var object on S_OK
     * and null otherwise, including when no session exists or the request fails.
     */
    public Object coremailReadMessage(String host, int nPort, String user, String mid, boolean smimeDecrypt) {
        try {
            mLock.lock();
            String cookieManagerKey = getSidHashKey(host, nPort, user);
            String sid = mSidMap.get(cookieManagerKey);
            mLock.unlock();
            // Without a sid from an earlier login, no request is sent.
            if(sid == null) {
                return null;
            }

            String strBody = "<?xml version=\"1.0\"?><object><string name=\"id\">"
                + mid
                + "</string><string name=\"mode\">html</string><array name=\"attrIds\"><string>html</string><string>text</string><string>attachments</string></array><boolean name=\"supportSMIME\">"
                + Boolean.toString(smimeDecrypt) +"</boolean></object>";
            String strUTF8Body = new String(strBody.getBytes(), "UTF-8");
            URL url = new URL(host + ":" + nPort + "/coremail/s?func=mbox:readMessage&sid=" + sid);
            String result = postRequest(url, strUTF8Body, cookieManagerKey);

            // CookieSyncManager.getInstance can only be used after createInstance, which is called
            // here with the application context before the cookie is copied into the WebView
            // store.
            CookieSyncManager.createInstance(CoremailApp.getApp());
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            String cookie = CoremailCookieHandler.getInstance().getCookie(cookieManagerKey);
            cookieManager.setCookie(host + ":" + nPort + "/coremail/s", cookie);
            CookieSyncManager.getInstance().sync();

            Log.d("GAL", "Got mbox:readMessage result:" + result);
            JSONObject jObject = new JSONObject(result);
            String strCode = jObject.getString("code");
            if(strCode.equalsIgnoreCase(S_OK)) {
                // optJSONObject gives null when var is missing or not an object, so callers can
                // get null even though the code was S_OK.
                return jObject.optJSONObject("var");
            } else {
                return null;
            }
        } catch(MalformedURLException e) {
            Log.e("Coremail", "GAL MalformedURLException in mbox:readMessage", e);
        } catch(IOException e) {
            Log.e("Coremail", "GAL IOException in mbox:readMessage", e);
        } catch(Exception e) {
            Log.e("Coremail", "GAL Exception in mbox:readMessage", e);
        }
        return null;
    }

    /**
     * Checks an S/MIME key password with the server. Returns "Success" on S_OK, "fail" on
     * FA_UNAUTHORIZED, and null for any other code, a missing session or an exception, so callers
     * must tell the three outcomes apart.
     */
    public String coremailAuthenticateSmimeKeyPass(String host, int nPort, String user, String password) {
        try {
            mLock.lock();
            String cookieManagerKey = getSidHashKey(host, nPort, user);
            String sid = mSidMap.get(cookieManagerKey);
            mLock.unlock();
            if(sid == null) {
                return null;
            }
            // htmlEncode escapes markup characters because the password goes straight into an XML
            // element. String.valueOf turns a null password into the text "null".
            String strBody = "<?xml version=\"1.0\"?><object><string name=\"smimeKeyPass\">"
                + TextUtils.htmlEncode(String.valueOf(password))
                + "</string></object>";
            String strUTF8Body = new String(strBody.getBytes(), "UTF-8");
            URL url = new URL(host + ":" + nPort + "/coremail/s?func=user:authenticateSmimeKeyPass&sid=" + sid);
            String result = postRequest(url, strUTF8Body, cookieManagerKey);
            Log.d("GAL", "Got user:authenticateSmimeKeyPass result:" + result);
            JSONObject jObject = new JSONObject(result);
            String strCode = jObject.getString("code");
            if(strCode.equalsIgnoreCase(S_OK))
                return "Success";
            else if (strCode.equalsIgnoreCase("FA_UNAUTHORIZED")) {
                return "fail";
            } else {
                return null;
            }
        } catch(MalformedURLException e) {
            Log.e("Coremail", "GAL MalformedURLException in user:authenticateSmimeKeyPass", e);
        } catch(IOException e) {
            Log.e("Coremail", "GAL IOException in user:authenticateSmimeKeyPass", e);
        } catch(Exception e) {
            Log.e("Coremail", "GAL Exception in user:authenticateSmimeKeyPass", e);
        }
        return null;
    }

    /**
     * Opens a new compose session with action "continue" and returns the server's var string as
     * the compose id. Callers pass this id to the attachment upload calls; null means no session,
     * a non-OK code or a failure.
     */
    public String coremailGenerateComposeId(String host, int nPort, String user) {
        try {
            mLock.lock();
            String cookieManagerKey = getSidHashKey(host, nPort, user);
            String sid = mSidMap.get(cookieManagerKey);
            mLock.unlock();
            if(sid == null) {
                return null;
            }
            String strBody = "<?xml version=\"1.0\"?><object><string name=\"action\">continue</string></object>";
            String strUTF8Body = new String(strBody.getBytes(), "UTF-8");
            URL url = new URL(host + ":" + nPort + "/coremail/s?func=mbox:compose&sid=" + sid);
            String result = postRequest(url, strUTF8Body, cookieManagerKey);
            Log.d("GAL", "Got mbox:compose result:" + result);
            JSONObject jObject = new JSONObject(result);
            String strCode = jObject.getString("code");
            if(strCode.equalsIgnoreCase(S_OK)) {
                mLock.lock();
                String strComposeId;
                try {
                    // getString also converts a numeric var into its text form.
                    strComposeId = jObject.getString("var");
                } finally {
                    mLock.unlock();
                }
                return strComposeId;
            } else {
                return null;
            }
        } catch(MalformedURLException e) {
            Log.e("Coremail", "GAL MalformedURLException in mbox:compose", e);
        } catch(IOException e) {
            Log.e("Coremail", "GAL IOException in mbox:compose", e);
        } catch(Exception e) {
            Log.e("Coremail", "GAL Exception in mbox:compose", e);
        }
        return null;
    }

    /**
     * Posts the XML that composeInfo builds for the given S/MIME password to mbox:replyMessage.
     * Returns true on S_OK after copying the returned id and content into composeInfo, false for
     * any other code, and null when no session exists or an exception occurs.
     */
    public Boolean composeAction(String host, int nPort, String user, ComposeInfo composeInfo, String smimePassword) {
        try {
            mLock.lock();
            String cookieManagerKey = getSidHashKey(host, nPort, user);
            String sid = mSidMap.get(cookieManagerKey);
            mLock.unlock();
            if(sid == null) {
                return null;
            }
            String strBody = composeInfo.buildComposeActionXML(smimePassword);
            String strUTF8Body = new String(strBody.getBytes(), "UTF-8");
            URL url = new URL(host + ":" + nPort + "/coremail/s?func=mbox:replyMessage&sid=" + sid);
            String result = postRequest(url, strUTF8Body, cookieManagerKey);
            Log.d("GAL", "Got mbox:replyMessage result:" + result);
            JSONObject jObject = new JSONObject(result);
            String strCode = jObject.getString("code");
            if(strCode.equalsIgnoreCase(S_OK)) {
                mLock.lock();
                try {
                    // optString gives an empty string for a missing key, so the length test keeps
                    // the existing id when the reply carries none. A reply whose var is not an
                    // object throws here and the method returns null.
                    String id = jObject.optJSONObject("var").optString("id");
                    if (id != null && id.length() > 0) {
                    	composeInfo.setId(id);
                    } 
                    String originContent = jObject.optJSONObject("var").optString("content");
                    if (originContent != null && originContent.length() > 0) {
                    	// The original content is kept on composeInfo only when the server returns
                    	// a non-empty one.
                    	composeInfo.setOriginContent(originContent);
                    }
                } finally {
                    mLock.unlock();
                }
                return true;
            } else {
                return false;
            }
        } catch(MalformedURLException e) {
            Log.e("Coremail", "GAL MalformedURLException in mbox:replyMessage", e);
        } catch(IOException e) {
            Log.e("Coremail", "GAL IOException in mbox:replyMessage", e);
        } catch(Exception e) {
            Log.e("Coremail", "GAL Exception in mbox:replyMessage", e);
        }
        return null;
    }

    /*
     * Return Object:
     * String: the attachment id returned by the server.
     * false: the server rejected the upload.
     * true: the file is missing or empty and is skipped.
     * null: no session or an exception occurred.
     */
    public Object coremailUploadAttchmentPrepare(String host, int nPort, String user, String composeId, AttachmentInfo attachmentInfo) {
        try {
        	// The URI is resolved through its MediaStore DATA column. A missing or zero-length
        	// file sets the skip flag and returns true, and coremailUploadAttachmentData then
        	// returns true for that attachment without uploading anything.
        	File file = getFileFromUri(attachmentInfo.getUri());
        	if (file == null || file.length() == 0) {
            	attachmentInfo.setSkin(true);
            	return true;
            } else {
            	mLock.lock();
                String cookieManagerKey = getSidHashKey(host, nPort, user);
                String sid = mSidMap.get(cookieManagerKey);
                mLock.unlock();
                // The skip check runs before the session check, so an empty attachment reports
                // true even with no session.
                if(sid == null) {
                    return null;
                }
                // The size comes from attachmentInfo.getSize, not from the file on disk. The
                // display name is escaped for XML while composeId is inserted as given, and
                // attachmentId is sent as -1.
                String strBody = "<?xml version=\"1.0\"?><object><string name=\"composeId\">"+ composeId + "</string>"
                    + "<int name=\"attachmentId\">-1</int>"
                    + "<string name=\"fileName\">" + TextUtils.htmlEncode(String.valueOf(attachmentInfo.getDisplayname())) + "</string>"
                    + "<int name=\"size\">" + attachmentInfo.getSize() + "</int>"
                    + "</object>";
                String strUTF8Body = new String(strBody.getBytes(), "UTF-8");
                URL url = new URL(host + ":" + nPort + "/coremail/s?func=upload:prepare&sid=" + sid);
                String result = postRequest(url, strUTF8Body, cookieManagerKey);
                Log.d("GAL", "Got upload:prepare result:" + result);
                JSONObject jObject = new JSONObject(result);
                String strCode = jObject.getString("code");
                if(strCode.equalsIgnoreCase(S_OK)) {
                    mLock.lock();
                    String strAttachmentId;
                    try {
                        // The returned id is what the caller sets on the attachment, and
                        // coremailUploadAttachmentData later puts it into the directData URL.
                        strAttachmentId = jObject.getJSONObject("var").getString("attachmentId");
                    } finally {
                        mLock.unlock();
                    }
                    return strAttachmentId;
                } else {
                    // A non-OK code yields Boolean false rather than null, which the Object return
                    // type allows.
                    return false;
                }
            }
        } catch(MalformedURLException e) {
            Log.e("Coremail", "GAL MalformedURLException in upload:prepare", e);
        } catch(IOException e) {
            Log.e("Coremail", "GAL IOException in upload:prepare", e);
        } catch(Exception e) {
            Log.e("Coremail", "GAL Exception in upload:prepare", e);
        }
        return null;
    }

    /**
     * Sends an attachment's bytes to upload:directData for the compose id and the attachment id
     * from the prepare step. Returns true for skipped attachments and on S_OK, false for other
     * codes, and null when no session exists or an exception occurs.
     */
    public Boolean coremailUploadAttachmentData(String host, int nPort, String user,  String composeId, AttachmentInfo attachmentInfo) {
        try {
            // The skip flag is set by the prepare step for empty or missing files, or below when
            // the file cannot be found.
            if(attachmentInfo.isSkin()) {
            	return true;
            }
            
        	mLock.lock();
        	String cookieManagerKey = getSidHashKey(host, nPort, user);
            String sid = mSidMap.get(cookieManagerKey);
            mLock.unlock();
            if(sid == null) {
                return null;
            }

            // Compose and attachment ids travel as query parameters, since the body is the
            // multipart file upload.
            String strUrl =  host + ":" + nPort + "/coremail/s?func=upload:directData&sid=" + sid +"&composeId="+ composeId + "&attachmentId=" + attachmentInfo.getId();
            
            String response = null;
            boolean fileNotFound = false;
            try {
            	// The file is looked up again from its URI here, so a file that vanished after the
            	// prepare step can surface as FileNotFoundException.
            	response = postFile(getFileFromUri(attachmentInfo.getUri()), strUrl, cookieManagerKey);
            } catch (FileNotFoundException e) {
            	fileNotFound = true;
            }
            // A missing file is treated like an empty one: it is flagged as skipped and reported
            // as success so the rest of the send can go on.
            if (fileNotFound) {
            	attachmentInfo.setSkin(true);
            	return true;
            }
            
            // When postFile returns null because the reply had no body, the JSONObject constructor
            // throws and the catch makes the result null.
            JSONObject jResult = new JSONObject(response);
            String strCode = jResult.getString("code");
            return strCode.equalsIgnoreCase(S_OK);
        } catch(MalformedURLException e) {
            Log.e("Coremail", "GAL MalformedURLException in upload:directData", e);
        } catch(Exception e) {
            Log.e("Coremail", "GAL Exception in upload:directData", e);
        }
        return null;
    }
    
    /**
     * Queries the content resolver for the MediaStore DATA column and wraps the first row's path
     * in a File. Returns null when the cursor has no rows or the path is null; whether the file
     * exists is not checked. The cursor is closed on both branches.
     */
    private File getFileFromUri(Uri contentUri){
		String[] projection = {MediaStore.Images.Media.DATA};     
		Cursor cursor = CoremailApp.getApp().getContentResolver().query(contentUri, projection, null, null, null); 
		File file = null;
		if (cursor.moveToFirst()) {
			   int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			   String imgPath = cursor.getString(column_index);
			   cursor.close();
			   if(imgPath != null) 
				   file = new File(imgPath);
		} else {
			   cursor.close();
		}
		return file;
	}

    /**
     * Posts the full message XML from composeInfo.buildXmlBody to mbox:compose and returns whether
     * the code was S_OK. The body and the reply are logged at error level on both success and
     * failure; null means no session or an exception.
     */
    public Boolean coremailSendMessage(String host, int nPort, String user, ComposeInfo composeInfo) {
        try {
            mLock.lock();
            String sid = mSidMap.get(getSidHashKey(host, nPort, user));
            mLock.unlock();
            if(sid == null) {
                return null;
            }
            // The key is built again from the same triple, so it equals the one used to find the
            // sid.
            String cookieManagerKey = getSidHashKey(host, nPort, user);
            String strBody = composeInfo.buildXmlBody();
            String strUTF8Body = new String(strBody.getBytes(), "UTF-8");
            URL url = new URL(host + ":" + nPort + "/coremail/s?func=mbox:compose&sid=" + sid);
            String result = postRequest(url, strUTF8Body, cookieManagerKey);
            Log.d("GAL", "Got mbox:compose result:" + result);
            JSONObject jObject = new JSONObject(result);
            String strCode = jObject.getString("code");
    		if (!strCode.equalsIgnoreCase(S_OK)) {
    			Log.e("Coremail", "send message by wmsvr fail, \nbody ="
    					             + strBody + ", \nresult = " + result);
    		} else  {
    			Log.e("Coremail", "send message by wmsvr sucess, \nbody ="
		                             + strBody + ", \nresult = " + result);
    		}

            return strCode.equalsIgnoreCase(S_OK);
        } catch(MalformedURLException e) {
            Log.e("Coremail", "GAL MalformedURLException in mbox:compose", e);
        } catch(IOException e) {
            Log.e("Coremail", "GAL IOException in mbox:compose", e);
        } catch(Exception e) {
            Log.e("Coremail", "GAL Exception in mbox:compose", e);
        }
        return null;
    }

    /**
     * Posts an empty request to androidregister.jsp with the session id, follows at most one
     * redirect, reads and discards the reply, and logs the status. Returns null only when no
     * session exists; every other path, failures included, returns true.
     */
    public Object coremailRegisterPush(String host, int nPort, String user) {
        try {
            mLock.lock();
            String sid = mSidMap.get(getSidHashKey(host, nPort, user));
            mLock.unlock();
            if(sid == null) {
                return null;
            }
            String cookieManagerKey = getSidHashKey(host, nPort, user);
            URL url = new URL(host + ":" + nPort + "/coremail/androidregister.jsp?sid=" + sid);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            setHostnameVerifier(url, conn);

            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/xml");
            conn.setRequestProperty("Accept", "text/x-json");
            wrapConnection(cookieManagerKey, conn);
            conn.connect();
            // Reading the header fields makes the connection send the request and wait for the
            // reply, so cookies are stored before the status is checked.
            saveCookie(cookieManagerKey, conn);
            int statuscode = conn.getResponseCode();
            // Only 301, 302 and 303 are followed, and only once; the second connection is built by
            // hand with the same headers and cookies.
            if (statuscode == HttpURLConnection.HTTP_MOVED_TEMP
                    || statuscode == HttpURLConnection.HTTP_MOVED_PERM
                    || statuscode == HttpURLConnection.HTTP_SEE_OTHER) {
                String location = conn.getHeaderField("Location");
                if (location != null) {
                	// The Location value is resolved against the first URL, so a relative "/next"
                	// keeps the original scheme, host and port.
                	URL urlRedirct = new URL(url, location);
                	conn = (HttpURLConnection) urlRedirct.openConnection();
                    setHostnameVerifier(urlRedirct, conn);
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/xml");
                    conn.setRequestProperty("Accept", "text/x-json");
                    wrapConnection(cookieManagerKey, conn);
                    conn.connect();
                    saveCookie(cookieManagerKey, conn);
                }
            }
            // The reply is read fully and dropped; only the status code is logged afterwards.
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"), 128);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb = sb.append(line).append("\n");
            }
            reader.close();
            Log.i("Coremail", "Update android register for [" + user + "],  result code: " + conn.getResponseCode());
        } catch(MalformedURLException e) {
            Log.e("Coremail", "GAL MalformedURLException in coremailRegisterPush", e);
        } catch(IOException e) {
            Log.e("Coremail", "GAL IOException in coremailRegisterPush", e);
        } catch(Exception e) {
            Log.e("Coremail", "GAL Exception in coremailRegisterPush", e);
        }
        return true;
    }

    /**
     * Looks up directory entries matching filter through oab:autoMatch, with at most limit results
     * and phone matching on. On S_OK it records each result's directory id under user plus its
     * index and returns the whole reply; otherwise null.
     */
    public JSONObject coremailAutoMatch(String host, int nPort, String user, String filter, int limit) {
        try {
            mLock.lock();
            String cookieManagerKey = getSidHashKey(host, nPort, user);
            String sid = mSidMap.get(cookieManagerKey);
            mLock.unlock();
            if(sid == null) {
                return null;
            }

            // The keyword sits in CDATA, so markup characters in the filter need no escaping.
            String strBody = "<?xml version=\"1.0\"?><object><string name=\"keyword\"><![CDATA["
                + filter
                + "]]></string><int name=\"limit\">"
                + limit
                + "</int><array name=\"attrIds\"><string>@id</string></array>"
                + "<boolean name=\"matchPhone\">true</boolean></object>";
            String strUTF8Body = new String(strBody.getBytes(), "UTF-8");
            URL url = new URL(host + ":" + nPort + "/coremail/s?func=oab:autoMatch&sid=" + sid);

            // This call manages its own connection instead of using postRequest, so the body,
            // headers and one redirect are handled inline.
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            setHostnameVerifier(url, conn);
            conn.setDoOutput(true);

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/xml");
            // The length counts bytes, which differs from the character count for non-ASCII
            // keywords; a two-character Chinese keyword adds six bytes in UTF-8, not two.
            conn.setRequestProperty("Content-Length", String.valueOf(strUTF8Body.getBytes().length));
            conn.setRequestProperty("Accept", "text/x-json");

            wrapConnection(cookieManagerKey, conn);
            conn.connect();
            // The body is written after connect and before the headers are read in saveCookie,
            // which sends the request.
            conn.getOutputStream().write(strUTF8Body.getBytes());
            saveCookie(cookieManagerKey, conn);
            int statuscode = conn.getResponseCode();
            if (statuscode == HttpURLConnection.HTTP_MOVED_TEMP
                    || statuscode == HttpURLConnection.HTTP_MOVED_PERM
                    || statuscode == HttpURLConnection.HTTP_SEE_OTHER) {
                String location = conn.getHeaderField("Location");
                if (location != null) {
                	URL urlRedirct = new URL(url, location);
                	conn = (HttpURLConnection) urlRedirct.openConnection();
                    setHostnameVerifier(urlRedirct, conn);
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/xml");
                    conn.setRequestProperty("Accept", "text/x-json");
                    wrapConnection(cookieManagerKey, conn);
                    conn.connect();
                    // The redirected request repeats the same body, but without the Content-Length
                    // header set on the first one.
                    conn.getOutputStream().write(strUTF8Body.getBytes());
                    saveCookie(cookieManagerKey, conn);
                }
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"), 128);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb = sb.append(line).append("\n");
            }
            Log.d("GAL", "Got oab:autoMatch result:" + sb.toString());
            JSONObject jObject = new JSONObject(sb.toString());
            String strCode = jObject.getString("code");
            if(strCode.equalsIgnoreCase(S_OK)) {
                mLock.lock();
                try {
                    JSONArray jResultArray = jObject.getJSONArray("var");
                    // Indexes restart at 0 on every call, so three results write keys user0, user1
                    // and user2 and overwrite those from the previous search; entries at higher
                    // indexes from an earlier, longer result remain.
                    Long nID = 0L;
                    for(int i = 0; i < jResultArray.length(); ++i) {
                        JSONObject jDetail = jResultArray.getJSONObject(i);
                        // The email is the fallback id; when the entry carries "@id", that value
                        // is stored instead. An entry without "email" throws and the method
                        // returns null.
                        String coremailID = jDetail.getString("email");
                        if (jDetail.has("@id")) {
                            coremailID = jDetail.getString("@id");
                        }
                        mID2CoremailIDMap.remove(user + nID);
                        // The index stored here is the contactId that coremailOabGet later passes
                        // back to find this entry.
                        mID2CoremailIDMap.put(user + nID, coremailID);
                        nID++;
                    }
                } finally {
                    mLock.unlock();
                }
                return jObject;
            } else {
                return null;
            }
        } catch(MalformedURLException e) {
            Log.e("Coremail", "GAL MalformedURLException in CoremailAutoMatch", e);
        } catch(IOException e) {
            Log.e("Coremail", "GAL IOException in CoremailAutoMatch", e);
        } catch(Exception e) {
            Log.e("Coremail", "GAL Exception in CoremailAutoMatch", e);
        }
        return null;
    }

    /**
     * Acts only on https URLs while doNotVerify is set, and then installs VERIFY_HOST on the
     * connection. The cast relies on an https URL always opening an HttpsURLConnection.
     */
    private void setHostnameVerifier(URL url, URLConnection conn) {
        if ("https".equals(url.getProtocol().toLowerCase())) {
            if(doNotVerify) {
                HttpsURLConnection https = (HttpsURLConnection) conn;
                https.setHostnameVerifier(VERIFY_HOST);
            }
        }
    }

    /**
     * Fetches the named user attributes through user:getAttrs. A null or empty attrs list falls
     * through to the final null without a request. On S_OK the map holds every requested name,
     * with null for those the reply lacks; attribute names are inserted into the XML as given.
     */
    public Map<String, String> coremailQueryUserAttrs(String host, int nPort, String user, List<String> attrs) {
        try {
            if(attrs != null && attrs.size() > 0) {
                mLock.lock();
                String sid = mSidMap.get(getSidHashKey(host, nPort, user));
                mLock.unlock();
                if(sid == null) {
                    return null;
                }
                String strBody = "<?xml version=\"1.0\"?><object><array name=\"attrIds\">";
                for(String attr: attrs) {
                    // Builds one string element per attribute inside the attrIds array; ["a","b"]
                    // yields <string>a</string><string>b</string>.
                    strBody = strBody + "<string>" + attr + "</string>";
                }
                strBody = strBody + "</array></object>";
                URL url = new URL(host + ":" + nPort + "/coremail/s?func=user:getAttrs&sid=" + sid);
                String result = postRequest(url, strBody, getSidHashKey(host, nPort, user));
                JSONObject jObject = new JSONObject(result);
                String strCode = jObject.getString("code");
                if(strCode.equalsIgnoreCase(S_OK)) {
                    mLock.lock();
                    Map<String, String> attrMap = new HashMap<String, String>();
                    try {
                        JSONObject jResult = jObject.getJSONObject("var");
                        for(String attr: attrs) {
                            // Names the reply lacks are still put with a null value, so callers
                            // can tell a missing attribute from one never asked for.
                            if(jResult.has(attr)) {
                                attrMap.put(attr, jResult.getString(attr));
                            } else {
                                attrMap.put(attr, null);
                            }
                        }
                    } finally {
                        mLock.unlock();
                    }
                    return attrMap;
                } else {
                    return null;
                }
            }
    	} catch(MalformedURLException e) {
            Log.e("Coremail", "GAL MalformedURLException in CoremailAutoMatch", e);
        } catch(IOException e) {
            Log.e("Coremail", "GAL IOException in CoremailAutoMatch", e);
        } catch(Exception e) {
            Log.e("Coremail", "GAL Exception in CoremailAutoMatch", e);
        }
        return null;
    }

    /**
     * Downloads one message part through mbox:getMessageData in download mode and writes it to a
     * new file in the default attachment directory. Returns that file, or null when no session
     * exists or anything fails; a failure during the copy can leave a partly written file behind.
     */
    public File coremailGetAttach(String host, int nPort, String user, String mid, String part, String filename) {
        try {
            mLock.lock();
            String cookieManagerKey = getSidHashKey(host, nPort, user);
            String sid = mSidMap.get(cookieManagerKey);
            mLock.unlock();
            if(sid == null) {
                return null;
            }
            URL url = new URL(host + ":" + nPort + "/coremail/s?func=mbox:getMessageData&sid=" + sid
                              + "&mid=" + mid
                              +"&part=" + part
                              + "&mode=download");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            setHostnameVerifier(url, conn);
            conn.setDoOutput(true);
            conn.setDoInput(true);

            // The first request is a GET with its parameters in the query; a redirect is requested
            // again with POST.
            conn.setRequestMethod("GET");

            wrapConnection(cookieManagerKey, conn);
            conn.connect();
            // Reading headers in saveCookie sends the GET and captures any session cookie before
            // the status check.
            saveCookie(cookieManagerKey, conn);
            int statuscode = conn.getResponseCode();
            if (statuscode == HttpURLConnection.HTTP_MOVED_TEMP
                    || statuscode == HttpURLConnection.HTTP_MOVED_PERM
                    || statuscode == HttpURLConnection.HTTP_SEE_OTHER) {
                String location = conn.getHeaderField("Location");
                if (location != null) {
                	URL urlRedirct = new URL(url, location);
                	conn = (HttpURLConnection) urlRedirct.openConnection();
                    setHostnameVerifier(urlRedirct, conn);
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setRequestMethod("POST");
                    wrapConnection(cookieManagerKey, conn);
                    conn.connect();
                    saveCookie(cookieManagerKey, conn);
                }
            }

            File file = new File(CoremailApp.getAttachmentDefaultPath());
            // Utility.createUniqueFile chooses the target inside the attachment directory from the
            // given filename.
            File ret = Utility.createUniqueFile(file, filename);

            InputStream input = null;
            OutputStream output = null;
            try {
                input = conn.getInputStream();
                output = new FileOutputStream(ret);

                // Copies in 1 KB chunks until read returns -1 at the end of the stream.
                byte[] buffer = new byte[1024];
                int len;
                while((len = input.read(buffer)) != -1) {
                    output.write(buffer, 0, len);
                }
                return ret;
            } catch(Exception e) {
                Log.e("Coremail", "download attchment fail", e);
            } finally {
                // Both streams are closed whether the copy succeeded or not; an exception from
                // close reaches the outer catch and yields null.
                if(input != null)
                    input.close();
                if(output != null)
                    output.close();
            }
        } catch(Exception e) {
            Log.e("Coremail", "GAL Exception in mbox:getMessageData", e);
        }
        return null;
    }


    private boolean attachmentFileExists(File file) {
        return file.exists();
    }

    /**
     * Fetches the account's avatar through user:getHeadImageData and saves it to path. Returns the
     * Integer 304 when unchanged since lastModifyTime, 204 when the server has no image, 1 after
     * saving a decoded image, 0 when the data cannot be decoded, and null when no session exists
     * or on error.
     */
    public Object coremailGetUserAvatar(String host, int nPort, String user, String path, long lastModifyTime) {
        try {
            mLock.lock();
            String cookieManagerKey = getSidHashKey(host, nPort, user);
            String sid = mSidMap.get(cookieManagerKey);
            mLock.unlock();
            if(sid == null) {
                return null;
            }
            URL url = new URL(host + ":" + nPort + "/coremail/s?func=user:getHeadImageData&sid=" + sid);
            String strBody = "<?xml version=\"1.0\"?><object></object>";
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            setHostnameVerifier(url, conn);
            conn.setDoOutput(true);
            conn.setDoInput(true);

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/xml");
            // The body is plain ASCII, so its character count equals its byte count.
            conn.setRequestProperty("Content-Length", String.valueOf(strBody.length()));
            conn.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
            // The time is in milliseconds since the epoch; HttpURLConnection sends no
            // If-Modified-Since header when it is 0.
            conn.setIfModifiedSince(lastModifyTime);
            wrapConnection(cookieManagerKey, conn);
            conn.connect();
            conn.getOutputStream().write(strBody.getBytes());
            saveCookie(cookieManagerKey, conn);
            int statuscode = conn.getResponseCode();
            if (statuscode == HttpURLConnection.HTTP_MOVED_TEMP
                    || statuscode == HttpURLConnection.HTTP_MOVED_PERM
                    || statuscode == HttpURLConnection.HTTP_SEE_OTHER) {
                String location = conn.getHeaderField("Location");
                if (location != null) {
                	URL urlRedirct = new URL(url, location);
                	conn = (HttpURLConnection) urlRedirct.openConnection();
                    setHostnameVerifier(urlRedirct, conn);
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/xml");
                    conn.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
                    wrapConnection(cookieManagerKey, conn);
                    conn.connect();
                    conn.getOutputStream().write(strBody.getBytes());
                    saveCookie(cookieManagerKey, conn);
                }
            }
            // 304 and 204 are checked before the stream is read, since neither reply carries image
            // data.
            if(conn.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                return HttpURLConnection.HTTP_NOT_MODIFIED;
            } else if(conn.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT) {
                return HttpURLConnection.HTTP_NO_CONTENT;
            } else {
                Drawable drawable = Drawable.createFromStream(conn.getInputStream(), null);
                if(drawable != null) {
                    // The saved file is stamped with the Last-Modified header, or -1 when the
                    // header is missing or cannot be parsed.
                    Utility.drawableTofile(drawable, path, conn.getHeaderFieldDate("Last-Modified", -1));
                    return 1;
                } else {
                    return 0;
                }
            }
        } catch(Exception e) {
            Log.e("Coremail", "GAL Exception in CoremailGetUserAvatar", e);
        }
        return null;
    }

    /**
     * Uploads the image at path through user:uploadAvatarByClient. Returns -1 when the file does
     * not exist, AVATAR_UPLOAD_SUCCESS when var is "1", AVATAR_UPLOAD_FAIL for any other var,
     * AVATAR_UPLOAD_TOO_LONG for FA_AVATAR_TOO_LONG, and null for other codes, a missing session
     * or an exception.
     */
    public Integer coremailUploadAvatar(String host, int nPort, String user, String path) {
        try {
            if(!Utility.fileIsExists(path)) {
                return -1;
            } else {
                mLock.lock();
                String sid = mSidMap.get(getSidHashKey(host, nPort, user));
                mLock.unlock();
                if (sid == null) {
                    return null;
                }

                String strUrl = host + ":" + nPort + "/coremail/s?func=user:uploadAvatarByClient&sid=" + sid;
                String response = postFile(new File(path),  strUrl, getSidHashKey(host, nPort, user));
                JSONObject jObject = new JSONObject(response);

                String strCode = jObject.getString("code");

                if (strCode.equalsIgnoreCase(S_OK)) {
                    String jResult = jObject.getString("var");
                    // var must be exactly the string "1"; "0" or any other value counts as
                    // failure.
                    if ("1".equals(jResult)) {
                        return Constants.AVATAR_UPLOAD_SUCCESS;

                    } else {
                        return Constants.AVATAR_UPLOAD_FAIL;
                    }

                } else if (strCode.equalsIgnoreCase("FA_AVATAR_TOO_LONG")) {
                    return Constants.AVATAR_UPLOAD_TOO_LONG;

                } else {
                    return null;
                }

            }
        } catch (Exception e) {
            Log.e("Coremail", "GAL Exception in CoremailUploadAvatar", e);
        }
        return null;

    }

    /**
     * Posts file as a multipart body with a new HttpClient and returns the reply body, or null
     * when the reply has no entity. The single part is always named "avatarFile", both for avatars
     * and attachment data. A null file adds that part with no content.
     */
    public String postFile(File file, String url, String cookieManagerKey) throws IOException {
        HttpClient httpclient = getNewHttpClient();
        HttpPost httppost = new HttpPost(url);
        HttpParams params = new BasicHttpParams();
        // Automatic redirects are off, so a Location header reaches the code below, which posts
        // the same file again instead of issuing a GET.
        HttpClientParams.setRedirecting(params, false);
        httppost.setParams(params);
        String cookie = CoremailCookieHandler.getInstance().getCookie(cookieManagerKey);
        if(cookie != null && cookie.length() > 0) {
            httppost.setHeader("Cookie", cookie);
        }

        httppost.setHeader("Accept", "text/x-json");

        httppost.setHeader("User-Agent", CoremailApp.getUserAgent());
        FileBody bin = null;
        if (file != null) {
            bin = new FileBody(file);
        }
        MultipartEntity reqEntity = new MultipartEntity();
        reqEntity.addPart("avatarFile", bin);
        httppost.setEntity(reqEntity);
        HttpResponse response = httpclient.execute(httppost);

        // Any reply with a Location header, whatever its status, triggers one repeat of the post
        // to the first Location value, sent with the current cookie.
        if(response.getHeaders("location") != null && response.getHeaders("location").length > 0) {
            String strUrl = response.getHeaders("location")[0].getValue();
            httppost = new HttpPost(strUrl);
            cookie = CoremailCookieHandler.getInstance().getCookie(cookieManagerKey);
            if(cookie != null && cookie.length() > 0) {
                httppost.setHeader("Cookie", cookie);
            }
            httppost.setHeader("Accept", "text/x-json");

            httppost.setHeader("User-Agent", CoremailApp.getUserAgent());
            bin = null;
            if (file != null) {
                bin = new FileBody(file);
            }
            reqEntity = new MultipartEntity();
            reqEntity.addPart("avatarFile", bin);
            httppost.setEntity(reqEntity);
            response = httpclient.execute(httppost);
        }


        HttpEntity resEntity = response.getEntity();
        if (resEntity != null) {
            InputStream in = resEntity.getContent();
            // The reply is decoded as UTF-8 and each line is followed by "\n", matching
            // postRequest.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"), 256);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb = sb.append(line).append("\n");
            }
            reader.close();
            // Each call builds its own client, so its connection manager is shut down once the
            // reply has been read or found empty.
            httpclient.getConnectionManager().shutdown();
            return sb.toString();
        }
        httpclient.getConnectionManager().shutdown();
        return null;
    }

    /**
     * Builds an HttpClient with an HTTP/1.1, UTF-8 setup and a thread-safe connection pool
     * registered for http on 80 and https on 443. If any step throws, a DefaultHttpClient with
     * default settings is returned instead, so the result is never null.
     */
    public static HttpClient getNewHttpClient() {
        HttpClient client = null;
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null arguments creates an empty key store; which server certificates
            // are accepted is decided by CoremailSSLSocketFactory.
            trustStore.load(null, null);
            SSLSocketFactory sf = new CoremailSSLSocketFactory(trustStore);
            //判断主机名的验证规则：证书须与主机名相符
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            // 设置http参数
            HttpParams httpParams = new BasicHttpParams();
            HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
            //设置http scheme
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            // These ports apply only when a URL names none; the URLs built in this class always
            // carry an explicit port.
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", sf, 443));
            //创建httpclient连接池
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams,schemeRegistry);
            client = new DefaultHttpClient(ccm,httpParams);
        } catch (Exception e) {
            client = new DefaultHttpClient();
        }
        return client;
    }



    /**
     * Asks user:isSupportAvatar whether avatars are available. Returns Boolean true for var "1",
     * false for "0", and null for other values, other codes, a missing session or an exception;
     * the exception is printed to the stack trace rather than the log.
     */
    public Object isCoremailSupportAvatar(String host, int port, String user) {
        try {
            mLock.lock();
            String sid = mSidMap.get(getSidHashKey(host, port, user));
            mLock.unlock();
            if (sid == null) {
                return null;
            }

            String strBody = "<?xml version=\"1.0\"?><object></object>";

            URL url = new URL(host + ":" + port + "/coremail/s?func=user:isSupportAvatar&sid=" + sid);

            String result = postRequest(url, strBody, getSidHashKey(host, port, user));
            JSONObject resultObject = new JSONObject(result);
            String code = resultObject.getString("code");
            if (code.equalsIgnoreCase(S_OK)) {
                String resultVar = resultObject.getString("var");
                if ("1".equals(resultVar)) {
                    return true;
                } else if ("0".equals(resultVar)){
                    return false;
                } else {
                    return null;
                }

            } else {
                return null;
            }


        } catch (Exception e) {
            e.printStackTrace();

        }
        return null;
    }

    /**
     * Removes the avatar through user:delAvatarByClient. Returns true only when the code is S_OK
     * and var is "1"; a missing session gives null, while other codes and exceptions give false.
     */
    public Boolean deleteCoremailAvatar(String host, int port, String user) {
        try {
            mLock.lock();
            String sid = mSidMap.get(getSidHashKey(host, port, user));
            mLock.unlock();
            if (sid == null) {
                return null;
            }
            String strBody = "<?xml version=\"1.0\"?><object></object>";
            URL url = new URL(host + ":" + port + "/coremail/s?func=user:delAvatarByClient&sid=" + sid);

            String result = postRequest(url, strBody, getSidHashKey(host, port, user));
            JSONObject resultObject = new JSONObject(result);
            String code = resultObject.getString("code");
            if (code.equalsIgnoreCase(S_OK)) {
                String resultString = resultObject.getString("var");
                return "1".equals(resultString);
            } else {
                return false;
            }
        } catch (Exception e) {
            Log.e("Coremail", "deleteCoremailAvatar fail", e);
        }
        return false;
    }

    /**
     * Builds a contacts cursor for one directory entry. contactId selects the entry id stored by
     * the last coremailAutoMatch for this user, getOabItem fetches its details, and exactly one
     * result must come back. The cursor gets an email row and up to three phone rows, each filled
     * only in the caller's projection columns.
     */
    public MatrixCursor coremailOabGet(String host, int nPort, String user, Long contactId, String lookupKey,
		    String accountName, String[] projection) {
		try {
			mLock.lock();
			String coremailId = mID2CoremailIDMap.get(user + contactId);
			mLock.unlock();
			// A contactId that no auto-match stored, or one from another user, returns null
			// without a request.
			if (coremailId == null)
				return null;
			JSONObject jObject = getOabItem(host, nPort, coremailId, user);
			// getOabItem returns null when no session exists or the code is not S_OK; the call on
			// null then throws and the catch returns null.
			String strCode = jObject.getString("code");
			if (!strCode.equalsIgnoreCase(S_OK))
				return null;
			JSONArray jResultArray = jObject.getJSONArray("var");
			// Zero or several matches both return null, so a cursor always describes a single
			// entry.
			if (jResultArray.length() != 1)
				return null;
			JSONObject jDetail = jResultArray.getJSONObject(0);
			GalProjection galProjection = new GalProjection(projection);
			MatrixCursor result = new MatrixCursor(projection);
			// true_name becomes the display name on every row; an entry without it throws and the
			// method returns null.
			String displayName = jDetail.getString("true_name");
			GalContactRow.addEmailAddress(result, galProjection, contactId, lookupKey,
					accountName, displayName, jDetail.getString("email"));
			// Home phone rows are skipped for both JSON null and an empty string, while company
			// and mobile rows below are skipped only for JSON null.
			if (!jDetail.isNull("home_phone")) {
				String number = jDetail.getString("home_phone");
				if (!TextUtils.isEmpty(number)) {
					GalContactRow row = new GalContactRow(galProjection, contactId, lookupKey,
							accountName, displayName);
					row.put(Phone.MIMETYPE, "vnd.android.cursor.item/phone_v2");
					row.put(Phone.TYPE, Phone.TYPE_HOME);
					row.put(Phone.NUMBER, number);
					result.addRow(row.getRow());
				}
			}
			if (!jDetail.isNull("company_phone")) {
				GalContactRow row = new GalContactRow(galProjection, contactId, lookupKey,
						accountName, displayName);
				row.put(Phone.MIMETYPE, "vnd.android.cursor.item/phone_v2");
				row.put(Phone.TYPE, Phone.TYPE_WORK);
				// get keeps the JSON type, so a numeric phone value reaches the cursor as a number
				// rather than text.
				row.put(Phone.NUMBER, jDetail.get("company_phone"));
				result.addRow(row.getRow());
			}
			if (!jDetail.isNull("mobile_number")) {
				GalContactRow row = new GalContactRow(galProjection, contactId, lookupKey,
						accountName, displayName);
				row.put(Phone.MIMETYPE, "vnd.android.cursor.item/phone_v2");
				row.put(Phone.TYPE, Phone.TYPE_MOBILE);
				row.put(Phone.NUMBER, jDetail.get("mobile_number"));
				result.addRow(row.getRow());
			}
			return result;
		} catch (MalformedURLException e) {
			Log.e("Coremail", "GAL MalformedURLException in CoremailGetInfo", e);
		} catch (IOException e) {
			Log.e("Coremail", "GAL IOException in CoremailGetInfo", e);
		} catch (Exception e) {
			Log.e("Coremail", "GAL Exception in CoremailGetInfo", e);
		}
		return null;
	}

    /**
     * Fetches mobile, company and home phones, email and true name for one directory id through
     * oab:get. Returns the whole reply on S_OK and null when no session exists or the code
     * differs; network and JSON errors propagate to the caller.
     */
    public JSONObject getOabItem(String host, int nPort, String coremailId, String user) throws IOException, JSONException {
        mLock.lock();
        String sid = mSidMap.get(getSidHashKey(host, nPort, user));
        mLock.unlock();
        if(sid == null) {
            return null;
        }
        // The id is inserted into the list element as given, without escaping.
        String strBody = "<?xml version=\"1.0\"?><object><string name=\"list\">" + coremailId + "</string>" + "<array name=\"returnAttrs\">"
            + "<string>mobile_number</string>"
            + "<string>company_phone</string>"
            + "<string>home_phone</string>"
            + "<string>email</string>"
            + "<string>true_name</string>"
            + "</array></object>";
        URL url = new URL(host + ":" + nPort + "/coremail/s?func=oab:get&sid=" + sid);
        Log.d("GAL", "Got oab:get request:" + strBody);
        Log.d("GAL", "Got oab:get request:" + url.getPath());
        String result = postRequest(url, strBody, getSidHashKey(host, nPort, user));
        JSONObject jObject = new JSONObject(result);
        String strCode = jObject.getString("code");
        if(strCode.equalsIgnoreCase(S_OK)) {
            return jObject;
        } else {
            return null;
        }
    }

    /**
     * Lists the address book directories through oab:getDirectories with an empty request object.
     * Returns the reply on S_OK, null for no session or another code, and lets IO and JSON errors
     * propagate.
     */
    public JSONObject getOabDirectories(String host, int nPort, String user) throws IOException, JSONException {
        mLock.lock();
        String sid = mSidMap.get(getSidHashKey(host, nPort, user));
        mLock.unlock();
        if(sid == null) {
            return null;
        }
        String strBody = "<?xml version=\"1.0\"?><object></object>";
        URL url = new URL(host + ":" + nPort + "/coremail/s?func=oab:getDirectories&sid=" + sid);
        Log.d("GAL", "Got oab:getDirectories request:" + strBody);
        Log.d("GAL", "Got oab:getDirectories request:" + url.getPath());
        String result = postRequest(url, strBody, getSidHashKey(host, nPort, user));
        Log.d("GAL", "Got oab:getDirectories result:" + result);
        JSONObject jObject = new JSONObject(result);
        String strCode = jObject.getString("code");
        if(strCode.equalsIgnoreCase(S_OK)) {
            return jObject;
        } else {
            return null;
        }
    }

    /**
     * Lists the entries under a directory DN through oab:listEx, asking for id, email, name, unit,
     * type and mobile number. Returns the reply on S_OK and null otherwise; errors propagate.
     */
    public JSONObject getOabItemsByDn(String host, int nPort, String dn, String user) throws IOException, JSONException {
        mLock.lock();
        String sid = mSidMap.get(getSidHashKey(host, nPort, user));
        mLock.unlock();
        if(sid == null) {
            return null;
        }
        // Here the wanted attributes go in an object of named empty strings, unlike the array that
        // getOabItem sends.
        String strBody = "<?xml version=\"1.0\"?>\n"
          +"          <object>\n"
          +"            <string name=\"dn\">" + dn + "</string>\n"
          +"            <object name=\"returnAttrs\">\n"
          +"            <string name=\"@id\" />\n"
          +"            <string name=\"email\" />\n"
          +"            <string name=\"true_name\" />\n"
          +"            <string name=\"@ou\" />\n"
          +"            <string name=\"@type\" />\n"
          +"            <string name=\"mobile_number\" />\n"
          +"          </object>\n"
          +"        </object>";
        URL url = new URL(host + ":" + nPort + "/coremail/s?func=oab:listEx&sid=" + sid);
        Log.d("GAL", "Got oab:listEx request:" + strBody);
        Log.d("GAL", "Got oab:listEx request:" + url.getPath());
        String result = postRequest(url, strBody, getSidHashKey(host, nPort, user));
        Log.d("GAL", "Got oab:listEx result:" + result);
        JSONObject jObject = new JSONObject(result);
        String strCode = jObject.getString("code");
        if(strCode.equalsIgnoreCase(S_OK)) {
            return jObject;
        } else {
            return null;
        }
    }

    /**
     * Shared POST helper for the JSON calls: sets the XML content type, Accept, length, user agent
     * and stored cookie, writes the body, stores any new cookie and returns the whole reply as
     * text. A 301, 302 or 303 with a Location header re-posts the same body to the resolved URL
     * through a recursive call.
     */
    private String postRequest(URL url, String strBody, String cookieManagerKey) throws IOException, JSONException {
        URLConnection urlConnection = url.openConnection();
        setHostnameVerifier(url, urlConnection);
        ((HttpURLConnection) urlConnection).setRequestMethod("POST");
        urlConnection.setDoInput(true);
        urlConnection.setDoOutput(true);
        urlConnection.setRequestProperty("Content-Type", "application/xml");
        // A null body sends no length header and writes nothing; the request still goes out as an
        // empty POST.
        if (strBody != null) {
            // The byte count matches the bytes written below, since both use the default charset.
            urlConnection.setRequestProperty("Content-Length", String.valueOf(strBody.getBytes().length));
        }
        urlConnection.setRequestProperty("Accept", "text/x-json");
        // Headers must be set before connect, because request properties cannot be changed once
        // connected.
        wrapConnection(cookieManagerKey, urlConnection);
        urlConnection.connect();
        if (strBody != null) {
            OutputStream out = urlConnection.getOutputStream();
            out.write(strBody.getBytes());
            out.close();
        }
        // Reading the headers here completes the request, so the cookie from this reply is saved
        // before any redirect; the redirected call sends it back through wrapConnection.
        saveCookie(cookieManagerKey, urlConnection);
        int statuscode = ((HttpURLConnection) urlConnection).getResponseCode();
        if (statuscode == HttpURLConnection.HTTP_MOVED_TEMP
                || statuscode == HttpURLConnection.HTTP_MOVED_PERM
                || statuscode == HttpURLConnection.HTTP_SEE_OTHER) {
            String location = urlConnection.getHeaderField("Location");
            if (location != null) {
                // Each redirect sends the same body again with the cookie stored so far; every hop
                // adds one recursive call.
                return postRequest(new URL(url, location), strBody, cookieManagerKey);
            }
        }
        // For statuses of 400 and above getInputStream throws an IOException, so callers see an
        // exception rather than an error body.
        BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"), 128);
        StringBuilder sb = new StringBuilder();
        String line;
        // readLine drops line endings and each line gets "\n" appended, so a one-line reply comes
        // back with a trailing newline.
        while ((line = reader.readLine()) != null) {
            sb = sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }


    /**
     * Sets doNotVerify so HTTPS connections opened later by this instance get VERIFY_HOST, then
     * installs a new default socket factory for HttpsURLConnection.
     */
    public void trustSSL() {
        doNotVerify = true;
        trustAllHosts();
    }

    /**
     * With null key and trust managers, SSLContext.init uses the platform defaults. The factory
     * becomes the default for every HttpsURLConnection created afterwards in the process, not only
     * for this instance. Any failure is printed and the previous default stays.
     */
    public void trustAllHosts() {
    try {
        SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(null, null, new java.security.SecureRandom());
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    } catch (Exception e) {
        e.printStackTrace();
    }
}

/**
 * Adds the user agent and the stored cookie; callers invoke it before connect.
 */
private void wrapConnection(String cookieManagerKey, URLConnection conn) {
    setUserAgent(conn);
    setCookie(cookieManagerKey, conn);

}

private void setUserAgent(URLConnection conn) {
    conn.setRequestProperty("User-Agent", CoremailApp.getUserAgent());
}

/**
 * A null or empty stored cookie sends no Cookie header at all.
 */
private void setCookie(String cookieManagerKey, URLConnection conn) {
    String cookie = CoremailCookieHandler.getInstance().getCookie(cookieManagerKey);
    if(cookie != null && cookie.length() > 0) {
        conn.setRequestProperty("Cookie", cookie);
    }

}

/**
 * Passes each Set-Cookie value to CoremailCookieHandler.getCoremailCookie and stores the first
 * non-null result under the key, then stops, so at most one cookie is saved per reply. Reading the
 * header fields also completes the request if it has not been sent.
 */
private void saveCookie(String cookieManagerKey, URLConnection conn) {
    if(conn.getHeaderFields().get("Set-Cookie") != null) {
        Iterator iterator = conn.getHeaderFields().get("Set-Cookie").iterator();
        while(iterator.hasNext()) {
            String strCookie = (String) iterator.next();
            String key = CoremailCookieHandler.getCoremailCookie(strCookie);
            if(key != null) {
                CoremailCookieHandler.getInstance().setCookie(cookieManagerKey, key);
                break;
            }
        }
    }

}


/**
 * Holds one MatrixCursor row laid out by a GalProjection. The constructor fills the columns shared
 * by every data row, and callers add the type-specific ones with put before adding the row.
 */
static class GalContactRow {
    /**
     * Shared by all rows and increased on each construction, never reset, so each data row built
     * in the process gets its own data_id.
     */
    static long dataId = 1;

    private final GalProjection mProjection;
    private Object[] row;

    GalContactRow(GalProjection projection, long contactId, String lookupKey, String accountName,
            String displayName) {
        mProjection = projection;
        // Columns that no put call fills stay null in the cursor.
        row = new Object[projection.size];
        put(Data.CONTACT_ID, contactId);
        // The raw contact id is set to the contact id, so each directory entry acts as its own
        // single raw contact.
        put(Phone.RAW_CONTACT_ID, contactId);
        put("data_id", dataId++);
        put(Contacts.DISPLAY_NAME, displayName);
        put(Contacts.DISPLAY_NAME_ALTERNATIVE, displayName);
        put(RawContacts.ACCOUNT_TYPE, COREMAIL_ACCOUNT_MANAGER_TYPE);
        put(RawContacts.ACCOUNT_NAME, accountName);
        // Both read-only flags are set to 1 on every row.
        put("raw_contact_is_read_only", 1);
        put("is_read_only", 1);
    }

    Object[] getRow() {
        return row;
    }

    /**
     * Writes the value at the column's index in the projection. A column the caller did not
     * request is only logged, so the projection alone decides what appears in the cursor.
     */
    void put(String columnName, Object value) {
        Integer index = mProjection.columnMap.get(columnName);
        if (index != null) {
            row[index.intValue()] = value;
        } else {
            Log.w("Coremail", "Unsupported column: " + columnName);
        }
    }

    /**
     * Adds one work email row when address is non-empty; a null or empty address adds nothing.
     */
    static void addEmailAddress(MatrixCursor result, GalProjection projection,
            long contactId, String lookupKey, String accountName, String displayName,
            String address) {
        if (!TextUtils.isEmpty(address)) {
            GalContactRow row = new GalContactRow(projection, contactId, lookupKey, accountName,
                    displayName);
            row.put(Email.MIMETYPE, "vnd.android.cursor.item/email_v2");
            row.put(Email.TYPE, Email.TYPE_WORK);
            row.put(Email.DATA, address);
            result.addRow(row.getRow());
        }
    }
}

/**
 * Maps each requested column name to its index so rows can be filled by name. With a duplicate
 * name, the later index wins and the earlier slot stays null; ["_id", "data1", "_id"] gives size 3
 * and "_id" mapped to 2.
 */
static class GalProjection {
    final HashMap<String, Integer> columnMap = new HashMap<String, Integer>();
    final int size;

    GalProjection(String[] projection) {
        this.size = projection.length;
        for (int i = 0; i < projection.length; i++) {
            columnMap.put(projection[i], i);
        }
    }
}
}
