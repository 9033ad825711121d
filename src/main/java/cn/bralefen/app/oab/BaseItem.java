/*
 * Abstract map-backed item; setChecked does nothing unless overridden.
 */
package cn.bralefen.app.oab;

import java.util.HashMap;

public abstract class BaseItem extends HashMap<String, Object> implements OabItem {

    @Override
    public void setChecked(Boolean isChecked) {

    }

}
