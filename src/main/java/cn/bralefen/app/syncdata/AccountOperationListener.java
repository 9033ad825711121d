/*
 * Hooks called when an app account is loaded, created or deleted, or when its password, DAV
 * addresses or calendar and contact sync flags change. This lets an implementation mirror each
 * change elsewhere.
 */
package cn.bralefen.app.syncdata;

import cn.bralefen.app.Account;

public interface AccountOperationListener {

	void onLoadAccount(Account account);

	void onCreateAccount(Account account);

	void onDeleteAccount(Account account);

	void onChangePassword(Account account);

	void onChangeDavUri(Account account);

	void onChangeIsCalendarSync(Account account);

	void onChangeIsContactSync(Account account);

	void onChangeCaldavUri(Account account);

	void onChangeCarddavUri(Account account);

}
