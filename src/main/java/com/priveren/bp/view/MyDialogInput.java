/*
 * A dialog with a title, one single-line field filled with a given string, and yes and no buttons,
 * built from the dialog_input layout. EditText_Input and buttonYes stay null until onCreate runs,
 * so callers must show the dialog before reading the input or giving the yes button a listener.
 * Only the no button gets a handler here, which dismisses the dialog.
 */
package com.priveren.bp.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.priveren.bp.R;

public class MyDialogInput extends Dialog {
    private TextView title = null;
    private String str_title = "";
    private String str_input = "";
    public EditText EditText_Input = null;
    public Button buttonYes = null;
    public Button buttonNo = null;

    public MyDialogInput(Context context, int titleId, String input) {
        super(context);
        // The string resource is read here, from the given context's resources.
        this.str_title = context.getResources().getString(titleId);
        this.str_input = input;
    }

    public MyDialogInput(Context context, String title, String input) {
        super(context);
        this.str_title = title;
        this.str_input = input;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because window features can't be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_input);
        setTitle(str_title);
        title = findViewById(R.id.Dialog_Tittle);
        title.setText(str_title);
        EditText_Input = findViewById(R.id.EditText_Input);
        EditText_Input.setSingleLine(true);
        EditText_Input.setText(str_input);
        buttonYes = findViewById(R.id.button_yes);
        buttonYes.setSingleLine(true);
        buttonNo = findViewById(R.id.button_close);
        buttonNo.setSingleLine(true);
        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
