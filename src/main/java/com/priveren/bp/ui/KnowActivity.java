/*
 * Shows a fixed information page whose text comes from an HTML-formatted string resource; the back
 * button just closes the activity.
 */
package com.priveren.bp.ui;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.priveren.bp.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

public class KnowActivity extends BaseActivity implements View.OnClickListener {

	@ViewInject(R.id.img_back)
	private ImageButton img_back;
	@ViewInject(R.id.know_content)
	private TextView knowContentTx;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_know);
		ViewUtils.inject(this);
		// Html.fromHtml turns the markup in the resource into styled text, so the tags show as
		// formatting rather than as literal characters.
		knowContentTx.setText(Html.fromHtml(getResources().getString(R.string.setting_know_content)));
		img_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
			finish();
			break;
		}
		
	}

}
