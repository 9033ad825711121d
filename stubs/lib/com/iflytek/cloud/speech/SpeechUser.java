/*
 * Stand-in for the iFlytek speech SDK, which no registry serves. There is no speech cloud here:
 * a login with an application id is accepted on this device, one without is refused.
 */
package com.iflytek.cloud.speech;

import android.content.Context;

public class SpeechUser {
    public enum Login_State { Unlogin, Logined }

    private static final SpeechUser USER = new SpeechUser();
    private Login_State loginState = Login_State.Unlogin;

    public static SpeechUser getUser() {
        return USER;
    }

    public Login_State getLoginState() {
        return loginState;
    }

    public void login(Context context, String user, String password, String params, SpeechListener listener) {
        SpeechError error = null;
        // There is no cloud login: a nonempty appid= parameter succeeds, and the listener runs at
        // once.
        if (params != null && params.startsWith("appid=") && params.length() > "appid=".length()) {
            loginState = Login_State.Logined;
        } else {
            error = new SpeechError(10001, "no application id");
        }
        if (listener != null) {
            listener.onCompleted(error);
        }
    }
}
