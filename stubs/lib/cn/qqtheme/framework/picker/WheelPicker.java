/*
 * Stand-in for the AndroidPicker library, which is not served by any registry here; written from
 * this app's uses. The common part of its pickers: a dialog over the activity with a Cancel and a
 * Submit button above one or more wheels, each an Android NumberPicker. Submit hands the picked
 * values to the subclass's listener. The text size, offset, divider and padding setters only
 * style.
 */
package cn.qqtheme.framework.picker;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

public abstract class WheelPicker {
    protected final Activity activity;
    protected boolean cycleDisable = true;
    private boolean canceledOnTouchOutside = false;
    private int width = ViewGroup.LayoutParams.MATCH_PARENT;
    private int topPadding = 0;
    private int textSize = 16;
    private int submitTextSize = 16;
    private int cancelTextSize = 16;
    private boolean dividerVisible = true;

    protected WheelPicker(Activity activity) {
        this.activity = activity;
    }

    public void setCanceledOnTouchOutside(boolean canceled) {
        canceledOnTouchOutside = canceled;
    }

    public void setTopPadding(int padding) {
        topPadding = padding;
    }

    public void setOffset(int offset) {
    }

    public void setTextSize(int size) {
        textSize = size;
    }

    public void setSubmitTextSize(int size) {
        submitTextSize = size;
    }

    public void setCancelTextSize(int size) {
        cancelTextSize = size;
    }

    public void setDividerVisible(boolean visible) {
        dividerVisible = visible;
    }

    public void setDividerRatio(float ratio) {
    }

    /**
     * True stops the wheels at their ends, false lets them go round.
     */
    public void setCycleDisable(boolean disable) {
        cycleDisable = disable;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getScreenWidthPixels() {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Adds the picker's wheels to the row.
     */
    protected abstract void addWheels(LinearLayout row);

    /**
     * Hands the wheels' values to the listener.
     */
    protected abstract void onSubmit();

    /**
     * A wheel of these items with the given one selected.
     */
    protected NumberPicker newWheel(String[] items, int selected) {
        NumberPicker wheel = new NumberPicker(activity);
        setItems(wheel, items, selected);
        wheel.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        return wheel;
    }

    /**
     * Replaces a wheel's items, keeping the selection inside them.
     */
    protected void setItems(NumberPicker wheel, String[] items, int selected) {
        wheel.setDisplayedValues(null);
        wheel.setMinValue(0);
        wheel.setMaxValue(items.length - 1);
        wheel.setDisplayedValues(items);
        wheel.setValue(Math.max(0, Math.min(selected, items.length - 1)));
        wheel.setWrapSelectorWheel(!cycleDisable);
    }

    protected TextView newLabel(String text) {
        TextView label = new TextView(activity);
        label.setText(text);
        label.setTextSize(textSize);
        return label;
    }

    public void show() {
        final Dialog dialog = new Dialog(activity);
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(0, topPadding, 0, 0);

        LinearLayout buttons = new LinearLayout(activity);
        Button cancel = new Button(activity);
        cancel.setText(android.R.string.cancel);
        cancel.setTextSize(cancelTextSize);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button submit = new Button(activity);
        submit.setText(android.R.string.ok);
        submit.setTextSize(submitTextSize);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                onSubmit();
            }
        });
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(submit, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons);

        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER);
        if (dividerVisible) {
            row.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        }
        addWheels(row);
        root.addView(row);
        dialog.setContentView(root, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.show();
    }
}
