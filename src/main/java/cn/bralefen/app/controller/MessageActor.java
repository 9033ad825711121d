/*
 * Callback that runs one operation on a batch of messages from one folder.
 */
package cn.bralefen.app.controller;

import cn.bralefen.app.Account;
import cn.bralefen.app.mail.Folder;
import cn.bralefen.app.mail.Message;

import java.util.List;

interface MessageActor
{
    public void act(final Account account, final Folder folder, final List<Message> messages);
}
