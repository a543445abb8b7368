package com.alridex.black;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

// Asks GitHub for the newest release and reports it if it is newer than the
// installed version. Nothing is downloaded or installed here.
final class UpdateChecker {
    // GitHub repository whose releases are checked.
    static final String REPO = "example-dev/example-port";

    /**
     * Shared with BlackActivity, which keeps startup_check here.
     */
    private static final String PREFS = "updates";

    /**
     * Only one tag is kept. Skipping another version replaces it.
     */
    private static final String SKIPPED = "skipped_tag";

    /**
     * GitHub's latest release leaves out drafts and prereleases.
     */
    private static final String LATEST = "/repos/" + REPO + "/releases/latest";

    // The API's base URL. A run or a test can point it at a stand-in on this machine.
    private static final String API = "black.api";

    private static final String TAG = "BlackUpdate";

    // Connect and read timeout.
    private static final int TIMEOUT_MS = 8000;

    interface Listener {
        /** rel is null when there's nothing to install (or the check failed). */
        void onResult(Release rel, boolean failed);
    }

    // What GitHub said the newest release is.
    static final class Release {
        String tag, name, changes, page, apk;
    }

    // Checks on a background thread and answers on the main thread.
    // A manual check also reports a release the user chose to skip.
    static void check(Context ctx, boolean manual, Listener cb) {
        // Application context, so the background thread holds no activity.
        Context c = ctx.getApplicationContext();
        SharedPreferences prefs = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String current = installedVersion(c);
        Handler ui = new Handler(Looper.getMainLooper());

        new Thread(() -> {
            Release rel = null;
            // Stays true unless the fetch and comparison finish without throwing. A missing
            // tag_name counts as a failure.
            boolean failed = true;
            try {
                Release latest = fetch();
                boolean silenced = latest != null && !manual
                    && latest.tag.equals(prefs.getString(SKIPPED, null));
                if (latest != null && !silenced
                    && compare(latest.tag, current) > 0) {
                    rel = latest;
                    Log.i(TAG, "update " + latest.tag + " over " + current);
                }
                failed = false;
            } catch (Exception e) {
                Log.w(TAG, "no update check: " + e);
            }
            Release result = rel;
            boolean couldntTell = failed;
            // Posted on every path, so the listener runs exactly once, on the main thread.
            ui.post(() -> cb.onResult(result, couldntTell));
        }, "UpdateCheck").start();
    }

    static void skip(Context ctx, String tag) {
        ctx.getApplicationContext()
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(SKIPPED, tag).apply();
    }

    // Version name of the installed APK, "0" if unknown.
    static String installedVersion(Context ctx) {
        try {
            return ctx.getPackageManager()
                .getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) { return "0"; }
    }

    // Latest release from the GitHub API, or null when there is none (404). Any other answer but
    // 200, such as a rate limit, throws, so the check counts as failed.
    private static Release fetch() throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(
            System.getProperty(API, "https://api.github.com") + LATEST).openConnection();
        con.setConnectTimeout(TIMEOUT_MS);
        con.setReadTimeout(TIMEOUT_MS);
        con.setRequestProperty("Accept", "application/vnd.github+json");
        con.setRequestProperty("User-Agent", "Black-Android");
        try {
            int code = con.getResponseCode();
            if (code == 404) return null;
            if (code != 200) throw new IOException("HTTP " + code);
            JSONObject json = new JSONObject(read(con.getInputStream()));
            Release rel = new Release();
            rel.tag = json.getString("tag_name");
            rel.name = json.optString("name", rel.tag);
            if (rel.name.isEmpty()) rel.name = rel.tag;
            rel.page = json.optString("html_url",
                "https://github.com/" + REPO + "/releases/latest");

            // The first APK among the release's files.
            JSONArray assets = json.optJSONArray("assets");
            // The first asset whose name ends in .apk, in any case. apk stays null when there is
            // none.
            for (int i = 0; assets != null && i < assets.length(); i++) {
                JSONObject a = assets.getJSONObject(i);
                if (a.optString("name").toLowerCase().endsWith(".apk")) {
                    rel.apk = a.optString("browser_download_url", null);
                    break;
                }
            }
            rel.changes = changes(json.optString("body", ""));
            return rel;
        } finally {
            // Disconnects on every path, the early non-200 return included.
            con.disconnect();
        }
    }

    private static String read(InputStream in) throws Exception {
        try (InputStream s = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = s.read(buf)) > 0; out.write(buf, 0, n));
            // The whole body is decoded as UTF-8 once every byte is read.
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    // The list items of the "What's Changed" section of the release notes,
    // without author and link, at most ten of them.
    private static String changes(String body) {
        // Exact, case-sensitive heading. No such heading gives no changes, "" rather than null.
        int start = body.indexOf("## What's Changed");
        if (start < 0) return "";

        StringBuilder out = new StringBuilder();
        int shown = 0;
        for (String line : body.substring(start).split("\r?\n")) {
            String s = line.trim();
            // The section ends at the changelog link or the next heading.
            if (s.startsWith("**Full Changelog**")
                || s.startsWith("## ") && out.length() > 0)
                break;
            if (!s.startsWith("* ") && !s.startsWith("- "))
                continue;

            String item = s.substring(2)
                .replaceAll(" by @\\S+ in https://\\S+$", "")
                .replaceAll(" in https://\\S+$", "");
            // The eleventh item becomes a "• …" marker, so at most ten items are shown.
            if (++shown > 10) {
                out.append("• …\n");
                break;
            }
            out.append("• ").append(item).append('\n');
        }
        // Drops the last newline. Nothing found gives "".
        return out.toString().trim();
    }

    // Negative, zero or positive, like strcmp; missing parts count as 0.
    static int compare(String a, String b) {
        // Numeric per part: "1.10" vs "1.9" is positive, "v1.2" vs "1.2.0" is 0.
        int[] x = parts(a), y = parts(b);
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int xi = i < x.length ? x[i] : 0;
            int yi = i < y.length ? y[i] : 0;
            if (xi != yi) return Integer.compare(xi, yi);
        }
        return 0;
    }

    // "v2.0.1" -> {2, 0, 1}. A leading "v" and everything from the first '-' are
    // dropped, so "2-beta2" counts as "2". Each part keeps only its leading digits.
    private static int[] parts(String v) {
        if (v == null) return new int[0];
        v = v.trim();
        if (v.startsWith("v") || v.startsWith("V")) v = v.substring(1);
        int dash = v.indexOf('-');
        if (dash >= 0) v = v.substring(0, dash);
        // "" splits into one empty part, which becomes 0.
        String[] raw = v.split("\\.");
        int[] out = new int[raw.length];
        for (int i = 0; i < raw.length; i++) {
            try {
                // Cuts at the first non-digit: "3rc1" gives 3. Empty parts and numbers too large
                // for int give 0.
                out[i] = Integer.parseInt(raw[i].replaceAll("\\D.*", ""));
            } catch (NumberFormatException e) { out[i] = 0; }
        }
        return out;
    }

    private UpdateChecker() {}
}
