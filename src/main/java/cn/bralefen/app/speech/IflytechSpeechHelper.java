/*
 * Runs voice dictation through the speech SDK's recognizer dialog and passes the recognized text
 * to a SpeechCallback. The constructor creates the dialog and its listener once. startSpeech
 * clears the shared result, stores the callback and logs the speech user in if needed. After that
 * it shows the dialog. The listener parses the dialog's JSON result into the result field, calls
 * the callback and dismisses the dialog. The login app id comes from a properties resource on the
 * classpath.
 */
package cn.bralefen.app.speech;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import cn.bralefen.app.R;

import com.iflytek.cloud.speech.RecognizerResult;
import com.iflytek.cloud.speech.SpeechError;
import com.iflytek.cloud.speech.SpeechListener;
import com.iflytek.cloud.speech.SpeechUser;
import com.iflytek.cloud.ui.RecognizerDialog;
import com.iflytek.cloud.ui.RecognizerDialogListener;

import java.io.InputStream;
import java.util.Properties;

public class IflytechSpeechHelper implements SpeechHelper {
	public static final String APPID_PREF = "appid=";

	/**
	 * Text of the current session. It is reset to empty by startSpeech and onError, and it is only
	 * parsed into while it is still empty. So within one session the first parsed text is the one
	 * kept.
	 */
	private String result = "";
	private SpeechCallback callback;

	private Context mContext = null;
	private RecognizerDialogListener dialogListener;
	// 语音听写UI
	private RecognizerDialog isrDialog;

	public IflytechSpeechHelper(Context context) {
		mContext = context;

		dialogListener = new RecognizerDialogListener() {

			@Override
			public void onResult(RecognizerResult recognizerResult, boolean isLast) {
				// Later result events in the same session reuse the text already stored. The
				// callback fires only for non-empty text with a callback set, but the dialog is
				// dismissed after every result either way.
				if (result != null && result.length() == 0) {
					result = JsonParser.parseGrammarResult(recognizerResult.getResultString());
				}

				if (result != null && result.length() > 0 && callback != null) {
					callback.excute(result);
				}

				isrDialog.dismiss();
			}

			@Override
			public void onError(SpeechError speechError) {
				result = "";
			}
		};

		isrDialog = new RecognizerDialog(mContext);
		isrDialog.setListener(dialogListener);
		isrDialog.setParameter("domain", "iat");
		isrDialog.setParameter("asr_ptt", "0"); // 设置是否要标点
	}

	@Override
	public void startSpeech(SpeechCallback callback) {
		result = "";
		this.callback = callback;
		// An unlogged user is logged in first, and the dialog opens only after login completes
		// without error. A failed login shows a toast instead. A login state that is neither
		// Unlogin nor Logined opens nothing.
		if (SpeechUser.Login_State.Unlogin.equals(SpeechUser.getUser().getLoginState())) {
			SpeechUser.getUser().login(mContext, null, null, getAppid(), new SpeechListener() {

				@Override
				public void onEvent(int eventType, Bundle params) {

				}

				@Override
				public void onData(byte[] data) {
				}

				@Override
				public void onCompleted(SpeechError error) {
					if (error != null) {
						Toast.makeText(mContext, mContext.getString(R.string.iflytech_login_fail), Toast.LENGTH_SHORT)
								.show();
					} else {
						showIsrDialog();
					}
				}
			});
		} else if (SpeechUser.Login_State.Logined.equals(SpeechUser.getUser().getLoginState())) {
			showIsrDialog();
		}
	}

	public void showIsrDialog() {
		isrDialog.show();
	}

	/**
	 * Reads iflytechAppid from /speech.properties. A missing resource, a load error or an empty
	 * value falls back to the literal in the return line; errors are logged, not thrown. Either
	 * way the id gets the "appid=" prefix, so iflytechAppid=abc yields "appid=abc".
	 */
	private String getAppid() {
		String appid = null;
		Properties prop = new Properties();
		try {
			InputStream in = this.getClass().getResourceAsStream("/speech.properties");
			prop.load(in);
			in.close();
			appid = prop.getProperty("iflytechAppid");
		} catch (Exception e) {
			Log.e("Coremail_OAB", "Get Iflytech appid failed:", e);
		}
		return (appid == null || appid.length() <= 0) ? APPID_PREF + "YOUR_IFLYTEK_APPID" : APPID_PREF + appid;
	}

}
