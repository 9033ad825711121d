/*
 * Implemented by the host of a message view so the view can hand back navigation to the list or
 * the next message, header and subject display, delete and menu state, progress, and reply,
 * reply-all or forward requests that carry the message with its PgpData.
 */
package cn.bralefen.app.fragment;

import cn.bralefen.app.crypto.PgpData;
import cn.bralefen.app.mail.Message;
import cn.bralefen.app.view.MessageHeader;

/**
 * 对邮件的一些操作（回复、回复全部、转发）的回调
 */
public interface MessageOperationListener {
    public void showMessageList();

    public void showNextMessageOrReturn();

    public void messageHeaderViewAvailable(MessageHeader header);

    public void disableDeleteAction();

    public void displayMessageSubject(String subject);

    public void onReply(Message message, PgpData pgpData);

    public void onReplyAll(Message message, PgpData pgpData);

    public void onForward(Message message, PgpData pgpData);

    public void updateMenu();

    public void setProgress(boolean b);

}
