/*
 * Plain holder for the five widgets of one row view. OabCursorAdapter fills it once per view and
 * stores it as the view's tag, so later binds skip the widget lookups.
 */
package cn.bralefen.app.oab;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

public class OabViewHolder {

    /**
     * Shows the name, or a part of the email or id taken as a fallback.
     */
    private TextView userTrueName;
    /**
     * Shows the phone number, or the email or user_id when there is no number.
     */
    private TextView userPhoneNumber;
    /**
     * Shows the name of a DN row.
     */
    private TextView dnName;
    private ImageView callUser;
    private CheckBox checkBox;

    public TextView getUserTrueName() {
        return userTrueName;
    }

    public void setUserTrueName(TextView userTrueName) {
        this.userTrueName = userTrueName;
    }

    public TextView getUserPhoneNumber() {
        return userPhoneNumber;
    }

    public void setUserPhoneNumber(TextView userPhoneNumber) {
        this.userPhoneNumber = userPhoneNumber;
    }

    public TextView getDnName() {
        return dnName;
    }

    public void setDnName(TextView dnName) {
        this.dnName = dnName;
    }

    public ImageView getCallUser() {
        return callUser;
    }

    public void setCallUser(ImageView callUser) {
        this.callUser = callUser;
    }

    public CheckBox getCheckBox() {
        return checkBox;
    }

    public void setCheckBox(CheckBox checkBox) {
        this.checkBox = checkBox;
    }
}
