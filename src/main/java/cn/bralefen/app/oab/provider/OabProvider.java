/*
 * Serves a read-only, three-level address book view on top of the separate organisation, unit,
 * user and obj providers, filling their tables from the remote API when the local copy is empty.
 * query matches the URI to the book root, to one organisation or to one unit, and answers through
 * the ContentResolver. When the organisation table is empty, getDirectoriesRemote downloads the
 * whole directory tree and writes organisations and nested units back through OrgProvider and
 * OuProvider. When a level has no users and no objs, getUserObjRemote downloads that level's
 * members and inserts them before the cursors are queried again. Each level's result is a
 * MergeCursor of units, then users, then objs.
 */
package cn.bralefen.app.oab.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.util.Log;

import cn.bralefen.app.Account;
import cn.bralefen.app.Preferences;
import cn.bralefen.helper.CoremailAPIFacadeImpl;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OabProvider extends ContentProvider {
    private static final String AUTHORITY = "cn.bralefen.app.oab.provider.oab";
    
    private static final int MATCHED_ORG_ROOT_KEY = 1;
    private static final int MATCHED_ORG_OU_KEY = 2;
    public static final int MATCHED_OAB_KEY = 0;

    /**
     * Patterns are added only in onCreate, so match returns NO_MATCH for every URI until the
     * provider has been created.
     */
    private UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * JSON key holding the child units of an organisation or unit in the directory response.
     */
    public static final String OU = "ou";
    
    @Override
    public boolean onCreate() {
        // The * stands for the account uuid, and later segments hold the org and unit ids. The
        // trailing slash adds no segment, so this pattern still matches the URI from
        // build(accountUuid).
        uriMatcher.addURI(AUTHORITY, "account/*/oab/", MATCHED_OAB_KEY);
        uriMatcher.addURI(AUTHORITY, "account/*/oab/*", MATCHED_ORG_ROOT_KEY);
        uriMatcher.addURI(AUTHORITY, "account/*/oab/*/*", MATCHED_ORG_OU_KEY);
        
        return true;
    }
    
    /**
     * Builds the book-root URI for one account. The overloads below add an org id, or an org id
     * and a unit id, and are matched as the organisation and unit levels.
     */
    public static Uri build(String accountUuid){
        return Uri.parse("content://"+AUTHORITY+"/account/"+accountUuid+"/oab");
    }
    
    public static Uri build(String accountUuid,String orgId){
        return Uri.parse("content://"+AUTHORITY+"/account/"+accountUuid+"/oab/"+orgId);
    }
    
    public static Uri build(String accountUuid,String orgId,String ouId){
        return Uri.parse("content://"+AUTHORITY+"/account/"+accountUuid+"/oab/"+orgId+"/"+ouId);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        int match = uriMatcher.match(uri);
        
        ContentResolver contentResolver = getContext().getContentResolver();
        
        Cursor cursor;
        
        //匹配到内部地址簿
        if(MATCHED_OAB_KEY == match){
            String accountKey = uri.getPathSegments().get(1);
            // Turns the OrgProvider table pattern into this account's organisation table URI by
            // putting the account key in place of its *.
            Uri orgUri = Uri.parse(OrgProvider.URI_PATTERN.replace("*", accountKey));
            cursor=contentResolver.query(orgUri, null, null, null, null);
            // && binds tighter than ||. A null cursor is re-queried without any download. An empty
            // cursor triggers getDirectoriesRemote and is re-queried only when that returns true,
            // so if the download fails the empty cursor is returned.
            if(null==cursor || cursor.getCount()==0 && getDirectoriesRemote(accountKey,orgUri)){
                // The old cursor is closed before it is replaced so that it is not left open.
                if(cursor != null) cursor.close();
                cursor=contentResolver.query(orgUri, null, null, null, null);
            }
            
        }
        //匹配到组织(的下一级)
        else if(MATCHED_ORG_ROOT_KEY == match){
            String accountKey = uri.getPathSegments().get(1);
            // For …/oab/o1 the segments are account, uuid, oab, o1, so index 3 is the org id; in
            // the unit branch index 4 is the unit id.
            String orgId = uri.getPathSegments().get(3);
            
            //先检查有没有通过OrgProvider取缓存中的通讯录并且更新
            Uri orgUri = Uri.parse(OrgProvider.URI_PATTERN.replace("*", accountKey));
            Cursor orgCursor = contentResolver.query(orgUri, null, null, null, null);
            // An organisation table with no rows triggers a download of the directory tree before
            // units are read. The download's result is not checked, and the level is read whatever
            // it returned.
            if(!orgCursor.moveToFirst()){
                getDirectoriesRemote(accountKey,orgUri);
            }
            orgCursor.close();
            
            cursor=getCursorByOrg(accountKey, orgId);
            
        }
        //匹配到部门
        else if(MATCHED_ORG_OU_KEY == match){
            String accountKey = uri.getPathSegments().get(1);
            String orgId = uri.getPathSegments().get(3);
            String ouId = uri.getPathSegments().get(4);
            
            //先检查有没有通过OrgProvider取缓存中的通讯录并且更新
            Uri orgUri = Uri.parse(OrgProvider.URI_PATTERN.replace("*", accountKey));
            Cursor orgCursor = contentResolver.query(orgUri, null, null, null, null);
            if(!orgCursor.moveToFirst()){
                getDirectoriesRemote(accountKey,orgUri);
            }
            orgCursor.close();
            
            cursor=getCursorByOu(contentResolver,accountKey,orgId,ouId);
         
        }else{
            // Any URI outside the three patterns is rejected rather than answered with a null
            // cursor.
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        
        return cursor;
    }

    /**
     * Lists the direct children of an organisation: units with no parent unit, and users and objs
     * with no unit.
     */
    private Cursor getCursorByOrg(String accountKey, String orgId) {
        //先取下一级的部门和用户obj
        Uri ouUri = Uri.parse(OuProvider.URI_PATTERN.replace("*", accountKey));
        ContentResolver contentResolver = getContext().getContentResolver();
        Cursor ouCursor = contentResolver.query(ouUri, null, " org_id=? AND parent_ou_id is null ", new String[]{orgId}, null);
        Uri userUri = UserProvider.getUserUri(accountKey);
        Cursor userCursor = contentResolver.query(userUri, null, " org_id=? AND ou_id is null ", new String[]{orgId}, null);
        Uri objUri = ObjProvider.getObjUri(accountKey);
        Cursor objCursor = contentResolver.query(objUri, null, " org_id=? AND ou_id is null ", new String[]{orgId}, null);
        
        MergeCursor mergeCursor = new MergeCursor(new Cursor[]{ouCursor,userCursor,objCursor});
     
        // Only users and objs decide whether to fetch, and the unit cursor is kept as it is. After
        // the download the two member cursors are closed and queried again. The MergeCursor is
        // rebuilt because the one built above wraps the closed cursors.
        if(!userCursor.moveToFirst() && !objCursor.moveToFirst()){
            //如果没有下级用户也没有下级obj，就调接口从远程抓
            getUserObjRemote(accountKey,orgId,null);
            userCursor.close();
            objCursor.close();
            userCursor = contentResolver.query(userUri, null, " org_id=? AND ou_id is null ", new String[]{orgId}, null);
            objCursor = contentResolver.query(objUri, null, " org_id=? AND ou_id is null ", new String[]{orgId}, null);
            mergeCursor = new MergeCursor(new Cursor[]{ouCursor,userCursor,objCursor});
        }
        
        return mergeCursor;
    }
    
    /**
     * Works like getCursorByOrg one level down. Children are units whose parent_ou_id is ouId, and
     * users and objs whose ou_id is ouId, all within orgId.
     */
    private Cursor getCursorByOu(ContentResolver contentResolver,String accountKey, String orgId, String ouId) {
        //先取下一级的部门和用户obj
        Uri ouUri = Uri.parse(OuProvider.URI_PATTERN.replace("*", accountKey));
        Cursor ouCursor = contentResolver.query(ouUri, null, " org_id=? AND parent_ou_id=? ", new String[]{orgId,ouId}, null);
        Uri userUri = UserProvider.getUserUri(accountKey);
        Cursor userCursor = contentResolver.query(userUri, null, " org_id=? AND ou_id=? ", new String[]{orgId,ouId}, null);
        Uri objUri = ObjProvider.getObjUri(accountKey);
        Cursor objCursor = contentResolver.query(objUri, null, " org_id=? AND ou_id=? ", new String[]{orgId,ouId}, null);
   
        // Here the MergeCursor is built only after this check, so it wraps the cursors that are
        // still open.
        if(!userCursor.moveToFirst() && !objCursor.moveToFirst()){
            //如果没有下级用户也没有下级obj，就调接口从远程抓
            getUserObjRemote(accountKey,orgId,ouId);
            userCursor.close();
            objCursor.close();
            userCursor = contentResolver.query(userUri, null, " org_id=? AND ou_id=? ", new String[]{orgId,ouId}, null);
            objCursor = contentResolver.query(objUri, null, " org_id=? AND ou_id=? ", new String[]{orgId,ouId}, null);
        }
        
        return new MergeCursor(new Cursor[]{ouCursor,userCursor,objCursor});
    }
    
    /**
     * Downloads the members of the top level of an organisation (ouId null) or of one unit, and
     * inserts each one as a user or obj row tagged with orgId and ouId.
     */
    private void getUserObjRemote(String accountKey,String orgId,String ouId) {
        Account account = Preferences.getPreferences(getContext())
                .getAccount(accountKey);
        
        try {
            // The API path is the org id alone for the top level, or org/ou for a unit; for
            // example, orgId o1 and ouId u7 give o1/u7.
            JSONObject items = CoremailAPIFacadeImpl.getInstance(account).getOabItems(ouId==null ? orgId : orgId+"/"+ouId);
            String respCode = items.getString("code");
            // Any other code, compared case-sensitively here, inserts nothing and is not reported
            // to the caller.
            if("S_OK".equals(respCode)){
                JSONArray jsonArray = items.getJSONArray("var");
                for(int i=0;i<jsonArray.length();i++){
                    ContentValues cv = new ContentValues();
                    JSONObject item = jsonArray.getJSONObject(i);
                    String truename = item.getString("true_name");
                    String mobile = item.getString("mobile_number");
                    cv.put("name", filterNull(truename));
                    cv.put("mobile", filterNull(mobile));
                    cv.put("user_type", item.getString("@type"));     
                    cv.put("org_id", orgId);
                    // When ouId is null this stores SQL NULL, which is what the ou_id is null
                    // filters in getCursorByOrg select.
                    cv.put("ou_id", ouId);
                    
                    Uri uri = null;

                    // Items typed X go to the obj table keyed by obj_uid; every other type goes to
                    // the user table keyed by user_id.
                    if("X".equals(item.getString("@type"))){
                        cv.put(ObjProvider.ID_COLUMN_NAME, item.getString("@id"));
                        cv.put("email", filterNull(item.getString("email")));     
                        uri = ObjProvider.getObjUri(accountKey);
                    }
                    else{
                        cv.put("user_id", item.getString("@id"));
                        cv.put("email", filterNull(item.getString("email")));     
                        uri = UserProvider.getUserUri(accountKey);
                    }
                    
                    // Rows are inserted one at a time as they are parsed, with no transaction
                    // around the loop.
                    getContext().getContentResolver().insert(uri, cv);
                }
                
            }
            
        } catch (JSONException e) {
            // A missing key or a bad element throws JSONException and ends the loop. Rows already
            // inserted stay, and the caller re-queries whatever was stored.
            Log.w("Coremail", e);
        }
        
    }
    
    /**
     * Maps the text null, in any letter case, to a Java null so those fields are stored as SQL
     * NULL; an empty string is kept as it is.
     */
    private String filterNull(String str){
        return "null".equalsIgnoreCase(str) ? null : str;
    }
    

    /**
     * Downloads every organisation with its nested units and stores them through OrgProvider and
     * OuProvider. Returns true only when the code is S_OK in any letter case, var holds at least
     * one organisation, and every insert finished without a JSONException. An empty var or a parse
     * error returns false, but rows inserted before the error remain.
     */
    private boolean getDirectoriesRemote(String accountKey,Uri orgUri) {
        boolean succ=false;
        
        Account account = Preferences.getPreferences(getContext())
                .getAccount(accountKey);
        JSONObject remoteDirs;
        try {
            remoteDirs = CoremailAPIFacadeImpl.getInstance(
                    account).getOabDirectories();
            if(remoteDirs!=null && "S_OK".equalsIgnoreCase(remoteDirs.getString("code"))){
                JSONArray jsonArrayVar = remoteDirs.getJSONArray("var");
                if(jsonArrayVar!=null && jsonArrayVar.length() >0){
                    for(int i=0;i<jsonArrayVar.length();i++){
                        JSONObject  jsonOrg = jsonArrayVar.getJSONObject(i);
                        insertOrg(accountKey,orgUri,i,jsonOrg);
                        
                    }
                    //全部完成后设置标记位
                    succ=true;
                }
            }
            
        } catch (JSONException e) {
            Log.w("Coremail", e);
        }
        return succ;
        
    }

    
    /**
     * Inserts one organisation row stamped with the current time in milliseconds, then its
     * top-level units with no parent unit id. The same timestamp is passed down to all of the
     * organisation's units.
     */
    private void insertOrg(String accountKey, Uri orgUri, int index,
            JSONObject jsonOrg) throws JSONException {
        ContentValues cv = new ContentValues();
        String orgId = jsonOrg.getString("id");
        cv.put(OrgProvider.ORG_ID_COLUMN_NAME, orgId);
        long now = (new Date()).getTime();
        cv.put(OrgProvider.NAME_COLUMN_NAME, jsonOrg.getString("name"));
        cv.put("last_update_time", now);
        ContentResolver contentResolver = getContext().getContentResolver();
        contentResolver.insert(orgUri, cv);
        //insert ou in this org.
        if(jsonOrg.has(OU)){
            JSONArray jsonOuArr=jsonOrg.getJSONArray(OU);
            if(jsonOuArr!=null){
                for(int j=0;j<jsonOuArr.length();j++){
                    JSONObject jsonOu = jsonOuArr.getJSONObject(j);
                    String parentOuId =null;
                    insertOu(accountKey, now, contentResolver, jsonOu,
                            orgId, parentOuId);
                    
                }
            }   
        }
    }

    
    /**
     * Inserts one unit and then, depth first, its children with this unit's id as their parent.
     * For org o1 whose unit a contains unit b, the row for a is written without parent_ou_id, then
     * the row for b with parent_ou_id a, both with org_id o1.
     */
    private void insertOu(String accountKey, long now,
            ContentResolver contentResolver, JSONObject jsonOu, String orgId,
            String parentOuId) throws JSONException {
        ContentValues cv = new ContentValues();
        String ouId = jsonOu.getString("id");
        cv.put(OuProvider.OU_ID_COLUMN_NAME, ouId);
        cv.put(OuProvider.NAME_COLUMN_NAME, jsonOu.getString("name"));
        cv.put(OuProvider.ORG_ID_COLUMN_NAME, orgId);
        cv.put("last_update_time", now);
        // Top-level units leave parent_ou_id out of the values, so that column gets its default.
        if(parentOuId!=null)
            cv.put("parent_ou_id", parentOuId);
        contentResolver.insert(Uri.parse(OuProvider.URI_PATTERN.replace("*", accountKey)), cv);
        
        if(jsonOu.has(OU)){
            JSONArray ouJsonArr = jsonOu.getJSONArray(OU);
            for(int i=0;i<ouJsonArr.length();i++){
                JSONObject jsonObject = ouJsonArr.getJSONObject(i);
                insertOu(accountKey,now,contentResolver,jsonObject,orgId,ouId);
            }
        }
        
    }


    /**
     * No MIME type is given for any of these URIs.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Writes are refused here; rows are added through the Org, Ou, User and Obj providers, as the
     * download methods above do.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

}
