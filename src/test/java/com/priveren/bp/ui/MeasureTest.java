/*
 * Runs a measurement on MainFragmentActivity against the BP2941 monitor that Host.setUp returns,
 * and checks both the screen and the commands the monitor received. TestSupport.count tallies
 * those commands from monitor.received. A test first sets the monitor's fields (result, error,
 * battery), adds a user or leaves none, and then calls start(). It then moves the main looper's
 * clock with idleFor and asserts views, the WaterBallView's private fields and the CS_START,
 * CS_STOP and CS_NAK counts. Each count covers the whole test, so later endings add to earlier
 * ones.
 */
package com.priveren.bp.ui;

import static com.priveren.bp.TestSupport.addUser;
import static com.priveren.bp.TestSupport.count;
import static com.priveren.bp.TestSupport.idleFor;
import static com.priveren.bp.TestSupport.mainScreen;
import static com.priveren.bp.TestSupport.openMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.priveren.bp.AppContext;
import com.priveren.bp.R;
import com.priveren.bp.host.BP2941;
import com.priveren.bp.host.Host;
import com.priveren.bp.model.CMD;
import com.priveren.bp.model.RecordInfo;
import com.priveren.bp.model.UserInfo;
import com.priveren.bp.utils.Common;
import com.priveren.bp.view.WaterBallView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;

/**
 * A measurement from start to result, its checks, and the ways it ends early.
 */
@RunWith(RobolectricTestRunner.class)
public class MeasureTest {
    private BP2941 monitor;
    private MainFragmentActivity main;

    /**
     * Runs before every test and keeps the monitor that Host.setUp returns, so a test can change
     * its fields before calling start().
     */
    @Before
    public void connect() {
        monitor = Host.setUp();
    }

    /**
     * Opens the main screen and lets 3000 ms of looper time pass before tapping start. The further
     * 100 ms lets the tap's follow-up work run before the caller asserts.
     */
    private void start() {
        main = openMain();
        idleFor(3000);
        main.findViewById(R.id.imgBtn_start).performClick();
        idleFor(100);
    }

    /**
     * Looks under the measure fragment's view rather than the whole activity, because one id can
     * occur in several fragments; tv_user does in three.
     */
    private String measureText(int id) {
        return ((TextView) main.findViewById(R.id.fragment_measure).findViewById(id)).getText().toString();
    }

    /**
     * Reads a private WaterBallView field by reflection. Renaming that field makes
     * getDeclaredField throw, and the test fails.
     */
    private Object ball(String field) throws Exception {
        Field value = WaterBallView.class.getDeclaredField(field);
        value.setAccessible(true);
        return value.get(main.findViewById(R.id.myWaterBallView));
    }

    @Test
    public void startWithNoUserOpensTheProfile() {
        // With no user stored, tapping start must open ProfileActivity and send the monitor
        // nothing.
        start();
        assertEquals(ProfileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, count(monitor.received, CMD.CS_START));
    }

    @Test
    public void pressureRisesThenTheResultShowsWithItsLevelAndSaveStoresIt() throws Exception {
        UserInfo user = addUser("Ann", 1);
        // The unit is set before the screen opens, so every later value below is checked in kPa.
        Common.setUnitType(AppContext.getInstance(), AppContext.UNIT_KPA);
        start();
        assertEquals(1, count(monitor.received, CMD.CS_START));
        assertTrue(main.findViewById(R.id.fragment_measure).isShown());
        assertEquals(View.VISIBLE, main.findViewById(R.id.imgBtn_stop).getVisibility());
        // Five pressure frames of 10, 20 .. 50 mmHg have come by now; the ball shows kPa.
        idleFor(1000);
        assertEquals(Common.mmHgTokPa(50), (float) ball("currentValue"), 0.001f);

        // By now the monitor's default result has arrived. It is stored as 128/84 mmHg and shown
        // as 17.1/11.2 kPa, and CommonTest shows 84 mmHg giving 11.2. By CommonTest's bands,
        // 128/84 is "Normal".
        idleFor(8000);
        assertEquals("17.1", measureText(R.id.tv_sys));
        assertEquals("11.2", measureText(R.id.tv_dia));
        assertEquals("70", measureText(R.id.tv_pulse));
        assertEquals("kPa", measureText(R.id.tv_sys_unit));
        assertEquals("Normal", ball("currentStrValue"));
        main.findViewById(R.id.imgBtn_save).performClick();
        idleFor(200);

        // The record keeps mmHg whatever the display unit is: 128/84, not the kPa shown.
        List<RecordInfo> records = AppContext.getInstance().getRecordManage().query(user.Index, 0);
        assertEquals(1, records.size());
        assertEquals(128, records.get(0).Sys);
        assertEquals(84, records.get(0).Dia);
        // Saving sends exactly one CS_STOP and goes back to the main fragment.
        assertEquals(1, count(monitor.received, CMD.CS_STOP));
        assertTrue(main.findViewById(R.id.fragment_main).isShown());
    }

    @Test
    public void aStartAnsweredWhileInTheBackgroundShowsTheMeasureScreenOnReturn() {
        addUser("Ann", 1);
        ActivityController<MainFragmentActivity> screen = mainScreen();
        main = screen.get();
        idleFor(3000);
        main.findViewById(R.id.imgBtn_start).performClick();
        // The screen is paused and stopped before the 100 ms idle, so the start's reply arrives
        // while the activity is in the background.
        screen.pause().stop();
        idleFor(100);
        screen.restart().resume();
        assertTrue(main.findViewById(R.id.fragment_measure).isShown());
    }

    @Test
    public void aResultOutOfRangeIsAnsweredWithNak() {
        addUser("Ann", 1);
        // A result of 200/30 is rejected: the test allows more than one NAK and checks that no
        // result or save button is shown.
        monitor.sys = 200;
        monitor.dia = 30;
        start();
        idleFor(20000);
        assertTrue(count(monitor.received, CMD.CS_NAK) >= 1);
        assertEquals(View.GONE, main.findViewById(R.id.layout_result).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.imgBtn_save).getVisibility());
    }

    @Test
    public void anErrorFrameShowsItsCode() {
        addUser("Ann", 1);
        monitor.error = 3;
        start();
        idleFor(6000);
        assertEquals(main.getString(R.string.measure_page_title_error), measureText(R.id.tv_title));
        // The error line is the localized prefix with the monitor's error number appended, here
        // "3".
        assertEquals(main.getString(R.string.measure_page_title_error_code) + 3, measureText(R.id.tv_error));
    }

    @Test
    public void lowBatteryStopsTheMeasurementAfterThreeSeconds() {
        addUser("Ann", 1);
        monitor.battery = 8;
        start();
        // At 2500 ms no stop has been sent yet; by 3500 ms one has, which places the low-battery
        // stop between the two.
        idleFor(2500);
        assertEquals(0, count(monitor.received, CMD.CS_STOP));
        idleFor(1000);
        assertTrue(count(monitor.received, CMD.CS_STOP) >= 1);
        assertFalse(monitor.isMeasuring());
        assertTrue(main.findViewById(R.id.fragment_main).isShown());
    }

    @Test
    public void stopAndBackEndTheMeasurement() {
        addUser("Ann", 1);
        start();
        main.findViewById(R.id.imgBtn_stop).performClick();
        idleFor(200);
        assertFalse(monitor.isMeasuring());
        assertTrue(main.findViewById(R.id.fragment_main).isShown());

        main.findViewById(R.id.imgBtn_start).performClick();
        idleFor(500);
        assertTrue(monitor.isMeasuring());
        main.onBackPressed();
        idleFor(200);
        assertFalse(monitor.isMeasuring());
        // Both endings, the stop button and back, send one CS_STOP each to the same monitor,
        // giving a total of 2.
        assertEquals(2, count(monitor.received, CMD.CS_STOP));
        assertTrue(main.findViewById(R.id.fragment_main).isShown());
    }
}
