/*
 * Stand-in for the iFlytek speech SDK, which no registry serves: the JSON of one recognized
 * utterance.
 */
package com.iflytek.cloud.speech;

public class RecognizerResult {
    private final String resultString;

    public RecognizerResult(String resultString) {
        this.resultString = resultString;
    }

    public String getResultString() {
        return resultString;
    }
}
