/*
 * Pulls an account's CardDAV address book into the Android contacts provider, but only when the
 * account's "isContactSynchronized" user data reads true. onPerformSync finds or creates the
 * account's contact group and compares the server's address-book etag with the one saved in the
 * group's SYNC1. When they differ, it lists every card's href and etag and fetches the new or
 * changed cards in one addressbook-multiget. Each fetched card replaces its local raw contact, and
 * the insert helpers fill one shared ContentValues, each clearing it first. Once the pull has
 * finished, the new group etag is saved and local contacts the server no longer lists are deleted.
 */
package cn.bralefen.app.dav;

import static cn.bralefen.app.dav.Constants.DAV_TAG;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import cn.bralefen.app.helper.StringUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.sourceforge.cardme.engine.VCardEngine;
import net.sourceforge.cardme.io.CompatibilityMode;
import net.sourceforge.cardme.vcard.VCard;
import net.sourceforge.cardme.vcard.exceptions.VCardParseException;
import net.sourceforge.cardme.vcard.types.AdrType;
import net.sourceforge.cardme.vcard.types.EmailType;
import net.sourceforge.cardme.vcard.types.ExtendedType;
import net.sourceforge.cardme.vcard.types.FNType;
import net.sourceforge.cardme.vcard.types.NType;
import net.sourceforge.cardme.vcard.types.NameType;
import net.sourceforge.cardme.vcard.types.OrgType;
import net.sourceforge.cardme.vcard.types.TelType;
import net.sourceforge.cardme.vcard.types.UrlType;
import net.sourceforge.cardme.vcard.types.params.AdrParamType;
import net.sourceforge.cardme.vcard.types.params.TelParamType;

import org.apache.jackrabbit.webdav.DavConstants;

public class CarddavAdapter extends BaseDavSyncAdapter {
    /**
     * Account type written on raw contacts and on the group, and matched by queryGroup when it
     * looks the group up.
     */
    private static final String ACCOUNT_TYPE = "cn.bralefen.app";
    private static final String DEFAULT_CHARSET = "utf-8";
    /**
     * Extended vCard property whose values become ICQ Im rows; insertIm skips every other extended
     * property.
     */
    private static final String IM_ICQ = "X-ICQ";

    /**
     * Replaced on each getvCardEngine call, so every card is parsed by a freshly set-up engine.
     */
    private VCardEngine vCardEngine;

    public CarddavAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public CarddavAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        Log.i(DAV_TAG, "Started to synchronize contacts for " + account.name);

        AccountManager accountManager = getAccountManager();
        // parseBoolean gives false for null or any text other than "true", so an account without
        // this user data is never synced; the run then only logs its start and finish.
        boolean isContactSync = Boolean.parseBoolean(accountManager.getUserData(account, "isContactSynchronized"));

        if (isContactSync) {
            // Uid of every card the server lists in this run, whether or not it is fetched again;
            // the deletion pass keeps exactly these contacts.
            List<String> syncedUids = new LinkedList<String>();
            Uri contactUri = getSyncAdapterUri(account, RawContacts.CONTENT_URI);
            DavFacade davFacade = getDavFacade(account, accountManager);
            try {
                // The returned cursor already sits on the group row, with _ID in column 0.
                Cursor cursorGroup = checkGroup(account);
                final String groupId = cursorGroup.getString(0);
                // A newly created group is read back with _ID only, so the column count is 1 and
                // the saved etag stays the text "null"; a real server etag then never matches it,
                // and the first run always lists the cards.
                String androidcontactgroupEtag = "null";
                if (cursorGroup.getColumnCount() > 1) {
                    androidcontactgroupEtag = cursorGroup.getString(1);
                }
                cursorGroup.close();

                String contactgroupEtag = davFacade.getContactGroupEtag(DavConstants.DEPTH_0);
                // The address book is synced when the server etag is null, empty, "0" or different
                // from the saved one. For example, saved "a7" and server "a7" take the else branch
                // and return early, skipping the deletion pass as well.
                if ((contactgroupEtag == null) || (contactgroupEtag.equals("")) || (!contactgroupEtag.equals(androidcontactgroupEtag)) || (contactgroupEtag.equals("0"))) {
                    // Each map is read below by its "href" and "etag" keys.
                    List<Map<String, Object>> lmhrefEtags = davFacade.getAllVcardEtag(DavConstants.DEPTH_1);
                    List<Object> lhref = new LinkedList<Object>();
                    if (lmhrefEtags.size() != 0) {
                        for (Map<String, Object> lmHrefEtag : lmhrefEtags) {
                            String etagUid = uidOfHref(lmHrefEtag.get("href").toString());
                            syncedUids.add(etagUid);

                            // The queryByUid projection puts SYNC1, the saved card etag, in column
                            // 2.
                            Cursor contactCursor = queryByUid(contactUri, etagUid);
                            if (contactCursor != null && contactCursor.getCount() > 0) {
                                contactCursor.moveToNext();
                                String strEtagFromDB = contactCursor.getString(2);
                                // A known card is fetched again when its saved etag is non-empty
                                // and differs from a non-null server etag, or when it is "-1".
                                // Saved "e1" with server "e2" is fetched. Saved "e1" with no
                                // server etag, or an empty saved etag, keeps the local contact as
                                // it is.
                                if (((strEtagFromDB != null && !strEtagFromDB.equals("")) && (lmHrefEtag.get("etag") != null && !strEtagFromDB.equals(lmHrefEtag.get("etag").toString()))) || ("-1".equals(strEtagFromDB))) {

                                    lhref.add(lmHrefEtag.get("href"));
                                }
                            } else {
                                // The server lists a card for which there is no local contact yet,
                                // so it is always fetched.
                                lhref.add(lmHrefEtag.get("href"));
                            }
                            if (contactCursor != null && !contactCursor.isClosed()) {
                                contactCursor.close();
                            }
                        }
                    }

                    if (lhref.size() != 0) {
                        // Request body for one addressbook-multiget REPORT that asks for the etag
                        // and the vCard text of every href added in the loop below.
                        String requestXml = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n" +
                                "   <C:addressbook-multiget xmlns:D=\"DAV:\"\n" +
                                "                 xmlns:C=\"urn:ietf:params:xml:ns:carddav\">\n" +
                                "     <D:prop>\n" +
                                "       <D:getetag/>\n" +
                                "       <C:address-data/>\n" +
                                "     </D:prop>\n";
                        for (Object href : lhref) {
                            requestXml += "<D:href>" + href + "</D:href>\n";
                        }
                        requestXml += "</C:addressbook-multiget>";

                        // Each result map is read for "href", "val" (the vCard text) and "etag".
                        List<Map<String, Object>> mobjs = davFacade.pullChangeCards(requestXml);
                        for (Map<String, Object> mobj : mobjs) {
                            // The map holds one entry, so the first key of its iterator is this
                            // card's href.
                            Map<String, VCard> mvCard = new HashMap<String, VCard>();
                            mvCard.put((String) mobj.get("href"), buildVCard(mobj.get("val").toString()));

                            Iterator<String> keyIterator = mvCard.keySet().iterator();
                            Object key = keyIterator.next();

                            VCard vCard = mvCard.get(key);
                            // The uid taken from the href, as in the listing above, is what gets
                            // matched and stored as SOURCE_ID, whatever UID the card itself holds.
                            String uid = uidOfHref(key.toString());

                            // Only the first matching raw contact is deleted; the insertion of new
                            // rows that follows turns the update into a replace.
                            Cursor cursor = queryByUid(contactUri, uid);
                            if (cursor.moveToNext()) {
                                deleteContact(account, contactUri, cursor.getString(0));
                            }
                            if (!cursor.isClosed()) {
                                cursor.close();
                            }

                            ContentValues values = new ContentValues();
                            final String etag;
                            // A card that comes back with no etag is saved with "-1", which the
                            // listing check above treats as stale. The card is then fetched again
                            // the next time the group etag changes.
                            if (mobj.get("etag") != null) {
                                etag = mobj.get("etag").toString();
                            } else {
                                etag = "-1";
                            }

                            // The same ContentValues passes through every insert below; each
                            // helper clears it or overwrites the keys it needs.
                            long rawContactId = getNewRawContactId(uid, values, account, etag);
                            Log.d(DAV_TAG, "Got RawContactId:" + rawContactId);

                            // Links the new raw contact to the account group found by checkGroup
                            // through a GroupMembership data row.
                            insertGroupRelationship(values, rawContactId, groupId);
                            insertFormattedName(vCard, values, rawContactId);
                            insertTels(vCard, values, rawContactId);
                            insertEmails(vCard, values, rawContactId);
                            insertUrls(vCard, values, rawContactId);
                            insertAddrs(vCard, values, rawContactId);
                            insertOrg(vCard, values, rawContactId);
                            insertIm(vCard, values, rawContactId);
                            insertNickName(vCard, values, rawContactId);
                        }

                    }
                    // This line is only reached after every fetched card has been inserted. A run
                    // that throws returns first, so the old etag stays saved and the next run
                    // compares and lists again.
                    updateContactGroupEtag(groupId, contactgroupEtag);
                } else {
                    // No etag was saved and no contacts were deleted, so the local data is exactly
                    // as it was before this run.
                    Log.i(DAV_TAG, "Server Nothing to do ");
                    Log.i(DAV_TAG, "Finish synchronizing contacts for " + account.name);
                    return;
                }
            } catch (Exception e) {
                Log.e(DAV_TAG, "Exception occurred when synchronizing contacts for " + account.name, e);
                // A failed listing or pull leaves the local contacts as they are.
                syncResult.stats.numIoExceptions++;
                return;
            }

            // Deletion pass: every raw contact whose SOURCE_ID the server did not list in this run
            // is removed. It runs only after a pull that did not throw.
            Cursor allContactCursor = getContentResolver().query(contactUri, new String[]{RawContacts._ID, RawContacts.SOURCE_ID}, null, null, null);
            // A row whose SOURCE_ID is null is never in syncedUids, so it is deleted. If the
            // server listed no cards, every row this query returns is deleted.
            while (allContactCursor.moveToNext()) {
                if (!syncedUids.contains(allContactCursor.getString(1))) {
                    deleteContact(account, contactUri, allContactCursor.getString(0));
                }
            }
            if (!allContactCursor.isClosed()) {
                allContactCursor.close();
            }
        }

        Log.i(DAV_TAG, "Finish synchronizing contacts for " + account.name);
    }

    /**
     * Saves the server etag in the group's SYNC1 column, which checkGroup reads back through
     * GROUPS_PROJECTION on the next run.
     */
    private void updateContactGroupEtag(final String groupId, String contactgroupEtag) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(Groups.SYNC1, contactgroupEtag);
        getContentResolver().update(Groups.CONTENT_URI, contentValues, Groups._ID + "=?", new String[]{groupId});
    }

    /**
     * Saves the given name from the N property as a Nickname row. Nothing is inserted when N is
     * absent or its given name is null or empty.
     */
    private void insertNickName(VCard vCard, ContentValues values, long rawContactId) {
        NType nType = vCard.getN();
        if (nType != null) {
            String nickName = nType.getGivenName();
            insertData(nickName, values, rawContactId, Nickname.CONTENT_ITEM_TYPE, Nickname.NAME);
        }

    }

    /**
     * Column order matters: onPerformSync reads _ID as column 0 and the saved etag (SYNC1) as
     * column 1.
     */
    public static final String[] GROUPS_PROJECTION = new String[]{
            Groups._ID,
            Groups.SYNC1
    };

    /**
     * Each X-ICQ property with a non-empty value gets its own Im row. RAW_CONTACT_ID and MIMETYPE
     * stay in values across the loop, while DATA and PROTOCOL are overwritten for each row.
     */
    private void insertIm(VCard vCard, ContentValues values, long rawContactId) {
        values.clear();
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        values.put(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE);

        List<ExtendedType> extendedTypes = vCard.getExtendedTypes();
        if (extendedTypes != null && !extendedTypes.isEmpty()) {
            for (ExtendedType imType : extendedTypes) {
                if (IM_ICQ.equals(imType.getExtendedName())) {
                    String im = imType.getExtendedValue();

                    if (!StringUtils.isNullOrEmpty(im)) {
                        values.put(Im.DATA, im);
                        values.put(Im.PROTOCOL, Im.PROTOCOL_ICQ);
                        getContentResolver().insert(Data.CONTENT_URI, values);

                        Log.i(DAV_TAG, "Inserted Im:" + im);
                    }
                }
            }
        }
    }

    /**
     * Inserts at most one Organization row, holding only the org name, and none when that name is
     * null or empty.
     */
    private void insertOrg(VCard vCard, ContentValues values, long rawContactId) {
        values.clear();
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        values.put(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);

        OrgType orgType = vCard.getOrg();
        if (orgType != null) {
            String orgName = orgType.getOrgName();
            if (!StringUtils.isNullOrEmpty(orgName)) {
                values.put(Organization.DATA, orgName);
                getContentResolver().insert(Data.CONTENT_URI, values);

                Log.i(DAV_TAG, "Inserted Organization:" + orgName);
            }
        }
    }

    private void insertAddrs(VCard vCard, ContentValues values, long rawContactId) {
        values.clear();
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        values.put(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);

        List<AdrType> addrs = vCard.getAdrs();
        if (addrs != null && !addrs.isEmpty()) {
            for (AdrType addr : addrs) {
                boolean needInsert = false;
                // Street and postcode are removed for each address so that a field from the
                // previous address is not saved with one that lacks it. For example, an address
                // with a postcode only would otherwise also keep the street of the address before
                // it.
                values.remove(StructuredPostal.STREET);
                values.remove(StructuredPostal.POSTCODE);

                String streetAddress = addr.getStreetAddress();
                if (!StringUtils.isNullOrEmpty(streetAddress)) {
                    values.put(StructuredPostal.STREET, streetAddress);
                    needInsert = true;
                }

                String postalCode = addr.getPostalCode();
                if (!StringUtils.isNullOrEmpty(postalCode)) {
                    values.put(StructuredPostal.POSTCODE, postalCode);
                    needInsert = true;
                }

                // An address with neither a street nor a postcode is skipped; the other address
                // parts are not saved.
                if (needInsert) {
                    values.put(StructuredPostal.TYPE, getAddrType(addr));
                    getContentResolver().insert(Data.CONTENT_URI, values);

                    Log.i(DAV_TAG, "Inserted Address:" + streetAddress);

                }
            }
        }
    }

    /**
     * Gives work unless any parameter is HOME. For example, [HOME, POSTAL] gives home, while
     * [POSTAL] or an empty list gives work.
     */
    private int getAddrType(AdrType addr) {
        boolean isWork = true;
        List<AdrParamType> params = addr.getParams();
        for (AdrParamType type : params) {
            if (AdrParamType.HOME.equals(type)) {
                isWork = false;
            }
        }

        return isWork ? StructuredPostal.TYPE_WORK : StructuredPostal.TYPE_HOME;
    }

    private void insertUrls(VCard vCard, ContentValues values, long rawContactId) {
        values.clear();
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        values.put(Data.MIMETYPE, Website.CONTENT_ITEM_TYPE);

        List<UrlType> urls = vCard.getUrls();
        if (urls != null && !urls.isEmpty()) {
            for (UrlType urlType : urls) {
                String rawUrl = urlType.getRawUrl();

                if (!StringUtils.isNullOrEmpty(rawUrl)) {
                    values.put(Website.URL, rawUrl);
                    getContentResolver().insert(Data.CONTENT_URI, values);

                    Log.i(DAV_TAG, "Inserted Urls:" + rawUrl);
                }
            }
        }
    }

    private void deleteContact(Account account, Uri contactUri, String id) {
        Log.i(DAV_TAG, "Found contact:" + id);

        getContentResolver().delete(getSyncAdapterUri(account, Data.CONTENT_URI), Data.RAW_CONTACT_ID + "=?", new String[]{id});
        getContentResolver().delete(contactUri, RawContacts._ID + "=?", new String[]{id});
    }

    private Cursor queryByUid(Uri contactUri, String uid) {
        return getContentResolver().query(contactUri, new String[]{RawContacts._ID, RawContacts.SOURCE_ID, RawContacts.SYNC1}, RawContacts.SOURCE_ID + "=?", new String[]{uid}, null);
    }

    private void insertGroupRelationship(ContentValues values, long rawContactId, final String groupId) {
        values.clear();
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        values.put(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
        values.put(GroupMembership.GROUP_ROW_ID, groupId);
        getContentResolver().insert(Data.CONTENT_URI, values);
    }

    /**
     * Inserts one Phone row for each non-empty number; NUMBER and TYPE are overwritten on each
     * pass while the rest of values stays the same.
     */
    private void insertTels(VCard vCard, ContentValues values, long rawContactId) {
        values.clear();
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);

        List<TelType> tels = vCard.getTels();

        if (tels != null && !tels.isEmpty()) {
            for (TelType telType : tels) {
                String telephone = telType.getTelephone();

                if (!StringUtils.isNullOrEmpty(telephone)) {
                    int phoneType = getPhoneType(telType);

                    values.put(Phone.NUMBER, telephone);
                    values.put(Phone.TYPE, phoneType);
                    getContentResolver().insert(Data.CONTENT_URI, values);
                }
            }
        }

    }

    /**
     * Maps TEL parameters to an Android phone type: HOME or CELL clears work, FAX clears phone,
     * and CELL wins over fax. Traces: [FAX] gives TYPE_FAX_WORK, [HOME, FAX] gives TYPE_FAX_HOME,
     * [CELL, FAX] gives TYPE_MOBILE, and [VOICE] or no parameters give TYPE_WORK.
     */
    private int getPhoneType(TelType telType) {
        boolean isWork = true;
        boolean isPhone = true;
        boolean isCell = false;
        List<TelParamType> params = telType.getParams();

        if (params != null && params.size() > 0) {
            for (TelParamType telParamType : params) {
                String type = telParamType.getType();

                if (TelParamType.HOME.getType().equals(type)) isWork = false;
                if (TelParamType.FAX.getType().equals(type)) isPhone = false;
                if (TelParamType.CELL.getType().equals(type)) {
                    isCell = true;
                    isWork = false;
                }
            }
            if (isWork) {
                return isPhone ? Phone.TYPE_WORK : Phone.TYPE_FAX_WORK;
            } else if (isCell) {
                return Phone.TYPE_MOBILE;
            } else if (isPhone) {
                return Phone.TYPE_HOME;
            } else {
                return Phone.TYPE_FAX_HOME;
            }
        }

        return Phone.TYPE_WORK;
    }

    /**
     * The uid of a card is its href's last path segment without its extension, e.g.
     * "/book/abc-1.vcf" gives "abc-1". The href must have a dot after its last slash.
     */
    private static String uidOfHref(String href) {
        // When the dot comes before the start index, substring throws. The exception reaches the
        // catch in onPerformSync and ends the run, counted as an I/O exception.
        return href.substring(href.lastIndexOf("/") + 1, href.lastIndexOf("."));
    }

    /**
     * Inserts the raw contact with SOURCE_ID set to the uid of the card's href and SYNC1 set to the card etag;
     * these are the values queryByUid matches and reads later. Returns the new row id.
     */
    private long getNewRawContactId(String uid, ContentValues values, Account account, String etag) {
        // This row is inserted through RawContacts.CONTENT_URI, not the contactUri used for
        // queries and deletes, and its id comes from the returned row Uri.
        values.clear();
        values.put(RawContacts.ACCOUNT_NAME, account.name);
        values.put(RawContacts.ACCOUNT_TYPE, ACCOUNT_TYPE);
        values.put(RawContacts.SOURCE_ID, uid);
        values.put(RawContacts.SYNC1, etag);
        Uri rawContactUri = getContext().getContentResolver().insert(RawContacts.CONTENT_URI, values);
        return ContentUris.parseId(rawContactUri);
    }

    /**
     * Returns a cursor on the account's group row; the caller must close it. When no group has
     * this account name, type and title, it creates a visible, read-only group titled with the
     * account name. It throws a RuntimeException, which onPerformSync catches, when that group
     * cannot be read back.
     */
    private Cursor checkGroup(Account account) {
        ContentResolver contentResolver = getContentResolver();
        Cursor cursor = queryGroup(account, contentResolver);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToNext();
        } else {
            ContentValues values = new ContentValues();
            values.put(Groups.ACCOUNT_NAME, account.name);
            values.put(Groups.ACCOUNT_TYPE, ACCOUNT_TYPE);
            values.put(Groups.TITLE, account.name);
            values.put(Groups.GROUP_VISIBLE, 1);
            values.put(Groups.SOURCE_ID, account.name);
            values.put(Groups.GROUP_IS_READ_ONLY, 1);
            Uri groupUri = contentResolver.insert(Groups.CONTENT_URI, values);
            // Only _ID is projected here, which is why onPerformSync checks the column count
            // before reading an etag.
            cursor = getContentResolver().query(groupUri, new String[]{Groups._ID}, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToNext();
            } else {
                throw new RuntimeException("Could not insert group: " + account.name);
            }
        }
        return cursor;
    }

    private Cursor queryGroup(Account account, ContentResolver contentResolver) {
        // The group is matched by account name, account type and a title equal to the account
        // name, the same values checkGroup writes when it creates the group.
        return contentResolver.query(Groups.CONTENT_URI, GROUPS_PROJECTION,
                Groups.ACCOUNT_NAME + "=? AND " + Groups.ACCOUNT_TYPE + "=? AND " + Groups.TITLE + "=?",
                new String[]{account.name, ACCOUNT_TYPE, account.name}, null);
    }

    /**
     * Every non-null, non-empty address becomes its own Email row through insertEmail; blank
     * entries are skipped.
     */
    private void insertEmails(VCard vCard, ContentValues values, long rawContactId) {
        List<EmailType> emailTypes = vCard.getEmails();
        if (emailTypes != null && !emailTypes.isEmpty()) {
            for (EmailType emailType : emailTypes) {
                String email = emailType.getEmail();
                if (!StringUtils.isNullOrEmpty(email)) {
                    insertEmail(email, values, rawContactId);
                }
            }
        }
    }

    /**
     * FN is used first and N only when FN is missing; either way the text goes into the GIVEN_NAME
     * column, so a card gets at most one StructuredName row.
     */
    private void insertFormattedName(VCard vCard, ContentValues values, long rawContactId) {
        FNType fn = vCard.getFN();

        if (fn != null) {
            insertData(fn.getFormattedName(), values, rawContactId, StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME);
        } else {
            NameType name = vCard.getName();
            if (name != null) {
                insertData(name.getName(), values, rawContactId, StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME);
            }
        }
    }

    private void insertEmail(String email, ContentValues values, long rawContactId) {
        values.clear();
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        values.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
        values.put(Email.DATA, email);
        // Every email is saved as work, whatever type the vCard gives it.
        values.put(Email.TYPE, Email.TYPE_WORK);
        getContext().getContentResolver().insert(Data.CONTENT_URI, values);

        Log.d(DAV_TAG, "Inserted email: " + email);
    }

    /**
     * A null or empty value inserts nothing. Otherwise it writes one data row of the given mime
     * type, with the value under dataKey.
     */
    private void insertData(String dataValue, ContentValues values, long rawContactId, String mimeType, String dataKey) {
        if (!StringUtils.isNullOrEmpty(dataValue)) {
            values.clear();
            values.put(Data.RAW_CONTACT_ID, rawContactId);
            values.put(Data.MIMETYPE, mimeType);
            values.put(dataKey, dataValue);
            getContext().getContentResolver().insert(Data.CONTENT_URI, values);

            Log.d(DAV_TAG, "Inserted data: " + dataValue);
        }
    }

    /**
     * A parse error is thrown to the catch in onPerformSync and stops the rest of the pull.
     */
    private VCard buildVCard(String cardStr) throws IOException, VCardParseException {
        VCardEngine engine = getvCardEngine();
        Log.d(DAV_TAG, "Got vcf:\n" + cardStr);
        return engine.parse(cardStr);
    }

    /**
     * Each call builds a new engine set to RFC 2426 compatibility and a forced UTF-8 charset, and
     * stores it in the field.
     */
    private VCardEngine getvCardEngine() {
        vCardEngine = new VCardEngine();
        vCardEngine.setCompatibilityMode(CompatibilityMode.RFC2426);
        vCardEngine.setForcedCharset(DEFAULT_CHARSET);
        return vCardEngine;
    }
}
