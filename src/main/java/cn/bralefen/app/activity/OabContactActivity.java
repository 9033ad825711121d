/*
 * Shows one contact's name, phone numbers and email addresses, taken either from the server
 * address book (server item id plus account) or from the device contacts (local contact id).
 * onCreate chooses the source. The server lookup runs on a background thread and posts its view
 * work through the handler, while the local lookup runs at once on the UI thread. Both paths turn
 * each entry into a small map holding the value and a source label, and hand it to
 * addDataToPhoneView or addDataToEmailView. Those methods inflate a row, attach the call, SMS or
 * compose listener, and show the section. srcMap is filled before either lookup starts, because
 * both read it.
 */
package cn.bralefen.app.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bralefen.app.Account;
import cn.bralefen.app.Preferences;
import cn.bralefen.app.R;
import cn.bralefen.app.helper.SystemUtils;
import cn.bralefen.app.mail.Address;
import cn.bralefen.helper.CoremailAPIFacade;
import cn.bralefen.helper.CoremailAPIFacadeImpl;

import com.actionbarsherlock.app.ActionBar;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OabContactActivity extends K9Activity {


	public static final String CONTACT_ID = "contactId";
	private Account account;
	/**
	 * Server item id, read from the ID extra.
	 */
	private String id;
	private CoremailAPIFacade oabQuery;
	private Handler handler;
	/**
	 * Written by the background lookup; used in log messages and as the name when the server name
	 * is blank.
	 */
	private String email;
	private TextView name;
	private LinearLayout phoneList;
	private LinearLayout emailList;
	private ActionBar actionBar;
	private static final String ID = "id";
	private static final String ACCOUNT_UUID = "accountUuid";

	/**
	 * Maps a field key to its label resource. Keys are server field names and the Android type
	 * constants as strings, an email type prefixed with "email" so that it does not meet the phone
	 * type of the same number: Phone.TYPE_MOBILE and Email.TYPE_WORK are both 2.
	 */
	private Map<String,Integer> srcMap = new HashMap<String, Integer>(); 
	private String contactId;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.oab_contact_detail);
		Bundle extras = getIntent().getExtras();
		Preferences preferences = Preferences.getPreferences(this);
		// If the uuid matches no account, account is null and the server path is skipped.
		account = preferences.getAccount(extras.getString(ACCOUNT_UUID));
		id = extras.getString(ID);
		oabQuery = CoremailAPIFacadeImpl.getInstance(account);
		handler = new Handler();
		name = (TextView)this.findViewById(R.id.name);
		phoneList = (LinearLayout)this.findViewById(R.id.phoneList);
		emailList = (LinearLayout)this.findViewById(R.id.emailList);
		srcMap.put("company_phone", R.string.oab_contact_activity_company_title);
		srcMap.put("home_phone", R.string.oab_contact_activity_home_title);
		srcMap.put("mobile_number", R.string.oab_contact_activity_mobile_title);
		srcMap.put("email", R.string.oab_contact_activity_company_title);
		srcMap.put(Integer.toString( ContactsContract.CommonDataKinds.Phone.TYPE_HOME),R.string.oab_contact_activity_home_title );
		srcMap.put(Integer.toString( ContactsContract.CommonDataKinds.Phone.TYPE_WORK),R.string.oab_contact_activity_company_title );
		srcMap.put(Integer.toString( ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE),R.string.oab_contact_activity_mobile_title );
		srcMap.put("email" + ContactsContract.CommonDataKinds.Email.TYPE_HOME,R.string.oab_contact_activity_home_title );
		srcMap.put("email" + ContactsContract.CommonDataKinds.Email.TYPE_WORK,R.string.oab_contact_activity_company_title );
		srcMap.put("email" + ContactsContract.CommonDataKinds.Email.TYPE_MOBILE,R.string.oab_contact_activity_mobile_title );
		contactId = extras.getString(CONTACT_ID);
		// The server path wins when both sources are given; if neither applies, no lookup runs.
		if(account!=null&&id!=null){
			// The network query stays off the main thread; view changes come back through handler.
			new Thread(new RetrieveContactInfo()).start();
		}else if(contactId!=null){
			// Called directly rather than on a thread, so the contact queries run on the UI thread
			// and touch views without posting.
			new GetLocalContactInfo().run();
		}
		initActionbar();
	}

	private void initActionbar() {
		actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setCustomView(R.layout.actionbar_compose);
		actionBar.setDisplayShowCustomEnabled(true);
		// The custom back image acts like the system back button.
		ImageView back = (ImageView)actionBar.getCustomView().findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				OabContactActivity.this.onBackPressed();
			}
		});
	}

	private class GetLocalContactInfo  implements Runnable{
		
		@Override
		public void run() {
			// The loop runs once for each matching contact row. Each row sets the name, and the
			// phone and email queries filter by contactId rather than by the row.
			Cursor c = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, "_id=?", new String[]{contactId}, null);
			while(c.moveToNext()){
				String displayName = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				name.setText(displayName);
				//有电话的联系人有多个号码 ，需要遍历
				int phoneCount = c.getInt(c.getColumnIndex(android.provider.ContactsContract.Contacts.HAS_PHONE_NUMBER));
				// A HAS_PHONE_NUMBER of 0 skips the phone query entirely.
				if (phoneCount > 0) {
					Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
		    	    			ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[]{contactId}, null);
					if (phones.moveToFirst()) {
						do{
							// For phone rows data1 holds the number and data2 the numeric type as
							// a string, such as "2", which is looked up in srcMap as is.
							String phoneNumber = phones.getString(phones.getColumnIndex("data1"));
							String type = phones.getString(phones.getColumnIndex("data2"));
							addToData(RES_KEY_NUMBER, phoneNumber, type,true);
						}while(phones.moveToNext());
					}
					phones.close();
				}

				Cursor emails = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
						ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?", new String[]{contactId}, null);
				if (emails.moveToFirst()) {
					do {
						String emailType = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA2));
						String emailValue = emails.getString(emails.getColumnIndex( ContactsContract.CommonDataKinds.Email.DATA1));
						// Email types get the "email" prefix, so type "2" becomes "email2" and
						// maps to the company label rather than the mobile phone label.
						addToData(RES_KEY_EMAIL, emailValue, "email" + emailType, false);
					} while (emails.moveToNext());
				}
				emails.close();

			}
			c.close();
		}
		private void addToData(String fromKey,String value,String key,boolean isAddToPhone){
			Map<String,String> data = new HashMap<String, String>();
			data.put(fromKey, value);
			Integer resId = srcMap.get(key);
			// A type with no entry, such as a custom type or a null turned into "emailnull", falls
			// back to the home label.
			data.put(RES_KEY_SOURCE, getString(resId==null?R.string.oab_contact_activity_home_title:resId));
			if(isAddToPhone){
				addDataToPhoneView(data);
			}else{
				addDataToEmailView(data);
			}
		}
	}
	private class RetrieveContactInfo implements Runnable {

		@Override
		public void run() {
			try{
				
				final JSONObject jsonObject = oabQuery.getOabItem(id);
				// The screen is filled only when the reply code is "S_OK" (case ignored), and then
				// only from the first element of "var".
				if(jsonObject!=null && "S_OK".equalsIgnoreCase(jsonObject.getString("code"))){
					JSONArray jsonArray = jsonObject.getJSONArray("var");
					if(jsonArray.length()!=0){
						JSONObject jDetail = jsonArray.getJSONObject(0);
						// A missing "email" field throws JSONException; the outer catch logs it
						// and nothing is shown.
						email=  jDetail.getString("email");
						// The handler was created in onCreate, so this runnable runs on the UI
						// thread, where views may be changed.
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								try{
									Properties props = new Properties();
									// The bundled properties give each JSON key a "<key>.type" of
									// phone, email or name. Keys with no type are ignored, and any
									// failure while loading or parsing is caught and logged below.
									InputStream in = getClass().getResourceAsStream("/cn/bralefen/app/activity/OabContactActivity.properties");
									props.load(in);
									in.close();
									@SuppressWarnings("unchecked")
									Iterator<String> keys = jDetail.keys();
									while( keys.hasNext() ){
										String key = keys.next();
										String type = props.getProperty(key+".type");
										if("phone".equalsIgnoreCase(type)){
											addToData(jDetail, props, key, RES_KEY_NUMBER,true);
										}else if("email".equalsIgnoreCase(type)){
											addToData(jDetail, props, key, RES_KEY_EMAIL,false);
										}else if("name".equalsIgnoreCase(type)){
											// A blank name, including the literal "null", falls
											// back to the email address.
											if(!isBlank(jDetail.getString(key))){
												name.setText(jDetail.getString(key));
											}else{
												name.setText(email);
											}
										}
									}
								}catch(Exception e){
									Log.e("Coremail", "Failed to parse JSONObject return by searching user:"+email,e);
								}
							}

							private void addToData(JSONObject jDetail, Properties props, String key,String fromKey,boolean isAddToPhone)
									throws JSONException {
								String value = jDetail.getString(key);
								// Blank values are skipped, so an empty server field adds no row.
								if(!isBlank(value)){
									Map<String,String> data = new HashMap<String, String>();
									data.put(fromKey, value);
									// The label is looked up by the JSON key itself; for example
									// "mobile_number" gives the mobile title.
									data.put(RES_KEY_SOURCE, getString(srcMap.get(key)));
									if(isAddToPhone){
										addDataToPhoneView(data);
									}else{
										addDataToEmailView(data);
									}
								}
							}
						});
					}
				}
			}catch(Exception e ){
				Log.e("Coremail", "Failed to get contact:"+email,e);
			}
		}

	}
	/**
	 * Opens the screen in server mode; the account is passed by uuid and resolved again in
	 * onCreate.
	 */
	public static void startActivityFromOab(Context context, String id,Account account) {
		Intent intent = new Intent(context, OabContactActivity.class);
		intent.putExtra(ID, id);
		intent.putExtra(ACCOUNT_UUID, account.getUuid());
		context.startActivity(intent);
	}
	/**
	 * Opens the screen in local mode; the account is still needed for composing mail from an email
	 * row.
	 */
	public static void startActivityFromLocal(Context context, String contactId,Account account) {
		Intent intent = new Intent(context, OabContactActivity.class);
		intent.putExtra(CONTACT_ID, contactId);
		intent.putExtra(ACCOUNT_UUID, account.getUuid());
		context.startActivity(intent);
	}
	private void addDataToPhoneView(Map<String,String> data) {
		LinearLayout view = createPhoneItemView(data);
		phoneList.addView(view);
		// Showing the section on every add is harmless; it matters once the first row appears.
		View phoneLayout = findViewById(R.id.phoneLayout);
		phoneLayout.setVisibility(View.VISIBLE);
	}

	private void addDataToEmailView(Map<String,String> data) {
		LinearLayout view = createEmailItemView(data);
		emailList.addView(view);
		View emailLayout = findViewById(R.id.emailLayout);
		emailLayout.setVisibility(View.VISIBLE);
	}
	private LinearLayout createPhoneItemView(Map<String, String> item) {
		LinearLayout view = createView(R.layout.oab_contact_phone_list_item);
		View ll = view.findViewById(R.id.call);
		String number  = item.get(RES_KEY_NUMBER);
		if(ll!=null){
			ImageView icon = (ImageView )ll;
			icon.setOnClickListener(new CallListener(number));
		}
		ll = view.findViewById(R.id.sms);
		if(ll!=null){
			ImageView icon = (ImageView )ll;
			icon.setOnClickListener(new SendSMSListener(number));
		}
		TextView t = (TextView)view.findViewById(R.id.number);
		if(t!=null){
			t.setText(number);
		}
		setSource(item, view);
		return view;
	}
	private void setSource(Map<String, String> item, LinearLayout view) {
		TextView t;
		t = (TextView)view.findViewById(R.id.source);
		if(t!=null){
			t.setText(item.get(RES_KEY_SOURCE));
		}
	}
	private LinearLayout createEmailItemView(Map<String, String> item) {
		LinearLayout view = createView(R.layout.oab_contact_email_list_item);
		View ll ;
		ll = view.findViewById(R.id.email);
		String emailAddr = item.get(RES_KEY_EMAIL);
		if(ll!=null){
			ImageView icon = (ImageView )ll;
			// The recipient's display name is whatever the name view holds when this row is built.
			icon.setOnClickListener(new EmailToListener(new Address(emailAddr, name.getText().toString())));
		}
		TextView t = (TextView)view.findViewById(R.id.emailText);
		if(t!=null){
			t.setText(emailAddr);
		}
		setSource(item, view);
		return view;
	}
	
	private LinearLayout createView(int id) {
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		// Inflated without a parent, so the row is attached only when the caller adds it to a
		// list.
		return (LinearLayout)layoutInflater.inflate(id, null);
	}

	/**
	 * Map keys shared by both lookup paths and the row builders; RES_KEY_SOURCE holds the already
	 * resolved label text.
	 */
	private static final String RES_KEY_NUMBER = "number";
	private static final String RES_KEY_EMAIL = "email";
	private static final String RES_KEY_SOURCE = "source";
	/**
	 * Holds the number used by the call and SMS listeners below.
	 */
	private class BaseSysListener {
		protected String number;
	}
	private class CallListener extends BaseSysListener implements View.OnClickListener{

		private CallListener(String number) {
			this.number = number;
		}

		@Override
		public void onClick(View v) {
			SystemUtils.call(OabContactActivity.this, number);
		}

	}
	private class SendSMSListener extends BaseSysListener implements View.OnClickListener{
		private SendSMSListener(String number) {
			this.number=number;
		}
		
		@Override
		public void onClick(View v) {
			SystemUtils.sendSms(OabContactActivity.this,number);
		}
	}
	
	private class EmailToListener implements View.OnClickListener{
		private Address address;
		private EmailToListener(Address address) {
			this.address = address;
		}
		@Override
		public void onClick(View v) {
			Intent i = new Intent(OabContactActivity.this,MessageCompose.class);
			i.putExtra("account", account.getUuid());
			i.setAction(Intent.ACTION_SENDTO);
			// The mailto URI is built from the address's string form, and the compose screen is
			// opened for the same account.
			i.setData(Uri.parse("mailto:"+address));
			startActivity(i);
		}
	}
	private boolean isBlank(String value) {
		// Treats null, the literal "null" that org.json returns for JSON null, and whitespace-only
		// text as blank.
		return value==null||value.equals("null") || value.trim().length()==0;
	}
}
