/*
 * Downloads a URL to a file on external storage and reports progress to a dialog. The file is
 * named after the URL's last path segment. Bytes are copied in 8 KB chunks, and the running total
 * updates the dialog after each chunk.
 */
package cn.bralefen.helper;

import android.app.ProgressDialog;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new client package to the external storage, showing its progress.
 */
public class DownLoadManager {
    private DownLoadManager() {
    }

    public static File getFileFromServer(String path, ProgressDialog pd) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
        // Only connecting is limited, to 5 seconds; reads have no timeout set.
        conn.setConnectTimeout(5000);
        // getContentLength gives -1 when the server sends no length, and that becomes the progress
        // maximum.
        pd.setMax(conn.getContentLength());
        String name = path.substring(path.lastIndexOf('/') + 1);
        // ".../app/client.apk" gives client.apk; a path ending in '/' gives an empty name, so
        // update.apk is used.
        File file = new File(Environment.getExternalStorageDirectory(), name.length() > 0 ? name : "update.apk");
        InputStream is = conn.getInputStream();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int total = 0;
            for (int len; (len = is.read(buffer)) != -1; ) {
                out.write(buffer, 0, len);
                total += len;
                pd.setProgress(total);
            }
        } finally {
            // Both streams are closed even when copying fails; the partly written file stays on
            // storage.
            out.close();
            is.close();
        }
        return file;
    }
}
