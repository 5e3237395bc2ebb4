/*
 * Covers BTDeviceManageActivity and its scan list. A tap connects to the monitor, stores it and
 * closes the screen with RESULT_OK. A toast appears when the platform reports no BLE. The main
 * screen opens the device screen for a result and polls the battery when it returns.
 * connectToTheListed holds the shared checks, so each call must find exactly one listed device.
 */
package com.priveren.bp.ui;

import static com.priveren.bp.TestSupport.addUser;
import static com.priveren.bp.TestSupport.count;
import static com.priveren.bp.TestSupport.idleFor;
import static com.priveren.bp.TestSupport.openMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.widget.ListView;
import android.widget.TextView;

import com.priveren.bp.AppContext;
import com.priveren.bp.R;
import com.priveren.bp.host.BP2941;
import com.priveren.bp.host.Host;
import com.priveren.bp.model.CMD;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The device screen lists monitors, connects to the one tapped and stores it.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceManageTest {

    private static BTDeviceManageActivity connectToTheListed(String mac) {
        BTDeviceManageActivity screen = Robolectric.buildActivity(BTDeviceManageActivity.class).setup().get();
        // 200 ms of looper time lets the scan fill the list before it is read.
        idleFor(200);
        ListView list = screen.findViewById(R.id.listView_devices);
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        // Two seconds cover the connection. By then the screen has finished, shown the address,
        // saved it through DeviceManage and set it as AppContext's connected device.
        idleFor(2000);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(mac, ((TextView) screen.findViewById(R.id.tv_deviceaddress)).getText().toString());
        assertEquals(mac, AppContext.getInstance().getDeviceManage().query().Mac);
        assertEquals(mac, AppContext.getInstance().getConnectedDevice().getDevice().getAddress());
        return screen;
    }

    @Test
    public void tapConnectsStoresTheDeviceAndLaterOnesUpdateIt() {
        BP2941 monitor = Host.setUp();
        connectToTheListed(Host.MAC);
        assertEquals(1, count(monitor.received, CMD.CS_CONN));
        // CS_ACK is counted only after a further 500 ms, once the connection has settled.
        idleFor(500);
        assertEquals(1, count(monitor.received, CMD.CS_ACK));

        // The connected monitor is left out of the list, so only the new one shows.
        new BP2941("C0:FF:EE:29:41:02").advertise(BluetoothAdapter.getDefaultAdapter());
        // The second connect overwrites the stored device, so query().Mac now holds the new
        // address.
        connectToTheListed("C0:FF:EE:29:41:02");
    }

    @Test
    public void noBleSaysSo() {
        Host.setUp();
        // FEATURE_BLUETOOTH_LE is switched off before the screen is built, so the screen finds no
        // BLE when it starts.
        shadowOf(AppContext.getInstance().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        Robolectric.buildActivity(BTDeviceManageActivity.class).setup();
        idleFor(100);
        assertEquals(AppContext.getInstance().getString(R.string.bt_manage_no_ble), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theMainScreensBluetoothButtonOpensItAndRechecksOnReturn() {
        BP2941 monitor = Host.setUp();
        addUser("Ann", 1);
        MainFragmentActivity main = openMain();
        idleFor(3000);
        main.findViewById(R.id.fragment_main).findViewById(R.id.imgBtn_bt).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MainFragmentActivity.REQUEST_CODE_BT_ACTIVITY, opened.requestCode);
        assertEquals(BTDeviceManageActivity.class.getName(), opened.intent.getComponent().getClassName());
        int polls = count(monitor.received, CMD.CG_POWER);

        // RESULT_OK with no data is handed back as the device screen would. Within 1.5 s the start
        // button is enabled and exactly one more battery poll has been sent.
        shadowOf(main).receiveResult(opened.intent, Activity.RESULT_OK, null);
        idleFor(1500);
        assertTrue(main.findViewById(R.id.imgBtn_start).isEnabled());
        assertEquals(polls + 1, count(monitor.received, CMD.CG_POWER));
    }
}
