/*
 * Stand-in for the iFlytek speech recognizer dialog, which no registry serves. No microphone or
 * speech cloud is here: whoever plays the speaker queues the recognizer's JSON of an utterance with
 * speak(); show() hands the next queued utterance to the listener, or an error when none is queued.
 */
package com.iflytek.cloud.ui;

import android.content.Context;

import com.iflytek.cloud.speech.RecognizerResult;
import com.iflytek.cloud.speech.SpeechError;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class RecognizerDialog {
    private static final LinkedList<String> UTTERANCES = new LinkedList<String>();
    private final Map<String, String> parameters = new HashMap<String, String>();
    private RecognizerDialogListener listener;
    private boolean showing;

    public RecognizerDialog(Context context) {
    }

    public static synchronized void speak(String resultJson) {
        UTTERANCES.add(resultJson);
    }

    public void setListener(RecognizerDialogListener listener) {
        this.listener = listener;
    }

    public void setParameter(String key, String value) {
        parameters.put(key, value);
    }

    /**
     * No window is shown and nothing is heard: the listener at once gets the next queued JSON as
     * the last result, unlike the SDK dialog.
     */
    public void show() {
        showing = true;
        String utterance;
        synchronized (RecognizerDialog.class) {
            utterance = UTTERANCES.poll();
        }
        if (utterance == null) {
            showing = false;
            listener.onError(new SpeechError(20001, "no speech heard"));
        } else {
            listener.onResult(new RecognizerResult(utterance), true);
        }
    }

    public void dismiss() {
        showing = false;
    }

    public boolean isShowing() {
        return showing;
    }
}
