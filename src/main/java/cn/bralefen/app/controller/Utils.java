/*
 * Builds the key under which the controller keeps one sync memory for each account and folder.
 */
package cn.bralefen.app.controller;

import cn.bralefen.app.Account;

public class Utils {
    private Utils() {
    }

    /**
     * One key per account and folder: "<uuid>:<folder>".
     */
    public static String getMemoryKey(Account account, String folderName) {
        return account.getUuid() + ":" + folderName;
    }
}
