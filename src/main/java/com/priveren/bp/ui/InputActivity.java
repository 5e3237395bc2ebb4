/*
 * Lets the user edit one text value and returns it to the caller. The caller passes a title and
 * the current value as extras. If the title matches the phone label, the field takes digits only.
 * A text watcher greys out the save button and makes it unclickable while the field is empty. Save
 * returns the trimmed text with RESULT_OK only when it is non-empty and differs from the value
 * passed in; otherwise the result is RESULT_CANCELED.
 */
package com.priveren.bp.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priveren.bp.R;
import com.priveren.bp.utils.Common;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class InputActivity extends BaseActivity implements View.OnClickListener {

	private String TAG = InputActivity.class.getSimpleName();

	@ViewInject(R.id.img_back)
	private ImageButton img_back;

	@ViewInject(R.id.editText_content)
	private EditText editText_content;

	@ViewInject(R.id.tv_title)
	private TextView tv_title;

	@ViewInject(R.id.layout_input)
	private RelativeLayout layout_input;

	@ViewInject(R.id.tv_save)
	private TextView tv_save;

	/**
	 * Holds the value passed in; save compares against it so that an unchanged entry is not
	 * reported as a change.
	 */
	private String input = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_input);
		// Binds the annotated view fields and the @OnClick handler to the views of the layout just
		// set; until this call the fields are null.
		ViewUtils.inject(this);

		Intent intent = getIntent();
		if (intent != null) {
			tv_title.setText(getIntent().getStringExtra("title"));
			input = getIntent().getStringExtra("input");
			editText_content.setText("" + input);
			editText_content.requestFocus();
			if (tv_title.getText().toString()
					.equals(getResources().getString(R.string.user_info_phone))) {
				editText_content.setInputType(InputType.TYPE_CLASS_NUMBER);
			}
			// Starts the save button disabled when the initial value is blank after trimming,
			// because the watcher only reacts to later edits.
			if (TextUtils.isEmpty(editText_content.getText().toString().trim())) {
				tv_save.setTextColor(ContextCompat.getColor(this,
						R.color.main_border_color));
				tv_save.setClickable(false);
			}
			editText_content.addTextChangedListener(mTextWatcher);
		}

		// Sizes the input panel to 80% of the screen width; for example, a width of 1080 pixels
		// gives 864.
		int drawLayoutWidth = (int) (Common.getScreenWidth(this) * 0.8);
		ViewGroup.LayoutParams linearParams = layout_input
				.getLayoutParams();
		linearParams.width = drawLayoutWidth;
	}

	TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
			// Checks the raw length, so a field holding only spaces enables save; save then trims
			// that text to empty and cancels.
			if (s.toString().length() < 1) {
				tv_save.setTextColor(ContextCompat.getColor(InputActivity.this,
						R.color.main_border_color));
				tv_save.setClickable(false);
			} else {
				tv_save.setTextColor(ContextCompat.getColor(InputActivity.this,
						R.color.white));
				tv_save.setClickable(true);

			}

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}
	};

	@Override
	@OnClick({ R.id.img_back, R.id.tv_save })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
			setResult(Activity.RESULT_CANCELED);
			finish();
			break;

		case R.id.tv_save:
			String temp = editText_content.getText().toString().trim();
			// For example, a passed value "Tom" and a field holding " Tom " trim to equal strings,
			// so the result is cancelled.
			if (!input.equals(temp)&&!TextUtils.isEmpty(temp)) {
				Intent intent = new Intent();
				intent.putExtra("input", temp);
				setResult(Activity.RESULT_OK, intent);
			} else {
				setResult(Activity.RESULT_CANCELED);
			}
			finish();
			break;

		default:
			break;
		}
	}
}
