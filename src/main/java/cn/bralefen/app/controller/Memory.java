/*
 * Mutable status record for one account and folder pair; each activity's state stays null until
 * that activity is reported.
 */
package cn.bralefen.app.controller;

import cn.bralefen.app.Account;

public class Memory
{
    Account account;
    String folderName;
    MemorizingState syncingState = null;
    MemorizingState sendingState = null;
    MemorizingState pushingState = null;
    MemorizingState processingState = null;
    int syncingTotalMessagesInMailbox;
    int syncingNumNewMessages;
    String failureMessage = null;
    int folderCompleted = 0;
    int folderTotal = 0;
    String processingCommandTitle = null;

    Memory(Account nAccount, String nFolderName)
    {
        account = nAccount;
        folderName = nFolderName;
    }

    /**
     * The key combines the account and the folder name, so one record exists per pair.
     */
    String getKey()
    {
        return Utils.getMemoryKey(account, folderName);
    }
}
