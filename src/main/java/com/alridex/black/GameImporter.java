package com.alridex.black;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

// Copies a disc image that the player picks with the system file picker into a game folder.
final class GameImporter {
    // BlackActivity.onActivityResult checks this request.
    static final int REQUEST = 35345;

    private static final String TAG = "BlackImport";

    interface Listener {
        /** found is true only when the disc image now stands whole in the folder. */
        void onResult(boolean found);
    }

    private final Activity activity;

    GameImporter(Activity activity) {
        this.activity = activity;
    }

    // False when no app can pick files.
    boolean pick() {
        // Disc images come under several MIME types, so any openable file can be picked.
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*");
        try {
            activity.startActivityForResult(i, REQUEST);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    // Copies on a background thread and answers once, on the main thread.
    void copy(Uri uri, File dest, Listener done) {
        ContentResolver cr = activity.getContentResolver();
        Handler ui = new Handler(Looper.getMainLooper());

        new Thread(() -> {
            boolean found = false;
            String name = displayName(cr, uri);
            // Only a disc image is copied, as hasGame would not see anything else.
            if (name != null && name.toLowerCase(Locale.ROOT).endsWith(".iso")) {
                dest.mkdirs();
                File out = new File(dest, name);
                try {
                    try (InputStream in = cr.openInputStream(uri);
                         OutputStream o = new FileOutputStream(out)) {
                        byte[] buf = new byte[65536];
                        for (int n; (n = in.read(buf)) > 0; o.write(buf, 0, n));
                    }
                    found = true;
                } catch (Exception e) {
                    // A partial image would pass for a game.
                    Log.w(TAG, "import failed: " + e);
                    out.delete();
                }
            }
            boolean whole = found;
            ui.post(() -> done.onResult(whole));
        }, "GameImport").start();
    }

    // The picked file's name, else the Uri's last path segment.
    private static String displayName(ContentResolver cr, Uri uri) {
        try (Cursor c = cr.query(uri, new String[] { OpenableColumns.DISPLAY_NAME },
                null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0))
                return c.getString(0);
        } catch (Exception ignored) {
            // Not every provider answers queries.
        }
        return uri.getLastPathSegment();
    }
}
