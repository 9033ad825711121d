/*
 * Binds address book cursor rows to row views, choosing a DN layout or a user layout for each row.
 * A user row shows a name with fallbacks, a phone number or a substitute, a call button when a
 * number exists, and a checkbox. Checkbox clicks add or remove the row's key in selectedItems,
 * which bindView reads back, so checked states survive view recycling. Widgets are looked up once
 * per view and cached through OabViewHolder in the view tag.
 */
package cn.bralefen.app.oab;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import cn.bralefen.app.R;
import cn.bralefen.app.helper.SystemUtils;

import java.util.HashSet;
import java.util.Set;

public class OabCursorAdapter extends SimpleCursorAdapter {

    public static final int ID_COLUMN_INDEX = 0;

    public static final String EMAIL = "email";
    public static final String MOBILE = "mobile";
    public static final String USER_ID = "user_id";
    public static final String OBJ_UID = "obj_uid";
    public static final String NAME = "name";
    public static final String OU_ID = "ou_id";
    public static final String USER_TYPE = "user_type";


    /**
     * Keys of checked rows: obj_uid for rows of type "X", user_id for the others. getSelectedItems
     * returns this same live set.
     */
    private Set<String> selectedItems = new HashSet<String>();

    public Set<String> getSelectedItems() {
        return selectedItems;
    }

    public OabCursorAdapter(Context context, int layout, Cursor c,
                            String[] from, int[] to) {
        super(context, layout, c, from, to);
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        int userIdColumnIndex = cursor.getColumnIndex(USER_ID);
        // A row is a DN only when the cursor has no user_id column and obj_uid is null, so a
        // cursor that has a user_id column never yields DN rows.
        boolean isDn = userIdColumnIndex < 0
                && cursor.isNull(cursor.getColumnIndex(OBJ_UID));

        int emailColumnIndex = cursor.getColumnIndex(EMAIL);
        // isObj picks the email, rather than user_id, as the substitute text when the phone number
        // is blank.
        boolean isObj = emailColumnIndex > 0 && !isDn;

        view.findViewById(R.id.user_layout).setVisibility(isDn ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.dn_layout).setVisibility(isDn ? View.VISIBLE : View.GONE);
        OabViewHolder oabViewHolder = getOabViewHolder(view);

        setNameForItem(cursor, oabViewHolder);
        if (!isDn) {
            int phoneColumnIndex = cursor.getColumnIndex(MOBILE);

            if (phoneColumnIndex >= 0) {
                final String userPhoneNumber = cursor.getString(phoneColumnIndex);

                // When the number is blank, email or user_id is shown instead and the call button
                // is hidden.
                if (isBlank(userPhoneNumber)) {
                    oabViewHolder.getUserPhoneNumber().setText(isObj ? cursor.getString(emailColumnIndex) : cursor.getString(userIdColumnIndex));
                    oabViewHolder.getCallUser().setVisibility(View.GONE);
                } else {
                    oabViewHolder.getUserPhoneNumber().setText(userPhoneNumber);
                    oabViewHolder.getCallUser().setVisibility(View.VISIBLE);
                    // Each bind replaces the previous listener, so a recycled view always calls
                    // the number of its current row.
                    oabViewHolder.getCallUser().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SystemUtils.call(context, userPhoneNumber);
                        }
                    });
                }
            } else {
                // With no mobile column, the email is shown instead and the call button is hidden.
                oabViewHolder.getCallUser().setVisibility(View.GONE);
                oabViewHolder.getUserPhoneNumber().setText(cursor.getString(emailColumnIndex));
            }
            // objects of type "X" are identified by obj_uid, users by user_id
            String key = "X".equals(cursor.getString(cursor.getColumnIndex(USER_TYPE)))
                    ? cursor.getString(cursor.getColumnIndex(OBJ_UID))
                    : cursor.getString(cursor.getColumnIndex(USER_ID));
            // The checked state comes from selectedItems rather than from the recycled view, so a
            // reused row shows its own selection.
            oabViewHolder.getCheckBox().setChecked(selectedItems.contains(key));
            oabViewHolder.getCheckBox().setOnClickListener(new CheckboxListener(key));
        } else {
            int columnIndex = cursor.getColumnIndex(NAME);
            // A DN row shows the not-available text when the cursor lacks a name column.
            if (columnIndex < 0) {
                oabViewHolder.getDnName().setText(R.string.not_available);
            } else {
                oabViewHolder.getDnName().setText(cursor.getString(columnIndex));
            }
        }
    }

    /**
     * Reuses the holder stored in the view tag; on the first bind of a view it looks up the five
     * widgets and stores the new holder.
     */
    private OabViewHolder getOabViewHolder(View view) {
        OabViewHolder oabViewHolder = (OabViewHolder) view.getTag();
        if (oabViewHolder == null) {
            oabViewHolder = new OabViewHolder();
            oabViewHolder.setUserTrueName((TextView) view.findViewById(R.id.user_true_name));
            oabViewHolder.setUserPhoneNumber((TextView) view.findViewById(R.id.user_phone_number));
            oabViewHolder.setDnName((TextView) view.findViewById(R.id.dn_name));
            oabViewHolder.setCallUser((ImageView) view.findViewById(R.id.call_user));
            oabViewHolder.setCheckBox((CheckBox) view.findViewById(R.id.checkbox));
            view.setTag(oabViewHolder);
        }
        return oabViewHolder;
    }

    private void setNameForItem(Cursor cursor, OabViewHolder oabViewHolder) {
        String trueName = cursor.getString(cursor.getColumnIndex(NAME));
        if (isBlank(trueName)) {
            int emailColumnIndex = cursor.getColumnIndex(EMAIL);
            String email = emailColumnIndex < 0 ? null :cursor.getString(emailColumnIndex);
            if (isBlank(email)) {
                int idColumnIndex = cursor.getColumnIndex(USER_ID);
                String id = idColumnIndex < 0 ? null : cursor.getString(idColumnIndex);
                if (isBlank(id)) {
                    oabViewHolder.getUserTrueName().setText(R.string.not_available);
                } else {
                    String[] strings = id.split("@");
                    oabViewHolder.getUserTrueName().setText(strings[0]);
                }
            } else {
                String[] strings = email.split("@");
                oabViewHolder.getUserTrueName().setText(strings[0]);
            }

        } else {
            oabViewHolder.getUserTrueName().setText(trueName);
        }
    }

    /**
     * True for null, for the literal text "null", and for strings that are empty after trimming.
     */
    private boolean isBlank(String str) {
        return str == null || str.equals("null") || str.trim().length() == 0;
    }

    /**
     * Keeps selectedItems in step with the clicked checkbox; isChecked already holds the toggled
     * state when onClick runs.
     */
    private class CheckboxListener implements View.OnClickListener {
        private String id;

        private CheckboxListener(String id) {
            this.id = id;
        }

        @Override
        public void onClick(View v) {
            CheckBox checkBox = (CheckBox) v;
            if (checkBox.isChecked()) {
                selectedItems.add(id);
            } else {
                selectedItems.remove(id);
            }
        }
    }

}
