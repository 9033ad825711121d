/*
 * Holds the settings of one mail account in memory and writes all of them to the shared
 * preferences at once. Preferences builds a new account with a random uuid, or loads a listed one
 * field by field. The first save adds the uuid to the account list and tells Preferences and the
 * shared operator that the account exists. Setters on a stored account forward password, DAV and
 * sync changes to the operator. The avatar methods ask the server facade for the picture and the
 * gender, then save. Field access is synchronized on the account.
 */
package cn.bralefen.app;

import android.content.Context;
import android.content.SharedPreferences;

import cn.bralefen.app.mail.Store;
import cn.bralefen.app.mail.store.StorageManager;
import cn.bralefen.app.syncdata.AccountOperationListener;
import cn.bralefen.app.syncdata.AndroidAccountOperator;
import cn.bralefen.helper.CoremailAPIFacade;
import cn.bralefen.helper.CoremailAPIFacadeImpl;

import java.io.File;
import java.net.URI;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

/**
 * One mail account, stored in the preferences under "<uuid>.<field>". Its system account follows
 * it through AndroidAccountOperator: loading, saving the first time, deleting, and changing the
 * password, the DAV addresses or the sync switches of a saved account are reported there.
 */
public class Account {
    /**
     * One operator shared by every account; Preferences.loadAccounts also calls it for each loaded
     * account.
     */
    static final AccountOperationListener OPERATOR = new AndroidAccountOperator();
    private static final String GENDER_ATTRIBUTE = "gender";

    private final String mUuid;
    /**
     * True once the account's keys are in the preferences. It decides whether save appends the
     * uuid to the list, and whether setters notify the operator.
     */
    private boolean mStored;
    private String mEmail;
    private String mStoreUri;
    private String mTransportUri;
    private String mGalUri;
    private String mPushMailUri;
    private String mDavUri;
    private String mDavWellKnownUri;
    private String mCaldavUri;
    private String mCarddavUri;
    private String mLocalStorageProviderId;
    private int mAutomaticCheckIntervalMinutes;
    private String mAutoExpandFolderName;
    private String mSmimeSignPassword;
    private String mGender;
    private boolean mCalendarSynchronized;
    private boolean mContactSynchronized;

    /**
     * The storage is the one chosen in the settings, else the default provider. An interval of 0
     * and "INBOX" are the same defaults the loading constructor uses for missing keys.
     */
    protected Account(Context context) {
        mUuid = UUID.randomUUID().toString();
        String chosen = ((CoremailApp) context.getApplicationContext()).getLocalStorageProviderId();
        mLocalStorageProviderId = chosen != null ? chosen : StorageManager.getInstance(context).getDefaultProviderId();
        mAutomaticCheckIntervalMinutes = 0;
        mAutoExpandFolderName = "INBOX";
    }

    /**
     * Each field is read from "<uuid>.<field>", so the keys must match those written in save
     * exactly, or the value silently falls back to its default.
     */
    protected Account(Preferences preferences, String uuid) {
        mUuid = uuid;
        mStored = true;
        SharedPreferences prefs = preferences.getPreferences();
        mEmail = prefs.getString(uuid + ".email", null);
        mStoreUri = prefs.getString(uuid + ".storeUri", null);
        mTransportUri = prefs.getString(uuid + ".transportUri", null);
        mGalUri = prefs.getString(uuid + ".galUri", null);
        mPushMailUri = prefs.getString(uuid + ".pushMailUri", null);
        mDavUri = prefs.getString(uuid + ".davUri", null);
        mDavWellKnownUri = prefs.getString(uuid + ".davWellKnownUri", null);
        mCaldavUri = prefs.getString(uuid + ".caldavUri", null);
        mCarddavUri = prefs.getString(uuid + ".carddavUri", null);
        // The default provider is looked up through CoremailApp.getApp(), which is set only once
        // the application's onCreate has run.
        mLocalStorageProviderId = prefs.getString(uuid + ".localStorageProvider",
                StorageManager.getInstance(CoremailApp.getApp()).getDefaultProviderId());
        mAutomaticCheckIntervalMinutes = prefs.getInt(uuid + ".automaticCheckIntervalMinutes", 0);
        mAutoExpandFolderName = prefs.getString(uuid + ".autoExpandFolderName", "INBOX");
        mSmimeSignPassword = prefs.getString(uuid + ".smimeSignPassword", null);
        mGender = prefs.getString(uuid + ".gender", null);
        mCalendarSynchronized = prefs.getBoolean(uuid + ".calendarSynchronized", false);
        mContactSynchronized = prefs.getBoolean(uuid + ".contactSynchronized", false);
    }

    public synchronized void save(Preferences preferences) {
        SharedPreferences.Editor editor = preferences.getPreferences().edit();
        // Appends to the stored list with a comma only when it is non-empty: "" becomes "a1", and
        // "a1" becomes "a1,b2".
        if (!mStored) {
            String accountUuids = preferences.getPreferences().getString("accountUuids", "");
            editor.putString("accountUuids", accountUuids.length() > 0 ? accountUuids + "," + mUuid : mUuid);
        }
        editor.putString(mUuid + ".email", mEmail);
        editor.putString(mUuid + ".storeUri", mStoreUri);
        editor.putString(mUuid + ".transportUri", mTransportUri);
        editor.putString(mUuid + ".galUri", mGalUri);
        editor.putString(mUuid + ".pushMailUri", mPushMailUri);
        editor.putString(mUuid + ".davUri", mDavUri);
        editor.putString(mUuid + ".davWellKnownUri", mDavWellKnownUri);
        editor.putString(mUuid + ".caldavUri", mCaldavUri);
        editor.putString(mUuid + ".carddavUri", mCarddavUri);
        editor.putString(mUuid + ".localStorageProvider", mLocalStorageProviderId);
        editor.putInt(mUuid + ".automaticCheckIntervalMinutes", mAutomaticCheckIntervalMinutes);
        editor.putString(mUuid + ".autoExpandFolderName", mAutoExpandFolderName);
        editor.putString(mUuid + ".smimeSignPassword", mSmimeSignPassword);
        editor.putString(mUuid + ".gender", mGender);
        editor.putBoolean(mUuid + ".calendarSynchronized", mCalendarSynchronized);
        editor.putBoolean(mUuid + ".contactSynchronized", mContactSynchronized);
        // commit writes synchronously, so the keys are stored before the creation callbacks below
        // run.
        editor.commit();
        // mStored is set before the callbacks, so they see a stored account. Later saves skip this
        // block and only rewrite the fields.
        if (!mStored) {
            mStored = true;
            preferences.accountCreated(this);
            OPERATOR.onCreateAccount(this);
        }
    }

    synchronized void delete(Preferences preferences) {
        SharedPreferences storage = preferences.getPreferences();
        StringBuilder uuids = new StringBuilder();
        // Rebuilds the list without this uuid and drops empty pieces. For example, "a1,b2,c3"
        // without b2 gives "a1,c3", and "" gives "".
        for (String uuid : storage.getString("accountUuids", "").split(",")) {
            if (uuid.length() > 0 && !uuid.equals(mUuid)) {
                uuids.append(uuids.length() > 0 ? "," : "").append(uuid);
            }
        }
        SharedPreferences.Editor editor = storage.edit();
        editor.putString("accountUuids", uuids.toString());
        // getAll is read before the commit, so every key with this uuid's prefix is removed in the
        // same commit, including keys that are not among the saved fields.
        for (String key : storage.getAll().keySet()) {
            if (key.startsWith(mUuid + ".")) {
                editor.remove(key);
            }
        }
        editor.commit();
        // After deletion the setters stop notifying, and a later save would list the account again
        // as a new one.
        mStored = false;
        OPERATOR.onDeleteAccount(this);
    }

    public String getUuid() {
        return mUuid;
    }

    public synchronized String getEmail() {
        return mEmail;
    }

    public synchronized void setEmail(String email) {
        mEmail = email;
    }

    public synchronized String getStoreUri() {
        return mStoreUri;
    }

    /**
     * A new password in the store URI is handed on to the system account.
     */
    public synchronized void setStoreUri(String storeUri) {
        // The password is read before and after the change, so the operator hears only of a real
        // change: null to a value, a value to null, or a different value. Setting the same
        // password is silent.
        String oldPassword = getPassword();
        mStoreUri = storeUri;
        String newPassword = getPassword();
        if (mStored && (newPassword == null ? oldPassword != null : !newPassword.equals(oldPassword))) {
            OPERATOR.onChangePassword(this);
        }
    }

    /**
     * The password of the store URI, or null without one.
     */
    public synchronized String getPassword() {
        if (mStoreUri == null) {
            return null;
        }
        // The password is whatever Store.decodeStoreUri parses out of the stored URI.
        return Store.decodeStoreUri(mStoreUri).getPassword();
    }

    public synchronized String getTransportUri() {
        return mTransportUri;
    }

    public synchronized void setTransportUri(String transportUri) {
        mTransportUri = transportUri;
    }

    public synchronized String getGalUri() {
        return mGalUri;
    }

    public synchronized void setGalUri(String galUri) {
        mGalUri = galUri;
    }

    /**
     * "scheme://host" of the GAL URI, to which GalQuery adds ":" and the port.
     */
    public synchronized String getGalServer() {
        URI uri = URI.create(mGalUri);
        return uri.getScheme() + "://" + uri.getHost();
    }

    public synchronized int getGalServerPort() {
        URI uri = URI.create(mGalUri);
        if (uri.getPort() > -1) {
            return uri.getPort();
        }
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }

    public synchronized String getPushMailUri() {
        return mPushMailUri;
    }

    public synchronized void setPushMailUri(String pushMailUri) {
        mPushMailUri = pushMailUri;
    }

    public synchronized String getDavUri() {
        return mDavUri;
    }

    public synchronized void setDavUri(String davUri) {
        mDavUri = davUri;
        // Unlike the sync switches, a stored account notifies on every set, even when the value is
        // unchanged.
        if (mStored) {
            OPERATOR.onChangeDavUri(this);
        }
    }

    public synchronized String getDavWellKnownUri() {
        return mDavWellKnownUri;
    }

    public synchronized void setDavWellKnownUri(String davWellKnownUri) {
        mDavWellKnownUri = davWellKnownUri;
        // The well-known address reports through the same onChangeDavUri callback as the DAV
        // address.
        if (mStored) {
            OPERATOR.onChangeDavUri(this);
        }
    }

    public synchronized String getCaldavUri() {
        return mCaldavUri;
    }

    public synchronized void setCaldavUri(String caldavUri) {
        mCaldavUri = caldavUri;
        if (mStored) {
            OPERATOR.onChangeCaldavUri(this);
        }
    }

    public synchronized String getCarddavUri() {
        return mCarddavUri;
    }

    public synchronized void setCarddavUri(String carddavUri) {
        mCarddavUri = carddavUri;
        if (mStored) {
            OPERATOR.onChangeCarddavUri(this);
        }
    }

    public synchronized String getLocalStorageProviderId() {
        return mLocalStorageProviderId;
    }

    public synchronized void setLocalStorageProviderId(String id) {
        mLocalStorageProviderId = id;
    }

    /**
     * The account's storage can be used now.
     */
    public boolean isAvailable(Context context) {
        // Not synchronized itself; the provider id is read through the synchronized getter.
        return StorageManager.getInstance(context).isReady(getLocalStorageProviderId());
    }

    public synchronized int getAutomaticCheckIntervalMinutes() {
        return mAutomaticCheckIntervalMinutes;
    }

    public synchronized void setAutomaticCheckIntervalMinutes(int minutes) {
        mAutomaticCheckIntervalMinutes = minutes;
    }

    public synchronized String getAutoExpandFolderName() {
        return mAutoExpandFolderName;
    }

    public synchronized String getSmimeSignPassword() {
        return mSmimeSignPassword;
    }

    public synchronized String getGender() {
        return mGender;
    }

    public synchronized boolean isCalendarSynchronized() {
        return mCalendarSynchronized;
    }

    public synchronized void setCalendarSynchronized(boolean synchronize) {
        // Compared before assigning, so only a real flip of the switch reaches the operator.
        boolean changed = mCalendarSynchronized != synchronize;
        mCalendarSynchronized = synchronize;
        if (mStored && changed) {
            OPERATOR.onChangeIsCalendarSync(this);
        }
    }

    public synchronized boolean isContactSynchronized() {
        return mContactSynchronized;
    }

    public synchronized void setContactSynchronized(boolean synchronize) {
        boolean changed = mContactSynchronized != synchronize;
        mContactSynchronized = synchronize;
        if (mStored && changed) {
            OPERATOR.onChangeIsContactSync(this);
        }
    }

    public String getAvatarFilePath(Context context) {
        // One file per account in the app's private files directory, named by the uuid.
        return new File(context.getFilesDir(), "avatar_" + mUuid + ".png").getAbsolutePath();
    }

    /**
     * Fetches the avatar when the server has one newer than the saved file, and the gender.
     */
    public void updateAvatar(Context context) {
        // File.lastModified is 0 when the file does not exist, so a missing avatar is fetched just
        // as the forced variant would fetch it.
        updateAvatar(context, new File(getAvatarFilePath(context)).lastModified());
    }

    /**
     * Fetches the avatar whatever the saved file, and the gender.
     */
    public void updateAvatarForce(Context context) {
        updateAvatar(context, 0);
    }

    /**
     * The two server calls run without holding the account lock; only the gender write is
     * synchronized. When the attributes come back null, the gender and the stored settings stay as
     * they were. A map without the key sets the gender to null.
     */
    private void updateAvatar(Context context, long savedTimestamp) {
        CoremailAPIFacade facade = CoremailAPIFacadeImpl.getInstance(this);
        facade.getUserAvatar(getEmail(), getAvatarFilePath(context), savedTimestamp);
        Map<String, String> attributes = facade.queryUserAttrs(getEmail(),
                Collections.singletonList(GENDER_ATTRIBUTE));
        if (attributes != null) {
            synchronized (this) {
                mGender = attributes.get(GENDER_ATTRIBUTE);
            }
            // On an account not yet stored, this save is its first one and adds it to the list.
            save(Preferences.getPreferences(context));
        }
    }
}
