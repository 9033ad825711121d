/*
 * Receiver for the text a speech session recognized.
 */
package cn.bralefen.app.speech;

public interface SpeechCallback {
	
	public void excute(String result);
	
}
