/*
 * builder must be called before any other method, since it creates the layout and dialog they all
 * use. Rows appear in call order, so a title set before the items shows above them. show appends
 * the cancel row last and opens the dialog.
 */
package com.priveren.bp.photo;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A sheet of choices at the bottom of the screen: an optional title, one row an item, and a
 * cancel row. A tapped item closes the sheet and reports its place, counting from 1.
 */
public class ActionSheetDialog {
    public enum SheetItemColor {
        /**
         * The only colour offered for item text.
         */
        Blue(Color.rgb(0x03, 0x7B, 0xFF));

        private final int color;

        SheetItemColor(int color) {
            this.color = color;
        }
    }

    public interface OnSheetItemClickListener {
        void onClick(int which);
    }

    private final Context mContext;
    private Dialog mDialog;
    private LinearLayout mLayout;
    private int mItemCount = 0;

    public ActionSheetDialog(Context context) {
        mContext = context;
    }

    public ActionSheetDialog builder() {
        mLayout = new LinearLayout(mContext);
        mLayout.setOrientation(LinearLayout.VERTICAL);
        mLayout.setBackgroundColor(Color.WHITE);
        mDialog = new Dialog(mContext);
        mDialog.setContentView(mLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Places the dialog window at the bottom edge of the screen.
        mDialog.getWindow().setGravity(Gravity.BOTTOM);
        return this;
    }

    public ActionSheetDialog setTitle(String title) {
        addRow(title, Color.GRAY);
        return this;
    }

    public ActionSheetDialog setCancelable(boolean cancel) {
        mDialog.setCancelable(cancel);
        mDialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    public ActionSheetDialog addSheetItem(String text, SheetItemColor color, final OnSheetItemClickListener listener) {
        // Counts items in the order they are added, leaving out the title and cancel rows, so the
        // third item added reports 3.
        final int which = ++mItemCount;
        addRow(text, color.color).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet closes before the listener runs, whatever the listener then does.
                mDialog.dismiss();
                listener.onClick(which);
            }
        });
        return this;
    }

    public void show() {
        // Added in show, so it is always the last row, below every item; it only closes the sheet
        // and reports nothing.
        addRow(mContext.getString(android.R.string.cancel), Color.BLACK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        mDialog.show();
    }

    private TextView addRow(String text, int color) {
        TextView row = new TextView(mContext);
        row.setText(text);
        row.setTextColor(color);
        row.setTextSize(18);
        row.setGravity(Gravity.CENTER);
        // setTextSize takes scaled pixels while the padding is in raw pixels.
        row.setPadding(0, 24, 0, 24);
        mLayout.addView(row);
        return row;
    }
}
