/*
 * Wraps a GalQuery client with one account's GAL server, port and email, so callers reach
 * address-book lookups, avatars, push registration, message reading, attachment download, S/MIME
 * key checks and sending through one object per account. Most methods follow one pattern: call the
 * GalQuery operation, and if it returns null (or an empty id), decode the password from the
 * account's store URI, log in with coremailLogin, then call the operation once more. Sending
 * chains private steps in a fixed order: an optional compose preparation, creating a compose id, a
 * prepare and a data upload for each attachment, then the send itself. getInstance caches one
 * facade per Account, so its GalQuery object and result limit persist across calls for that
 * account.
 */
package cn.bralefen.helper;

import android.util.Log;

import cn.bralefen.app.Account;
import cn.bralefen.app.mail.AttachmentInfo;
import cn.bralefen.app.mail.ComposeInfo;
import cn.bralefen.app.mail.ServerSettings;
import cn.bralefen.app.mail.Store;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CoremailAPIFacadeImpl implements CoremailAPIFacade {
	/**
	 * Cache used by getInstance and keyed by Account equality; nothing in this class removes
	 * entries, so a facade stays alive as long as the class does.
	 */
	static Map<Account, CoremailAPIFacadeImpl> instances = new HashMap<Account, CoremailAPIFacadeImpl>();
	/**
	 * One GalQuery per facade; every call for this account goes through it, including the login
	 * made before a retry.
	 */
	private GalQuery galQuery = new GalQuery();
	private Account account;
	/**
	 * Maximum number of matches requested by queryOab; a change made through setLimitOfResult
	 * applies to later queries.
	 */
	private int limitOfResult = 100;

	private CoremailAPIFacadeImpl(Account account) {
		this.account = account;
	}

	public JSONObject queryOab(String query) {
		JSONObject result = galQuery.coremailAutoMatch(account.getGalServer(),
				account.getGalServerPort(), account.getEmail(), query,
				limitOfResult);
		// A null first result is what triggers the re-login; the second call's result is returned
		// as is, so null still comes back if the login or the retry fails.
		if (result == null) {
			// The login password is not kept on the facade but is decoded from the account's store
			// URI each time a retry is needed.
			ServerSettings serverSettings = Store.decodeStoreUri(account
					.getStoreUri());
			if (galQuery.coremailLogin(account.getGalServer(),
					account.getGalServerPort(), account.getEmail(),
					serverSettings.getPassword())) {
				result = galQuery.coremailAutoMatch(account.getGalServer(),
						account.getGalServerPort(), account.getEmail(), query,
						limitOfResult);
			}
		}
		return result;
	}

	/**
	 * The parameter named account is the entry to look up and is passed through unchanged; the
	 * facade's own Account is reached only as this.account.
	 */
	public JSONObject getOabItem(String account) {
		try {
			JSONObject result = galQuery.getOabItem(this.account.getGalServer(),
					this.account.getGalServerPort(), account,
					this.account.getEmail());
			if (result == null) {
				ServerSettings serverSettings = Store.decodeStoreUri(this.account
						.getStoreUri());
				// Unlike queryOab, the login outcome is not checked here: the lookup is retried
				// even when login returns false. Any exception is rethrown wrapped in a
				// RuntimeException.
				galQuery.coremailLogin(
						this.account.getGalServer(),
						this.account.getGalServerPort(),
						this.account.getEmail(), serverSettings.getPassword());
				result = galQuery.getOabItem(this.account.getGalServer(),
						this.account.getGalServerPort(), account,
						this.account.getEmail());
			}
			return result;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public JSONObject getOabItems(String dn) {
		try {
			// getOabItemsByDn declares IOException and JSONException; the catch below turns these
			// into a RuntimeException.
			JSONObject result = getOabItemsByDn(dn);
			if (result == null) {
				ServerSettings serverSettings = Store.decodeStoreUri(this.account
						.getStoreUri());
				galQuery.coremailLogin(
						this.account.getGalServer(),
						this.account.getGalServerPort(),
						this.account.getEmail(), serverSettings.getPassword());
				result = getOabItemsByDn(dn);
			}
			return result;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public JSONObject getOabDirectories() {
		JSONObject result = null;
		try {
			result = galQuery.getOabDirectories(this.account.getGalServer(),
					this.account.getGalServerPort(), this.account.getEmail());
			if (result == null) {
				ServerSettings serverSettings = Store.decodeStoreUri(this.account
						.getStoreUri());
				galQuery.coremailLogin(
						this.account.getGalServer(),
						this.account.getGalServerPort(),
						this.account.getEmail(), serverSettings.getPassword());
				result = galQuery.getOabDirectories(
						this.account.getGalServer(),
						this.account.getGalServerPort(),
						this.account.getEmail());
			}
		} catch (Exception e) {
			// Errors are logged rather than thrown, so callers get null both on an exception and
			// when the retry also yields nothing.
			Log.e("Coremail", "getOabDirectories error", e);
		}
		return result;
	}

	public Map<String, String> queryUserAttrs(String account,
			List<String> attributes) {
		Map<String, String> result = galQuery.coremailQueryUserAttrs(
				this.account.getGalServer(), this.account.getGalServerPort(),
				this.account.getEmail(), attributes);
		if (result == null) {
			ServerSettings serverSettings = Store.decodeStoreUri(this.account
					.getStoreUri());
			boolean bSuccess = galQuery.coremailLogin(this.account.getGalServer(),
					this.account.getGalServerPort(), this.account.getEmail(),
					serverSettings.getPassword());
			if (bSuccess) {
				result = galQuery.coremailQueryUserAttrs(
						this.account.getGalServer(),
						this.account.getGalServerPort(),
						this.account.getEmail(), attributes);
			}
		}
		return result;
	}

	public Object getUserAvatar(String account, String path, long lastModifyTime) {
		Object result = galQuery.coremailGetUserAvatar(
				this.account.getGalServer(), this.account.getGalServerPort(),
				this.account.getEmail(), path, lastModifyTime);
		if (result == null) {
			ServerSettings serverSettings = Store.decodeStoreUri(this.account
					.getStoreUri());
			boolean bSuccess = galQuery.coremailLogin(this.account.getGalServer(),
					this.account.getGalServerPort(), this.account.getEmail(),
					serverSettings.getPassword());
			if (bSuccess) {
				result = galQuery.coremailGetUserAvatar(
						this.account.getGalServer(),
						this.account.getGalServerPort(),
						this.account.getEmail(), path, lastModifyTime);
			}
		}
		return result;
	}

	public Integer uploadAvatar(String account, String path) {
		Integer result = galQuery.coremailUploadAvatar(
				this.account.getGalServer(), this.account.getGalServerPort(),
				this.account.getEmail(), path);
		if (result == null) {
			ServerSettings serverSettings = Store.decodeStoreUri(this.account
					.getStoreUri());
			boolean bSuccess = galQuery.coremailLogin(this.account.getGalServer(),
					this.account.getGalServerPort(), this.account.getEmail(),
					serverSettings.getPassword());
			if (bSuccess) {
				result = galQuery.coremailUploadAvatar(
						this.account.getGalServer(),
						this.account.getGalServerPort(),
						this.account.getEmail(), path);
			}
		}
		return result;
	}

	public Object isCoremailSupportAvatar(String account) {
		Object result = galQuery.isCoremailSupportAvatar(
				this.account.getGalServer(), this.account.getGalServerPort(),
				this.account.getEmail());
		if (result == null) {
			ServerSettings serverSettings = Store.decodeStoreUri(this.account
					.getStoreUri());
			boolean bSuccess = galQuery.coremailLogin(this.account.getGalServer(),
					this.account.getGalServerPort(), this.account.getEmail(),
					serverSettings.getPassword());
			if (bSuccess) {
				result = galQuery.isCoremailSupportAvatar(
						this.account.getGalServer(),
						this.account.getGalServerPort(),
						this.account.getEmail());
			}
		}
		return result;
	}

	public Boolean deleteAvatar(String account) {
		Boolean result = galQuery.deleteCoremailAvatar(
				this.account.getGalServer(), this.account.getGalServerPort(),
				this.account.getEmail());
		if (result == null) {
			ServerSettings serverSettings = Store.decodeStoreUri(this.account
					.getStoreUri());
			boolean bSuccess = galQuery.coremailLogin(this.account.getGalServer(),
					this.account.getGalServerPort(), this.account.getEmail(),
					serverSettings.getPassword());
			if (bSuccess) {
				result = galQuery.deleteCoremailAvatar(
						this.account.getGalServer(),
						this.account.getGalServerPort(),
						this.account.getEmail());
			}
		}
		return result;
	}

	/**
	 * Nothing is returned, so callers cannot tell whether the registration or its retry succeeded.
	 */
	public void registerPush(String account) {
		Object result = galQuery.coremailRegisterPush(this.account.getGalServer(),
				this.account.getGalServerPort(), this.account.getEmail());
		if (result == null) {
			ServerSettings serverSettings = Store.decodeStoreUri(this.account
					.getStoreUri());
			boolean bSuccess = galQuery.coremailLogin(this.account.getGalServer(),
					this.account.getGalServerPort(), this.account.getEmail(),
					serverSettings.getPassword());
			if (bSuccess) {
				result = galQuery.coremailRegisterPush(
						this.account.getGalServer(),
						this.account.getGalServerPort(),
						this.account.getEmail());
			}
		}

	}

	public Object getReadMessage(String uid, boolean bUnwrapQuotationBoundary) {
		Object result = galQuery.coremailReadMessage(this.account.getGalServer(),
				this.account.getGalServerPort(), this.account.getEmail(), uid,
				bUnwrapQuotationBoundary);
		if (result == null) {
			ServerSettings serverSettings = Store.decodeStoreUri(this.account
					.getStoreUri());
			boolean bSuccess = galQuery.coremailLogin(this.account.getGalServer(),
					this.account.getGalServerPort(), this.account.getEmail(),
					serverSettings.getPassword());
			if (bSuccess) {
				result = galQuery.coremailReadMessage(
						this.account.getGalServer(),
						this.account.getGalServerPort(),
						this.account.getEmail(), uid, bUnwrapQuotationBoundary);
			}
		}
		return result;
	}

	public File downloadAttch(String noOrId, String partId, String filename) {
		// The S/MIME key password is submitted before the fetch, and again after a re-login so the
		// retried fetch follows the same step; the results of these calls are not checked.
		galQuery.coremailAuthenticateSmimeKeyPass(account.getGalServer(),
				account.getGalServerPort(), account.getEmail(),
				account.getSmimeSignPassword());
		File result = galQuery.coremailGetAttach(account.getGalServer(),
				account.getGalServerPort(), account.getEmail(), noOrId, partId,
				filename);
		if (result == null) {
			ServerSettings serverSettings = Store.decodeStoreUri(this.account
					.getStoreUri());
			boolean bSuccess = galQuery.coremailLogin(this.account.getGalServer(),
					this.account.getGalServerPort(), this.account.getEmail(),
					serverSettings.getPassword());
			if (bSuccess) {
				galQuery.coremailAuthenticateSmimeKeyPass(account.getGalServer(),
						account.getGalServerPort(), account.getEmail(),
						account.getSmimeSignPassword());
				result = galQuery.coremailGetAttach(account.getGalServer(),
						account.getGalServerPort(), account.getEmail(), noOrId,
						partId, filename);
			}
		}
		return result;
	}

	/**
	 * The password argument is used for both attempts; the sign password stored on the account is
	 * not read here, unlike in downloadAttch and composePrepare.
	 */
	public Object authenticateSmimeKeyPass(String password) {
		String result = galQuery.coremailAuthenticateSmimeKeyPass(
				account.getGalServer(), account.getGalServerPort(), account
						.getEmail(), password);
		if (result == null) {
			ServerSettings serverSettings = Store.decodeStoreUri(this.account
					.getStoreUri());
			boolean bSuccess = galQuery.coremailLogin(this.account.getGalServer(),
					this.account.getGalServerPort(), this.account.getEmail(),
					serverSettings.getPassword());
			if (bSuccess) {
				result = galQuery.coremailAuthenticateSmimeKeyPass(
						account.getGalServer(), account.getGalServerPort(),
						account.getEmail(), password);
			}
		}
		return result;
	}

	public boolean sendMessage(ComposeInfo composeInfo) {
		// Any action other than Compose needs the server-side preparation first;
		// Boolean.TRUE.equals makes a null from composePrepare count as a failure.
		if (composeInfo.getAction() != ComposeInfo.Action.Compose) {
			if (!Boolean.TRUE.equals(composePrepare(composeInfo))) {
				return false;
			}
		}
		// Attachments are uploaded before the send call, and a failure on any one of them aborts
		// the send with false.
		if (composeInfo.getAttachments() != null
				&& composeInfo.getAttachments().length > 0) {
			if (!uploadAttachment(composeInfo)) {
				return false;
			}
		}
		Boolean result = galQuery.coremailSendMessage(this.account.getGalServer(),
				this.account.getGalServerPort(), this.account.getEmail(),
				composeInfo);
		if (result == null) {
			ServerSettings serverSettings = Store.decodeStoreUri(this.account
					.getStoreUri());
			boolean bSuccess = galQuery.coremailLogin(this.account.getGalServer(),
					this.account.getGalServerPort(), this.account.getEmail(),
					serverSettings.getPassword());
			if (bSuccess) {
				result = galQuery.coremailSendMessage(
						this.account.getGalServer(),
						this.account.getGalServerPort(),
						this.account.getEmail(), composeInfo);
			}
		}
		// A null result after the retry counts as not sent.
		return result != null && result.booleanValue();
	}

	/**
	 * Passes the account's S/MIME sign password along with the compose info; returns null if both
	 * attempts fail, which sendMessage treats as false.
	 */
	private Boolean composePrepare(ComposeInfo composeInfo) {
		Boolean result = galQuery.composeAction(this.account.getGalServer(),
				this.account.getGalServerPort(), this.account.getEmail(),
				composeInfo, account.getSmimeSignPassword());
		if (result == null) {
			ServerSettings serverSettings = Store.decodeStoreUri(this.account
					.getStoreUri());
			boolean bSuccess = galQuery.coremailLogin(this.account.getGalServer(),
					this.account.getGalServerPort(), this.account.getEmail(),
					serverSettings.getPassword());
			if (bSuccess) {
				result = galQuery.composeAction(this.account.getGalServer(),
						this.account.getGalServerPort(),
						this.account.getEmail(), composeInfo,
						account.getSmimeSignPassword());
			}
		}
		return result;
	}

	/**
	 * Stops at the first attachment that fails either step, and attachments handled before it are
	 * not undone. For each attachment, prepare runs before the data upload, and both use the
	 * compose id that initComposeId placed on the ComposeInfo.
	 */
	private boolean uploadAttachment(ComposeInfo composeInfo) {
		if (!initComposeId(composeInfo)) {
			return false;
		}
		for (AttachmentInfo attachment : composeInfo.getAttachments()) {
			if (!uploadAttachmentPrepare(composeInfo.getId(), attachment)) {
				return false;
			}
			if (!uploadAttachmentData(composeInfo.getId(), attachment)) {
				return false;
			}
		}
		return true;
	}

	private boolean initComposeId(ComposeInfo composeInfo) {
		String id = composeInfo.getId();
		// An existing id is reused, so a second call on the same ComposeInfo does not ask the
		// server for another one; an empty string is treated like null.
		if (id == null || id.length() == 0) {
			id = galQuery.coremailGenerateComposeId(this.account.getGalServer(),
					this.account.getGalServerPort(), this.account.getEmail());
			if (id == null || id.length() == 0) {
				ServerSettings serverSettings = Store.decodeStoreUri(this.account
						.getStoreUri());
				boolean bSuccess = galQuery.coremailLogin(
						this.account.getGalServer(),
						this.account.getGalServerPort(),
						this.account.getEmail(), serverSettings.getPassword());
				if (bSuccess) {
					id = galQuery.coremailGenerateComposeId(
							this.account.getGalServer(),
							this.account.getGalServerPort(),
							this.account.getEmail());
				}
			}
		}
		if (id == null || id.length() == 0) {
			return false;
		}
		// Stored on the ComposeInfo so that uploadAttachment reads the same id back through getId
		// for every attachment.
		composeInfo.setId(id);
		return true;
	}

	/**
	 * A result of Boolean.FALSE returns false at once with no re-login, and after the retry too.
	 * Any other non-null result is cast to String and becomes the attachment id, so it must be a String unless the
	 * attachment is a skin.
	 */
	private boolean uploadAttachmentPrepare(String id,
			AttachmentInfo attachmentInfo) {
		Object result = galQuery.coremailUploadAttchmentPrepare(
				this.account.getGalServer(), this.account.getGalServerPort(),
				this.account.getEmail(), id, attachmentInfo);
		if (result == null) {
			ServerSettings serverSettings = Store.decodeStoreUri(this.account
					.getStoreUri());
			boolean bSuccess = galQuery.coremailLogin(this.account.getGalServer(),
					this.account.getGalServerPort(), this.account.getEmail(),
					serverSettings.getPassword());
			if (bSuccess) {
				result = galQuery.coremailUploadAttchmentPrepare(
						this.account.getGalServer(),
						this.account.getGalServerPort(),
						this.account.getEmail(), id, attachmentInfo);
			}
		} else if (Boolean.FALSE.equals(result)) {
			return false;
		}
		if (result == null || Boolean.FALSE.equals(result)) {
			return false;
		}
		if (!attachmentInfo.isSkin()) {
			attachmentInfo.setId((String) result);
		}
		return true;
	}

	private boolean uploadAttachmentData(String composeId,
			AttachmentInfo attachmentInfo) {
		Boolean result = galQuery.coremailUploadAttachmentData(
				this.account.getGalServer(), this.account.getGalServerPort(),
				this.account.getEmail(), composeId, attachmentInfo);
		if (result == null) {
			ServerSettings serverSettings = Store.decodeStoreUri(this.account
					.getStoreUri());
			boolean bSuccess = galQuery.coremailLogin(this.account.getGalServer(),
					this.account.getGalServerPort(), this.account.getEmail(),
					serverSettings.getPassword());
			if (bSuccess) {
				result = galQuery.coremailUploadAttachmentData(
						this.account.getGalServer(),
						this.account.getGalServerPort(),
						this.account.getEmail(), composeId, attachmentInfo);
			}
		}
		// equals(true) autoboxes to Boolean.TRUE, so only a true result counts; null after the
		// retry gives false.
		return result != null && result.equals(true);
	}

	private JSONObject getOabItemsByDn(String dn)
			throws IOException, JSONException {
		// No retry happens here; getOabItems adds the re-login step around this call.
		return galQuery.getOabItemsByDn(
				this.account.getGalServer(), this.account.getGalServerPort(),
				dn, this.account.getEmail());
	}
	
	public int getLimitOfResult() {
		return limitOfResult;
	}

	/**
	 * No range check is made; the value goes straight into the server query in queryOab.
	 */
	public void setLimitOfResult(int limitOfResult) {
		this.limitOfResult = limitOfResult;
	}

	/**
	 * Synchronized on the class so that two threads asking for the same Account get the same
	 * facade; the lookup relies on Account's equals and hashCode. Example: a second call with an
	 * equal Account returns the cached instance with its current limit, not a new one with the
	 * default of 100.
	 */
	public static synchronized CoremailAPIFacade getInstance(Account account) {
		CoremailAPIFacadeImpl instance = null;
		if (instances.containsKey(account)) {
			instance = instances.get(account);
		} else {
			instance = new CoremailAPIFacadeImpl(account);
			instances.put(account, instance);
		}
		return instance;
	}
}
