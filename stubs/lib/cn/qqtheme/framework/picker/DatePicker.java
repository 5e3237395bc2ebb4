/*
 * Stand-in for the AndroidPicker library's DatePicker, which is not served by any registry here;
 * written from this app's uses. Year, month and day wheels inside the range set; the month and
 * day wheels follow the year and month picked, and a wheel listener hears every turn.
 */
package cn.qqtheme.framework.picker;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;

public class DatePicker extends WheelPicker {
    public interface OnYearMonthDayPickListener {
        void onDatePicked(String year, String month, String day);
    }

    public interface OnWheelListener {
        void onYearWheeled(int index, String year);

        void onMonthWheeled(int index, String month);

        void onDayWheeled(int index, String day);
    }

    private int startYear = 1900, startMonth = 1, startDay = 1;
    private int endYear = 2100, endMonth = 12, endDay = 31;
    private int year = 2000, month = 1, day = 1;
    private OnYearMonthDayPickListener listener;
    private OnWheelListener wheelListener;
    private NumberPicker yearWheel, monthWheel, dayWheel;

    public DatePicker(Activity activity) {
        super(activity);
    }

    public void setRangeStart(int year, int month, int day) {
        startYear = year;
        startMonth = month;
        startDay = day;
    }

    public void setRangeEnd(int year, int month, int day) {
        endYear = year;
        endMonth = month;
        endDay = day;
    }

    public void setSelectedItem(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public void setOnDatePickListener(OnYearMonthDayPickListener listener) {
        this.listener = listener;
    }

    public void setOnWheelListener(OnWheelListener listener) {
        wheelListener = listener;
    }

    @Override
    protected void addWheels(LinearLayout row) {
        year = Math.max(startYear, Math.min(year, endYear));
        yearWheel = newWheel(numbers(startYear, endYear, "%d"), year - startYear);
        monthWheel = newWheel(new String[]{""}, 0);
        dayWheel = newWheel(new String[]{""}, 0);
        refresh();
        yearWheel.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                year = startYear + newVal;
                refresh();
                if (wheelListener != null) {
                    wheelListener.onYearWheeled(newVal, String.valueOf(year));
                }
            }
        });
        monthWheel.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                month = firstMonth() + newVal;
                refresh();
                if (wheelListener != null) {
                    wheelListener.onMonthWheeled(newVal, pad(month));
                }
            }
        });
        dayWheel.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                day = firstDay() + newVal;
                if (wheelListener != null) {
                    wheelListener.onDayWheeled(newVal, pad(day));
                }
            }
        });
        row.addView(yearWheel);
        row.addView(monthWheel);
        row.addView(dayWheel);
    }

    /**
     * Keeps month and day inside the range and the month's length, and sets their wheels.
     */
    private void refresh() {
        month = Math.max(firstMonth(), Math.min(month, lastMonth()));
        setItems(monthWheel, numbers(firstMonth(), lastMonth(), "%02d"), month - firstMonth());
        day = Math.max(firstDay(), Math.min(day, lastDay()));
        setItems(dayWheel, numbers(firstDay(), lastDay(), "%02d"), day - firstDay());
    }

    private int firstMonth() {
        return year == startYear ? startMonth : 1;
    }

    private int lastMonth() {
        return year == endYear ? endMonth : 12;
    }

    private int firstDay() {
        return year == startYear && month == startMonth ? startDay : 1;
    }

    private int lastDay() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, 1);
        int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        return year == endYear && month == endMonth ? Math.min(days, endDay) : days;
    }

    private static String pad(int value) {
        return String.format("%02d", value);
    }

    private static String[] numbers(int from, int to, String format) {
        String[] items = new String[to - from + 1];
        for (int i = 0; i < items.length; i++) {
            items[i] = String.format(format, from + i);
        }
        return items;
    }

    @Override
    protected void onSubmit() {
        year = startYear + yearWheel.getValue();
        month = firstMonth() + monthWheel.getValue();
        day = Math.min(firstDay() + dayWheel.getValue(), lastDay());
        if (listener != null) {
            listener.onDatePicked(String.valueOf(year), pad(month), pad(day));
        }
    }
}
