/*
 * Lets the user browse and search an account's address book, tick entries, and either open a
 * compose screen with the chosen addresses or return them to the caller. The current mode lives in
 * searchStatus: SearchOab browses an org and org-unit tree through OabProvider and searches the
 * server, while SearchLocal searches device contacts. List clicks, spinner selections, search text
 * and finished provider queries are all forwarded to that mode. The spinner holds the path from
 * the top entry down to the level shown. Background threads build row maps and post them to the
 * main-thread handler.
 */
package cn.bralefen.app.activity;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.bralefen.app.Account;
import cn.bralefen.app.Preferences;
import cn.bralefen.app.R;
import cn.bralefen.app.helper.StringDistance;
import cn.bralefen.app.mail.Address;
import cn.bralefen.app.oab.DnItem;
import cn.bralefen.app.oab.OabCursorAdapter;
import cn.bralefen.app.oab.Org;
import cn.bralefen.app.oab.OrgUnit;
import cn.bralefen.app.oab.provider.OabProvider;
import cn.bralefen.app.oab.provider.ObjProvider;
import cn.bralefen.app.oab.provider.OrgProvider;
import cn.bralefen.app.oab.provider.OuProvider;
import cn.bralefen.app.oab.provider.UserProvider;
import cn.bralefen.app.slidingmenu.SlidingMenuHelper;
import cn.bralefen.app.speech.IflytechSpeechHelper;
import cn.bralefen.app.speech.SpeechCallback;
import cn.bralefen.app.speech.SpeechHelper;
import cn.bralefen.helper.CoremailAPIFacade;
import cn.bralefen.helper.CoremailAPIFacadeImpl;
import cn.bralefen.helper.PYDB;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.actionbarsherlock.widget.SearchView.OnQueryTextListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Covers the casts of adapter items and row values to Map types throughout the class.
 */
@SuppressWarnings("unchecked")
public class OabActivity extends K9Activity {
	/**
	 * These keys serve both as row-map keys for AddressAdapter and as field or column names read
	 * from server JSON and provider cursors.
	 */
	public static final String TRUE_NAME = "true_name";
	public static final String EMAIL = "email";
	public static final String NAME = "name";
	public static final String ID = "id";
	public static final String ACCOUNT_UUID = "accountUuid";
	public static final String EMAILS = "emails";
	/**
	 * JSON field read from each server search result; when present, its value is stored in the row
	 * map under ID.
	 */
	public static final String MAIL_ID = "@id";
	/**
	 * Intent extra naming the launching class; isFromAccounts compares it with the Accounts class
	 * name.
	 */
	public static final String FROM_ACTIVITY = "fromActivity";

	/**
	 * Static, so startGalActivity sets it before launching. It picks the finish button label,
	 * whether the back or menu icon shows, and whether FinishListener returns a result.
	 */
	private static boolean isFromCompose = false;

	private ListView listView;
	private Handler handler;

	private Spinner spinner;
	private ArrayAdapter<Map.Entry<DnItem, String>> dnSpinnerAdapter;
	private Button finish;

	private ImageView speech;
	/**
	 * Server search facade for this account, called only from DoOabQuery on a worker thread.
	 */
	private CoremailAPIFacade oabQuery;

	private Account account;

	/**
	 * Runs OabProvider queries off the main thread; OabQueryHandler passes each result to the
	 * current searchStatus.
	 */
	private AsyncQueryHandler asyncQueryHandler;

	private PullToRefreshListView pullToRefreshListView;

	private SlidingMenu slidingMenu;

	private ActionBar actionbar;

	private SearchView searchView;
	/** The text of the latest address-book search; only its reply is shown. */
	private String oabQueryText;

	/**
	 * Also called directly by pull-to-refresh and the scope toggle to rerun the current query
	 * text.
	 */
	private SearchKeyListener searchKeylistener;

	private ImageView mToggleSlidingMenu;

	private ImageView mBack;

	/**
	 * A single instance listens for both spinner selections and list clicks, and forwards each to
	 * whichever searchStatus is current when the event arrives.
	 */
	private RefreshOabItemListener refreshOabItemListener = new RefreshOabItemListener();

	private TextView chooseSearchScope;

	private SpeechHelper speechHelper = null;

	/**
	 * Null when the launching intent did not carry FROM_ACTIVITY.
	 */
	private String fromActivity;

	/**
	 * Starts in server address-book mode; the scope toggle replaces it with a new SearchOab or
	 * SearchLocal.
	 */
	private OabActivitySearchStatus searchStatus = new SearchOab();

	/**
	 * Speech input uses it to turn recognised characters into pinyin before a server search.
	 */
	private PYDB pydb = null;

	/**
	 * Starts at zero, so the first back press with the menu open always shows the toast rather
	 * than exiting.
	 */
	private long exitTime = 0; // 用于记录点击返回按钮的事件，实现双击返回效果的变量

	/**
	 * Implemented by SearchOab and SearchLocal; the activity never branches on the mode for these
	 * events and lets the implementation decide.
	 */
	public interface OabActivitySearchStatus {
		public void onSpinnerItemSelected(int position);

		public void onAsynQueryComplete(int token, Object cookie, Cursor cursor);

		public void onItemClick(int adapterViewPosition);

		public void onQueryTextChange(String filter);

		public void initListView();

		public void refreshListView(Entry selectItem);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: initActionBar must run before initChooseSearchScope and initOabListView,
		// which use spinner and dnSpinnerAdapter, and asyncQueryHandler must exist before
		// initOabListView starts the first provider query.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.org_unit_address);
		// Account is looked up from the UUID extra; oabQuery, the sliding menu and every provider
		// URI depend on it.
		account = Preferences.getPreferences(this).getAccount(getIntent().getStringExtra(ACCOUNT_UUID));
		pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.oab_listview);
		listView = pullToRefreshListView.getRefreshableView();
		pullToRefreshListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// In server mode a pull clears the cached tables and reloads the selected spinner
				// level. In local mode it reruns the contact search with the current text, and
				// DoContactQuery's posted result ends the refresh.
				if (searchStatus instanceof SearchOab) {
					ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

					NetworkInfo info = connectivityManager.getActiveNetworkInfo();
					// With no active network or background data turned off, the pull is ended
					// before the cache is cleared, so offline data stays in place.
					if (info == null || !connectivityManager.getBackgroundDataSetting()) {
						Toast.makeText(OabActivity.this, getString(R.string.network_unavailable), Toast.LENGTH_LONG).show();
						refreshView.onRefreshComplete();
						return;
					}
					// 添加清除缓存处理
					clearOabCache();
					// The refresh indicator is stopped later in onAsynQueryComplete, once the
					// reloaded cursor arrives.
					searchStatus.refreshListView((Entry) spinner.getSelectedItem());
				} else {
					searchKeylistener.onQueryTextChange(searchView.getQuery().toString());
				}
			}
		});
		listView.setOnItemClickListener(refreshOabItemListener);
		searchView = (SearchView) findViewById(R.id.search);
		searchView.setIconified(false);
		searchView.setQueryHint(getString(R.string.oab_query_hint));

		searchKeylistener = new SearchKeyListener();
		searchView.setOnQueryTextListener(searchKeylistener);

		oabQuery = CoremailAPIFacadeImpl.getInstance(account);

		handler = new Handler();
		finish = (Button) findViewById(R.id.finish);

		// Label depends on the static flag set by startGalActivity for this launch.
		if (isFromCompose) {
			finish.setText(R.string.gal_activity_finish);
		} else {
			finish.setText(R.string.compose_action);
		}

		finish.setOnClickListener(new FinishListener());
		fromActivity = getIntent().getStringExtra(FROM_ACTIVITY);

		initActionBar();

		slidingMenu = SlidingMenuHelper.attachSlidingMenu(this, account);

		initChooseSearchScope();
		asyncQueryHandler = new OabQueryHandler(getContentResolver());

		initOabListView();
		searchView.clearFocus();
		pydb = new PYDB();
	}

	// 清除OAB缓存
	private void clearOabCache() {
		// Deletes every row of the four account-scoped tables, because a null selection matches
		// all rows.
		ContentResolver cr = getContentResolver();
		cr.delete(ObjProvider.getObjUri(account.getUuid()), null, null);
		cr.delete(OrgProvider.getOrgUri(account.getUuid()), null, null);
		cr.delete(OuProvider.getOuUri(account.getUuid()), null, null);
		cr.delete(UserProvider.getUserUri(account.getUuid()), null, null);
	}

	private void initChooseSearchScope() {
		chooseSearchScope = (TextView) findViewById(R.id.choose_search_scope);
		// Launched from Accounts, the toggle is hidden and the screen stays in server mode.
		// Otherwise each click flips the mode, and the label text itself records which mode is
		// active.
		if (isFromAccounts()) {
			chooseSearchScope.setVisibility(View.GONE);
		} else {
			chooseSearchScope.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The current mode is read back by comparing the label with the address-book
					// resource string.
					if (chooseSearchScope.getText().equals(getString(R.string.oab_activity_oab))) {
						chooseSearchScope.setText(getString(R.string.oab_activity_contact));
						searchStatus = new SearchLocal();
						// The disabled state also stops onBackPressed from climbing the spinner
						// path, since SearchLocal cannot handle spinner selections.
						spinner.setEnabled(false);
						Toast.makeText(OabActivity.this, R.string.search_local_tip, Toast.LENGTH_LONG).show();
					} else {
						chooseSearchScope.setText(getString(R.string.oab_activity_oab));
						searchStatus = new SearchOab();
						spinner.setEnabled(true);
					}

					// Reruns the current text under the new mode so the list matches it at once.
					searchKeylistener.onQueryTextChange(searchView.getQuery().toString());
				}
			});
		}
	}

	private void initOabListView() {
		searchStatus.initListView();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		if (item.getItemId() == android.R.id.home) {
			// A canceled result is set before the menu toggles, so a caller waiting on this
			// activity gets no addresses through this path.
			setResult(Activity.RESULT_CANCELED, new Intent());
			slidingMenu.toggle();
			handled = true;
		}
		return handled;
	}

	public static void startGalActivity(final Activity context, final int resultId, String accountUuid) {
		// Same as the four-argument form with no FROM_ACTIVITY extra.
		startGalActivity(context, resultId, accountUuid, null);
	}

	public static void startGalActivity(final Activity context, final int resultId, String accountUuid, String fromActivity) {
		// The static flag is set from the caller's type before launching. Compose callers later
		// receive the addresses under EMAILS with RESULT_OK.
		if (context != null && (context instanceof MessageCompose))
			isFromCompose = true;
		else
			isFromCompose = false;

		final Intent intent = new Intent(context, OabActivity.class);
		intent.putExtra(ACCOUNT_UUID, accountUuid);
		if (fromActivity != null)
			intent.putExtra(FROM_ACTIVITY, fromActivity);
		context.startActivityForResult(intent, resultId);
	}

	private void initActionBar() {
		// The custom bar view holds the spinner, voice button, back icon and menu toggle. The
		// spinner adapter starts empty, and SearchOab.initListView adds the top entry.
		actionbar = getSupportActionBar();
		actionbar.setCustomView(R.layout.oab_actionbar);
		actionbar.setDisplayShowCustomEnabled(true);
		actionbar.setDisplayHomeAsUpEnabled(false);
		actionbar.setDisplayShowHomeEnabled(false);
		spinner = (Spinner) actionbar.getCustomView().findViewById(R.id.oab_spinner);
		spinner.setOnItemSelectedListener(refreshOabItemListener);
		dnSpinnerAdapter = new ArrayAdapter<Map.Entry<DnItem, String>>(this, R.layout.actionbar_spinner_item);
		dnSpinnerAdapter.setDropDownViewResource(R.layout.actionbar_folder_list_item);
		spinner.setAdapter(dnSpinnerAdapter);

		speech = (ImageView) actionbar.getCustomView().findViewById(R.id.btn_voice);
		speech.setOnClickListener(new SpeechInputListener());

		mBack = (ImageView) actionbar.getCustomView().findViewById(R.id.back);
		mToggleSlidingMenu = (ImageView) actionbar.getCustomView().findViewById(R.id.toggle_sliding_menu);
		// Opened from compose, only the back icon shows and it just finishes. In every other case
		// only the menu toggle shows.
		if (isFromCompose) {
			mToggleSlidingMenu.setVisibility(View.GONE);
			mBack.setVisibility(View.VISIBLE);
			mBack.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		} else {
			mToggleSlidingMenu.setVisibility(View.VISIBLE);
			mBack.setVisibility(View.GONE);
			mToggleSlidingMenu.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (slidingMenu != null) {
						slidingMenu.toggle();
					}
				}
			});
		}
	}

	private boolean isFromAccounts() {
		// False when the extra is absent, because equals on the class name returns false for null.
		return Accounts.class.getName().equals(fromActivity);
	}

	private void setListView(List<Map<String, Object>> data) {
		// Null data leaves the current adapter in place. Each call builds a new AddressAdapter, so
		// ticks from the previous list are not carried over.
		if (data != null) {
			listView.setAdapter(new AddressAdapter(OabActivity.this, data, R.layout.org_unit_address_item, new String[] { EMAIL, TRUE_NAME }, new int[] { R.id.email, R.id.truename }));
			listView.postInvalidate();
		}
	}

	private void setData(List<Map<String, Object>> data) {
		setListView(data);
	}

	@Override
	public void onBackPressed() {
		// With the menu open, the first press shows a toast and records the time, and a second
		// press within 3000 ms ends the process. Otherwise back climbs the spinner path or leaves
		// the screen.
		if (slidingMenu != null && slidingMenu.isMenuShowing()) {
			if (System.currentTimeMillis() - exitTime > 3000) {
				Toast.makeText(getApplicationContext(), getString(R.string.press_to_exit), Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				System.exit(0);// 彻底退出程序
			}
		} else {
			if (dnSpinnerAdapter != null) {
				// Back climbs one level up the spinner path. With [top, org, ou], index 1 is
				// selected, and onSpinnerItemSelected then drops the ou entry and reloads the org.
				// In local mode the spinner is disabled and back does not climb.
				if (dnSpinnerAdapter.getCount() > 1 && spinner.isEnabled()) {
					spinner.setSelection(dnSpinnerAdapter.getCount() - 2);
				} else {
					// At the top level a compose caller is finished and the flag is reset.
					// Otherwise the menu is opened, and super runs only when no menu is attached.
					if (isFromCompose) {
						isFromCompose = false;
						finish();
					} else {
						if (slidingMenu != null) {
							slidingMenu.toggle(true);
						} else {
							super.onBackPressed();
						}
					}
				}
			}
		}
	}

	private class FinishListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// Collects ticked addresses from whichever adapter the list holds, then opens compose
			// or returns them to the caller.
			ArrayList<String> addressList = new ArrayList<String>();
			// PullToRefreshListView wraps the adapter for its header, so the real adapter is
			// unwrapped first.
			ListAdapter adapter = ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
			if (adapter != null) {
				// In browse mode, ticks are kept by OabCursorAdapter as a set of ids. In search
				// result lists, they are kept as the CHECKED flag inside each row map.
				if (adapter instanceof OabCursorAdapter) {
					OabCursorAdapter oabCursorAdapter = (OabCursorAdapter) adapter;
					Set<String> selectedItems = oabCursorAdapter.getSelectedItems();
					Cursor addrCursor;
					String id;
					// Rows with a null user type are orgs or org units and are skipped. The id
					// column follows the same rule as onItemClick ("X" uses obj_uid, others
					// user_id). A selected row with no email adds nothing, and the name is
					// optional.
					for (int i = 0; i < oabCursorAdapter.getCount(); i++) {
						addrCursor = (Cursor) oabCursorAdapter.getItem(i);
						if (!addrCursor.isNull(addrCursor.getColumnIndex(SearchOab.USER_TYPE))) {
							if ("X".equals(addrCursor.getString(addrCursor.getColumnIndex(SearchOab.USER_TYPE)))) {
								id = addrCursor.getString(addrCursor.getColumnIndex("obj_uid"));
								if (selectedItems.contains(id)) {
									if (!addrCursor.isNull(addrCursor.getColumnIndex(EMAIL))) {
										String email = addrCursor.getString(addrCursor.getColumnIndex(EMAIL));
										if (!addrCursor.isNull(addrCursor.getColumnIndex(NAME))) {
											String name = addrCursor.getString(addrCursor.getColumnIndex(NAME));
											addressList.add(new Address(email, name).toString());
										} else
											addressList.add(new Address(email).toString());
									}
								}
							} else {
								id = addrCursor.getString(addrCursor.getColumnIndex("user_id"));
								if (selectedItems.contains(id)) {
									if (!addrCursor.isNull(addrCursor.getColumnIndex(EMAIL))) {
										String email = addrCursor.getString(addrCursor.getColumnIndex(EMAIL));
										if (!addrCursor.isNull(addrCursor.getColumnIndex(NAME))) {
											String name = addrCursor.getString(addrCursor.getColumnIndex(NAME));
											addressList.add(new Address(email, name).toString());
										} else
											addressList.add(new Address(email).toString());
									}
								}
							}
						}
					}
				} else {
					Object addr;
					Map<String, Object> map;
					Boolean checked;
					// The CHECKED flag is written into each row map by AddressListener when its
					// box changes.
					for (int i = 0; i < adapter.getCount(); i++) {
						addr = adapter.getItem(i);
						map = (Map<String, Object>) addr;
						checked = (Boolean) map.get(AddressListener.CHECKED);
						if (checked != null && checked) {
							addressList.add(new Address((String) map.get(EMAIL), (String) map.get(TRUE_NAME)).toString());
						}
					}
				}
			}

			// From Accounts with at least one address, compose opens. Otherwise a compose launch
			// returns the list with RESULT_OK, and any other launch opens compose with the list,
			// possibly empty.
			if (isFromAccounts() && !addressList.isEmpty())
				MessageCompose.actionCompose(OabActivity.this, account, addressList);
			else {
				if (isFromCompose) {
					Intent intent = new Intent();
					intent.putExtra(EMAILS, addressList);
					setResult(Activity.RESULT_OK, intent);
					finish();
				} else {
					MessageCompose.actionCompose(OabActivity.this, account, addressList);
				}
			}
		}
	}

	@SuppressWarnings("rawtypes")
	private class ComparatorAutomatch implements Comparator {
		@Override
		public int compare(Object object0, Object object1) {
			Map<String, String> map0 = (Map<String, String>) object0;
			Map<String, String> map1 = (Map<String, String>) object1;
			double sim0 = StringDistance.sim(map0.get(TRUE_NAME), searchView.getQuery().toString());
			double sim1 = StringDistance.sim(map1.get(TRUE_NAME), searchView.getQuery().toString());
			if (sim0 > sim1) {
				return -1;
			} else if (sim0 < sim1) {
				return 1;
			} else {
				return 0;
			}
		}

	}

	private class DoOabQuery implements Runnable {
		/**
		 * Runs on a worker thread: it queries the server with filter, turns each result into a row
		 * map, sorts them, and posts the list to the main thread.
		 */
		private DoOabQuery(String filter) {
			this.filter = filter;
		}

		private String filter;


		@Override
		public void run() {
			try {
				JSONObject json = oabQuery.queryOab(filter);

				// A null reply, a code other than S_OK (case ignored), or an empty result array
				// posts nothing, so the list stays as onQueryTextChange cleared it.
				if (json != null && ("S_OK".equalsIgnoreCase(json.getString("code")))) {
					final JSONArray jArray = json.getJSONArray("var");
					if (jArray.length() != 0) {
						final List<Map<String, Object>> data = new ArrayList<Map<String, Object>>(jArray.length());
						JSONObject jDetail;
						Map<String, Object> map;
						for (int i = 0; i < jArray.length(); i++) {
							jDetail = jArray.getJSONObject(i);
							map = new HashMap<String, Object>();
							if (jDetail.has(MAIL_ID)) {
								map.put(ID, jDetail.getString(MAIL_ID));
							}
							map.put(EMAIL, jDetail.getString(EMAIL));
							// A missing or empty true_name falls back to the text before the first
							// '@' of the email, or the whole email if it has no '@'.
							if (TextUtils.isEmpty(jDetail.optString(TRUE_NAME))) {
								map.put(TRUE_NAME, jDetail.getString(EMAIL).split("@")[0]);
							} else {
								map.put(TRUE_NAME, jDetail.getString(TRUE_NAME));
							}
							data.add(map);
						}
						Collections.sort(data, new ComparatorAutomatch());
						// The view update is posted to the handler because list views may only be
						// touched on the main thread.
						handler.post(new Runnable() {
							@Override
							public void run() {
								// A reply for a search that a later one has replaced is dropped.
								if (filter.equals(oabQueryText)) {
									setData(data);
								}
							}
						});
					}
				}
			} catch (Exception e) {
				// Any failure, including JSON parsing, is only logged, and the list stays empty.
				String msg = "Failed to search " + filter + " from coremail server.";
				Log.e("Coremail", msg, e);
			}
		}
	}

	private class SearchOab implements OabActivitySearchStatus {
		/**
		 * Column names in OabProvider cursors. A null USER_TYPE marks an org or org-unit row, and
		 * a null OU_ID within those marks an org.
		 */
		public static final String ORG_ID = "org_id";
		public static final String OU_ID = "ou_id";
		public static final String USER_TYPE = "user_type";

		@Override
		public void initListView() {
			// The top entry carries no org id, so its query URI is built from the account UUID
			// alone. Every provider query here uses token 1 and a null cookie.
			DnItem topDn = new DnItem(getString(R.string.accounts_oab));
			addDnItemToSpinner(topDn);
			asyncQueryHandler.startQuery(1, null, OabProvider.build(account.getUuid()), null, null, null, null);
			spinner.postInvalidate();
		};

		@Override
		public void refreshListView(Entry selectItem) {
			// Chooses the URI the same way as onSpinnerItemSelected but leaves the spinner path
			// untouched, which suits a reload in place after the cache is cleared.
			DnItem key = selectItem.getKey();
			if (key instanceof Org) {
				asyncQueryHandler.startQuery(1, null, OabProvider.build(account.getUuid(), ((Org) key).getOrgId()), null, null, null, null);
			} else if (key instanceof OrgUnit) {
				asyncQueryHandler.startQuery(1, null, OabProvider.build(account.getUuid(), ((OrgUnit) key).getOrgId(), ((OrgUnit) key).getOuId()), null, null,
						null, null);
			} else {
				asyncQueryHandler.startQuery(1, null, OabProvider.build(account.getUuid()), null, null, null, null);
			}
			spinner.postInvalidate();
		}

		@Override
		public void onItemClick(int position) {
			final Object item = listView.getAdapter().getItem(position);
			if (item instanceof Cursor) {
				final Cursor cursor = (Cursor) item;
				// Opening an org or org unit loads its children and pushes a matching entry onto
				// the spinner path, selecting it as the new last element.
				if (cursor.isNull(cursor.getColumnIndex(USER_TYPE))) {
					final String orgId = cursor.getString(cursor.getColumnIndex(ORG_ID));
					DnItem dnItem;
					if (cursor.isNull(cursor.getColumnIndex(OU_ID))) {
						dnItem = new Org(cursor.getString(cursor.getColumnIndex(NAME)), orgId);
						asyncQueryHandler.startQuery(1, null, OabProvider.build(account.getUuid(), orgId), null, null, null, null);
					} else {
						final String ouId = cursor.getString(cursor.getColumnIndex(OU_ID));
						dnItem = new OrgUnit(cursor.getString(cursor.getColumnIndex(NAME)), ouId, orgId);
						asyncQueryHandler.startQuery(1, null, OabProvider.build(account.getUuid(), orgId, ouId), null, null, null, null);
					}
					dnSpinnerAdapter.add(new Entry(dnItem, dnItem.getName()));
					spinner.setSelection(dnSpinnerAdapter.getCount() - 1, false);
				} else {
					// A user row opens its detail screen; for "X" rows the id comes from obj_uid,
					// for others from user_id.
					String objType = cursor.getString(cursor.getColumnIndex(USER_TYPE));
					String id;

					if ("X".equals(objType)) {
						id = cursor.getString(cursor.getColumnIndex("obj_uid"));
					} else {
						id = cursor.getString(cursor.getColumnIndex("user_id"));
					}
					OabContactActivity.startActivityFromOab(OabActivity.this, id, account);
				}
			} else if (item instanceof Map) {
				// Server search rows are Maps rather than cursor rows, and they are identified by
				// their email.
				String id = (String) ((Map<String, String>) listView.getAdapter().getItem(position)).get(EMAIL);
				OabContactActivity.startActivityFromOab(OabActivity.this, id, account);
			}
		};

		@Override
		public void onSpinnerItemSelected(int position) {
			// The list is emptied at once and refilled when the query completes. Every entry after
			// position is dropped, so [top, org, ou1, ou2] with position 1 becomes [top, org] and
			// loads that org.
			Map.Entry<DnItem, String> entry = dnSpinnerAdapter.getItem(position);
			listView.setAdapter(null);
			// Removal runs from the end so the entries still to be removed keep their indexes.
			for (int i = dnSpinnerAdapter.getCount() - 1; i > position; i--) {
				dnSpinnerAdapter.remove(dnSpinnerAdapter.getItem(i));
			}

			DnItem key = entry.getKey();
			if (key instanceof Org) {
				Org org = (Org) key;
				asyncQueryHandler.startQuery(1, null, OabProvider.build(account.getUuid(), org.getOrgId()), null, null, null, null);
			} else if (key instanceof OrgUnit) {
				OrgUnit ou = (OrgUnit) key;
				asyncQueryHandler.startQuery(1, null, OabProvider.build(account.getUuid(), ou.getOrgId(), ou.getOuId()), null, null, null, null);
			} else {
				asyncQueryHandler.startQuery(1, null, OabProvider.build(account.getUuid()), null, null, null, null);
			}
		}

		@Override
		public void onQueryTextChange(String newText) {
			// Recorded before anything else, so any reply for earlier text is discarded. Non-empty
			// text with no network shows a toast and returns without clearing the list.
			oabQueryText = newText;
			if (newText != null && newText.length() > 0) {
				ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = connectivityManager.getActiveNetworkInfo();
				if (info == null || !connectivityManager.getBackgroundDataSetting()) {
					Toast.makeText(OabActivity.this, getString(R.string.network_unavailable), Toast.LENGTH_LONG).show();
					return;
				}
			}
			// Empty text clears the list here, and SearchKeyListener then reloads the current
			// spinner level.
			setData(new ArrayList<Map<String, Object>>());

			if (newText != null && newText.length() > 0) {
				new Thread(new DoOabQuery(newText)).start();
			} else {
				Map.Entry<DnItem, String> entry = dnSpinnerAdapter.getItem(dnSpinnerAdapter.getCount() - 1);
				DnItem key = entry.getKey();
			}
		}

		@Override
		public void onAsynQueryComplete(int token, Object cookie, Cursor cursor) {
			// NAME is bound to both text views, and the row layout decides which one a user or a
			// unit shows. Pull-to-refresh is ended here for server mode.
			listView.setAdapter(new OabCursorAdapter(OabActivity.this, R.layout.oab_item, cursor, new String[] { NAME, NAME }, new int[] { R.id.user_true_name,
					R.id.dn_name }));
			if (pullToRefreshListView != null) {
				pullToRefreshListView.onRefreshComplete();
			}
		};

		private Entry addDnItemToSpinner(DnItem currentDnItem) {
			// Rejects null up front so the spinner never holds an entry without a DnItem.
			if (currentDnItem == null) {
				throw new NullPointerException("Never add null DnItem.");
			}
			Entry entry = new Entry(currentDnItem, currentDnItem.getName());
			dnSpinnerAdapter.add(entry);
			return entry;
		}
	}

	private class SearchLocal implements OabActivitySearchStatus {

		@Override
		public void onSpinnerItemSelected(int position) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void onAsynQueryComplete(int token, Object cookie, Cursor cursor) {
		}

		@Override
		public void onItemClick(int position) {
			// contactId is the device contact id stored by DoContactQuery.
			String id = (String) ((Map<String, String>) listView.getAdapter().getItem(position)).get("contactId");
			OabContactActivity.startActivityFromLocal(OabActivity.this, id, account);
		}

		@Override
		public void onQueryTextChange(String newText) {
			// Empty text is passed on and searches all contacts, while null text makes
			// DoContactQuery return without querying.
			setData(new ArrayList<Map<String, Object>>());
			new Thread(new DoContactQuery(newText)).start();
		}

		@Override
		public void initListView() {

		}

		@Override
		public void refreshListView(Entry selectItem) {

		}
	}

	// spinner一个item的对象
	private class Entry implements Map.Entry<DnItem, String> {
		/**
		 * The spinner shows toString, which is the value, normally the DnItem's name as set at
		 * creation.
		 */
		private DnItem key;
		private String value;

		private Entry(DnItem key, String value) {
			this.key = key;
			this.value = value;
		}

		@Override
		public String getValue() {
			return value;
		}

		@Override
		public String setValue(String object) {
			this.value = object;
			return value;
		}

		@Override
		public DnItem getKey() {
			return key;
		}

		public void setKey(DnItem key) {
			this.key = key;
		}

		@Override
		public String toString() {
			return value;
		}
	}

	private class OabQueryHandler extends AsyncQueryHandler {
		public OabQueryHandler(ContentResolver cr) {
			super(cr);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			// Completion goes to the mode current at that moment, so a result that arrives after
			// switching to local mode is ignored.
			searchStatus.onAsynQueryComplete(token, cookie, cursor);
		}
	}

	private class RefreshOabItemListener implements OnItemSelectedListener, OnItemClickListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			searchStatus.onSpinnerItemSelected(position);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			searchStatus.onItemClick(position);
		}
	}

	private class SpeechInputListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// The helper is created on the first click and reused afterwards.
			if (speechHelper == null) {
				speechHelper = new IflytechSpeechHelper(OabActivity.this);
			}

			speechHelper.startSpeech(new SpeechCallback() {
				@Override
				public void excute(String text) {
					// In server mode the recognised text is shown without submitting, and the
					// search itself runs on pinyin. Text of two or more characters uses the first
					// capital of each character, and a single character uses its full pinyin.
					// Because that call sets oabQueryText last, the pinyin search is the one whose
					// reply is shown.
					if (searchStatus instanceof SearchOab) {
						searchView.setQuery(text, false);
						StringBuilder sb = new StringBuilder();
						if (text.length() > 1) {
							for (char c : text.toCharArray()) {
								pydb.getFirstCapital(c, sb);
							}
						} else if (text.length() == 1) {
							pydb.getFull(text.charAt(0), sb);
						}
						searchStatus.onQueryTextChange(sb.toString());
					} else if (searchStatus instanceof SearchLocal) {
						// In local mode the query is submitted, which reaches onQueryTextSubmit
						// and searches contacts with the raw text.
						searchView.setQuery(text, true);
					}

				}
			});

		}
	}

	private class DoContactQuery implements Runnable {
		/**
		 * Set when the filter is empty or only spaces, so every contact's name counts as a match.
		 */
		private boolean searchAll = false;

		private DoContactQuery(String filter) {
			this.filter = filter;
		}

		private String filter;

		@Override
		public void run() {
			// Null filter does nothing. Otherwise every device contact is scanned and its email
			// rows are queried one contact at a time.
			if (filter == null) {
				return;
			} else {
				if (filter.trim().length() == 0) {
					searchAll = true;
				}
			}

			ContentResolver cr = getContentResolver();
			Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
			// When there are no contacts nothing is posted, so the list stays as cleared.
			if (cur.getCount() > 0) {
				Cursor emailcur;
				int idColumn = cur.getColumnIndex(ContactsContract.Contacts._ID);
				int nameColumn = cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
				String id;
				String name;
				final List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
				Map<String, Object> addr;
				while (cur.moveToNext()) {
					id = cur.getString(idColumn);
					name = cur.getString(nameColumn);

					boolean isContactMatch = false;

					// The no-email case uses a case-sensitive name match, while the email loop
					// below matches name or email ignoring case.
					if (searchAll || (name != null && name.contains(filter))) {
						isContactMatch = true;
					}

					emailcur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + id, null, null);
					int emailColumnIndex = 0;
					if (emailcur.getCount() > 0) {
						emailColumnIndex = emailcur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
					} else {
						// A contact without emails is listed with an empty email when its name
						// matches.
						if (isContactMatch) {
							addr = new HashMap<String, Object>();
							addr.put(TRUE_NAME, name);
							addr.put(EMAIL, "");
							addr.put("contactId", id);
							data.add(addr);
						}
						emailcur.close();
						continue;

					}
					String email;
					while (emailcur.moveToNext()) {
						email = emailcur.getString(emailColumnIndex);
						// The first email row that matches, or any row when the name matches, adds
						// one entry and stops, so each contact gives at most one row.
						if ((email != null && email.length() != 0 && email.toLowerCase().contains(filter.toLowerCase())) || (name != null && name.length() != 0 && name.toLowerCase().contains(filter.toLowerCase()))) {
							addr = new HashMap<String, Object>();
							addr.put(TRUE_NAME, name);
							addr.put(EMAIL, email);
							addr.put("contactId", id);
							data.add(addr);
							break;
						}
					}
					emailcur.close();
				}

				// Results are posted to the main thread, which also ends a pull-to-refresh started
				// in local mode.
				handler.post(new Runnable() {

					@Override
					public void run() {
						if (data != null) {
							listView.setAdapter(new AddressAdapter(OabActivity.this, data, R.layout.org_unit_address_item, new String[] { EMAIL, TRUE_NAME }, new int[] { R.id.email, R.id.truename }));
							listView.postInvalidate();
						}

						if (pullToRefreshListView != null) {
							pullToRefreshListView.onRefreshComplete();
						}
					}
				});
			}
			cur.close();
		}

	}

	private class AddressAdapter extends SimpleAdapter {
		/**
		 * Binds EMAIL and TRUE_NAME to each row and keeps its checkbox in step with the CHECKED
		 * flag in the row map.
		 */
		public AddressAdapter(Context context, List<Map<String, Object>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			if (view != null) {
				CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkbox);

				@SuppressWarnings("unchecked")
				Map<String, Object> item = (Map<String, Object>) getItem(position);

				// The listener is replaced before setChecked, so a recycled view's old listener
				// cannot write this row's state into another row's map.
				checkbox.setOnCheckedChangeListener(new AddressListener(item));
				Boolean checked = (Boolean) item.get(AddressListener.CHECKED);
				// A row without a CHECKED flag shows unchecked.
				checkbox.setChecked(checked != null && checked);
			}
			return view;
		}
	}

	private class SearchKeyListener implements OnQueryTextListener {
		@Override
		public boolean onQueryTextSubmit(String filter) {
			// Submitting is handled exactly like a text change.
			return onQueryTextChange(filter);
		}

		@Override
		public boolean onQueryTextChange(String filter) {
			searchStatus.onQueryTextChange(filter);

			if (searchStatus instanceof SearchOab) {
				if (filter != null && filter.length() == 0) {
					// After a server-mode change to empty text, the list was cleared, so the last
					// path entry is reloaded.
					searchStatus.onSpinnerItemSelected(spinner.getCount() - 1);
				}
			}

			// Returns true only for non-empty text.
			return filter != null && filter.length() > 0;
		}
	}

	private class AddressListener implements OnCheckedChangeListener {
		/**
		 * Row-map key read by AddressAdapter when binding and by FinishListener when collecting
		 * addresses.
		 */
		public static final String CHECKED = "checked";

		public AddressListener(Map<String, Object> address) {
			this.address = address;
		}

		private Map<String, Object> address;

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			buttonView.setChecked(isChecked);
			// Stores the state in the row map, so ticks survive view recycling and scrolling.
			address.put(CHECKED, isChecked);
		}
	}
}
