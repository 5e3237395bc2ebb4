/*
 * Runs the home screen, which shows the current user's name, the Bluetooth connection state and
 * the device battery level. Views are bound by xUtils injection in onCreateView, and the user
 * label is filled right after. The public onChange methods then rewrite those views from outside,
 * so they must only run after onCreateView has bound the fields. Clicks on the chart and Bluetooth
 * buttons go to the host activity, and the power button and the tip area are driven only by the
 * state methods.
 */
package com.priveren.bp.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priveren.bp.AppContext;
import com.priveren.bp.R;
import com.priveren.bp.model.UserInfo;
import com.priveren.bp.ui.BTDeviceManageActivity;
import com.priveren.bp.ui.MainFragmentActivity;
import com.priveren.bp.utils.BPLog;
import com.priveren.bp.utils.Common;
import com.priveren.bp.utils.MessageBox;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 主页Fragment
 */
public class MainFragment extends BaseFragment implements View.OnClickListener {
    private final String TAG = getClass().getSimpleName();

    @ViewInject(R.id.tv_user)
    private TextView tv_user;
    @ViewInject(R.id.tv_current_opt)
    private TextView tv_current_opt;
    @ViewInject(R.id.tv_desc01)
    private TextView tv_desc01;
    @ViewInject(R.id.img_tip)
    private ImageView img_tip;

    @ViewInject(R.id.imgBtn_chart)
    private ImageButton imgBtn_chart;
    @ViewInject(R.id.imgBtn_bt)
    private ImageButton imgBtn_bt;
    @ViewInject(R.id.imgBtn_power)
    private ImageButton imgBtn_power;

    @ViewInject(R.id.layout_tip)
    private LinearLayout layout_tip;

    private Context mContext;

    public MainFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        BPLog.d(TAG, "onAttach");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BPLog.d(TAG, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        BPLog.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_main, container, false);

        //绑定ID
        ViewUtils.inject(this, view);


        // Injection must come first, because onChangeUser writes to tv_user, which stays null
        // until ViewUtils.inject has run.
        onChangeUser();

        return view;
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    /**
     * 切换用户
     */
    public void onChangeUser() {
        // The user comes from the AppContext singleton. When no user is set, the label shows the
        // user_info_null string instead of a name.
        UserInfo curr_user = AppContext.getInstance().getCurrentUser();
        if (curr_user != null) {
            tv_user.setText(curr_user.Name);
        } else {
            tv_user.setText(R.string.user_info_null);
        }
    }

    /**
     * 切换蓝牙连接状态
     *
     * @param status
     */
    public void onChangeBTButtonStatus(MainFragmentActivity.BTButtonStatus status) {

        // Connecting hides the tip layout, clears the power button's image and puts a spinning
        // animation on the Bluetooth button.
        if (status == MainFragmentActivity.BTButtonStatus.Connecting) { //正在连接
            tv_current_opt.setText(getString(R.string.main_page_bt_not_connect));
            tv_desc01.setText(getString(R.string.main_page_bt_enable));
            img_tip.setImageResource(R.drawable.device_bt_turnon);

            layout_tip.setVisibility(View.GONE);

            imgBtn_power.setImageDrawable(null);
            // Each call loads a new drawable from ContextCompat, so a spinner from an earlier call
            // is replaced rather than restarted.
            imgBtn_bt.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.btn_rotate_anim));

            // The cast works only while btn_rotate_anim is an animation-list. An AnimationDrawable
            // does not play until start() is called.
            AnimationDrawable drawable = (AnimationDrawable) imgBtn_bt.getDrawable();
            drawable.start();

        } else if (status == MainFragmentActivity.BTButtonStatus.Connected) { //已连接
            tv_current_opt.setText(getString(R.string.main_page_title));
            tv_desc01.setText(getString(R.string.main_page_title_sub));
            img_tip.setImageResource(R.drawable.ready_measure);

            layout_tip.setVisibility(View.VISIBLE);

            imgBtn_bt.setImageDrawable(null);
            imgBtn_bt.setBackgroundResource(R.drawable.btn_bt);

            imgBtn_power.setBackgroundResource(R.drawable.btn_power);
            imgBtn_power.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.btn_rotate_anim));

            AnimationDrawable drawable = (AnimationDrawable) imgBtn_power.getDrawable();
            drawable.start();

        } else if (status == MainFragmentActivity.BTButtonStatus.Disconnected) { //断开连接
            imgBtn_bt.setImageDrawable(null);
            imgBtn_power.setImageDrawable(null);

            imgBtn_bt.setBackgroundResource(R.drawable.btn_bt_off);
            imgBtn_power.setBackgroundResource(R.drawable.btn_power_off);
        }
    }

    /**
     * 切换设备电量状态
     *
     * @param level
     */
    public void onChangePowerButtonStatus(int level) {
        // Clearing the image drawable first removes the spinner left by the Connected state, so
        // the battery background becomes visible.
        imgBtn_power.setImageDrawable(null);
        imgBtn_power.setBackgroundResource(Common.getPowerResId(level));

        // The threshold is inclusive. Level 10 blinks and shows the warning, level 11 only sets
        // the icon, and any negative level also counts as low.
        if (level <= 10) {
            // The alpha goes from 1 to 0.4 in 300 ms and reverses forever, which is a 600 ms
            // blink. Only the delayed runnable below stops it, so it lasts about five cycles.
            Animation anim = new AlphaAnimation(1, 0.4f);
            anim.setDuration(300);
            anim.setInterpolator(new LinearInterpolator());
            anim.setRepeatCount(Animation.INFINITE);
            anim.setRepeatMode(Animation.REVERSE);

            imgBtn_power.startAnimation(anim);

            // The low-battery message is shown again on every call with a level of 10 or less.
            MessageBox.show(getContext(), getString(R.string.main_page_battery_low));
            BPLog.d(TAG, "Battery low");

            // A new Handler binds to the calling thread's looper, so this method must be called on
            // a thread that has one, such as the main thread. After 3000 ms the blink stops and
            // the same level icon is set again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    imgBtn_power.clearAnimation();
                    imgBtn_power.setImageDrawable(null);
                    imgBtn_power.setBackgroundResource(Common.getPowerResId(level));
                }
            }, 3000);
        }
    }

    @Override
    @OnClick({
            R.id.imgBtn_bt,
            R.id.imgBtn_chart,
            R.id.imgBtn_power})

    /**
     * 按钮点击事件
     */
    public void onClick(View view) {
        // The power click reaches default and does nothing. The cast requires the host activity
        // to be MainFragmentActivity, which re-checks the connection when the device screen
        // returns.
        switch (view.getId()) {
            case R.id.imgBtn_chart://绘图按钮
                ((MainFragmentActivity) getActivity()).onIvClick(null);
                break;
            case R.id.imgBtn_bt:
                getActivity().startActivityForResult(new Intent(getActivity(), BTDeviceManageActivity.class),
                        MainFragmentActivity.REQUEST_CODE_BT_ACTIVITY);
                break;
            default:
                break;
        }
    }
}
