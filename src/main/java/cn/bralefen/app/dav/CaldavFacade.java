/*
 * Contract for loading every calendar event of an account as key-value maps.
 */
package cn.bralefen.app.dav;

import java.util.List;
import java.util.Map;

public interface CaldavFacade {

	public abstract List<Map<String, Object>> getAllEvents(String accountName);


}
