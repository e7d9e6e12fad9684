// Voice shim: gives the page the Web Speech API (speechSynthesis, SpeechRecognition and
// webkitSpeechRecognition) over the native HRVoice bridge, whose events come back through
// window.__hrVoice and window.__hrSr. It is injected at document start and again on each page
// start and finish, so a second run does nothing; without window.HRVoice it does nothing either.
(function () {
    var w = window, hr = w.HRVoice;
    if (!hr || w.__hrVoiceShim) return;
    w.__hrVoiceShim = true;

    var seq = 0, utterances = {}, recognitions = {};
    function nextId(kind) { return kind + '-' + Date.now() + '-' + (++seq); }
    function fire(target, handler, event) {
        if (typeof target[handler] === 'function') target[handler].call(target, event);
    }

    if (!w.SpeechSynthesisUtterance) {
        w.SpeechSynthesisUtterance = function (text) { this.text = text || ''; this.lang = ''; };
    }
    w.speechSynthesis = {
        speak: function (u) {
            var id = nextId('tts');
            utterances[id] = u;
            hr.speak(String(u.text || ''), String(u.lang || ''), id);
        },
        cancel: function () { hr.stop(); }
    };
    w.__hrVoice = function (id, e) {
        var u = utterances[id];
        if (!u) return;
        if (e.type === 'start') {
            fire(u, 'onstart', { type: 'start', utterance: u });
        } else if (e.type === 'done') {
            delete utterances[id];
            fire(u, 'onend', { type: 'end', utterance: u });
        } else if (e.type === 'error') {
            delete utterances[id];
            fire(u, 'onerror', { type: 'error', error: e.code, utterance: u });
        }
    };

    function Recognition() {
        this.lang = 'ar-EG';
        this.interimResults = false;
        this.onstart = this.onresult = this.onerror = this.onend = null;
    }
    Recognition.prototype.start = function () {
        if (hr.ensureMic() !== 'granted') hr.requestMic();
        var id = nextId('sr');
        recognitions[id] = this;
        hr.listen(id);
    };
    Recognition.prototype.stop = Recognition.prototype.abort = function () { hr.stopListen(); };
    w.SpeechRecognition = w.webkitSpeechRecognition = Recognition;

    w.__hrSr = function (id, e) {
        var r = recognitions[id];
        if (!r) return;
        if (e.type === 'start') {
            fire(r, 'onstart', { type: 'start' });
        } else if (e.type === 'partial' || e.type === 'final') {
            var isFinal = e.type === 'final';
            if (!isFinal && !r.interimResults) return;
            var result = [{ transcript: e.text }];
            result.isFinal = isFinal;
            fire(r, 'onresult', { type: 'result', resultIndex: 0, results: [result] });
        } else if (e.type === 'error') {
            fire(r, 'onerror', { type: 'error', error: e.code });
        } else if (e.type === 'end') {
            delete recognitions[id];
            fire(r, 'onend', { type: 'end' });
        }
    };
})();
