// Stand-in for com.tsongkha.spinnerdatepicker.DatePickerDialog (the spinner date picker library, which no registry
// serves): a dialog around the spinner DatePicker that hands the picked date to its OnDateSetListener on OK.
package com.tsongkha.spinnerdatepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;

import java.text.DateFormat;
import java.util.Calendar;

public class DatePickerDialog extends AlertDialog {

    public interface OnDateSetListener {
        /** Called with the picked date; monthOfYear counts from 0. */
        void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth);
    }

    private final DatePicker datePicker;

    DatePickerDialog(Context context, int spinnerTheme, final OnDateSetListener callback, Calendar defaultDate,
                     Calendar minDate, Calendar maxDate, final boolean showTitle, boolean showDaySpinner) {
        super(context);
        datePicker = new DatePicker(spinnerTheme != 0 ? new ContextThemeWrapper(context, spinnerTheme) : context);
        setView(datePicker);
        datePicker.init(defaultDate, minDate, maxDate, showDaySpinner, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                if (showTitle) {
                    updateTitle();
                }
            }
        });
        if (showTitle) {
            updateTitle();
        }

        setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    // commits a value still being typed into a spinner
                    datePicker.clearFocus();
                    callback.onDateSet(datePicker, datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                }
            }
        });
        setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), (OnClickListener) null);
    }

    /** Shows the picked date as the title. */
    private void updateTitle() {
        Calendar date = Calendar.getInstance();
        date.clear();
        date.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        setTitle(DateFormat.getDateInstance(DateFormat.LONG).format(date.getTime()));
    }
}
