/*
 * Starts a speech recognition session that reports its text to a callback.
 */
package cn.bralefen.app.speech;

public interface SpeechHelper {
	
	public void startSpeech(SpeechCallback callback);

}
