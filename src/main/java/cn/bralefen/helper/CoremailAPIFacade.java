package cn.bralefen.helper;

import cn.bralefen.app.mail.ComposeInfo;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * A proxy for APIs.
 * 
 */
public interface CoremailAPIFacade {

    public JSONObject queryOab(String strQuery);
    
    public JSONObject getOabItem(String strItemId);
    
    public JSONObject getOabItems(String strParentId);
    
    public JSONObject getOabDirectories();
    
    /**
     * Returns the avatar of the specified user.
     * 
     * @param strUserMail
     * @param strLocalFilePath
     * @return the avatar of the user specified, retrieved from CoreMail system
     */
    Object getUserAvatar(String strUserMail, String strLocalFilePath, long lastModifyTime);
    
    /**
     * Integer and Boolean are boxed, so an implementation may return null. Check for null before
     * unboxing.
     */
    Integer uploadAvatar(String strUserMail, String strLocalFilePath);
    
    Boolean deleteAvatar(String strUserMail);
    
    /**
     * Get user's attributes interested in.
     * 
     * @param strUserMail
     * @param listUserAttrIds
     * @return a map; the keys are attribute names, the value are corresponding attribute values.
     */
    Map<String, String> queryUserAttrs(String strUserMail, List<String> listUserAttrIds);
    
    /**
     * The return type is Object, so callers must check its runtime type before using the result.
     */
    Object isCoremailSupportAvatar(String account);
    
    void registerPush(String coremailServer);
    
    /**
	 * 发送邮件的入口。
	 * @param aMessageInfo，邮件信息。
	 * @return
	 */
	boolean sendMessage(ComposeInfo aMessageInfo);
	
	//获取邮件内容
	Object getReadMessage(String userMail, boolean isPOP3);
    
    //下载附件
	File downloadAttch(String messageUid, String partId, String filename);
	
	/**
	 * The return type is Object, so callers must check its runtime type before using the result.
	 */
	Object authenticateSmimeKeyPass(String authenticateByKeyPass);
}
