/*
 * Mirrors app mail accounts into the Android AccountManager under the app's account type, so the
 * system sync framework can sync their contacts and calendars. Creation stores DAV addresses, sync
 * flags and the password on the system account and registers periodic syncs. Most change hooks
 * look up the system account and rewrite one or a few user-data fields, doing nothing when it is
 * absent. Sync-flag changes create the system account when a flag turns on and none exists, and
 * delete it when both flags are off. No state is held; the AccountManager is fetched from the
 * application object on each call.
 */
package cn.bralefen.app.syncdata;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;

import cn.bralefen.app.Account;
import cn.bralefen.app.CoremailApp;

public class AndroidAccountOperator implements AccountOperationListener {
	/**
	 * Both intervals are in seconds, the unit ContentResolver.addPeriodicSync takes: 3600 for
	 * contacts and 5 * 60 = 300 for calendars.
	 */
	public static final int CARD_POLL_FREQUENCY = 3600; // The frequency of contact
												// sync per hour
	public static final int CALENDAR_POLL_FREQUENCY = 5 * 60; // The frequency of
														// calendar sync every five
														// minutes
	public static final int SYNCABLE = 1;

	@Override
	public void onLoadAccount(Account account) {
		// Matches by email only. When no system account matches, both sync flags are cleared on
		// the app account and onDeleteAccount runs; that call then only logs a warning if
		// getAccount also finds nothing.
		boolean androidAccountExisting = false;
		android.accounts.Account[] accounts = getAccountManager().getAccountsByType(Constants.COREMAIL_ACCOUNT_TYPE);

		for (android.accounts.Account androidAccount : accounts) {
			if (androidAccount.name.equals(account.getEmail())) {
				androidAccountExisting = true;
				break;
			}
		}
		
		if(!androidAccountExisting){
			//If android account not exists, turn off calendar and contact sync
			account.setCalendarSynchronized(false);
			account.setContactSynchronized(false);
			onDeleteAccount(account);
		}
	}

	@Override
	public void onCreateAccount(Account account) {
		// The system account is named by the email and added with no password or extras. If
		// addAccountExplicitly returns false, for example because the account already exists, the
		// method still writes all user data and sync settings.
		final android.accounts.Account androidAccount = new android.accounts.Account(account.getEmail(),
				Constants.COREMAIL_ACCOUNT_TYPE);

		final AccountManager accountManager = getAccountManager();

		if (!accountManager.addAccountExplicitly(androidAccount, null, null)) {
			Log.w("Coremail",
					"Could not create dummy account. It may not synchronized its Calendars or Contacts.");
		}

		accountManager.setUserData(androidAccount, Constants.DAV_URI, account.getDavUri());
		accountManager.setUserData(androidAccount, Constants.CARDDAV_URI, account.getCarddavUri());
		accountManager.setUserData(androidAccount, Constants.CALDAV_URI, account.getCaldavUri());
		accountManager.setUserData(androidAccount, Constants.IS_CONTACT_SYNCHRONIZED,
				Boolean.toString(account.isContactSynchronized()));
		accountManager.setUserData(androidAccount, Constants.IS_CALENDAR_SYNCHRONIZED,
				Boolean.toString(account.isCalendarSynchronized()));
		accountManager.setPassword(androidAccount, account.getPassword());
		accountManager.setUserData(androidAccount, Constants.DAV_WELL_KNOWN_URI, account.getDavWellKnownUri());

		// Both the contacts authority and the calendar authority are made syncable, set to sync
		// automatically and given a periodic sync. Contacts sync hourly and calendars every five
		// minutes, each with an empty extras Bundle.
		ContentResolver.setIsSyncable(androidAccount, ContactsContract.AUTHORITY, SYNCABLE);
		ContentResolver.setSyncAutomatically(androidAccount, ContactsContract.AUTHORITY, true);
		ContentResolver.addPeriodicSync(androidAccount, ContactsContract.AUTHORITY, new Bundle(), CARD_POLL_FREQUENCY);

		ContentResolver.setIsSyncable(androidAccount, "com.android.calendar", SYNCABLE);
		ContentResolver.setSyncAutomatically(androidAccount, "com.android.calendar", true);
		ContentResolver.addPeriodicSync(androidAccount, "com.android.calendar", new Bundle(), CALENDAR_POLL_FREQUENCY);

		// Sets the password again through a getAccount lookup, which logs a warning if the system
		// account cannot be found.
		onChangePassword(account);
	}

	private AccountManager getAccountManager() {
		return (AccountManager) CoremailApp.getApp().getSystemService(Context.ACCOUNT_SERVICE);
	}

	/**
	 * Removal is asynchronous, and its outcome is only logged in the callback. With a null
	 * handler, AccountManager runs the callback on the main thread. Any exception from getResult
	 * counts as a failed removal.
	 */
	@Override
	public void onDeleteAccount(final Account account) {
		final AccountManager accountManager = getAccountManager();
		android.accounts.Account androidAccount = getAccount(account);
		if (androidAccount == null) {
			Log.w("Coremail",
					"Could not remove account[" + account.getEmail() + "] from Android System for it does not exist");
		} else {
			accountManager.removeAccount(androidAccount, new AccountManagerCallback<Boolean>() {
				@Override
				public void run(AccountManagerFuture<Boolean> future) {
					boolean removed;
					try {
						removed = future.getResult();
					} catch (Exception e) {
						removed = false;
					}
					if (removed) {
						Log.i("Coremail", "Succeed in removing account:" + account.getEmail());
					} else {
						Log.i("Coremail", "Failed removing account:" + account.getEmail());
					}
				}
			}, null);
		}
	}

	/**
	 * Scans the accounts of the app's type and returns the first whose name equals the account's
	 * UUID or its email. Returns null when none match.
	 */
	private android.accounts.Account getAccount(Account account) {
		final AccountManager accountManager = getAccountManager();
		android.accounts.Account[] accounts = accountManager.getAccountsByType(Constants.COREMAIL_ACCOUNT_TYPE);
		for (android.accounts.Account androidAccount : accounts) {
			if (androidAccount.name.equals(account.getUuid()) || androidAccount.name.equals(account.getEmail())) {
				return androidAccount;
			}
		}
		return null;
	}

	@Override
	public void onChangePassword(Account account) {
		final AccountManager accountManager = getAccountManager();
		android.accounts.Account androidAccount = getAccount(account);
		if (androidAccount == null) {
			Log.w("Coremail", "Could not change account[" + account.getEmail()
					+ "] 's password for it does not exist");
		} else {
			accountManager.setPassword(androidAccount, account.getPassword());
		}
	}

	/**
	 * Rewrites the DAV, well-known, CalDAV and CardDAV addresses together. An account with no
	 * system counterpart is skipped silently.
	 */
	@Override
	public void onChangeDavUri(Account account) {
		final AccountManager accountManager = getAccountManager();
		android.accounts.Account androidAccount = getAccount(account);
		if (androidAccount != null) {
			accountManager.setUserData(androidAccount, Constants.DAV_URI, account.getDavUri());
			// The homes found through the old addresses are found again through the new ones.
			accountManager.setUserData(androidAccount, Constants.DAV_WELL_KNOWN_URI, account.getDavWellKnownUri());
			accountManager.setUserData(androidAccount, Constants.CALDAV_URI, account.getCaldavUri());
			accountManager.setUserData(androidAccount, Constants.CARDDAV_URI, account.getCarddavUri());
		}
	}

	/**
	 * Existing system account with both flags off: the account is deleted. Existing account with
	 * either flag on: the calendar flag is rewritten. No account with calendar sync on: the
	 * account is created, which already stores both flags, and the flag is written again. No
	 * account with calendar sync off: nothing happens. For example, calendar on and contacts off
	 * with no system account creates one.
	 */
	@Override
	public void onChangeIsCalendarSync(Account account) {
		final boolean isCalendarSync = account.isCalendarSynchronized();
		final boolean isContactSync = account.isContactSynchronized();
		final AccountManager accountManager = getAccountManager();
		android.accounts.Account androidAccount = getAccount(account);
		if (androidAccount != null) {// Already exists
			if (!isCalendarSync && !isContactSync){//Delete account if not contact or calendar syn
				onDeleteAccount(account);
			} else {
				accountManager.setUserData(androidAccount, Constants.IS_CALENDAR_SYNCHRONIZED,
						Boolean.toString(account.isCalendarSynchronized()));
			}
		} else {
			if (isCalendarSync) {// Create android account if calendar sync turned on
				onCreateAccount(account);
				androidAccount=getAccount(account);
				if (androidAccount != null) {// Created
					accountManager.setUserData(androidAccount, Constants.IS_CALENDAR_SYNCHRONIZED,
							Boolean.toString(account.isCalendarSynchronized()));
				}
			}
		}

	}

	/**
	 * Same rules as onChangeIsCalendarSync, except creation is triggered by the contact flag and
	 * the contact flag is the one rewritten.
	 */
	@Override
	public void onChangeIsContactSync(Account account) {
		final boolean isCalendarSync = account.isCalendarSynchronized();
		final boolean isContactSync = account.isContactSynchronized();
		final AccountManager accountManager = getAccountManager();
		android.accounts.Account androidAccount = getAccount(account);
		if (androidAccount != null) {// Already exists
			if (!isCalendarSync && !isContactSync){//Delete account if not contact or calendar syn
				onDeleteAccount(account);
			} else {
				accountManager.setUserData(androidAccount, Constants.IS_CONTACT_SYNCHRONIZED,
						Boolean.toString(account.isContactSynchronized()));
			}
		} else {
			if (isContactSync) {// Create android account if contact sync turned on
				onCreateAccount(account);
				androidAccount=getAccount(account);
				if (androidAccount != null) {// Created
					accountManager.setUserData(androidAccount, Constants.IS_CONTACT_SYNCHRONIZED,
							Boolean.toString(account.isContactSynchronized()));
				}
			}
		}

	}

	/**
	 * Updates only the CalDAV address, and only when a system account exists.
	 */
	@Override
	public void onChangeCaldavUri(Account account) {
		android.accounts.Account androidAccount = getAccount(account);
		if (androidAccount != null) {
			getAccountManager().setUserData(androidAccount, Constants.CALDAV_URI, account.getCaldavUri());

		}
	}

	@Override
	public void onChangeCarddavUri(Account account) {
		android.accounts.Account androidAccount = getAccount(account);
		if (androidAccount != null) {
			getAccountManager().setUserData(androidAccount, Constants.CARDDAV_URI, account.getCarddavUri());
		}
	}

}
