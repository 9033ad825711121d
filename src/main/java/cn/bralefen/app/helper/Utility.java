/*
 * Static helpers used across the app: push registration for accounts that have a GAL URI, file
 * existence checks and unique naming, host-field validation, MD5 and Base64 encoding of UTF-8
 * text, and saving a drawable as a PNG. The helpers share no state. registerPush alone does its
 * work on a new thread. createUniqueFile and drawableTofile create missing directories before
 * naming or writing a file.
 */
package cn.bralefen.app.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.widget.EditText;

import cn.bralefen.app.Account;
import cn.bralefen.app.Preferences;
import cn.bralefen.app.service.PushBralefen;
import cn.bralefen.helper.CoremailAPIFacadeImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utility {
    private Utility() {
    }

    /**
     * Registers every account that has a Coremail server for push mail there, off the calling
     * thread, then starts the push service.
     */
    public static void registerPush(final Context context) {
        // Only the application context goes to the thread, so the thread never holds the caller's
        // activity.
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (Account account : Preferences.getPreferences(appContext).getAccounts()) {
                    // Accounts without a GAL URI are skipped entirely.
                    if (account.getGalUri() != null) {
                        try {
                            CoremailAPIFacadeImpl.getInstance(account).registerPush(account.getEmail());
                        } catch (Exception e) {
                            // A failure is logged and the loop goes on, so one account cannot stop
                            // the others from registering.
                            Log.w("Coremail", "Push registration of " + account.getEmail() + " failed", e);
                        }
                    }
                }
                // The service starts after every registration has been attempted, even if all of
                // them failed.
                PushBralefen.startService(appContext);
            }
        }).start();
    }

    public static boolean fileIsExists(String path) {
        // A null path counts as a file that does not exist.
        return path != null && new File(path).exists();
    }

    /**
     * The field holds a host name or an IP address.
     */
    public static boolean domainFieldValid(EditText view) {
        // Surrounding spaces are ignored, and an empty field is invalid.
        String text = view.getText().toString().trim();
        return text.length() > 0 && (Patterns.DOMAIN_NAME.matcher(text).matches()
                || Patterns.IP_ADDRESS.matcher(text).matches());
    }

    /**
     * The MD5 of the text's UTF-8 bytes, in lower-case hex.
     */
    public static String getMD5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking gives each byte a value from 0 to 255, so every byte prints as exactly
                // two hex digits and the result has 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Turns the checked exception into an unchecked one, so callers need no try block.
            throw new IllegalStateException(e);
        }
    }

    public static String base64Encode(String text) {
        // NO_WRAP leaves out line breaks, so the output is a single line however long the input
        // is.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * A file of the given name in the directory that does not exist yet: "name.ext", else
     * "name-1.ext", "name-2.ext" and so on.
     */
    public static File createUniqueFile(File directory, String filename) {
        directory.mkdirs();
        File file = new File(directory, filename);
        if (!file.exists()) {
            return file;
        }
        int dot = filename.lastIndexOf('.');
        // Only a dot after the first character splits off an extension. Example: a taken
        // "report.pdf" gives "report-1.pdf", while a taken ".profile" gives ".profile-1".
        String name = dot > 0 ? filename.substring(0, dot) : filename;
        String extension = dot > 0 ? filename.substring(dot) : "";
        for (int i = 1; ; i++) {
            file = new File(directory, name + "-" + i + extension);
            if (!file.exists()) {
                return file;
            }
        }
    }

    /**
     * Saves the drawable as a PNG file, dated lastModified when that is known (above 0).
     */
    public static void drawableTofile(Drawable drawable, String path, long lastModified) throws IOException {
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            // A drawable with no intrinsic size reports -1, so each side is at least 1 pixel. The
            // drawable is drawn at the bitmap's full size.
            bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                    Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        File file = new File(path);
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            // PNG is lossless, so the quality value of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        // A value of 0 or less leaves the file with its write time.
        if (lastModified > 0) {
            file.setLastModified(lastModified);
        }
    }
}
