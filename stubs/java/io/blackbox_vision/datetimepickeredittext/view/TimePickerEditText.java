// Stand-in for the date-time-picker-edittext library's io.blackbox_vision.datetimepickeredittext.view
// .TimePickerEditText: a field the user cannot type in; a tap opens Android's TimePickerDialog (24-hour or not as
// set, default the device's setting), starting at the field's time (or now), and the picked time (seconds 0) is
// written in the format set (default HH:mm).
package io.blackbox_vision.datetimepickeredittext.view;

import android.app.TimePickerDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.FragmentManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class TimePickerEditText extends AppCompatEditText {
    private String timeFormat = "HH:mm";
    private boolean is24HourView;

    public TimePickerEditText(Context context) {
        this(context, null);
    }

    public TimePickerEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        is24HourView = DateFormat.is24HourFormat(context);
        setFocusable(false);
        setOnClickListener(v -> showPicker());
    }

    /** The picker is shown as a plain dialog on the view's own context, so the manager is not needed. */
    public void setManager(FragmentManager manager) {
    }

    public void setTimeFormat(String timeFormat) {
        this.timeFormat = timeFormat;
    }

    public void setIs24HourView(boolean is24HourView) {
        this.is24HourView = is24HourView;
    }

    private void showPicker() {
        SimpleDateFormat format = new SimpleDateFormat(timeFormat, Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        try {
            Calendar shown = Calendar.getInstance();
            shown.setTime(format.parse(String.valueOf(getText())));
            calendar.set(Calendar.HOUR_OF_DAY, shown.get(Calendar.HOUR_OF_DAY));
            calendar.set(Calendar.MINUTE, shown.get(Calendar.MINUTE));
        } catch (ParseException e) {
            // not a time yet: start at now
        }
        new TimePickerDialog(getContext(), (view, hour, minute) -> {
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);
            setText(format.format(calendar.getTime()));
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), is24HourView).show();
    }
}
