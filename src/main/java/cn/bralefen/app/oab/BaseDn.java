/*
 * Abstract item whose row view shows only the DN layout and hides the user layout.
 */
package cn.bralefen.app.oab;

import android.view.View;

import cn.bralefen.app.R;

public abstract class BaseDn extends BaseItem {

    @Override
    public View convertView(View view) {
        view.findViewById(R.id.user_layout).setVisibility(View.GONE);
        view.findViewById(R.id.dn_layout).setVisibility(View.VISIBLE);
        return view;
    }
}
