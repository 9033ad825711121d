/*
 * Builds a left-side sliding navigation menu for an activity and attaches it to the window. The
 * header shows the account's saved avatar, or an icon chosen by gender when no avatar file exists.
 * Three menu items open mail, the address book or global settings. If the current activity is
 * already that screen, the tap only toggles the menu. Otherwise it starts the target and finishes
 * the current activity. The header and edit icon open the account list instead. attachSlidingMenu
 * resolves the account, has get build the menu, attaches it and fills in the email label.
 */
package cn.bralefen.app.slidingmenu;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bralefen.app.Account;
import cn.bralefen.app.Preferences;
import cn.bralefen.app.R;
import cn.bralefen.app.activity.Accounts;
import cn.bralefen.app.activity.GlobalSettingsActivity;
import cn.bralefen.app.activity.MessageList;
import cn.bralefen.app.activity.OabActivity;
import cn.bralefen.app.helper.Utility;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingMenuHelper {
	private SlidingMenuHelper() {
	}

	/**
	 * Builds and wires the menu without attaching it. account must be non-null because its getters
	 * are called directly. setMenu inflates the behind layout, so it has to run before any
	 * findViewById on the menu, or those lookups return null.
	 */
	private synchronized static SlidingMenu get(final Activity context, final Account account) {
		final SlidingMenu slidingMenu = new SlidingMenu(context);

		slidingMenu.setMode(SlidingMenu.LEFT);
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		slidingMenu.setBehindOffsetRes(R.dimen.sliding_menu_behind_offset);
		slidingMenu.setMenu(R.layout.sliding_menu_behind);
		slidingMenu.setShadowWidth(15);
		slidingMenu.setShadowDrawable(R.drawable.sliding_shadow);
		slidingMenu.setSecondaryShadowDrawable(R.drawable.sliding_shadow);

		// ----slidingMenu avatar----
		ImageView avatar = (ImageView) slidingMenu.findViewById(R.id.avatar);
		// A saved avatar file wins. Otherwise gender "0" gives the man icon and "1" the woman
		// icon. Any other value, or null, gives the neutral icon; for example "2" falls to the
		// neutral branch.
		String filePath = account.getAvatarFilePath(context);
		if (Utility.fileIsExists(filePath)) {
			Bitmap bm = BitmapFactory.decodeFile(filePath);
			avatar.setImageBitmap(bm);
		} else {
			String gender = account.getGender();
			if (gender != null) {
				if ("0".equals(gender)) {
					avatar.setImageResource(R.drawable.ic_contact_man);
				} else if ("1".equals(gender)) {
					avatar.setImageResource(R.drawable.ic_contact_woman);
				} else {
					avatar.setImageResource(R.drawable.ic_contact_neutral);
				}
			} else {
				avatar.setImageResource(R.drawable.ic_contact_neutral);
			}
		}

		final View menu = slidingMenu.getMenu();
		View slidingMenuEmail = menu.findViewById(R.id.sliding_menu_email);
		View slidingMenuOab = menu.findViewById(R.id.sliding_menu_oab);
		View slidingMenuSetting = menu.findViewById(R.id.sliding_menu_setting);

		// All three items follow one pattern. Tapping the item for the screen already shown just
		// toggles the menu. Any other tap runs a ToggleExecutor that opens the target and then
		// finishes the current activity, so the new screen replaces it rather than stacking on
		// top.
		slidingMenuEmail.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (context instanceof MessageList) {
					slidingMenu.toggle();
				} else {
					ToggleExecutor toggleExecutor = new ToggleExecutor() {
						@Override
						public void execute(Activity context, Account account) {
							MessageList.openAccount(context, account);
							context.finish();
						}
					};
					toggleExecutor.execute(context, account);
				}
			}
		});

		slidingMenuOab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (context instanceof OabActivity) {
					slidingMenu.toggle();
				} else {
					ToggleExecutor toggleExecutor = new ToggleExecutor() {
						@Override
						public void execute(Activity context, Account account) {
							OabActivity.startGalActivity(context, 0, account.getUuid(),
									Accounts.class.getName());
							context.finish();
						}
					};
					toggleExecutor.execute(context, account);
				}
			}
		});

		slidingMenuSetting.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (context instanceof GlobalSettingsActivity) {
					slidingMenu.toggle();
				} else {
					ToggleExecutor toggleExecutor = new ToggleExecutor() {
						@Override
						public void execute(Activity context, Account account) {
							GlobalSettingsActivity.actionSettings(context);
							context.finish();
						}
					};
					toggleExecutor.execute(context, account);
				}
			}
		});

		ImageView edit = (ImageView) menu.findViewById(R.id.edit);
		// The edit icon and the user-info header share one listener instance, so both open the
		// account list the same way.
		ListAccountsClickListener listAccountsClickListener = new ListAccountsClickListener(slidingMenu, context);
		edit.setOnClickListener(listAccountsClickListener);

		RelativeLayout relativeLayout = (RelativeLayout) menu.findViewById(R.id.user_info);
		relativeLayout.setOnClickListener(listAccountsClickListener);

		return slidingMenu;
	}

	/**
	 * Closes the menu, then opens the account list. The current activity is finished unless it is
	 * itself an Accounts activity.
	 */
	private static void listAccounts(SlidingMenu slidingMenu, Activity context) {
		slidingMenu.toggle();
		Accounts.listAccounts(context, true);
		if (!(context instanceof Accounts)) {
			context.finish();
		}
	}

	/**
	 * A null account falls back to the default account from Preferences. If neither exists,
	 * nothing is attached and null is returned, so callers must handle null. The email label is
	 * set here after attaching rather than in get.
	 */
	public static SlidingMenu attachSlidingMenu(final Activity context, final Account account) {
		Account changedAccount = account;
		if (changedAccount == null) {
			changedAccount = Preferences.getPreferences(context).getDefaultAccount();
			if (changedAccount == null) {
				// No default account
				return null;
			}
		}

		final SlidingMenu slidingMenu = get(context, changedAccount);
		slidingMenu.attachToActivity(context, SlidingMenu.SLIDING_WINDOW);

		final TextView email = (TextView) slidingMenu.getMenu().findViewById(R.id.email);
		email.setText(changedAccount.getEmail());
		return slidingMenu;
	}

	private static class ListAccountsClickListener implements OnClickListener {
		private final SlidingMenu slidingMenu;
		private final Activity context;

		public ListAccountsClickListener(SlidingMenu slidingMenu, Activity context) {
			this.slidingMenu = slidingMenu;
			this.context = context;
		}

		@Override
		public void onClick(View v) {
			listAccounts(this.slidingMenu, this.context);
		}
	}

}
