/*
 * Runs the app's update check from manifest to installer. publish writes latest.json and the APK
 * into a temporary folder that UpdateServer serves, and startAndCheck starts MainActivity so its
 * onResume checks. Each test then clicks the dialog and inspects the intent, the preferences, the
 * cache and the toasts. The check ends on another thread, so await polls while draining the main
 * looper. AppUpdater's static state outlives activities, so it is reset before each start.
 */
package eg.hrpro.voice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.concurrent.Callable;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
    private static final byte[] APK = "stand-in APK of HR Pro Voice 1.2".getBytes(StandardCharsets.UTF_8);
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private UpdateServer server;
    private MainActivity app;

    @Before
    public void serve() throws Exception {
        // The microphone is already allowed, so the start asks for nothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Files.write(folder.getRoot().toPath().resolve("HRPro-voice.apk"), APK);
        server = new UpdateServer(folder.getRoot().toPath());
    }

    @After
    public void stop() {
        server.stop();
    }

    private void publish(int code, byte[] apk) throws Exception {
        StringBuilder sha = new StringBuilder();
        // The digest is written as uppercase hex, two digits per byte, so SHA-256's 32 bytes give
        // 64 characters.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) sha.append(String.format("%02X", b));
        // versionName is "1." plus the code, so publish(2, …) yields "1.2", the text the first
        // test looks for in the dialog title.
        String json = "{\"versionCode\":" + code + ",\"versionName\":\"1." + code + "\",\"changelog\":\"بصمة أسرع\","
                + "\"apk\":\"https://update-server.example/HRPro-voice.apk\",\"sha256\":\"" + sha + "\"}";
        Files.write(folder.getRoot().toPath().resolve("latest.json"), json.getBytes(StandardCharsets.UTF_8));
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Up to 200 rounds of 50 ms, about 10 seconds, each idling the main looper so results
        // posted to the UI thread run; after that the assertion fails.
        for (int i = 0; !done.call(); i++) {
            assertTrue("timed out", i < 200);
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Starts the app, whose onResume checks from a fresh start; returns the dialog it shows, or null. */
    private AlertDialog startAndCheck() throws Exception {
        // Both fields are static, read and set with a null target, so they carry over between
        // starts and between tests.
        Field busy = AppUpdater.class.getDeclaredField("busy");
        Field lastCheck = AppUpdater.class.getDeclaredField("lastCheck");
        busy.setAccessible(true);
        lastCheck.setAccessible(true);
        await(() -> !busy.getBoolean(null));
        // Zero gives the start below the state of a fresh launch, which is when onResume checks.
        lastCheck.setLong(null, 0L);
        app = TestApp.start();
        await(() -> !busy.getBoolean(null));
        // The dialog is shown through the main looper after the check ends, so one more idle is
        // needed before looking for it.
        ShadowLooper.idleMainLooper();
        Dialog d = ShadowDialog.getLatestDialog();
        // The latest dialog can be a closed one from an earlier start, hence the isShowing test.
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    private File[] updates() {
        File[] files = new File(app.getCacheDir(), "updates").listFiles();
        return files == null ? new File[0] : files;
    }

    @Test
    public void updateNowDownloadsAndOpensTheInstaller() throws Exception {
        publish(2, APK);
        AlertDialog d = startAndCheck();
        assertTrue(shadowOf(d).getTitle().toString().contains("(1.2)"));
        // Allowing installs from this app takes the installer path; the last test covers the
        // refusal.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent[] started = new Intent[1];
        // The array lets the lambda hand the intent out, since a lambda can only read effectively
        // final locals.
        await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        Intent it = started[0];
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        assertEquals("application/vnd.android.package-archive", it.getType());
        assertEquals("content", it.getData().getScheme());
        assertEquals("eg.hrpro.voice.fileprovider", it.getData().getAuthority());
        assertTrue((it.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(APK, Files.readAllBytes(updates()[0].toPath()));
    }

    @Test
    public void laterRemembersTheDeclinedCode() throws Exception {
        publish(3, APK);
        startAndCheck().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(3, app.getSharedPreferences("hrpro_update", Context.MODE_PRIVATE).getInt("declined", 0));
        // The declined code is not offered again.
        assertNull(startAndCheck());

        publish(1, APK);
        app.getSharedPreferences("hrpro_update", Context.MODE_PRIVATE).edit().clear().commit();
        // With the preferences cleared there is no declined code, yet code 1 is not offered
        // either, while code 2 was offered in the first test.
        assertNull(startAndCheck());
    }

    @Test
    public void aWrongDigestOrNoInstallPermissionInstallsNothing() throws Exception {
        // The manifest carries the digest of other bytes than the served file, so the download
        // fails the digest check.
        publish(4, "another APK".getBytes(StandardCharsets.UTF_8));
        AlertDialog d = startAndCheck();
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> ShadowToast.getLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("الملف الذي نزل لا يطابق المتوقع"));
        // The mismatched download is gone from the cache and no installer opens.
        assertEquals(0, updates().length);
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        d = startAndCheck();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("اسمح لـ HR Pro بتثبيت التحديثات"));
        Intent it = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, it.getAction());
        assertEquals("package:eg.hrpro.voice", it.getDataString());
    }
}
