/*
 * Progress callbacks for fetching messages: per-message start and finish, a final total, and a
 * failure signal.
 */
package cn.bralefen.app.controller;

import cn.bralefen.app.mail.Message;

public interface MessageRetrievalListener
{
    public void messageStarted(String uid, int number, int ofTotal);

    public void messageFinished(Message message, int number, int ofTotal);
    public void messagesFinished(int total);
    public void feachSmimeMessagesFail();
}
