/*
 * Wraps the app's private preferences file as one shared instance and loads the accounts lazily on
 * first request. Accounts are kept in a map in listed order, plus at most one unsaved new account
 * that getAccount can still find. Account.save calls accountCreated to move that account into the
 * map. deleteAccount removes it from the map and lets the account erase its own keys. The default
 * account falls back to the first one and is then stored.
 */
package cn.bralefen.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stored preferences and the accounts kept in them. Accounts are listed under "accountUuids"
 * (comma separated, in order) and the first one is the default unless "defaultAccountUuid" names
 * another.
 */
public class Preferences {
    private static Preferences preferences;

    private final SharedPreferences mStorage;
    private Map<String, Account> accounts = null;
    private Account newAccount;

    public static synchronized Preferences getPreferences(Context context) {
        Context appContext = context.getApplicationContext();
        // A different application context builds a new instance, which drops the cached account
        // map.
        if (preferences == null || preferences.context != appContext) {
            preferences = new Preferences(appContext);
        }
        return preferences;
    }

    private final Context context;

    private Preferences(Context context) {
        this.context = context;
        mStorage = context.getSharedPreferences("cn.bralefen.app_preferences", Context.MODE_PRIVATE);
    }

    public SharedPreferences getPreferences() {
        return mStorage;
    }

    private synchronized void loadAccounts() {
        // A LinkedHashMap keeps the order of "accountUuids". An empty list splits to [""], which
        // the length check skips, so no accounts means an empty map.
        accounts = new LinkedHashMap<String, Account>();
        String accountUuids = mStorage.getString("accountUuids", "");
        for (String uuid : accountUuids.split(",")) {
            if (uuid.length() > 0) {
                accounts.put(uuid, new Account(this, uuid));
            }
        }
        // The operator is told only after every account has been built.
        for (Account account : accounts.values()) {
            Account.OPERATOR.onLoadAccount(account);
        }
    }

    public synchronized Account[] getAccounts() {
        if (accounts == null) {
            loadAccounts();
        }
        // Returns a new array, so reordering it does not touch the map; the Account objects
        // themselves are shared.
        return accounts.values().toArray(new Account[accounts.size()]);
    }

    /**
     * The accounts whose storage is available now.
     */
    public synchronized Collection<Account> getAvailableAccounts() {
        List<Account> available = new ArrayList<Account>();
        for (Account account : getAccounts()) {
            if (account.isAvailable(context)) {
                available.add(account);
            }
        }
        return available;
    }

    public synchronized Account getAccount(String uuid) {
        if (accounts == null) {
            loadAccounts();
        }
        Account account = accounts.get(uuid);
        // The unsaved new account is returned only when the uuid is not already in the map.
        if (account == null && newAccount != null && newAccount.getUuid().equals(uuid)) {
            return newAccount;
        }
        return account;
    }

    public synchronized Account newAccount() {
        if (accounts == null) {
            loadAccounts();
        }
        // Replaces any earlier unsaved account, which getAccount can no longer find.
        newAccount = new Account(context);
        return newAccount;
    }

    /**
     * Called by Account.save for an account saved the first time.
     */
    synchronized void accountCreated(Account account) {
        if (accounts == null) {
            loadAccounts();
        }
        accounts.put(account.getUuid(), account);
        if (newAccount == account) {
            newAccount = null;
        }
    }

    public synchronized void deleteAccount(Account account) {
        // When the map is not loaded yet there is nothing to remove; the stored list is rewritten
        // by Account.delete.
        if (accounts != null) {
            accounts.remove(account.getUuid());
        }
        account.delete(this);
        // Clearing the stored default makes getDefaultAccount fall back to the first remaining
        // account.
        if (account.getUuid().equals(mStorage.getString("defaultAccountUuid", null))) {
            mStorage.edit().remove("defaultAccountUuid").commit();
        }
    }

    public Account getDefaultAccount() {
        // With no stored default the uuid is null. The map lookup then gives null and the
        // new-account check fails, which leads to the fallback.
        Account defaultAccount = getAccount(mStorage.getString("defaultAccountUuid", null));
        if (defaultAccount == null) {
            Account[] all = getAccounts();
            if (all.length > 0) {
                defaultAccount = all[0];
                // The fallback is stored so later calls find it directly.
                setDefaultAccount(defaultAccount);
            }
        }
        return defaultAccount;
    }

    public void setDefaultAccount(Account account) {
        mStorage.edit().putString("defaultAccountUuid", account.getUuid()).commit();
    }
}
