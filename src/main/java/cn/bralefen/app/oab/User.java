/*
 * Map-backed user entry whose fields are stored under fixed string keys. Its checked flag starts
 * false and is changed by setChecked, and its row view shows only the user layout.
 */
package cn.bralefen.app.oab;

import android.view.View;

import cn.bralefen.app.R;

public class User extends BaseItem implements OabItem {

    /**
     * Map key for the ou value.
     */
    public final static String OU = "@ou";


    public User(String id, String trueName, String mobileNumber, String email, String ou) {
        put("id", id);
        put("true_name", trueName);
        put("mobile_number", mobileNumber);
        put("email", email);
        put(OU, ou);
        put("checked", false);
    }

    @Override
    public void setChecked(Boolean isChecked) {
        put("checked", isChecked);
    }

    @Override
    public View convertView(View view) {
        view.findViewById(R.id.user_layout).setVisibility(View.VISIBLE);
        view.findViewById(R.id.dn_layout).setVisibility(View.GONE);
        return view;
    }

}
