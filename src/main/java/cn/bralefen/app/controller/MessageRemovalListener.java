/*
 * Callback invoked once for each message that is removed.
 */
package cn.bralefen.app.controller;

import cn.bralefen.app.mail.Message;

public interface MessageRemovalListener
{
    public void messageRemoved(Message message);
}
