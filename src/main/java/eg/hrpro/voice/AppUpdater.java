/*
 * Checks a JSON manifest for a newer build and, after the user agrees, downloads the APK, checks
 * its SHA-256 and hands it to the system installer. checkOnResume limits checks by a ten-minute
 * gap and a busy flag, then runs check on a background thread. check reads the manifest and
 * filters by installed versionCode, URL scheme and host, hash format and a stored declined code,
 * then posts prompt to the UI thread. Choosing update calls download, which either sends the user
 * to the unknown-sources setting or streams the file into cacheDir/updates on another thread. It
 * then returns to the UI thread to launch the install screen or show a toast.
 */
package eg.hrpro.voice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * تحديث داخل البرنامج.
 * بيقارن versionCode في الموقع بالمثبّت؛ لو أحدث يحمل الـ APK ويتأكد من SHA-256
 * ثم يفتح شاشة التثبيت. الـ APK بيفضل داخل كاش التطبيق (cacheDir/updates).
 */
public class AppUpdater {

    /**
     * The only host accepted in the manifest's apk URL; see check.
     */
    static final String HOST = "update-server.example";
    static final String MANIFEST = "https://" + HOST + "/latest.json";
    /**
     * Download cap: 80 × 1024 × 1024 = 83,886,080 bytes; a larger body aborts the download.
     */
    static final long MAX_BYTES = 80L * 1024 * 1024;
    /**
     * Minimum time between checks: 10 × 60 × 1000 = 600,000 ms, ten minutes.
     */
    static final long MIN_GAP_MS = 10 * 60 * 1000;

    /**
     * Static, so it is shared by every caller. It is set when a check starts rather than when it
     * succeeds, so a failed check still waits the full gap.
     */
    private static volatile long lastCheck = 0;
    /**
     * True while a check thread runs; cleared in that thread's finally block, even when check
     * throws.
     */
    private static volatile boolean busy = false;

    /** يفحص التحديثات عند فتح/استرجاع التطبيق — بشكل صامت لو مفيش جديد. */
    public static void checkOnResume(final Activity a) {
        long now = System.currentTimeMillis();
        if (busy || now - lastCheck < MIN_GAP_MS) return;
        lastCheck = now; busy = true;
        new Thread(new Runnable() { public void run() {
            // Any network, JSON or package error ends the check quietly, with nothing shown to the
            // user.
            try { check(a); } catch (Exception e) { /* صامت */ } finally { busy = false; }
        }}).start();
    }

    /**
     * From API 28 the long version code is cast to int, which keeps only its low 32 bits; older
     * releases read the int field.
     */
    private static int installedCode(Context a) throws Exception {
        PackageInfo pi = a.getPackageManager().getPackageInfo(a.getPackageName(), 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return (int) pi.getLongVersionCode();
        return pi.versionCode;
    }

    private static void check(final Activity a) throws Exception {
        // The timestamp parameter makes each URL distinct, which together with the no-cache header
        // keeps caches from returning an older manifest.
        URL u = new URL(MANIFEST + "?t=" + System.currentTimeMillis());
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        c.setConnectTimeout(8000); c.setReadTimeout(8000);
        c.setRequestProperty("Cache-Control", "no-cache");
        // Any status other than 200 ends the check without a prompt.
        if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return;
        StringBuilder sb = new StringBuilder();
        // The reader decodes UTF-8 across reads, so a character split between two reads stays whole.
        InputStreamReader in = new InputStreamReader(c.getInputStream(), "UTF-8");
        char[] b = new char[4096]; int n;
        // The limit is tested before each read and a read appends up to 4,096 chars, so the text
        // can reach 24,095 chars before the loop ends.
        try { while ((n = in.read(b)) > 0 && sb.length() < 20000) sb.append(b, 0, n); } finally { in.close(); }

        JSONObject j = new JSONObject(sb.toString());
        final int code = j.getInt("versionCode");
        // Example: a manifest code of 42 with 41 installed continues, and 42 or lower returns.
        // getInt throws if the field is missing, which ends the check.
        if (code <= installedCode(a)) return;            // لسه ما حصلش جديد
        final String apk = j.getString("apk");
        // Lowercased so it can be compared with the lowercase hex built in download.
        final String sha = j.getString("sha256").toLowerCase();
        Uri parsed = Uri.parse(apk);
        // The APK must come over https from HOST itself; any other scheme or host drops the
        // update.
        if (!"https".equals(parsed.getScheme()) || !HOST.equals(parsed.getHost())) return;
        // Exactly 64 hex digits, the length of a SHA-256 digest written in hex.
        if (!sha.matches("[0-9a-f]{64}")) return;

        // المستخدم اتجاوز هذه النسخة من قبل؟
        SharedPreferences p = a.getSharedPreferences("hrpro_update", Context.MODE_PRIVATE);
        // Skipped when this code or a higher one was declined. A decline of 42 hides 42, but a
        // later 43 prompts again; the default 0 means nothing was declined.
        if (p.getInt("declined", 0) >= code) return;

        final String vName = j.optString("versionName", String.valueOf(code));
        final String notes = j.optString("changelog", "");
        a.runOnUiThread(new Runnable() { public void run() {
            // The activity may have closed while the manifest loaded, so no dialog is shown on a
            // finishing activity.
            if (!a.isFinishing()) prompt(a, code, vName, notes, apk, sha);
        }});
    }

    /**
     * Both the negative button and cancelling the dialog store code as declined, so the same
     * version is not offered again.
     */
    private static void prompt(final Activity a, final int code, String vName, String notes,
            final String apk, final String sha) {
        String msg = (notes.length() > 0 ? notes + "\n\n" : "")
                + "سينزل التحديث وستفتح شاشة التثبيت في أندرويد، وستضغط \"تثبيت\" بنفسك. "
                + "أندرويد لا يسمح بالتثبيت التلقائي. يمكنك متابعة عملك حتى تحدّث.";
        AlertDialog dlg = new AlertDialog.Builder(a)
                .setTitle("تحديث جديد لبرنامج HR Pro (" + vName + ")")
                .setMessage(msg)
                .setPositiveButton("حدّث الآن", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) { download(a, apk, sha); }
                })
                .setNegativeButton("بعدين", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        a.getSharedPreferences("hrpro_update", Context.MODE_PRIVATE).edit().putInt("declined", code).apply();
                    }
                })
                .setCancelable(true).create();
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface d) {
                a.getSharedPreferences("hrpro_update", Context.MODE_PRIVATE).edit().putInt("declined", code).apply();
            }
        });
        dlg.show();
        // The layout direction is set after show, once the window's decor view exists; if that
        // fails, the default direction stays.
        try { dlg.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL); } catch (Exception e) {}
    }

    /**
     * Runs on the UI thread from the dialog button. Install permission is checked first, so no
     * download starts while the installer would refuse the file.
     */
    private static void download(final Activity a, final String apk, final String sha) {
        try {
            // Without permission the user is sent to this app's unknown-sources setting and has to
            // accept a later prompt; if the check itself throws, the download proceeds.
            if (!a.getPackageManager().canRequestPackageInstalls()) {
                Toast.makeText(a, "اسمح لـ HR Pro بتثبيت التحديثات من الشاشة التالية، ثم عُد وحاول مرة أخرى.", Toast.LENGTH_LONG).show();
                a.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + a.getPackageName())));
                return;
            }
        } catch (Exception e) {}

        final ProgressDialog pd = new ProgressDialog(a);
        pd.setMessage("جارٍ تنزيل التحديث...");
        // Not cancelable, so the dialog stays until the worker thread dismisses it.
        pd.setCancelable(false); pd.show();

        new Thread(new Runnable() { public void run() {
            File dest = null; String err = null; InputStream in = null; FileOutputStream out = null;
            try {
                File dir = new File(a.getCacheDir(), "updates");
                dir.mkdirs();
                File[] old = dir.listFiles();
                // Leftovers from earlier downloads are removed, so the directory holds only the
                // new APK.
                if (old != null) for (File f : old) f.delete();      // ينظف القديم
                dest = new File(dir, "HRPro-voice-update.apk");

                HttpURLConnection c = (HttpURLConnection) new URL(apk).openConnection();
                c.setConnectTimeout(15000); c.setReadTimeout(30000);
                // A non-200 reply jumps to the catch block and its generic message.
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new Exception("http");

                MessageDigest md = MessageDigest.getInstance("SHA-256");
                in = c.getInputStream();
                out = new FileOutputStream(dest);
                // Each chunk goes into both the digest and the file, so the hash covers exactly
                // the bytes written.
                byte[] b = new byte[16384]; int n; long total = 0;
                while ((n = in.read(b)) > 0) {
                    total += n;
                    // The size is tested before the chunk is written, so a body over MAX_BYTES
                    // stops there and the catch deletes the partial file.
                    if (total > MAX_BYTES) throw new Exception("big");
                    md.update(b, 0, n); out.write(b, 0, n);
                }
                // Both streams are closed before hashing; the catch block closes them only when an
                // exception comes earlier.
                out.close(); in.close();

                StringBuilder hex = new StringBuilder();
                // %02x gives two lowercase digits for each byte, negative bytes included: 0x0a
                // gives 0a and -1 gives ff. The 32 digest bytes therefore yield 64 chars to
                // compare with sha.
                for (byte x : md.digest()) hex.append(String.format("%02x", x));
                if (!hex.toString().equals(sha)) {
                    dest.delete();                               // ما ثبتش أي ملف غلط
                    err = "الملف الذي نزل لا يطابق المتوقع، لذلك لن نثبته. حاول لاحقاً.";
                    // Setting dest to null keeps the UI step below from installing.
                    dest = null;
                }
            } catch (Exception e) {
                // Any failure closes both streams and removes the partial file.
                try { if (out != null) out.close(); } catch (Exception x) {}
                try { if (in != null) in.close(); } catch (Exception x) {}
                if (dest != null) dest.delete();
                err = "تعذر تنزيل التحديث. تأكد من الاتصال بالإنترنت وحاول مرة أخرى.";
            }
            // Copied into finals so the UI runnable can read them.
            final String ferr = err;
            final File fdest = dest;
            a.runOnUiThread(new Runnable() { public void run() {
                try { pd.dismiss(); } catch (Exception e) {}
                // Installs only when no error was set and a file remains.
                if (ferr == null && fdest != null) {
                    try {
                        // The authority must match a FileProvider declared as the package name
                        // plus .fileprovider; the read-grant flag lets the installer open the
                        // content URI.
                        Uri uri = FileProvider.getUriForFile(a, a.getPackageName() + ".fileprovider", fdest);
                        Intent it = new Intent(Intent.ACTION_VIEW);
                        it.setDataAndType(uri, "application/vnd.android.package-archive");
                        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        a.startActivity(it);
                    } catch (Exception e) {
                        Toast.makeText(a, "تعذر فتح شاشة التثبيت.", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(a, ferr == null ? "تعذر تنزيل التحديث." : ferr, Toast.LENGTH_LONG).show();
                }
            }});
        }}).start();
    }
}
