/*
 * Seeds records for one stored user at fixed day offsets and opens the history chart with a touch
 * sent through the window. It then compares the chart, list, level text and needle with counts and
 * values worked out in the test. inRange recomputes each period's expected point count from the
 * same offsets, so the checks hold on any weekday or date. Further tests cover a deleted user, an
 * empty history and the back button.
 */
package com.priveren.bp.ui;

import static com.priveren.bp.TestSupport.addUser;
import static com.priveren.bp.TestSupport.idleFor;
import static com.priveren.bp.TestSupport.openMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.priveren.bp.AppContext;
import com.priveren.bp.R;
import com.priveren.bp.host.Host;
import com.priveren.bp.model.RecordInfo;
import com.priveren.bp.model.UserInfo;
import com.priveren.bp.utils.Common;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import lecho.lib.hellocharts.model.SelectedValue;
import lecho.lib.hellocharts.view.LineChartView;

/**
 * The history screen behind the panel, its periods, chart and list, and the level of a record.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * Day offsets for the seeded records: today, yesterday, last week, over a month ago and over a
     * year ago.
     */
    private static final int[] DAYS_AGO = {0, 1, 8, 40, 400};
    private MainFragmentActivity main;
    private View chart;

    @Before
    public void setUp() {
        Host.setUp();
    }

    private void openHistory() {
        main = openMain();
        idleFor(500);
        chart = main.findViewById(R.id.fragment_chart);
        // A real tap on the toggle, through the window.
        View toggle = main.findViewById(R.id.layout_toggle);
        int[] xy = new int[2];
        toggle.getLocationInWindow(xy);
        View window = main.getWindow().getDecorView();
        // Unlike performClick, these events go down from the decor view, so any parent that
        // intercepts touches sees them. The point is 5 px inside the toggle's top-left corner, and
        // the up follows the down by 50 ms.
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, xy[0] + 5, xy[1] + 5, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, xy[0] + 5, xy[1] + 5, 0));
        idleFor(500);
    }

    private int chartPoints() {
        return ((LineChartView) chart.findViewById(R.id.lineChartView)).getLineChartData().getLines().get(0).getValues().size();
    }

    private String text(int id) {
        return ((TextView) chart.findViewById(id)).getText().toString();
    }

    @Test
    public void periodsChartAndListShowTheRecordsInRange() {
        UserInfo user = addUser("Ann", 1);
        Calendar now = Calendar.getInstance();
        for (int days : DAYS_AGO) {
            Calendar when = (Calendar) now.clone();
            when.add(Calendar.DAY_OF_MONTH, -days);
            RecordInfo record = new RecordInfo();
            record.DateTime = when.getTimeInMillis();
            // Sys is 150 minus the offset mod 100, giving 150, 149, 142, 110 and 150 for the five
            // offsets; Dia is always 80.
            record.Sys = 150 - days % 100;
            record.Dia = 80;
            AppContext.getInstance().getRecordManage().AddRecord(user.Index, record);
        }
        Calendar midnight = (Calendar) now.clone();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        Calendar monday = (Calendar) midnight.clone();
        // DAY_OF_WEEK counts from Sunday = 1, so (d + 5) % 7 is 0 on Monday and 6 on Sunday: the
        // week starts on Monday.
        monday.add(Calendar.DAY_OF_MONTH, -((now.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        Calendar first = (Calendar) midnight.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);

        openHistory();
        assertTrue(chart.isShown());
        assertEquals(View.GONE, main.findViewById(R.id.layout_hidden).getVisibility());
        // This expects 1, since only today's record falls after midnight; yesterday's stamp is
        // always earlier.
        assertEquals(inRange(now, midnight), chartPoints());
        chart.findViewById(R.id.RButton_week).performClick();
        assertEquals(inRange(now, monday), chartPoints());
        chart.findViewById(R.id.RButton_month).performClick();
        assertEquals(inRange(now, first), chartPoints());
        chart.findViewById(R.id.RButton_all).performClick();
        assertEquals(DAYS_AGO.length, chartPoints());

        // The newest record, 150/80, is grade 1: the chart point and the list row both say so.
        ((LineChartView) chart.findViewById(R.id.lineChartView)).selectValue(new SelectedValue(0, 0, SelectedValue.SelectedValueType.NONE));
        assertEquals("SYS: 150", text(R.id.tv_chart_sys));
        assertEquals("Grade 1", text(R.id.tv_level));
        chart.findViewById(R.id.imgBtn_list).performClick();
        ListView list = chart.findViewById(R.id.listView);
        assertTrue(list.isShown());
        assertEquals(DAYS_AGO.length, list.getAdapter().getCount());
        // Selecting row 3 shows its level and starts turning the needle.
        shadowOf(list).performItemClick(3);
        assertEquals("Normal", text(R.id.tv_level));
        // 1.1 s of looper time lets the needle's rotation finish before its angle is compared,
        // within 0.01 degree, with getMeasureResultLevelAngle for that row's record.
        idleFor(1100);
        assertEquals(Common.getMeasureResultLevelAngle((RecordInfo) list.getAdapter().getItem(3)),
                chart.findViewById(R.id.img_zhizhen).getRotation(), 0.01f);

        // The unit is changed in storage, then All is tapped again so the chart and list reload
        // with it.
        Common.setUnitType(main, AppContext.UNIT_KPA);
        chart.findViewById(R.id.RButton_all).performClick();
        assertEquals("kPa", text(R.id.tv_sys_unit));
        // populateItems lays out the list rows so that getChildAt(0) has a view to read.
        shadowOf(list).populateItems();
        assertEquals(String.valueOf(Common.mmHgTokPa(150)),
                ((TextView) list.getChildAt(0).findViewById(R.id.txt_sys)).getText().toString());
    }

    /**
     * Counts the offsets whose stamp, taken from the same now, is not before from, so a record
     * exactly on the boundary counts.
     */
    private static int inRange(Calendar now, Calendar from) {
        int count = 0;
        for (int days : DAYS_AGO) {
            Calendar when = (Calendar) now.clone();
            when.add(Calendar.DAY_OF_MONTH, -days);
            if (!when.before(from)) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void aRemovedUserLeavesNoRecordsOnTheChart() {
        UserInfo user = addUser("Ann", 1);
        AppContext.getInstance().getRecordManage().AddRecord(user.Index, new RecordInfo());
        openHistory();
        assertEquals(1, chartPoints());
        // The user button opens another screen for a result. The user is deleted meanwhile, and
        // returning RESULT_OK makes the chart reload with no records.
        chart.findViewById(R.id.imgBtn_user).performClick();
        AppContext.getInstance().getUserManage().DeleteUser(user);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals(0, chartPoints());
        assertEquals(0, ((ListView) chart.findViewById(R.id.listView)).getAdapter().getCount());
    }

    @Test
    public void noRecordsSaySoAndBackReopensThePanel() {
        addUser("Ann", 1);
        openHistory();
        assertTrue(chart.findViewById(R.id.tv_chartnodata).isShown());
        // The empty-chart text is the day period's label followed by the no-records string.
        assertEquals(main.getString(R.string.history_page_day) + main.getString(R.string.history_page_record_nodate),
                text(R.id.tv_chartnodata));

        // Back closes the chart and shows the hidden panel again.
        main.onBackPressed();
        idleFor(500);
        assertFalse(chart.isShown());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_hidden).getVisibility());

        // The chart button on the main fragment reopens the chart without the toggle.
        main.findViewById(R.id.fragment_main).findViewById(R.id.imgBtn_chart).performClick();
        idleFor(500);
        assertTrue(chart.isShown());
    }
}
