/*
 * Runs the main screen against the BP2941 from Host.setUp and drives time with idleFor on the main
 * looper. The monitor's received list holds the frames the app wrote. Each test first sets the
 * monitor's battery, clock offset or corrupted replies, adds a second advertiser, or cuts power.
 * It then opens the screen and lets a few seconds pass. Last, it checks the screen and how many of
 * each CMD frame arrived.
 */
package com.priveren.bp.ui;

import static com.priveren.bp.TestSupport.addUser;
import static com.priveren.bp.TestSupport.count;
import static com.priveren.bp.TestSupport.idleFor;
import static com.priveren.bp.TestSupport.mainScreen;
import static com.priveren.bp.TestSupport.openMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.priveren.bp.AppContext;
import com.priveren.bp.R;
import com.priveren.bp.host.BP2941;
import com.priveren.bp.host.Host;
import com.priveren.bp.model.CMD;
import com.priveren.bp.model.DeviceInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screen finds the monitor, shakes hands, polls its battery and keeps its clock.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    private BP2941 monitor;

    @Before
    public void setUp() {
        monitor = Host.setUp();
        addUser("Ann", 1);
    }

    /**
     * Connected means both that the start button is enabled and that AppContext holds a connected
     * device.
     */
    private static boolean connected(MainFragmentActivity main) {
        return main.findViewById(R.id.imgBtn_start).isEnabled() && AppContext.getInstance().getConnectedDevice() != null;
    }

    @Test
    public void connectsByNameShowsTheBatteryAndSetsADifferentClock() {
        monitor.battery = 55;
        // The monitor's clock runs one hour, 3,600,000 ms, behind. After the handshake it must be
        // within two seconds, so the app both read the clock and reset it.
        monitor.clockOffset = -3600 * 1000;
        MainFragmentActivity main = openMain();
        idleFor(3000);

        assertTrue(connected(main));
        assertEquals(Host.MAC, AppContext.getInstance().getConnectedDevice().getDevice().getAddress());
        assertEquals(main.getString(R.string.main_page_title),
                ((TextView) main.findViewById(R.id.tv_current_opt)).getText().toString());
        assertEquals(1, count(monitor.received, CMD.CS_CONN));
        assertEquals(1, count(monitor.received, CMD.CS_ACK));
        assertEquals(1, count(monitor.received, CMD.CG_TIME));
        View power = main.findViewById(R.id.fragment_main).findViewById(R.id.imgBtn_power);
        // The icon is checked by the drawable resource it was created from; 55% battery gives
        // ico_power_2.
        assertEquals(R.drawable.ico_power_2, shadowOf(power.getBackground()).getCreatedFromResId());
        assertTrue(Math.abs(monitor.clockOffset) < 2000);

        // By 63 seconds of looper time, exactly two battery polls have been sent.
        idleFor(60 * 1000);
        assertEquals(2, count(monitor.received, CMD.CG_POWER));
    }

    @Test
    public void aStoredDeviceIsFoundByItsAddressAndASameClockIsLeft() {
        // A second monitor at another address advertises beside the one from Host.setUp; storing
        // its address must make the app pick it over the name match.
        BP2941 other = new BP2941("C0:FF:EE:29:41:02");
        other.advertise(BluetoothAdapter.getDefaultAdapter());
        DeviceInfo stored = new DeviceInfo();
        stored.Name = BP2941.NAME;
        stored.Mac = "C0:FF:EE:29:41:02";
        AppContext.getInstance().getDeviceManage().AddDevice(stored);
        MainFragmentActivity main = openMain();
        idleFor(3000);

        assertTrue(connected(main));
        assertEquals(stored.Mac, AppContext.getInstance().getConnectedDevice().getDevice().getAddress());
        assertEquals(1, count(other.received, CMD.CG_TIME));
        // Counts frames whose first and third bytes match the CS_TIME header checked in CMDTest;
        // zero means the clock was read but never set.
        assertEquals(0, other.received.stream().filter(f -> f[0] == 0x00 && f[2] == 0x04).count());
    }

    @Test
    public void aStoredDeviceOutOfRangeFallsBackToTheName() {
        DeviceInfo stored = new DeviceInfo();
        stored.Mac = "C0:FF:EE:00:00:00";
        AppContext.getInstance().getDeviceManage().AddDevice(stored);
        MainFragmentActivity main = openMain();
        // The stored address never appears: not connected after three seconds, connected by eight,
        // through the name.
        idleFor(3000);
        assertFalse(connected(main));
        idleFor(5000);
        assertTrue(connected(main));
    }

    @Test
    public void badChecksumsAreAnsweredWithTheResendOrNakTheCodeGives() {
        // corruptNext = 1 spoils one reply; during the handshake the app answers by sending
        // CS_CONN a second time.
        monitor.corruptNext = 1;
        MainFragmentActivity main = openMain();
        idleFor(3000);
        assertTrue(connected(main));
        assertEquals(2, count(monitor.received, CMD.CS_CONN));

        monitor.corruptNext = 1;
        monitor.battery = 30;
        idleFor(60 * 1000);
        // The second spoiled reply, within the next minute, draws a single CS_NAK, and the screen
        // still ends on the 30% icon.
        assertEquals(1, count(monitor.received, CMD.CS_NAK));
        View power = main.findViewById(R.id.fragment_main).findViewById(R.id.imgBtn_power);
        assertEquals(R.drawable.ico_power_1, shadowOf(power.getBackground()).getCreatedFromResId());
    }

    @Test
    public void aClosedMainScreenPollsNoMoreAndItsBallStopsWaving() {
        ActivityController<MainFragmentActivity> screen = mainScreen();
        idleFor(3000);
        int polls = count(monitor.received, CMD.CG_POWER);
        // java.util.Timer names its thread Timer-N by default, so this counts the live timers
        // before the screen closes.
        long timers = timerThreads();
        screen.pause().stop().destroy();
        idleFor(60 * 1000);
        assertEquals(polls, count(monitor.received, CMD.CG_POWER));
        // The timer thread ends on its own, outside the looper, so real time is waited: up to 50
        // sleeps of 10 ms until the count drops.
        for (int wait = 0; wait < 50 && timerThreads() == timers; wait++) {
            SystemClock.sleep(10);
        }
        assertEquals(timers - 1, timerThreads());
    }

    private static long timerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-") && t.isAlive()).count();
    }

    @Test
    public void lowBatteryWarns() {
        monitor.battery = 8;
        openMain();
        idleFor(3000);
        assertEquals(AppContext.getInstance().getString(R.string.main_page_battery_low), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLostLinkDisablesStartAndRescansByName() {
        MainFragmentActivity main = openMain();
        idleFor(3000);
        monitor.powerOff();
        // Ten milliseconds are enough for the drop to reach the screen; three more seconds bring a
        // reconnect by name.
        idleFor(10);
        assertFalse(main.findViewById(R.id.imgBtn_start).isEnabled());
        assertNull(AppContext.getInstance().getConnectedDevice());
        idleFor(3000);
        assertTrue(connected(main));
    }
}
