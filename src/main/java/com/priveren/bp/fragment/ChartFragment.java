/*
 * Shows the current user's stored records (Sys, Dia and Pulse values) for a chosen period, either
 * as a hellocharts line chart or as a list, and turns the img_zhizhen image to an angle worked out
 * from a selected record. onCreateView injects the views, then onChangeUser leads to
 * onChangeDisplayMode and then onBindRecordData. onBindRecordData computes a start timestamp from
 * mRecordWhere, queries RecordManage, and passes the same list to onDrawingLineChart and a new
 * RecordItemAdapter. List taps and chart touches then both read mRecordInfos by index and share
 * mCurrentDegree through rotateZhizhen. onAttach must run before binding, because mContext
 * supplies the unit type.
 */
package com.priveren.bp.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.priveren.bp.AppContext;
import com.priveren.bp.R;
import com.priveren.bp.model.RecordInfo;
import com.priveren.bp.model.RecordItemAdapter;
import com.priveren.bp.model.RecordManage;
import com.priveren.bp.model.UserInfo;
import com.priveren.bp.ui.MainFragmentActivity;
import com.priveren.bp.ui.UserManageActivity;
import com.priveren.bp.utils.BPLog;
import com.priveren.bp.utils.Common;
import com.priveren.bp.utils.DateUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import lecho.lib.hellocharts.gesture.ContainerScrollType;
import lecho.lib.hellocharts.gesture.ZoomType;
import lecho.lib.hellocharts.listener.LineChartOnValueSelectListener;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.ValueShape;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.util.ChartUtils;
import lecho.lib.hellocharts.view.LineChartView;

public class ChartFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Picks the start of the query window: today, this week, or this month at midnight; All keeps
     * the start at -1.
     */
    private enum RecordWhere {
        Day,
        Week,
        Month,
        All
    }

    private final String TAG = getClass().getSimpleName();
    /**
     * Set in onAttach and null before it; used for the unit type and for string lookups inside the
     * chart listener.
     */
    private Context mContext;
    private AppContext mAppContext;
    /**
     * True shows the chart layout and false shows the list layout; onChangeUser passes it back
     * unchanged, so the mode survives a user switch.
     */
    private boolean mIsChartMode = true;
    /**
     * Holds the angle the last animation finished at, set only in onAnimationEnd, so a new
     * rotation starts from the previous end angle even while an animation is still running.
     */
    private float mCurrentDegree  = 0;

    private RecordManage mRecordManage;
    /**
     * Records from the latest query in returned order; index i is both chart x value i and list
     * position i, which the touch listener relies on.
     */
    private List<RecordInfo> mRecordInfos;
    private RecordItemAdapter mRecordItemAdapter;

    @ViewInject(R.id.lineChartView)
    private LineChartView lineChartView;
    private List<AxisValue> mAxisXValues;
    private List<PointValue> mPointSysValues;
    private List<PointValue> mPointDiaValues;
    private List<PointValue> mPointPulValues;
    /**
     * Points for a fourth line at a fixed height (0 for kPa, 30 for mmHg) that is part of the
     * chart data but draws neither lines nor points.
     */
    private List<PointValue> mPointTmpValues;

    @ViewInject(R.id.layout_list)
    private LinearLayout layout_list;
    @ViewInject(R.id.listView)
    private ListView listView;

    @ViewInject(R.id.layout_chart)
    private FrameLayout layout_chart;
    @ViewInject(R.id.tv_chartnodata)
    private TextView tv_chartnodata;
    @ViewInject(R.id.tv_listnodata)
    private TextView tv_listnodata;

    @ViewInject(R.id.tv_level)
    private TextView tv_level;
    @ViewInject(R.id.tv_sys_unit)
    private TextView tv_sys_unit;
    @ViewInject(R.id.tv_dia_unit)
    private TextView tv_dia_unit;
    @ViewInject(R.id.tv_user)
    private TextView tv_user;
    @ViewInject(R.id.imgBtn_list)
    private ImageButton imgBtn_list;
    @ViewInject(R.id.imgBtn_user)
    private ImageButton imgBtn_user;
    @ViewInject(R.id.img_zhizhen)
    private ImageView img_zhizhen;

    @ViewInject(R.id.RButton_day)
    private RadioButton RButton_day;
    @ViewInject(R.id.RButton_week)
    private RadioButton RButton_week;
    @ViewInject(R.id.RButton_month)
    private RadioButton RButton_month;
    @ViewInject(R.id.RButton_all)
    private RadioButton RButton_all;

    @ViewInject(R.id.layout_chart_lable)
    private LinearLayout layout_chart_lable;
    @ViewInject(R.id.tv_chart_datetime)
    private TextView tv_chart_datetime;
    @ViewInject(R.id.tv_chart_sys)
    private TextView tv_chart_sys;
    @ViewInject(R.id.tv_chart_dia)
    private TextView tv_chart_dia;
    @ViewInject(R.id.tv_chart_pul)
    private TextView tv_chart_pul;

    /**
     * Changed only by the radio-button clicks before each rebind.
     */
    private RecordWhere mRecordWhere = RecordWhere.Day;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_measure_history, container, false);
        // Fills every @ViewInject field and binds the @OnClick handler; this must come before any
        // view field is used, and onChangeUser below already uses them.
        ViewUtils.inject(this, view);

        listView.setOnItemClickListener(this);

        mAppContext = AppContext.getInstance();
        mRecordManage = mAppContext.getRecordManage();
        mRecordInfos = new ArrayList<>();
        // The first data bind happens here, so the chart is filled before the interaction settings
        // below are applied.
        onChangeUser();

        lineChartView.setInteractive(true);
        lineChartView.setZoomEnabled(true);
        lineChartView.setScrollEnabled(true);
        lineChartView.setZoomType(ZoomType.HORIZONTAL);       //缩放方式
        lineChartView.setMaxZoom(2f);//最大方法比例
        lineChartView.setContainerScrollEnabled(true, ContainerScrollType.HORIZONTAL);
        lineChartView.setValueSelectionEnabled(true);
        lineChartView.setVisibility(View.VISIBLE);
        lineChartView.setOnValueTouchListener(new ValueTouchListener());

        return view;
    }

    /**
     * Shows the current user's name, or a placeholder when there is none, then rebinds the data in
     * the current display mode and period.
     */
    public void onChangeUser() {
        UserInfo curr_user = AppContext.getInstance().getCurrentUser();
        if(curr_user != null)
            tv_user.setText(curr_user.Name);
        else
            tv_user.setText(R.string.user_info_null);

        onChangeDisplayMode(mIsChartMode);
    }

    /**
     * The toggle button's background shows the other mode's icon: btn_list while the chart is
     * shown, btn_graph while the list is shown.
     */
    public void onChangeDisplayMode(boolean isChartMode) {
        mIsChartMode = isChartMode;
        if (mIsChartMode) {
            layout_list.setVisibility(View.GONE);
            layout_chart.setVisibility(View.VISIBLE);
            imgBtn_list.setBackgroundResource(R.drawable.btn_list);
        } else {
            layout_chart.setVisibility(View.GONE);
            layout_list.setVisibility(View.VISIBLE);
            imgBtn_list.setBackgroundResource(R.drawable.btn_graph);
        }
        // Switching modes always queries and redraws again, even though the period has not
        // changed.
        onBindRecordData();
    }

    /**
     * Rebuilds everything shown for the current user, period and unit: it clears any chart
     * selection, sets the unit labels, computes the start time, defaults to the no-data state,
     * queries, redraws the chart, swaps in a new list adapter, and resets the rotation.
     */
    private void onBindRecordData() {
        // Hides the chart's value label and clears the level text, since a previous selection
        // points into the old list.
        layout_chart_lable.setVisibility(View.GONE);
        tv_level.setText("");
        tv_sys_unit.setText(getString(R.string.history_page_unit_mmhg));
        tv_dia_unit.setText(getString(R.string.history_page_unit_mmhg));
        String unit = Common.getUnitType(mContext);
        // Only the exact string AppContext.UNIT_KPA switches units; any other value keeps mmHg.
        // getUnitType must not return null here.
        if(unit.equals(AppContext.UNIT_KPA)) {
            tv_sys_unit.setText(getString(R.string.history_page_unit_kpa));
            tv_dia_unit.setText(getString(R.string.history_page_unit_kpa));
        }

        // Remains -1 only for the All period; every other branch replaces it with a local-midnight
        // timestamp.
        long time = -1;
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
        Calendar cal = Calendar.getInstance();
        String str_time = fmt.format(cal.getTime());
        String no_data = getString(R.string.history_page_record_nodate);
        if(mRecordWhere == RecordWhere.Day) {
            str_time += " 00:00:00";
            time = DateUtil.dateToStamp(str_time);
            tv_chartnodata.setText(getString(R.string.history_page_day) + no_data);
            BPLog.d(TAG, "Query record datetime >= " + str_time + "(" + time + ")");
        } else if(mRecordWhere == RecordWhere.Week) {
            // Days since the week's first day: if DateUtil.dayForWeek gives 1, the calendar stays
            // on today; if it gives 4, it moves back three days.
            int dayforweek = DateUtil.dayForWeek(str_time) -1;
            BPLog.d(TAG, "dayforweek: " + dayforweek);
            cal = Calendar.getInstance();
            // Adding a negative amount to DAY_OF_WEEK subtracts whole days and rolls across month
            // and year boundaries as needed.
            cal.add(Calendar.DAY_OF_WEEK, - dayforweek);
            str_time = fmt.format(cal.getTime()) + " 00:00:00";
            time = DateUtil.dateToStamp(str_time);
            tv_chartnodata.setText(getString(R.string.history_page_week) + no_data);
            BPLog.d(TAG, "Query record datetime >= " + str_time + "(" + time + ")");
        } else if(mRecordWhere == RecordWhere.Month) {
            // Formats only the year and month, then appends "-01 00:00:00" to get midnight on the
            // first day of the current month.
            fmt = new SimpleDateFormat("yyyy-MM");
            str_time = fmt.format(cal.getTime());
            str_time += "-01 00:00:00";
            time = DateUtil.dateToStamp(str_time);
            tv_chartnodata.setText(getString(R.string.history_page_month) + no_data);
            BPLog.d(TAG, "Query record datetime >= " + str_time + "(" + time + ")");
        } else {
            tv_chartnodata.setText(getString(R.string.history_page_all) + no_data);
            BPLog.d(TAG, "Query all record");
        }
        // The list's no-data text copies the chart's, so both name the same period.
        tv_listnodata.setText(tv_chartnodata.getText());
        // Starts from the no-data state; only a non-empty result below hides these texts and shows
        // the list.
        tv_listnodata.setVisibility(View.VISIBLE);
        tv_chartnodata.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);

        UserInfo user = mAppContext.getCurrentUser();
        // With no current user, no records are listed or drawn.
        mRecordInfos = new ArrayList<>();
        if(user != null) {
            // The result's size() is called right away, so query must return a list rather than
            // null.
            mRecordInfos = mRecordManage.query(user.Index, time);
            if(mRecordInfos.size() > 0) {
                tv_listnodata.setVisibility(View.GONE);
                tv_chartnodata.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
        }

        // Redraws even when the list is empty, which replaces the lines from the previous query.
        onDrawingLineChart(mRecordInfos, unit);

        mRecordItemAdapter = new RecordItemAdapter(getContext(), mRecordInfos, unit);
        listView.setAdapter(mRecordItemAdapter);
        // Animating from 0 to 0 snaps the image straight to 0, and mCurrentDegree becomes 0 once
        // the animation ends.
        rotateZhizhen(0, 0);
    }

    /**
     * Builds four lines whose x value is the record's index, not its time, so points are evenly
     * spaced however far apart the measurements were.
     */
    private void onDrawingLineChart(List<RecordInfo> listInfo, String unit) {
        mAxisXValues = new ArrayList<>();
        mPointSysValues = new ArrayList<PointValue>();
        mPointDiaValues = new ArrayList<PointValue>();
        mPointPulValues = new ArrayList<PointValue>();
        mPointTmpValues = new ArrayList<PointValue>();

        List<Line> lines = new ArrayList<Line>();
        for (int i = 0; i < listInfo.size(); i++) {
            RecordInfo info = listInfo.get(i);
            PointValue pointSys = new PointValue(i, info.Sys);
            PointValue pointDia = new PointValue(i, info.Dia);
            PointValue pointPul = new PointValue(i, info.Pulse);
            PointValue pointTmp = new PointValue(i, unit.equals(AppContext.UNIT_KPA) ? 0 : 30);

            String date = DateUtil.stampToDate(info.DateTime, "MM-dd");
            String time = DateUtil.stampToDate(info.DateTime, "HH:mm");
            // Starts as the mmHg unit text; the kPa branch below replaces it before rebuilding the
            // label.
            String unit_tip = getString(R.string.measure_page_unit_mmhg);
            String unit_bpm = getString(R.string.measure_page_unit_bpm);
            mAxisXValues.add(new AxisValue(i).setLabel(time));
            // Comma-separated label starting with a comma; for Sys 120, Dia 80, Pulse 70 it has
            // the date and time field followed by Sys, Dia and Pulse fields ending in 120, 80 and
            // 70.
            String label = "," + date + " " + time;
            label += "," + getString(R.string.measure_page_record_sys) + unit_tip + info.Sys;
            label += "," + getString(R.string.measure_page_record_dia) + unit_tip + info.Dia;
            label += "," + getString(R.string.measure_page_record_pul) + unit_bpm + info.Pulse;
            // In kPa, Sys and Dia points are rebuilt with converted values and the label is
            // rebuilt to match; Pulse stays in bpm.
            if(unit.equals(AppContext.UNIT_KPA)) {
                unit_tip = getString(R.string.measure_page_unit_kpa);
                pointSys = new PointValue(i, Common.mmHgTokPa(info.Sys));
                pointDia = new PointValue(i, Common.mmHgTokPa(info.Dia));
                label = "," + date + " " + time;
                label += "," + getString(R.string.measure_page_record_sys) + unit_tip + Common.mmHgTokPa(info.Sys);
                label += "," + getString(R.string.measure_page_record_dia) + unit_tip + Common.mmHgTokPa(info.Dia);
                label += "," + getString(R.string.measure_page_record_pul) + unit_bpm + info.Pulse;
            }
            // All three visible points at index i carry the same label; with the line label
            // settings below, these labels are not drawn.
            pointSys.setLabel(label);
            pointDia.setLabel(label);
            pointPul.setLabel(label);

            mPointSysValues.add(pointSys);
            mPointDiaValues.add(pointDia);
            mPointPulValues.add(pointPul);
            mPointTmpValues.add(pointTmp);
        }

        // Line order is Sys, Dia, Pulse, then the hidden line, and the index also selects the
        // colour from ChartUtils.COLORS, so reordering these lines changes their colours.
        for (int i = 0; i < 4; ++i) {
            Line line;
            if(i == 0) {
                line = new Line(mPointSysValues);
                line.setHasLines(true);
                line.setHasPoints(true);
            } else if(i == 1) {
                line = new Line(mPointDiaValues);
                line.setHasLines(true);
                line.setHasPoints(true);
            } else if(i == 2) {
                line = new Line(mPointPulValues);
                line.setHasLines(true);
                line.setHasPoints(true);
            } else {
                line = new Line(mPointTmpValues);
                line.setHasLines(false);
                line.setHasPoints(false);
            }

            line.setColor(ChartUtils.COLORS[i]);
            line.setShape(ValueShape.CIRCLE);
            line.setStrokeWidth(2);//折线的大小
            line.setHasHighLowLine(true);    // 显示该点到x，y轴的高亮线，True显示，false不显示
            line.setHighLowLineColor(Color.WHITE); // 高亮线的颜色
            line.setHighLowLineWidth(3);       // 高亮线的宽度
            line.setPointRadius(4);// 坐标点大小
            line.setCubic(false);// 曲线是否平滑，即是曲线还是折线
            line.setFilled(false);// 是否填充曲线的面积
            line.setHasLabels(false);//曲线的数据坐标 上方是否显示数据
            line.setHasLabelsOnlyForSelected(false);// 点击该点时曲线的数据坐标是否显示，而不是全部都显示
            lines.add(line);
        }

        // X labels show only HH:mm; the date appears in the touch label instead.
        Axis axisX = new Axis();
        axisX.setTextSize(10);
        axisX.setTextColor(Color.WHITE);
        axisX.setMaxLabelChars(8);
        axisX.setValues(mAxisXValues);
        axisX.setHasTiltedLabels(false);  //x坐标值是否斜着显示
        axisX.setHasLines(false);       //hasLines 表示x轴坐标在垂直方向上是否有直线

        Axis axisY = new Axis();
        axisY.setTextSize(10);//设置字体大小
        axisY.setTextColor(Color.WHITE);
        axisY.setHasLines(true);

        LineChartData lineChartData = new LineChartData(lines);
        lineChartData.setAxisXBottom(axisX);
        lineChartData.setAxisYLeft(axisY);

        lineChartView.setLineChartData(lineChartData);

        // move/scroll horizontal
        Viewport v = new Viewport(lineChartView.getMaximumViewport());
        // Copies the maximum viewport so the whole vertical range stays visible, then limits the
        // horizontal window to x from 0 to 7, the first eight records in list order; the rest are
        // reached by scrolling.
        v.left = 0;
        v.right= 7;
        lineChartView.setCurrentViewport(v);
    }

    /**
     * Marks the tapped row as selected, redraws the list, shows the level text and rotates from
     * the last finished angle to that level's angle.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter built in onBindRecordData holds the same list, so position maps directly to
        // a record; a null item leaves everything unchanged.
        RecordInfo info = (RecordInfo)mRecordItemAdapter.getItem(position);
        if(info != null) {
            mRecordItemAdapter.setSelectPosition(position);
            mRecordItemAdapter.notifyDataSetInvalidated();

            String level = Common.getMeasureResultLevel(getContext(), info);
            int angle = Common.getMeasureResultLevelAngle(info);
            BPLog.d(TAG, "level: " + level + ", angle: " + angle);
            tv_level.setText(level);
            rotateZhizhen(mCurrentDegree, angle);
        }
    }

    /**
     * Animates the view's rotation property over one second; the null check skips the animation
     * before views are injected, and the target angle is saved only when the animation ends.
     */
    private void rotateZhizhen(float from_degree, float to_degree) {
        if(img_zhizhen != null) {
            ObjectAnimator anim = ObjectAnimator.ofFloat(img_zhizhen, "rotation", from_degree, to_degree);
            anim.setDuration(1000);
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    mCurrentDegree = to_degree;
                }
            });
            anim.start();
        }
    }

    /**
     * ViewUtils.inject routes clicks on these ids to onClick, so an id must be both listed here
     * and handled in the switch.
     */
    @OnClick(
            {
                    R.id.imgBtn_list,
                    R.id.RButton_day,
                    R.id.RButton_week,
                    R.id.RButton_month,
                    R.id.RButton_all,
                    R.id.imgBtn_user
            }
    )
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgBtn_list:
                // Flips between chart and list; onChangeDisplayMode also rebinds the data.
                onChangeDisplayMode(!mIsChartMode);
                break;
            case R.id.RButton_day:
                // Each period button sets the window and rebinds; clicking the already chosen
                // period still queries again.
                mRecordWhere = RecordWhere.Day;
                onBindRecordData();
                break;
            case R.id.RButton_week:
                mRecordWhere = RecordWhere.Week;
                onBindRecordData();
                break;
            case R.id.RButton_month:
                mRecordWhere = RecordWhere.Month;
                onBindRecordData();
                break;
            case R.id.RButton_all:
                mRecordWhere = RecordWhere.All;
                onBindRecordData();
                break;
            case R.id.imgBtn_user:
                Intent intent = new Intent(getActivity(), UserManageActivity.class );
                // Started from the activity, so the result for this code goes to the activity's
                // onActivityResult, not this fragment's.
                getActivity().startActivityForResult(intent, MainFragmentActivity.REQUEST_CODE_USER_ACTIVITY);
                break;
        }
    }

    //LineChart Touch节点触发
    private class ValueTouchListener implements LineChartOnValueSelectListener {
        @Override
        public void onValueSelected(int lineIndex, int pointIndex, PointValue value) {
            if (mRecordInfos != null) {
                // The unit is read again at touch time, so the texts follow the unit setting in
                // effect at that moment.
                String unit = Common.getUnitType(mContext);
                RecordInfo info = mRecordInfos.get(pointIndex);
                // The cast requires layout_chart_lable's parent to be a FrameLayout.
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) layout_chart_lable.getLayoutParams();
                tv_chart_datetime.setText(DateUtil.stampToDate(info.DateTime, "yyyy-MM-dd HH:mm"));
                if(unit.equals(AppContext.UNIT_KPA)) {
                    tv_chart_sys.setText(mContext.getString(R.string.measure_page_record_sys) + ": " + Common.mmHgTokPa(info.Sys));
                    tv_chart_dia.setText(mContext.getString(R.string.measure_page_record_dia) + ": " + Common.mmHgTokPa(info.Dia));
                    // In kPa the label sits in the centre; in mmHg it sits at the bottom centre.
                    layoutParams.gravity = Gravity.CENTER;
                } else {
                    tv_chart_sys.setText(mContext.getString(R.string.measure_page_record_sys) + ": " + info.Sys);
                    tv_chart_dia.setText(mContext.getString(R.string.measure_page_record_dia) + ": " + info.Dia);
                    layoutParams.gravity = Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
                }
                tv_chart_pul.setText(mContext.getString(R.string.measure_page_record_pul) + ": " + info.Pulse);
                // Reapplying the params makes the changed gravity take effect before the label is
                // shown.
                layout_chart_lable.setLayoutParams(layoutParams);
                layout_chart_lable.setVisibility(View.VISIBLE);

                String level = Common.getMeasureResultLevel(getContext(), info);
                int angle = Common.getMeasureResultLevelAngle(info);
                BPLog.d(TAG, "level: " + level + ", angle: " + angle);
                tv_level.setText(level);
                // The angle comes from the original Sys and Dia fields, so it does not depend on
                // the display unit.
                rotateZhizhen(mCurrentDegree, angle);
            }
        }

        @Override
        public void onValueDeselected() {
            // Undoes a selection: hides the label, clears the level and rotates back to 0.
            layout_chart_lable.setVisibility(View.GONE);
            tv_level.setText("");
            rotateZhizhen(mCurrentDegree, 0);
        }
    }

}
