/*
 * Holds the shim script, read once from the app's assets by the synchronized load, for the
 * page-injecting code to read.
 */
package eg.hrpro.voice;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * The voice shim: assets/voice-shim.js, which gives the page the Web Speech API (speechSynthesis,
 * SpeechRecognition) over HRVoice. MainActivity and GuardClient inject SOURCE into the page.
 */
public class VoiceShim {

    /** The shim script; empty until load succeeds, and an empty source is skipped by the callers. */
    static String SOURCE = "";

    /** Reads the script from the app's assets once. A failure leaves SOURCE empty. */
    static synchronized void load(Context context) {
        // A nonempty value means an earlier load succeeded; after a failure the next call reads
        // the asset again.
        if (SOURCE.length() > 0) return;
        try (InputStream in = context.getAssets().open("voice-shim.js")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[8192]; int n;
            while ((n = in.read(b)) > 0) out.write(b, 0, n);
            // Set only after the whole file is read, so a failure part-way leaves SOURCE empty
            // rather than cut short.
            SOURCE = out.toString("UTF-8");
        } catch (Exception ignored) {}
    }
}
