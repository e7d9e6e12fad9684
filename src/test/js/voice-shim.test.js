// Runs the voice shim (src/main/assets/voice-shim.js) in a fake window with a recording HRVoice.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const vm = require('node:vm');

const source = fs.readFileSync(path.join(__dirname, '../../main/assets/voice-shim.js'), 'utf8');

function page(mic) {
    const calls = [];
    const HRVoice = {
        speak: (...a) => calls.push(['speak', ...a]),
        stop: () => calls.push(['stop']),
        ensureMic: () => mic,
        requestMic: () => calls.push(['requestMic']),
        listen: (id) => calls.push(['listen', id]),
        stopListen: () => calls.push(['stopListen']),
    };
    const window = { HRVoice };
    window.window = window;
    vm.createContext(window);
    vm.runInContext(source, window);
    vm.runInContext(source, window); // injected again on page start and finish
    return { window, calls };
}

test('speak reaches HRVoice.speak, and __hrVoice events reach the utterance', () => {
    const { window, calls } = page('granted');
    const seen = [];
    const u = new window.SpeechSynthesisUtterance('مرحبا');
    u.lang = 'ar-EG';
    u.onend = (e) => seen.push(e.type);
    window.speechSynthesis.speak(u);
    const [name, text, lang, id] = calls[0];
    assert.deepStrictEqual([name, text, lang, calls.length], ['speak', 'مرحبا', 'ar-EG', 1]);
    window.__hrVoice(id, { type: 'done' });
    assert.deepStrictEqual(seen, ['end']);

    const v = new window.SpeechSynthesisUtterance('x');
    v.onerror = (e) => seen.push(e.error);
    window.speechSynthesis.speak(v);
    window.__hrVoice(calls[1][3], { type: 'error', code: 'no_arabic_voice' });
    assert.deepStrictEqual(seen, ['end', 'no_arabic_voice']);
});

test('recognition asks for the mic, listens, and gets final results, errors and end', () => {
    const { window, calls } = page('denied');
    const seen = [];
    const r = new window.webkitSpeechRecognition();
    r.onresult = (e) => seen.push([e.results[0].isFinal, e.results[0][0].transcript]);
    r.onerror = (e) => seen.push(e.error);
    r.onend = () => seen.push('end');
    r.start();
    assert.deepStrictEqual(calls.map((c) => c[0]), ['requestMic', 'listen']);
    const id = calls[1][1];
    window.__hrSr(id, { type: 'partial', text: 'سل' }); // no interimResults: not delivered
    window.__hrSr(id, { type: 'final', text: 'سلام' });
    window.__hrSr(id, { type: 'error', code: 'no-speech' });
    window.__hrSr(id, { type: 'end' });
    assert.deepStrictEqual(seen, [[true, 'سلام'], 'no-speech', 'end']);
    r.stop();
    assert.deepStrictEqual(calls[2], ['stopListen']);
    assert.strictEqual(window.SpeechRecognition, window.webkitSpeechRecognition);
});

test('without HRVoice the shim leaves the page alone', () => {
    const window = {};
    window.window = window;
    vm.createContext(window);
    vm.runInContext(source, window);
    assert.strictEqual(window.speechSynthesis, undefined);
});
