/*
 * Stand-in for the AndroidPicker library's NumberPicker, which is not served by any registry
 * here; written from this app's uses. One wheel of the numbers from start to end by step, with an
 * optional label after it.
 */
package cn.qqtheme.framework.picker;

import android.app.Activity;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class NumberPicker extends WheelPicker {
    public interface OnNumberPickListener {
        void onNumberPicked(int index, Number item);
    }

    private final List<Integer> numbers = new ArrayList<>();
    private int selected = 0;
    private String label = "";
    private OnNumberPickListener listener;
    private android.widget.NumberPicker wheel;

    public NumberPicker(Activity activity) {
        super(activity);
    }

    public void setRange(int start, int end, int step) {
        numbers.clear();
        for (int i = start; i <= end; i += step) {
            numbers.add(i);
        }
    }

    /**
     * Selects this number; one that is not in the range leaves the first selected.
     */
    public void setSelectedItem(int item) {
        selected = Math.max(0, numbers.indexOf(item));
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setOnNumberPickListener(OnNumberPickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void addWheels(LinearLayout row) {
        String[] items = new String[numbers.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = String.valueOf(numbers.get(i));
        }
        wheel = newWheel(items, selected);
        row.addView(wheel);
        row.addView(newLabel(label));
    }

    @Override
    protected void onSubmit() {
        if (listener != null) {
            int index = wheel.getValue();
            listener.onNumberPicked(index, numbers.get(index));
        }
    }
}
