/*
 * Shared constants: cursor column indexes for message rows, string keys for contact entries, a log
 * tag and avatar upload result codes.
 */
package cn.bralefen.app.helper;

public final class Constants {
    /**
     * Column positions in a message query projection; each value must match the column order of
     * the cursor it reads.
     */
    public static final int ID_COLUMN = 0;
    public static final int UID_COLUMN = 1;
    public static final int INTERNAL_DATE_COLUMN = 2;
    public static final int SUBJECT_COLUMN = 3;
    public static final int DATE_COLUMN = 4;
    public static final int SENDER_LIST_COLUMN = 5;
    public static final int TO_LIST_COLUMN = 6;
    public static final int CC_LIST_COLUMN = 7;
    public static final int READ_COLUMN = 8;
    public static final int FLAGGED_COLUMN = 9;
    public static final int ANSWERED_COLUMN = 10;
    public static final int FORWARDED_COLUMN = 11;
    public static final int ATTACHMENT_COUNT_COLUMN = 12;
    public static final int FOLDER_ID_COLUMN = 13;
    public static final int PREVIEW_COLUMN = 14;
    public static final int FLAGS_COLUMN = 15;
    public static final int THREAD_ROOT_COLUMN = 16;
    public static final int ACCOUNT_UUID_COLUMN = 17;
    public static final int FOLDER_NAME_COLUMN = 18;
    public static final int THREAD_COUNT_COLUMN = 19;
    /**
     * HEADER_VALUE_COLUMN shares index 19 with THREAD_COUNT_COLUMN, so which one column 19 holds
     * depends on the projection that built the cursor.
     */
    public static final int HEADER_VALUE_COLUMN = 19;
    
    public static final String HOME_PHONE = "home_phone";
    public static final String COMPANY_PHONE = "company_phone";
    public static final String MOBILE_NUMBER = "mobile_number";
    public static final String ORG_ID = "org_id";
    public static final String TYPE = "type";
    public static final String NUMBER = "number";
    public static final String TRUE_NAME = "true_name";
    public static final String EMAIL = "email";
    public static final String SOURCE = "source";
    public static final String ID = "id";
    public static final String OU = "ou";
    public static final String PHONE = "phone";
    public static final String CHECKED="checked";
    /**
     * NULL is the four-letter text "null", not a null reference.
     */
    public static final String NULL="null";
    
	/**
	 * Log tag used for address book messages.
	 */
	public static final String OAB_TAG = "Coremail_OAB";
    
    //头像返回值
	public static final int AVATAR_UPLOAD_FAIL = 0;
	/**
	 * Avatar upload results: 0 for failure, 1 for success, 2 for too long; compare against these
	 * names rather than raw numbers.
	 */
	public static final int AVATAR_UPLOAD_SUCCESS = 1;
	public static final int AVATAR_UPLOAD_TOO_LONG = 2;
    
    
    /**
     * Private constructor keeps this holder class from being instantiated.
     */
    private Constants() {

    }
}
