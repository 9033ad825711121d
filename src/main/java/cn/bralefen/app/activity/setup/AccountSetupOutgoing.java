package cn.bralefen.app.activity.setup;

import android.content.Context;

import cn.bralefen.app.Account;
import cn.bralefen.app.R;

/**
 * Edits the account's outgoing (SMTP) server in the form of the incoming one.
 */
public class AccountSetupOutgoing extends AccountSetupIncoming {
    public static void actionEditOutgoingSettings(Context context, Account account) {
        context.startActivity(editIntent(context, AccountSetupOutgoing.class, account));
    }

    @Override
    protected String getUri() {
        return mAccount.getTransportUri();
    }

    @Override
    protected void setUri(String uri) {
        mAccount.setTransportUri(uri);
    }

    @Override
    protected String getProtocol() {
        return "smtp";
    }

    @Override
    protected int getDefaultPort(boolean ssl) {
        return ssl ? 465 : 25;
    }

    @Override
    protected int getTitleResource() {
        return R.string.server_outgoing;
    }
}
