// Stand-in for the date-time-picker-edittext library's io.blackbox_vision.datetimepickeredittext.view
// .DatePickerEditText: a field the user cannot type in; a tap opens Android's DatePickerDialog, starting at the
// field's date (or today), and the picked date is written in the format set (default yyyy-MM-dd).
package io.blackbox_vision.datetimepickeredittext.view;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.FragmentManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DatePickerEditText extends AppCompatEditText {
    private String dateFormat = "yyyy-MM-dd";

    public DatePickerEditText(Context context) {
        this(context, null);
    }

    public DatePickerEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(false);
        setOnClickListener(v -> showPicker());
    }

    /** The picker is shown as a plain dialog on the view's own context, so the manager is not needed. */
    public void setManager(FragmentManager manager) {
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    private void showPicker() {
        SimpleDateFormat format = new SimpleDateFormat(dateFormat, Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(format.parse(String.valueOf(getText())));
        } catch (ParseException e) {
            // not a date yet: start at today
        }
        new DatePickerDialog(getContext(), (view, year, month, day) -> {
            calendar.set(year, month, day);
            setText(format.format(calendar.getTime()));
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }
}
