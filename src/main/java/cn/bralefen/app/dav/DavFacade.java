package cn.bralefen.app.dav;

import cn.bralefen.app.dav.exception.DavException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import net.sourceforge.cardme.vcard.VCard;

/**
 * Facade over the CalDAV calendar calls and the CardDAV contact calls. DavException extends
 * RuntimeException, so these throws clauses don't force callers to catch it. depth is the DAV
 * depth of the request, a plain int, so the compiler doesn't check its value.
 */
public interface DavFacade {
	/**
	 * @return	caldav是否需要更新
	 */
	Boolean isCaldavNeedUpdate();
	
	/**
	 * 更新caldav到最新版本
	 */
	void updateCaldavVersion();

	/**
	 * 获取日历列表信息
	 * 
	 * @return 日历数据信息列表
	 * @throws IOException
	 *             IO错误
	 * @throws DavException
	 *             服务器错误
	 */
	List<CalendarInfo> getAllCalendarInfos() throws IOException, DavException;

	/**
	 * 获取单个日历etag
	 * 
	 * @param calendarInfo
	 *            日历信息
	 * @param depth
	 *            请求深度
	 * @return 日历etag
	 * @throws IOException
	 *             IO错误
	 * @throws DavException
	 *             服务器错误
	 */
	String getCalendarInfoEtag(CalendarInfo calendarInfo, int depth)
			throws IOException, DavException;

	/**
	 * 获取单个日历etag+cal_id
	 * 
	 * @param calendarInfo
	 *            日历信息
	 * @param depth
	 *            请求深度
	 * @return 日历数据信息列表
	 * @throws IOException
	 *             IO错误
	 * @throws DavException
	 *             服务器错误
	 */
	List<Map<String, Object>> getAllEtag(CalendarInfo calendarInfo,
			int depth) throws IOException, DavException;
	
	/**
	 * 获取vcard的etag+type
	 * 
	 * @param depth
	 *            请求深度
	 * @return etag+type
	 * @throws IOException
	 *             IO错误
	 * @throws DavException
	 *             服务器错误
	 */
	List<Map<String, Object>> getAllVcardEtag(int depth) throws IOException, DavException;

	/**
	 * 获取所有事件+etag
	 * 
	 * @param calendarInfo
	 *            日历信息
	 * @return 日历列表信息
	 * @throws IOException
	 *             IO错误
	 * @throws DavException
	 *             服务器错误
	 */
	List<Map<String, Object>> getAllEvents(CalendarInfo calendarInfo)
			throws IOException, DavException;

	/**
	 * 获取变更事件+etag
	 * 
	 * @param calendarInfo
	 *            日历信息
	 * @param requestXML
	 *            REPORT请求体
	 * @return etag 数据信息列表
	 * @throws IOException
	 *             IO错误
	 * @throws DavException
	 *             服务器错误
	 */
	List<Map<String, Object>> getChangeEvents(CalendarInfo calendarInfo,
			String requestXML) throws IOException, DavException;

	/**
	 * 删除单个日历事件
	 * 
	 * @param path
	 *            事件路径
	 * @return 是否删除成功
	 * @throws IOException
	 *             IO错误
	 * @throws DavException
	 *             服务器错误
	 */
	boolean deleteEvent(String path) throws IOException, DavException;

	/**
	 * 添加单个日历事件
	 * 
	 * @param path
	 *            事件路径
	 * @param ics
	 *            事件内容
	 * @param etag
	 *            收到服务器返回的etag
	 * @return 是否添加成功
	 * @throws IOException
	 *             IO错误
	 * @throws DavException
	 *             服务器错误
	 */
	boolean createEvent(String path, String ics, List<String> etag)
			throws IOException, DavException;

	/**
	 * 修改单个日历事件
	 * 
	 * @param path
	 *            事件路径
	 * @param ics
	 *            事件内容
	 * @param etag
	 *            收到服务器返回的etag
	 * @return 是否修改成功
	 * @throws IOException
	 *             IO错误
	 * @throws DavException
	 *             服务器错误
	 */
	boolean updateEvent(String path, String ics, List<String> etag)
			throws IOException, DavException;

	/**
	 * 获取上次联系人同步后发生变更的联系人
	 * 
	 * @param requestXML
	 *            REPORT请求体，列出要取的联系人
	 * @return 更新联系人列表
	 * @throws IOException
	 *             IO错误
	 */

	List<Map<String, Object>> pullChangeCards(String requestXML)
			throws IOException;

	/**
	 * 获取所有cards
	 * 
	 * @return 所有联系人列表
	 * @throws IOException
	 *             IO错误
	 */

	List<Map<String, VCard>> pullAllCards() throws IOException;
	
	/**
	 * 获取联系人分组的etag
	 * @param depth 请求深度
	 * @return etag
	 * @throws IOException
	 */
	String getContactGroupEtag(int depth)throws IOException;
}
