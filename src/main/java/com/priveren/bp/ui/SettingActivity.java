/*
 * Shows the stored pressure unit on a radio group and saves each change at once. Any stored value
 * other than AppContext.UNIT_KPA shows as mmHg.
 */
package com.priveren.bp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioGroup;

import com.priveren.bp.AppContext;
import com.priveren.bp.R;
import com.priveren.bp.utils.Common;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * Settings: the pressure unit that Common.getUnitType gives every screen, and the knowledge page.
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {

    @ViewInject(R.id.img_back)
    private ImageButton img_back;
    @ViewInject(R.id.rg_unit)
    private RadioGroup rg_unit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // Needs the layout set first, since it looks up the injected views in it and binds the
        // @OnClick handler.
        ViewUtils.inject(this);

        // The listener goes on after the current unit is checked, so only a change is saved.
        rg_unit.check(AppContext.UNIT_KPA.equals(Common.getUnitType(this)) ? R.id.rb_kpa : R.id.rb_mmhg);
        rg_unit.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The kPa button stores UNIT_KPA; any other checked id stores UNIT_MMHG.
                Common.setUnitType(SettingActivity.this,
                        checkedId == R.id.rb_kpa ? AppContext.UNIT_KPA : AppContext.UNIT_MMHG);
            }
        });
    }

    @Override
    @OnClick({R.id.img_back, R.id.layout_know})
    public void onClick(View v) {
        // Back closes this screen; the knowledge page opens on top of it, so returning from it
        // comes back here.
        switch (v.getId()) {
            case R.id.img_back:
                finish();
                break;
            case R.id.layout_know:
                startActivity(new Intent(this, KnowActivity.class));
                break;
            default:
                break;
        }
    }
}
