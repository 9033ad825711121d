package cn.bralefen.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.bralefen.app.Account;
import cn.bralefen.app.Preferences;
import cn.bralefen.app.R;
import cn.bralefen.app.helper.SizeFormatter;
import cn.bralefen.app.mail.Address;
import cn.bralefen.app.mail.AttachmentInfo;
import cn.bralefen.app.mail.ComposeInfo;
import cn.bralefen.app.mail.FlexAddressParser;
import cn.bralefen.helper.ContactsBralefenSdk5p;
import cn.bralefen.helper.CoremailAPIFacadeImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Writes and sends a message through the Coremail server. Recipients are typed (completed from the
 * device's contacts and the address book servers) or picked in the address book; attachments are
 * picked from the device.
 */
public class MessageCompose extends K9Activity {
    private static final String EXTRA_ACCOUNT = "account";
    private static final String EXTRA_ADDRESSES = "addresses";
    private static final int REQUEST_RECIPIENTS = 1;
    private static final int REQUEST_ATTACHMENT = 2;

    private Account mAccount;
    private MultiAutoCompleteTextView mTo;
    private MultiAutoCompleteTextView mCc;
    private MultiAutoCompleteTextView mBcc;
    private EditText mSubject;
    private EditText mContent;
    private LinearLayout mAttachmentsView;
    private final List<AttachmentInfo> mAttachments = new ArrayList<AttachmentInfo>();

    public static void actionCompose(Context context, Account account) {
        Intent i = new Intent(context, MessageCompose.class);
        i.putExtra(EXTRA_ACCOUNT, account.getUuid());
        context.startActivity(i);
    }

    /**
     * Composes to the given addresses.
     */
    public static void actionCompose(Activity context, Account account, ArrayList<String> addresses) {
        Intent i = new Intent(context, MessageCompose.class);
        i.putExtra(EXTRA_ACCOUNT, account.getUuid());
        i.putStringArrayListExtra(EXTRA_ADDRESSES, addresses);
        context.startActivity(i);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_compose);
        Preferences preferences = Preferences.getPreferences(this);
        mAccount = preferences.getAccount(getIntent().getStringExtra(EXTRA_ACCOUNT));
        if (mAccount == null) {
            mAccount = preferences.getDefaultAccount();
        }
        mTo = initRecipients(R.id.to);
        mCc = initRecipients(R.id.cc);
        mBcc = initRecipients(R.id.bcc);
        mSubject = (EditText) findViewById(R.id.subject);
        mContent = (EditText) findViewById(R.id.message_content);
        mAttachmentsView = (LinearLayout) findViewById(R.id.attachments);

        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setCustomView(R.layout.actionbar_compose);
        getSupportActionBar().getCustomView().findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.add_recipients).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OabActivity.startGalActivity(MessageCompose.this, REQUEST_RECIPIENTS, mAccount.getUuid());
            }
        });
        findViewById(R.id.attach).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(pick, REQUEST_ATTACHMENT);
            }
        });
        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });

        ArrayList<String> addresses = getIntent().getStringArrayListExtra(EXTRA_ADDRESSES);
        if (addresses != null) {
            addRecipients(addresses);
        }
        Uri data = getIntent().getData();
        if (Intent.ACTION_SENDTO.equals(getIntent().getAction()) && data != null && "mailto".equals(data.getScheme())) {
            String to = data.getSchemeSpecificPart();
            addRecipients(Collections.singletonList(to.contains("?") ? to.substring(0, to.indexOf('?')) : to));
        }
    }

    /** A recipient field that completes from the device's contacts and the address book servers. */
    private MultiAutoCompleteTextView initRecipients(int id) {
        MultiAutoCompleteTextView view = (MultiAutoCompleteTextView) findViewById(id);
        final ContactsBralefenSdk5p contacts = new ContactsBralefenSdk5p(this);
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                new String[] {Contacts.DISPLAY_NAME, Email.DATA}, new int[] {android.R.id.text1, android.R.id.text2}, 0);
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                return contacts.searchContacts(constraint);
            }
        });
        adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            @Override
            public CharSequence convertToString(Cursor cursor) {
                return new Address(cursor.getString(cursor.getColumnIndex(Email.DATA)),
                        cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME))).toString();
            }
        });
        view.setAdapter(adapter);
        view.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        return view;
    }

    private void addRecipients(List<String> addresses) {
        StringBuilder to = new StringBuilder(mTo.getText().toString().trim());
        for (String address : addresses) {
            if (to.length() > 0 && !to.toString().endsWith(",")) {
                to.append(", ");
            }
            to.append(address);
        }
        mTo.setText(to.length() > 0 ? to + ", " : "");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_RECIPIENTS) {
            ArrayList<String> emails = data.getStringArrayListExtra(OabActivity.EMAILS);
            if (emails != null) {
                addRecipients(emails);
            }
        } else if (requestCode == REQUEST_ATTACHMENT && data.getData() != null) {
            addAttachment(data.getData());
        }
    }

    private void addAttachment(Uri uri) {
        String name = uri.getLastPathSegment();
        long size = 0;
        Cursor cursor = getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE},
                null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(0);
                size = cursor.getLong(1);
            }
            cursor.close();
        }
        String type = getContentResolver().getType(uri);
        AttachmentInfo attachment = new AttachmentInfo(name, type == null ? "application/octet-stream" : type, size, uri);
        mAttachments.add(attachment);
        TextView view = new TextView(this);
        view.setText(name + " (" + SizeFormatter.formatSize(this, size) + ")");
        mAttachmentsView.addView(view);
    }

    /**
     * The addresses of a recipient field, each as "name <email>" or the bare email, the name unquoted
     * and unescaped by the parser's decoding: ComposeInfo quotes it itself.
     */
    private static String[] addresses(TextView field) {
        List<String> result = new ArrayList<String>();
        for (String[] element : new FlexAddressParser(field.getText().toString()).parseForFull(true)) {
            String address = element[element.length - 1].trim();
            String name = element.length > 1 ? element[0].trim() : "";
            if (address.contains("@")) {
                result.add(name.length() > 0 ? name + " <" + address + ">" : address);
            }
        }
        return result.toArray(new String[result.size()]);
    }

    private void send() {
        final ComposeInfo info = new ComposeInfo();
        info.setAccount(mAccount.getEmail());
        info.setTo(addresses(mTo));
        info.setCc(addresses(mCc));
        info.setBcc(addresses(mBcc));
        if (info.getTo().length + info.getCc().length + info.getBcc().length == 0) {
            Toast.makeText(this, R.string.compose_no_recipient, Toast.LENGTH_LONG).show();
            return;
        }
        info.setSubject(mSubject.getText().toString());
        info.setContent(mContent.getText().toString());
        if (!mAttachments.isEmpty()) {
            info.setWithAttachment(true);
            info.setAttachments(mAttachments.toArray(new AttachmentInfo[mAttachments.size()]));
        }
        findViewById(R.id.send).setEnabled(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean sent = CoremailAPIFacadeImpl.getInstance(mAccount).sendMessage(info);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.send).setEnabled(true);
                        Toast.makeText(MessageCompose.this, sent ? R.string.compose_sent : R.string.compose_send_failed,
                                Toast.LENGTH_LONG).show();
                        if (sent) {
                            finish();
                        }
                    }
                });
            }
        }).start();
    }
}
