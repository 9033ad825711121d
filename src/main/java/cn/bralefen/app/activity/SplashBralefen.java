/*
 * Shows a splash screen with the installed version name and then either opens the compose screen
 * for a launch URI whose scheme-specific part is "//new", or checks a server for a newer version.
 * The check runs on a worker thread that fills info and posts a code to handler, which runs on the
 * main thread and decides what comes next. When the server reports a higher version, a dialog
 * offers a download. The downloaded APK must carry this package's name and signatures before the
 * system installer is opened. Every other outcome (no update, error, cancel) ends in
 * START_NEXTACTIVITY, which opens account setup or the default account's message list and closes
 * the splash.
 */
package cn.bralefen.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.widget.TextView;

import cn.bralefen.app.Account;
import cn.bralefen.app.Preferences;
import cn.bralefen.app.R;
import cn.bralefen.app.activity.setup.AccountSetupBasics;
import cn.bralefen.app.helper.Utility;
import cn.bralefen.app.search.LocalSearch;
import cn.bralefen.helper.DownLoadManager;
import cn.bralefen.helper.UpdataInfo;
import cn.bralefen.helper.UpdataInfoParser;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class SplashBralefen extends Activity
{
    /**
     * Codes carried in Message.what to handler. Every code except UPDATA_CLIENT and
     * START_NEXTACTIVITY leads to START_NEXTACTIVITY after 500 ms.
     */
    private static final int UPDATA_NONEED = 0;
    private static final int UPDATA_CLIENT = 1;
    private static final int GET_UNDATAINFO_ERROR = 2;
    private static final int SDCARD_NOMOUNTED = 3;
    private static final int DOWN_ERROR = 4;
    private static final int START_NEXTACTIVITY = 5;
    /**
     * Written by CheckVersionTask before it sends UPDATA_CLIENT, and read by showUpdataDialog and
     * downLoadApk, which are reached only after that message.
     */
    private UpdataInfo info;
    /**
     * Read by CheckVersionTask, so it must be set before that thread starts.
     */
    private String localVersion;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // An exception from any step is logged and the steps after it, including the update check,
        // are skipped.
        try
        {
            Utility.registerPush(this);
            localVersion = getVersionName();
            setContentView(R.layout.splash);
            ((TextView)findViewById(R.id.app_version)).setText(localVersion);
            // When decodeIntent opens the compose screen, the splash finishes and no version check
            // is started.
            if (decodeIntent())
            {
                return;
            }
            // The network request runs off the main thread, because network I/O on the main thread
            // throws NetworkOnMainThreadException.
            CheckVersionTask cv = new CheckVersionTask();
            Thread thr = new Thread(cv);
            thr.start();
        } catch (final Exception e)
        {
            Log.e("GAL", "Caught Exception in SplashBralefen.onCreate ", e);
        }
    }

    private boolean decodeIntent()
    {
        Intent intent = getIntent();
        if (intent == null)
        {
            return false;
        }
        Uri data = intent.getData();
        if (data == null)
        {
            return false;
        }
        String ssp = data.getSchemeSpecificPart();
        if (ssp != null && "//new".equals(ssp))
        {
            Account account = Preferences.getPreferences(this).getDefaultAccount();
            if (account != null)
            {
                MessageCompose.actionCompose(this, account);
                finish();
                return true;
            }
        }
        return false;
    }

    private String getVersionName() throws Exception
    {
        PackageManager packageManager = getPackageManager();
        PackageInfo packInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
        return packInfo.versionName;
    }
    /** Compares dotted version names number by number; a missing number counts as 0. */
    static int compareVersions(String a, String b)
    {
        // Example: "1.10" against "1.9" splits into [1,10] and [1,9]. Index 0 ties, and index 1
        // gives 10 > 9, so the result is positive. "2.0" against "2" returns 0. A part that is not
        // a number, such as "0-beta", throws NumberFormatException.
        String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++)
        {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0)
                return d;
        }
        return 0;
    }

    /**
     * Ends by posting UPDATA_NONEED, UPDATA_CLIENT or GET_UNDATAINFO_ERROR to handler.
     */
    public class CheckVersionTask implements Runnable
    {
        public void run()
        {
            try
            {
                String path = getResources().getString(R.string.url_server);
                // When the ID is available, it is appended as the whole query string. When it is
                // null, the bare server URL is used.
                String strAndroidID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); 
                if (strAndroidID != null)
                {
                    path = path + "?" + strAndroidID;
                }
                URL url = new URL(path);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // A connect or read timeout throws into the catch below, so a slow server falls
                // back to the no-update path.
                conn.setConnectTimeout(2000);
                conn.setReadTimeout(1000);
                InputStream is = conn.getInputStream();
                // The finally block closes the stream and disconnects even when parsing throws.
                // The exception still reaches the outer catch.
                try
                {
                    info = UpdataInfoParser.getUpdataInfo(is);
                } finally
                {
                    is.close();
                    conn.disconnect();
                }
                Message msg = new Message();
                // The versions are compared number by number, so 1.10 is above 1.9. Any value
                // equal to or below the installed version name counts as no update.
                if (compareVersions(info.getVersion(), localVersion) <= 0)
                {
                    Log.i("Coremail", "No new version");
                    msg.what = UPDATA_NONEED;
                } else
                {
                    Log.i("Coremail", "New version exist");
                    msg.what = UPDATA_CLIENT;
                }
                handler.sendMessage(msg);
            } catch (Exception e)
            {
                Log.i("Coremail", "Catch exception in CheckVersionTask run() ", e);
                Message msg = new Message();
                msg.what = GET_UNDATAINFO_ERROR;
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the activity, which is
     * the main thread. Dialogs and startActivity calls here therefore run on the UI thread.
     */
    private Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
            // Returns early so that no automatic advance is scheduled. The dialog's buttons decide
            // what follows.
            case UPDATA_CLIENT:
                showUpdataDialog();
                return;
            case START_NEXTACTIVITY:
                {
                    // With no accounts, account setup is opened. Otherwise the avatar refresh
                    // starts on its own thread and the message list opens without waiting for it.
                    Account[] accounts = Preferences.getPreferences(SplashBralefen.this).getAccounts();
                    if (accounts.length < 1)
                    {
                        AccountSetupBasics.actionNewAccount(SplashBralefen.this);
                    }
                    else
                    {
                        final Account defaultAccount =
                                Preferences.getPreferences(SplashBralefen.this).getDefaultAccount();
                        new Thread(new Runnable() 
                        {
                            @Override
                            public void run() 
                            {
                                // Only accounts with a GAL URI are refreshed. updateAvatar is used
                                // when the avatar file already exists, and updateAvatarForce when
                                // it is missing.
                                if (defaultAccount.getGalUri() != null)
                                {
                                    if (Utility.fileIsExists(
                                            defaultAccount
                                              .getAvatarFilePath(getApplicationContext())))
                                    {
                                        defaultAccount.updateAvatar(SplashBralefen.this);
                                    }
                                    else
                                    {
                                        defaultAccount.updateAvatarForce(SplashBralefen.this);
                                    }
                                }
                            }
                        }).start();
                        // The list is limited to the default account's auto-expand folder and to
                        // that account's UUID.
                        LocalSearch search = new LocalSearch(defaultAccount.getAutoExpandFolderName());
                        search.addAllowedFolder(defaultAccount.getAutoExpandFolderName());
                        search.addAccountUuid(defaultAccount.getUuid());
                        MessageList.actionDisplaySearch(SplashBralefen.this, search,
                                false, true);
                    }
                    // The splash finishes on both branches, so Back does not return to it.
                    finish();
                    return;
                }
            // The error codes are only logged, then fall through to the delayed advance below.
            case GET_UNDATAINFO_ERROR:
                Log.i("Coremail", "Could not get upgrade information.");
                break;
            case SDCARD_NOMOUNTED:
                Log.i("Coremail", "SD Card not mounted.");
                break;
            case DOWN_ERROR:
                Log.i("Coremail", "Could not download upgrade-apk.");
                break;
            default:
                break;
            }
            // No update to install: move on to the next screen after a short delay
            Message newmsg = new Message();
            newmsg.what = START_NEXTACTIVITY;
            handler.sendMessageDelayed(newmsg, 500);
        }
    };

    protected void showUpdataDialog()
    {
        // The dialog cannot be cancelled, so the user must choose a button. OK starts the
        // download, and Cancel posts START_NEXTACTIVITY with no delay.
        AlertDialog.Builder builer = new AlertDialog.Builder(this);
        builer.setTitle(R.string.upgrade);
        if (info.getDescription() != null)
        {
            // The description may contain the two characters backslash and n. Each such pair is
            // turned into a real line break, so "Fixes\nSpeed" from the server shows on two lines.
            builer.setMessage(info.getDescription().replace("\\n", "\n"));
        }
        builer.setPositiveButton(R.string.okay_action, new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int which) 
            {
                Log.i("Coremail", "download apk and install it now");
                downLoadApk();
            }
        });
        builer.setNegativeButton(R.string.cancel_action, new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int which)
            {
                Message msg = new Message();
                msg.what = START_NEXTACTIVITY;
                handler.sendMessage(msg);
            }
        });
        // Without this, Back could close the dialog with no message pending, and the splash would
        // never move on.
        builer.setCancelable(false);
        AlertDialog dialog = builer.create();
        dialog.show();
    }

    protected void downLoadApk()
    {
        final ProgressDialog pd;
        pd = new ProgressDialog(this);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMessage(getString(R.string.downloading));
        pd.setCancelable(false);
        // The download needs mounted external storage. Otherwise SDCARD_NOMOUNTED is posted and
        // the normal advance follows.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            pd.show();
            new Thread()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // The progress dialog is passed to DownLoadManager along with the URL from
                        // info.
                        File file = DownLoadManager.getFileFromServer(info.getUrl(), pd);
                        // A package with a different name or different signatures is rejected
                        // through the same catch as a failed download. That posts DOWN_ERROR,
                        // which leads on to the next screen.
                        if (!hasMatchingSignature(file))
                        {
                            throw new Exception("Downloaded package is not signed like the installed application");
                        }
                        // After the installer is launched, the splash closes.
                        installApk(file);
                        pd.dismiss();
                        finish();
                    } catch (Exception e)
                    {
                        pd.dismiss();
                        Log.i("Coremail", "Catch exception in CheckVersionTask downLoadApk() ", e);
                        Message msg = new Message();
                        msg.what = DOWN_ERROR;
                        handler.sendMessage(msg);
                    }
                }
            }.start();
        } else
        {
            Message msg = new Message();
            msg.what = SDCARD_NOMOUNTED;
            handler.sendMessage(msg);
        }
    }
    
    /**
     * Returns false when the archive cannot be parsed, has no signatures, or names another
     * package. Otherwise Arrays.equals compares the two Signature arrays element by element, so
     * both count and order must match. NameNotFoundException from getPackageInfo goes to the
     * caller's catch.
     */
    private boolean hasMatchingSignature(File file) throws PackageManager.NameNotFoundException
    {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !getPackageName().equals(archive.packageName))
        {
            return false;
        }
        PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
        return Arrays.equals(archive.signatures, installed.signatures);
    }

    /**
     * Hands the file to whichever activity handles ACTION_VIEW for the APK MIME type, normally the
     * system package installer.
     */
    protected void installApk(File file) 
    {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        startActivity(intent);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Paired with MobclickAgent.onResume in onResume, so each visible period of the screen is
        // reported as a start and an end.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        MobclickAgent.onResume(this);
    }

}
