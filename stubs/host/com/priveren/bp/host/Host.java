/*
 * Host settings for running the app under Robolectric, its host here: the BLE feature, Bluetooth
 * on, the location permission granted, the real BluetoothService behind AppContext's bind, and a
 * BP2941 stand-in in range.
 */
package com.priveren.bp.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.priveren.bp.ble.BluetoothService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class Host {
    public static final String MAC = "C0:FF:EE:29:41:01";

    public static BP2941 setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothService service = Robolectric.setupService(BluetoothService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothService.class),
                service.onBind(null));
        BP2941 monitor = new BP2941(MAC);
        monitor.advertise(adapter);
        return monitor;
    }
}
