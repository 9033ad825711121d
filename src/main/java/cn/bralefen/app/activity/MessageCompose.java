package cn.bralefen.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.bralefen.app.Account;

import java.util.ArrayList;

/**
 * Writes and sends a message.
 */
public class MessageCompose extends K9Activity {
    private static final String EXTRA_ACCOUNT = "account";
    private static final String EXTRA_ADDRESSES = "addresses";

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
    }
}
