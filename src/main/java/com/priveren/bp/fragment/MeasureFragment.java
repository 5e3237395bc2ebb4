/*
 * Drives the measurement screen. Live pressure values move a water-ball gauge and a scrolling
 * pressure path, and a final record or error code then stops the scroll and slides in a result or
 * error panel. onHiddenChanged resets the screen: hiding removes both panels, and showing resets
 * the title, gauge and path, so each showing starts a new measurement display. The display unit is
 * read from Common.getUnitType each time a value is drawn.
 */
package com.priveren.bp.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priveren.bp.AppContext;
import com.priveren.bp.R;
import com.priveren.bp.model.RecordInfo;
import com.priveren.bp.model.UserInfo;
import com.priveren.bp.utils.BPLog;
import com.priveren.bp.utils.Common;
import com.priveren.bp.utils.DateUtil;
import com.priveren.bp.view.PathView;
import com.priveren.bp.view.WaterBallView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 测量结果页面
 */
public class MeasureFragment extends BaseFragment {
    private final String TAG = getClass().getSimpleName();//日志标记

    @ViewInject(R.id.tv_user)
    private TextView tv_user;
    @ViewInject(R.id.tv_title)
    private TextView tv_title;
    @ViewInject(R.id.tv_datetime)
    private TextView tv_datetime;
    @ViewInject(R.id.tv_sys)
    private TextView tv_sys;
    @ViewInject(R.id.tv_dia)
    private TextView tv_dia;
    @ViewInject(R.id.tv_pulse)
    private TextView tv_pulse;
    @ViewInject(R.id.tv_error)
    private TextView tv_error;
    @ViewInject(R.id.myWaterBallView)
    private WaterBallView myWaterBallView;
    @ViewInject(R.id.imgBtn_power)
    private ImageButton imgBtn_power;
    @ViewInject(R.id.layout_result)
    private LinearLayout layout_result;
    @ViewInject(R.id.layout_error)
    private LinearLayout layout_error;
    @ViewInject(R.id.pathView)
    private PathView pathView;

    @ViewInject(R.id.tv_sys_unit)
    private TextView tv_sys_unit;
    @ViewInject(R.id.tv_dia_unit)
    private TextView tv_dia_unit;

    public MeasureFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_measure, container, false);

        //绑定ID
        ViewUtils.inject(this, view);

        //切换用户
        onChangeUser();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        BPLog.d(TAG, "onHiddenChanged hidden: " + hidden);

        // Hiding both panels here also makes the visibility checks in onShowMeasureResult and
        // onShowErrorMessage play the slide-in again on the next measurement.
        if (hidden) {//不显示

            layout_result.setVisibility(View.GONE);
            layout_error.setVisibility(View.GONE);
        } else {    //显示

            // The title goes back to the in-progress text, and the gauge and path restart from
            // zero for the next measurement.
            tv_title.setText(R.string.measure_page_title_doing);
            myWaterBallView.setFloatValue(0);
            pathView.resetScroll();
        }
    }

    /**
     * 更新压力值
     *
     * @param pressure
     */
    public void onChangePressureValue(int pressure) {
        // The unit is read on every call, so a changed setting takes effect at once. Any value
        // other than exactly AppContext.UNIT_KPA is treated as mmHg.
        String unit_type = Common.getUnitType(getContext());

        myWaterBallView.setFloatValue(unit_type.equals(AppContext.UNIT_KPA) ?
                Common.mmHgTokPa(pressure) : pressure);

        // The path always gets the raw pressure, unconverted, while only the gauge follows the
        // unit setting.
        pathView.startScroll(pressure);
    }

    /**
     * 显示测量结果
     *
     * @param data
     */
    public void onShowMeasureResult(RecordInfo data) {
        // Pulses of 39 or less show the low label and pulses above 199 show the high label.
        // Anything else shows the number, for example 72 shows "72" and 200 shows the high label.
        String pulse_tag = String.valueOf(data.Pulse);
        if (data.Pulse <= 39) {
            pulse_tag = getString(R.string.measure_page_pulse_level_low);
        } else if (data.Pulse > 199) {
            pulse_tag = getString(R.string.measure_page_pulse_level_high);
        }

        tv_title.setText(R.string.measure_page_title_done);
        // DateTime is a timestamp that is formatted to minute precision for display.
        tv_datetime.setText(DateUtil.stampToDate(data.DateTime, "yyyy-MM-dd HH:mm"));
        // Sys and Dia are first written as the stored mmHg values. They are overwritten below with
        // converted values when the unit is kPa.
        tv_sys.setText(data.Sys + "");
        tv_dia.setText(data.Dia + "");
        tv_pulse.setText(pulse_tag);

        String unit_type = Common.getUnitType(getContext());
        if (unit_type.equals(AppContext.UNIT_KPA)) {
            tv_sys_unit.setText(R.string.measure_page_unit_kpa);
            tv_dia_unit.setText(R.string.measure_page_unit_kpa);

            tv_sys.setText(Common.mmHgTokPa(data.Sys) + "");
            tv_dia.setText(Common.mmHgTokPa(data.Dia) + "");
        } else {
            tv_sys_unit.setText(R.string.measure_page_unit_mmhg);
            tv_dia_unit.setText(R.string.measure_page_unit_mmhg);
        }

        // The gauge switches from a number to the level text from Common.getMeasureResultLevel,
        // and the path stops scrolling.
        myWaterBallView.setStringValue(Common.getMeasureResultLevel(getContext(), data));
        pathView.stopScroll();

        // The slide-in plays only when the panel becomes visible. A second result while the panel
        // is already shown just updates the texts.
        if (layout_result.getVisibility() != View.VISIBLE) {
            layout_result.setVisibility(View.VISIBLE);
            layout_result.setAnimation(AnimationUtils.makeInAnimation(getContext(), true));
        }
    }

    /**
     * 显示错误信息
     *
     * @param err_code
     */
    public void onShowErrorMessage(int err_code) {
        tv_title.setText(R.string.measure_page_title_error);
        // The numeric code is appended directly after the error-code label text.
        tv_error.setText(getString(R.string.measure_page_title_error_code) + err_code);
        myWaterBallView.setStringValue(getString(R.string.measure_page_title_err));
        pathView.stopScroll();

        if (layout_error.getVisibility() != View.VISIBLE) {
            layout_error.setVisibility(View.VISIBLE);
            layout_error.setAnimation(AnimationUtils.makeInAnimation(getContext(), true));
        }
    }

    /**
     * 切换电量状态
     *
     * @param level
     */
    public void onChangePowerButtonStatus(int level) {
        // Only the battery icon is shown here, with no low-level blink or warning.
        imgBtn_power.setImageDrawable(null);
        imgBtn_power.setBackgroundResource(Common.getPowerResId(level));
    }

    /**
     * 切换用户
     */
    public void onChangeUser() {
        // Works the same way as the home screen's user label, with the placeholder string shown
        // when no user is set.
        UserInfo curr_user = AppContext.getInstance().getCurrentUser();
        if (curr_user != null) {
            tv_user.setText(curr_user.Name);
        } else {
            tv_user.setText(R.string.user_info_null);
        }
    }
}
