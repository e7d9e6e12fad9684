/*
 * Lets the page speak Arabic text and listen for Arabic speech through the platform engines.
 * Progress goes back to the page through window.__hrVoice(id, data) for speech output and
 * window.__hrSr(id, data) for recognition, where id is the caller's own key. The text-to-speech
 * engine is created asynchronously on the main thread, and three volatile flags record whether it
 * is ready, has Arabic or failed; speak polls them. Recognition state (sr, srId, srClosed) is
 * touched only on the main thread, and one recognizer exists at a time. shutdown releases both
 * engines.
 */
package eg.hrpro.voice;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * JavaScript bridge for Android text-to-speech and speech recognition.
 */
public class SpeechBridge {
    private final Context ctx;
    private final Activity act;
    private final WebView web;
    /**
     * Engine setup and all recognizer work are posted here, because JavaScript calls arrive off
     * the main thread and the recognizer is used from main.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private TextToSpeech tts;
    /**
     * Written by onInit on the main thread and read in speakTry, whose first attempt runs on the
     * JavaScript caller's thread, hence volatile.
     */
    private volatile boolean ttsReady = false;
    private volatile boolean ttsArabic = false;
    private volatile boolean ttsBroken = false;

    private SpeechRecognizer sr;
    private String srId;
    /**
     * True while no session is open. onError, onResults and stopListen each check it and set it
     * before reporting, which keeps each session to one end event.
     */
    private boolean srClosed = true;

    public SpeechBridge(Context ctx, WebView web) {
        this.ctx = ctx;
        // Without an Activity, requestMic has nothing to prompt from and does nothing.
        this.act = ctx instanceof Activity ? (Activity) ctx : null;
        this.web = web;
        initTts();
    }

    private void initTts() {
        main.post(new Runnable() {
            @Override
            public void run() {
                try {
                    tts = new TextToSpeech(ctx.getApplicationContext(), new TextToSpeech.OnInitListener() {
                        @Override
                        public void onInit(int status) {
                            if (status == TextToSpeech.SUCCESS && tts != null) {
                                // Tries Egyptian Arabic first, then plain Arabic. For example,
                                // LANG_NOT_SUPPORTED for ar-EG followed by LANG_AVAILABLE for ar
                                // leaves ttsArabic true.
                                int result = tts.setLanguage(new Locale("ar", "EG"));
                                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                                    result = tts.setLanguage(new Locale("ar"));
                                }
                                ttsArabic = result != TextToSpeech.LANG_MISSING_DATA
                                        && result != TextToSpeech.LANG_NOT_SUPPORTED;
                                try {
                                    tts.setSpeechRate(0.95f);
                                    tts.setPitch(1.0f);
                                } catch (Exception ignored) {}
                                try {
                                    // speakTry sets the utterance id to the page's id, so each
                                    // progress event reaches the right request. These callbacks
                                    // may arrive off the main thread, which voiceEvt covers by
                                    // posting to the WebView.
                                    tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                                        @Override
                                        public void onStart(String utteranceId) {
                                            voiceEvt(utteranceId, "start", null);
                                        }

                                        @Override
                                        public void onDone(String utteranceId) {
                                            voiceEvt(utteranceId, "done", null);
                                        }

                                        @Override
                                        public void onError(String utteranceId) {
                                            voiceEvt(utteranceId, "error", "tts_error");
                                        }

                                        @Override
                                        public void onError(String utteranceId, int errorCode) {
                                            voiceEvt(utteranceId, "error", "tts_error_" + errorCode);
                                        }
                                    });
                                } catch (Exception ignored) {}
                                // Set last so that speakTry never sees the engine as ready before
                                // the language and listener are in place.
                                ttsReady = true;
                            } else {
                                ttsBroken = true;
                            }
                        }
                    });
                } catch (Exception ignored) {
                    ttsBroken = true;
                }
            }
        });
    }

    @JavascriptInterface
    public void speak(String text, String lang, String id) {
        if (text == null || text.length() == 0) {
            voiceEvt(id, "done", null);
            return;
        }
        speakTry(text, id, 0);
    }

    /**
     * Waits for the engine by retrying every 250 ms on main, at most 16 times (about 4 s). After
     * that it carries on with whatever state it finds. An engine still starting then gives
     * tts_unavailable while tts is null, or no_arabic_voice while ttsArabic is still false.
     */
    private void speakTry(final String text, final String id, final int attempt) {
        if (!ttsReady && !ttsBroken && attempt < 16) {
            main.postDelayed(new Runnable() {
                @Override
                public void run() {
                    speakTry(text, id, attempt + 1);
                }
            }, 250);
            return;
        }

        if (ttsBroken || tts == null) {
            voiceEvt(id, "error", "tts_unavailable");
            return;
        }
        if (!ttsArabic) {
            voiceEvt(id, "error", "no_arabic_voice");
            return;
        }

        try {
            // QUEUE_FLUSH drops whatever is queued or speaking, so a new call replaces the current
            // utterance.
            int result = tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, id);
            if (result != TextToSpeech.SUCCESS) {
                voiceEvt(id, "error", "tts_busy");
            }
        } catch (Exception ignored) {
            voiceEvt(id, "error", "tts_error");
        }
    }

    @JavascriptInterface
    public void stop() {
        main.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (tts != null) tts.stop();
                } catch (Exception ignored) {}
            }
        });
    }

    @JavascriptInterface
    public String ensureMic() {
        try {
            return ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED ? "granted" : "denied";
        } catch (Exception ignored) {
            return "denied";
        }
    }

    @JavascriptInterface
    public void requestMic() {
        main.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The outcome of the prompt is not sent to the page, which has to call
                    // ensureMic again to learn it.
                    if (act != null && ensureMic().equals("denied")) {
                        ActivityCompat.requestPermissions(
                                act,
                                new String[]{Manifest.permission.RECORD_AUDIO},
                                7711
                        );
                    }
                } catch (Exception ignored) {}
            }
        });
    }

    @JavascriptInterface
    public void listen(final String id) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!"granted".equals(ensureMic())) {
                    srEvt(id, "error", null, "not-allowed");
                    srEvt(id, "end", null, null);
                    return;
                }
                try {
                    if (!SpeechRecognizer.isRecognitionAvailable(ctx)) {
                        srEvt(id, "error", null, "service-not-allowed");
                        srEvt(id, "end", null, null);
                        return;
                    }
                } catch (Exception ignored) {
                    srEvt(id, "error", null, "service-not-allowed");
                    srEvt(id, "end", null, null);
                    return;
                }

                // Any earlier recognizer is cancelled and replaced first. srId and srClosed are
                // set only after that call, since destroyRecognizer clears srId.
                destroyRecognizer();
                srId = id;
                srClosed = false;

                try {
                    sr = SpeechRecognizer.createSpeechRecognizer(ctx);
                    sr.setRecognitionListener(new RecognitionListener() {
                        @Override
                        public void onReadyForSpeech(Bundle params) {
                            srEvt(id, "start", null, null);
                        }

                        @Override
                        public void onError(int error) {
                            // The guard drops a late error after results or stopListen, so the
                            // page never gets a second end.
                            if (srClosed) return;
                            srClosed = true;
                            srEvt(id, "error", null, errorCode(error));
                            srEvt(id, "end", null, null);
                            destroyRecognizer();
                        }

                        @Override
                        public void onResults(Bundle results) {
                            if (srClosed) return;
                            srClosed = true;
                            // Only the top hypothesis is sent as final. An empty result still ends
                            // the session with end alone.
                            String text = first(results);
                            if (text != null && text.length() > 0) srEvt(id, "final", text, null);
                            srEvt(id, "end", null, null);
                            destroyRecognizer();
                        }

                        @Override
                        public void onPartialResults(Bundle partialResults) {
                            // Partial results leave the session open and are dropped only once it
                            // has closed.
                            if (srClosed) return;
                            String text = first(partialResults);
                            if (text != null && text.length() > 0) srEvt(id, "partial", text, null);
                        }

                        @Override
                        public void onBeginningOfSpeech() {}

                        @Override
                        public void onRmsChanged(float rmsdB) {}

                        @Override
                        public void onBufferReceived(byte[] buffer) {}

                        @Override
                        public void onEndOfSpeech() {}

                        @Override
                        public void onEvent(int eventType, Bundle params) {}
                    });

                    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    // Asks for free-form Egyptian Arabic with partial results and a single
                    // hypothesis.
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ar-EG");
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "ar-EG");
                    intent.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, false);
                    intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
                    intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
                    intent.putExtra("calling_package", ctx.getPackageName());
                    sr.startListening(intent);
                } catch (Exception ignored) {
                    srEvt(id, "error", null, "aborted");
                    srEvt(id, "end", null, null);
                    destroyRecognizer();
                }
            }
        });
    }

    @JavascriptInterface
    public void stopListen() {
        main.post(new Runnable() {
            @Override
            public void run() {
                // Captured before destroyRecognizer clears srId. end is sent only for a session
                // still open, so stopping twice or after results sends nothing, and any later
                // result is dropped by the srClosed guard.
                final String closingId = srId;
                boolean wasOpen = !srClosed;
                srClosed = true;
                destroyRecognizer();
                if (wasOpen && closingId != null) srEvt(closingId, "end", null, null);
            }
        });
    }

    /**
     * Releases the engine and any open recognizer when the hosting screen is destroyed. Posted to
     * main, so it runs after initTts has made the engine.
     */
    void shutdown() {
        main.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (tts != null) tts.shutdown();
                } catch (Exception ignored) {}
                // Closing the session here makes any late recognizer callback be ignored, and no
                // end event is sent for it.
                srClosed = true;
                destroyRecognizer();
            }
        });
    }

    /**
     * Does nothing harmful when no recognizer is open. sr and srId are cleared even if cancel or
     * destroy throws.
     */
    private void destroyRecognizer() {
        try {
            if (sr != null) {
                sr.cancel();
                sr.destroy();
            }
        } catch (Exception ignored) {}
        sr = null;
        srId = null;
    }

    /**
     * Returns the top hypothesis, or null when the bundle has no list, has an empty list or cannot
     * be read.
     */
    private static String first(Bundle results) {
        try {
            ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            return matches == null || matches.isEmpty() ? null : matches.get(0);
        } catch (Exception ignored) {
            return null;
        }
    }

    private void voiceEvt(final String id, final String type, final String code) {
        // A null id or a null WebView drops the event. The script is built here and run on the
        // WebView's thread, as evaluateJavascript requires.
        if (web == null || id == null) return;
        final String js = build("__hrVoice", id, type, null, code);
        web.post(new Runnable() {
            @Override
            public void run() {
                try {
                    web.evaluateJavascript(js, null);
                } catch (Exception ignored) {}
            }
        });
    }

    private void srEvt(final String id, final String type, final String text, final String code) {
        if (web == null || id == null) return;
        final String js = build("__hrSr", id, type, text, code);
        web.post(new Runnable() {
            @Override
            public void run() {
                try {
                    web.evaluateJavascript(js, null);
                } catch (Exception ignored) {}
            }
        });
    }

    /**
     * JSONObject.quote turns id into a quoted, escaped JavaScript string, and data carries text
     * and code only when they are set. For example ("__hrSr", "a1", "final", "hi", null) gives
     * window.__hrSr&&window.__hrSr("a1",{"type":"final","text":"hi"});
     */
    private static String build(String callback, String id, String type, String text, String code) {
        JSONObject data = new JSONObject();
        try {
            data.put("type", type);
            if (text != null) data.put("text", text);
            if (code != null) data.put("code", code);
        } catch (Exception ignored) {}
        return "window." + callback + "&&window." + callback + "("
                + JSONObject.quote(id) + "," + data.toString() + ");";
    }

    /**
     * Both network errors map to network, and no match and speech timeout map to no-speech.
     * ERROR_CLIENT and any unlisted code become aborted.
     */
    private static String errorCode(int error) {
        switch (error) {
            case SpeechRecognizer.ERROR_AUDIO:
                return "audio-capture";
            case SpeechRecognizer.ERROR_CLIENT:
                return "aborted";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                return "not-allowed";
            case SpeechRecognizer.ERROR_NETWORK:
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                return "network";
            case SpeechRecognizer.ERROR_NO_MATCH:
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                return "no-speech";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                return "busy";
            case SpeechRecognizer.ERROR_SERVER:
                return "service-not-allowed";
            default:
                return "aborted";
        }
    }
}
