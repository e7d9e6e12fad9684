/*
 * Tests the HRVoice bridge. speak drives the device's TextToSpeech and posts start, done or error
 * events to window.__hrVoice. listen drives a SpeechRecognizer and posts start, partial, final,
 * error and end events to window.__hrSr. Each event is tagged with the caller's id and read in
 * order through TestApp.posted.
 */
package eg.hrpro.voice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SpeechBridgeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity act;
    private SpeechBridge voice;

    @Before
    public void start() {
        act = TestApp.start();
        voice = (SpeechBridge) TestApp.bridge(act, "HRVoice");
    }

    private static String voiceEvt(String id, String json) {
        // Every event is one call guarded by a presence check on the page function, with the id as
        // a JSON string and the event object after it.
        return "window.__hrVoice&&window.__hrVoice(\"" + id + "\"," + json + ");";
    }

    private static String srEvt(String id, String json) {
        return "window.__hrSr&&window.__hrSr(\"" + id + "\"," + json + ");";
    }

    /** The device's engine finishes its start, as a device does after the bridge asks for it. */
    private void ttsReady() {
        ShadowLooper.idleMainLooper();
        // The idle lets the bridge create the engine, whose start is then finished by hand with
        // SUCCESS.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    @Test
    public void speakArabicPostsStartAndDone() {
        // Registered before onInit so the bridge finds an Egyptian Arabic voice.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ar", "EG"));
        ttsReady();
        voice.speak("أهلاً", "ar-EG", "u1");
        assertEquals(Arrays.asList(voiceEvt("u1", "{\"type\":\"start\"}"), voiceEvt("u1", "{\"type\":\"done\"}")),
                TestApp.posted(act));
        assertEquals("أهلاً", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    @Test
    public void speakWithoutAnArabicVoiceOrText() {
        ttsReady();
        voice.speak("hello", "en", "u2");
        // With no Arabic locale registered, the "en" request errs with no_arabic_voice, while
        // empty text ends at once with done and no start.
        voice.speak("", "ar-EG", "u3");
        assertEquals(Arrays.asList(voiceEvt("u2", "{\"type\":\"error\",\"code\":\"no_arabic_voice\"}"),
                voiceEvt("u3", "{\"type\":\"done\"}")), TestApp.posted(act));
    }

    @Test
    public void micPermissionIsAskedThenGranted() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals("denied", voice.ensureMic());
        // The request made at start, kept to show that requestMic asks anew.
        ShadowActivity.PermissionsRequest atStart = shadowOf(act).getLastRequestedPermission();
        voice.requestMic();
        ShadowLooper.idleMainLooper();
        assertNotSame(atStart, shadowOf(act).getLastRequestedPermission());
        // The new request carries the same code, 7711, as the one at start.
        assertEquals(7711, shadowOf(act).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals("granted", voice.ensureMic());
    }

    private static Bundle results(String text) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Collections.singletonList(text)));
        return b;
    }

    @Test
    public void listenPostsResultsThenEnd() {
        ComponentName service = new ComponentName("com.example.speech", "com.example.speech.Recognizer");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addServiceIfNotPresent(service);
        // A service answering the RecognitionService interface makes recognition available;
        // listenWithoutMicOrService has none and gets service-not-allowed.
        pm.addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);

        voice.listen("s1");
        ShadowLooper.idleMainLooper();
        ShadowSpeechRecognizer sr = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // Ready gives start, partial and final results carry their text, and ERROR_CLIENT after
        // results gives only end, with no error event.
        sr.triggerOnReadyForSpeech(new Bundle());
        sr.triggerOnPartialResults(results("صباح"));
        sr.triggerOnResults(results("صباح الخير"));
        sr.triggerOnError(SpeechRecognizer.ERROR_CLIENT);
        assertEquals(Arrays.asList(srEvt("s1", "{\"type\":\"start\"}"),
                srEvt("s1", "{\"type\":\"partial\",\"text\":\"صباح\"}"),
                srEvt("s1", "{\"type\":\"final\",\"text\":\"صباح الخير\"}"),
                srEvt("s1", "{\"type\":\"end\"}")), TestApp.posted(act));

        voice.listen("s2");
        voice.stopListen();
        // Stopping twice still posts a single end for s2.
        voice.stopListen();
        assertEquals(Collections.singletonList(srEvt("s2", "{\"type\":\"end\"}")), TestApp.posted(act));
    }

    @Test
    public void listenWithoutMicOrService() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        voice.listen("s3");
        // Read before granting, so the s3 events are kept apart from the s4 ones.
        List<String> denied = TestApp.posted(act);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        voice.listen("s4");
        assertEquals(Arrays.asList(srEvt("s3", "{\"type\":\"error\",\"code\":\"not-allowed\"}"), srEvt("s3", "{\"type\":\"end\"}")),
                denied);
        assertEquals(Arrays.asList(srEvt("s4", "{\"type\":\"error\",\"code\":\"service-not-allowed\"}"),
                srEvt("s4", "{\"type\":\"end\"}")), TestApp.posted(act));
    }

    @Test
    public void destroyingTheScreenShutsTheEngineDown() {
        // A screen of its own is built here so destroying it leaves the shared act untouched.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        screen.destroy();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(tts).isShutdown());
    }
}
