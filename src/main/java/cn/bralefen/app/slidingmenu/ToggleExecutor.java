/*
 * Callback that navigates away from an activity on behalf of an account.
 */
package cn.bralefen.app.slidingmenu;

import android.app.Activity;

import cn.bralefen.app.Account;

public interface ToggleExecutor {

	public void execute(Activity context, Account account);
	
}
