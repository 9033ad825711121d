/*
 * Stores a time of day as an "HH:mm" string in preferences, edited through a 24-hour TimePicker
 * dialog. mTime is the current value: it is loaded from storage or the default, read when the
 * dialog opens and replaced by setTime when OK is pressed. The hour and minute are parsed back out
 * of mTime.
 */
package cn.bralefen.app.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.util.Locale;

/**
 * A time of day, picked in a dialog and given as "HH:mm". The picked time is kept by the
 * preference even when the change listener declines to store it.
 */
public class TimePickerPreference extends DialogPreference {
    /**
     * Used until storage or a default supplies a value, and also as the fallback when nothing is
     * stored.
     */
    private String mTime = "00:00";
    private TimePicker mPicker;

    public TimePickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
    }

    @Override
    protected View onCreateDialogView() {
        // A new picker is made each time the dialog opens and starts from the current mTime.
        mPicker = new TimePicker(getContext());
        mPicker.setIs24HourView(true);
        mPicker.setHour(getHour());
        mPicker.setMinute(getMinute());
        return mPicker;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Cancel leaves both mTime and storage unchanged.
        if (positiveResult) {
            setTime(mPicker.getHour(), mPicker.getMinute());
        }
    }

    /**
     * Sets the time as if picked in the dialog and confirmed.
     */
    public void setTime(int hour, int minute) {
        // Locale.US keeps ASCII digits, so (7, 5) always becomes "07:05" whatever the device
        // locale is.
        String time = String.format(Locale.US, "%02d:%02d", hour, minute);
        if (callChangeListener(time)) {
            persistString(time);
        }
        mTime = time;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default arrives as a string, ready for the cast in onSetInitialValue.
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            // Passing mTime as the fallback keeps the earlier value when nothing has been stored
            // yet.
            mTime = getPersistedString(mTime);
        } else if (defaultValue != null) {
            mTime = (String) defaultValue;
        }
    }

    @Override
    public void setDefaultValue(Object defaultValue) {
        super.setDefaultValue(defaultValue);
        // A default value that is not a String throws ClassCastException here.
        mTime = (String) defaultValue;
    }

    public String getTime() {
        return mTime;
    }

    private int getHour() {
        // With "07:05" the split gives ["07", "05"], so getHour returns 7 and getMinute returns 5.
        return Integer.parseInt(mTime.split(":")[0]);
    }

    private int getMinute() {
        return Integer.parseInt(mTime.split(":")[1]);
    }
}
