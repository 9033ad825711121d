/*
 * Base for Android sync adapters that talk to a DAV server. It keeps the ContentResolver from the
 * constructor's context and gives subclasses three helpers: the system AccountManager, a
 * JackRabbitDavFacade built for an account, and provider URIs tagged as coming from a sync adapter
 * for that account.
 */
package cn.bralefen.app.dav;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;

public abstract class BaseDavSyncAdapter extends AbstractThreadedSyncAdapter {

	private ContentResolver contentResolver;

	public BaseDavSyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
		contentResolver = context.getContentResolver();
	}

	/**
	 * This constructor uses the allowParallelSyncs option of AbstractThreadedSyncAdapter, which
	 * exists only from Honeycomb on, hence the API annotation.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public BaseDavSyncAdapter(Context context, boolean autoInitialize,
			boolean allowParallelSyncs) {
		super(context, autoInitialize, allowParallelSyncs);
		contentResolver = context.getContentResolver();
	}

	public ContentResolver getContentResolver() {
		return contentResolver;
	}

	protected AccountManager getAccountManager() {
		return (AccountManager) getContext().getSystemService(
				Context.ACCOUNT_SERVICE);
	}

	/**
	 * Builds a new facade on every call, so no connection state is shared between syncs.
	 */
	protected JackRabbitDavFacade getDavFacade(Account account,
			AccountManager accountManager) {
		return new JackRabbitDavFacade(account, accountManager);
	}

	/**
	 * Appends caller_is_syncadapter=true plus the account name and type, so the contacts provider
	 * treats the write as a sync adapter's change for that account and does not mark rows dirty
	 * for upload.
	 */
	protected Uri getSyncAdapterUri(Account account, Uri uri) {
		return uri
				.buildUpon()
				.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER,
						Boolean.toString(true))
				.appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
				.appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type)
				.build();
	}

}
