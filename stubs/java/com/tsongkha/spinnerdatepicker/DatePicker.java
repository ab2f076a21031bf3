// Stand-in for com.tsongkha.spinnerdatepicker.DatePicker (the spinner date picker library, which no registry
// serves): day, month and year spinners in the locale's order, held between a minimum and a maximum date.
package com.tsongkha.spinnerdatepicker;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;

public class DatePicker extends LinearLayout {

    interface OnDateChangedListener {
        void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth);
    }

    private final NumberPicker daySpinner;
    private final NumberPicker monthSpinner;
    private final NumberPicker yearSpinner;
    private final String[] monthNames = new DateFormatSymbols().getShortMonths();

    private final Calendar current = Calendar.getInstance();
    private final Calendar minDate = Calendar.getInstance();
    private final Calendar maxDate = Calendar.getInstance();
    private OnDateChangedListener onDateChangedListener;

    DatePicker(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        daySpinner = new NumberPicker(context);
        monthSpinner = new NumberPicker(context);
        yearSpinner = new NumberPicker(context);
        monthSpinner.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);

        NumberPicker.OnValueChangeListener onChange = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                Calendar date = Calendar.getInstance();
                date.clear();
                int day = daySpinner.getValue();
                int month = monthSpinner.getValue();
                int year = yearSpinner.getValue();
                // keep the day inside the newly picked month
                date.set(year, month, 1);
                day = Math.min(day, date.getActualMaximum(Calendar.DAY_OF_MONTH));
                setDate(year, month, day);
                if (onDateChangedListener != null) {
                    onDateChangedListener.onDateChanged(DatePicker.this, getYear(), getMonth(), getDayOfMonth());
                }
            }
        };
        daySpinner.setOnValueChangedListener(onChange);
        monthSpinner.setOnValueChangedListener(onChange);
        yearSpinner.setOnValueChangedListener(onChange);

        for (char field : DateFormat.getDateFormatOrder(context)) {
            NumberPicker spinner = field == 'd' ? daySpinner : field == 'M' ? monthSpinner : yearSpinner;
            addView(spinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    /** Sets the limits, the shown date and whether the day spinner is shown. Months count from 0. */
    void init(Calendar date, Calendar min, Calendar max, boolean showDaySpinner, OnDateChangedListener listener) {
        minDate.setTimeInMillis(min.getTimeInMillis());
        maxDate.setTimeInMillis(max.getTimeInMillis());
        daySpinner.setVisibility(showDaySpinner ? View.VISIBLE : View.GONE);
        onDateChangedListener = listener;
        setDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
    }

    int getYear() {
        return current.get(Calendar.YEAR);
    }

    int getMonth() {
        return current.get(Calendar.MONTH);
    }

    int getDayOfMonth() {
        return current.get(Calendar.DAY_OF_MONTH);
    }

    /** Moves to the date, clamped to the limits, and narrows each spinner to the values allowed around it. */
    private void setDate(int year, int month, int day) {
        current.clear();
        current.set(year, month, day);
        if (current.before(minDate)) {
            current.setTimeInMillis(minDate.getTimeInMillis());
        } else if (current.after(maxDate)) {
            current.setTimeInMillis(maxDate.getTimeInMillis());
        }
        boolean atMinYear = getYear() == minDate.get(Calendar.YEAR);
        boolean atMaxYear = getYear() == maxDate.get(Calendar.YEAR);
        boolean atMinMonth = atMinYear && getMonth() == minDate.get(Calendar.MONTH);
        boolean atMaxMonth = atMaxYear && getMonth() == maxDate.get(Calendar.MONTH);

        yearSpinner.setMinValue(minDate.get(Calendar.YEAR));
        yearSpinner.setMaxValue(maxDate.get(Calendar.YEAR));
        yearSpinner.setWrapSelectorWheel(false);
        yearSpinner.setValue(getYear());

        int firstMonth = atMinYear ? minDate.get(Calendar.MONTH) : 0;
        int lastMonth = atMaxYear ? maxDate.get(Calendar.MONTH) : 11;
        // the shown names must be cleared before the range changes, then set for the new range
        monthSpinner.setDisplayedValues(null);
        monthSpinner.setMinValue(firstMonth);
        monthSpinner.setMaxValue(lastMonth);
        monthSpinner.setDisplayedValues(Arrays.copyOfRange(monthNames, firstMonth, lastMonth + 1));
        monthSpinner.setWrapSelectorWheel(firstMonth == 0 && lastMonth == 11);
        monthSpinner.setValue(getMonth());

        int firstDay = atMinMonth ? minDate.get(Calendar.DAY_OF_MONTH) : 1;
        int lastDay = atMaxMonth ? maxDate.get(Calendar.DAY_OF_MONTH) : current.getActualMaximum(Calendar.DAY_OF_MONTH);
        daySpinner.setMinValue(firstDay);
        daySpinner.setMaxValue(lastDay);
        daySpinner.setWrapSelectorWheel(firstDay == 1 && lastDay == current.getActualMaximum(Calendar.DAY_OF_MONTH));
        daySpinner.setValue(getDayOfMonth());
    }
}
