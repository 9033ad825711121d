/*
 * Map-backed item that records a checked state and configures a row view.
 */
package cn.bralefen.app.oab;

import android.view.View;

import java.util.Map;

public interface OabItem extends Map<String, Object> {

    void setChecked(Boolean isChecked);

    View convertView(View view);

}
