/*
 * Android service that builds an authenticator with itself as context in onCreate and returns that
 * authenticator's binder from onBind.
 */
package cn.bralefen.app.dav;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class CoremailAuthenticatorService extends Service {
    private CoremailAuthenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        authenticator = new CoremailAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
