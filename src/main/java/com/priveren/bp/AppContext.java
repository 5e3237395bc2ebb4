/*
 * Application subclass that holds app-wide state. onCreate opens one writable SQLite database
 * through DBHelper and hands that single handle to the user, record and device managers;
 * onTerminate closes it. It also binds to BluetoothService: bindBluetoothService stores a caller
 * callback and starts the bind, then the ServiceConnection caches the service instance and
 * forwards connect and disconnect events to that callback. It also checks the runtime location
 * permission, looks up the selected user, and keeps the connected device and the user being edited
 * in memory, next to the BLE and unit constants.
 */
package com.priveren.bp;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.priveren.bp.ble.BluetoothService;
import com.priveren.bp.ble.data.ScanResult;
import com.priveren.bp.db.DBHelper;
import com.priveren.bp.model.DeviceManage;
import com.priveren.bp.model.RecordManage;
import com.priveren.bp.model.UserInfo;
import com.priveren.bp.model.UserManage;
import com.priveren.bp.ui.MainFragmentActivity;
import com.priveren.bp.utils.BPLog;

import java.util.ArrayList;
import java.util.List;

public class AppContext extends Application {
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Assigned in onCreate, so getInstance returns null before the Application is created.
     */
    private static AppContext mAppContext;

    public static final String PACKAGE_NAME = "com.priveren.bp";
    public static final String PROVIDER_AUTHORITY = PACKAGE_NAME + ".provider";
    public static final Uri ALARM_CONTENT_URI = Uri.parse("content://" + PACKAGE_NAME + "/alarm");

    /**
     * Distinct codes, 0x100 (256) and 0x101 (257), so a result handler can tell the name and phone
     * inputs apart.
     */
    public static final int requestCode_INPUT_NAME = 0x100;
    public static final int requestCode_INPUT_PHONE = 0x101;

    private DBHelper mDBHelper;
    private SQLiteDatabase mSQLiteDatabase;
    private UserManage mUserManage;
    private RecordManage mRecordManage;
    /**
     * Set by the service connection or the setter and reset to null on disconnect, so callers of
     * getBluetoothService must handle null.
     */
    private BluetoothService mBluetoothService;
    private DeviceManage mDeviceManage;
    /**
     * Replaced on every bindBluetoothService call; only the latest callback gets connection
     * events.
     */
    private BluetoothServiceCallback mBluetoothServiceCallback;

    public static synchronized AppContext getInstance() {
        return mAppContext;
    }

    public UserManage getUserManage() {
        return mUserManage;
    }

    public RecordManage getRecordManage() {
        return mRecordManage;
    }

    public BluetoothService getBluetoothService() {
        return mBluetoothService;
    }

    public void setBluetoothService(BluetoothService service) {
        mBluetoothService = service;
    }

    public DeviceManage getDeviceManage() {
        return mDeviceManage;
    }

    private ScanResult mConnectedDevice;
    public void setConnectedDevice(ScanResult device) {
        mConnectedDevice = device;
    }
    public ScanResult getConnectedDevice() {
        return mConnectedDevice;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so getInstance returns this object to anything the managers or later code call
        // during startup.
        mAppContext = this;
        mDBHelper = new DBHelper(this);
        // This one handle is shared by all three managers and closed only in onTerminate.
        mSQLiteDatabase = mDBHelper.getWritableDatabase();
        mUserManage = new UserManage(mSQLiteDatabase);
        mRecordManage = new RecordManage(mSQLiteDatabase);
        mDeviceManage = new DeviceManage(mSQLiteDatabase);

    }

    @Override
    public void onTerminate() {
        mSQLiteDatabase.close();
        super.onTerminate();
    }

    /**
     * Below API 23 nothing runs, since older Android grants permissions at install. If fine
     * location is already granted it is only logged; otherwise just the denied permissions are
     * requested from the given activity.
     */
    public void checkPermissions(Activity activity) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
            List<String> permissionDeniedList = new ArrayList<>();
            for (String permission : permissions) {
                int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    onPermissionGranted(permission);
                } else {
                    permissionDeniedList.add(permission);
                }
            }

            if (!permissionDeniedList.isEmpty()) {
                String[] deniedPermissions = permissionDeniedList.toArray(new String[permissionDeniedList.size()]);
                // The activity's onRequestPermissionsResult receives this request code.
                ActivityCompat.requestPermissions(activity, deniedPermissions,
                        MainFragmentActivity.REQUEST_CODE_LOCATION_PERMISSIONS);
            }
        }
    }

    /**
     * Only ACCESS_FINE_LOCATION is handled, and only by logging; any other permission string falls
     * through with no effect.
     */
    private void onPermissionGranted(String permission) {
        switch (permission) {
            case Manifest.permission.ACCESS_FINE_LOCATION:
                BPLog.d(TAG, "ACCESS_FINE_LOCATION permission granted");
                break;
        }
    }

    private ServiceConnection mBluetoothServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            BPLog.d(TAG, "BluetoothServiceConnected");
            // The cast needs the binder to come from BluetoothService's BluetoothBinder; any other
            // binder type throws ClassCastException.
            mBluetoothService = ((BluetoothService.BluetoothBinder)iBinder).getService();
            if(mBluetoothServiceCallback != null) {
                mBluetoothServiceCallback.onServiceConnected(mBluetoothService);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            BPLog.d(TAG, "BluetoothServiceDisconnected");
            // The callback runs before the field is cleared, so getBluetoothService still returns
            // the old service during onServiceDisconnected.
            if(mBluetoothServiceCallback != null) {
                mBluetoothServiceCallback.onServiceDisconnected();
            }
            mBluetoothService = null;
        }
    };

    public void bindBluetoothService(BluetoothServiceCallback callback) {
        BPLog.d(TAG, "bindBluetoothService");
        mBluetoothServiceCallback = callback;
        Intent bindIntent=new Intent(this, BluetoothService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; the result comes back later
        // through mBluetoothServiceConnection, not from this call.
        bindService(bindIntent, mBluetoothServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public void unbindBluetoothService() {
        BPLog.d(TAG, "unbindBluetoothService");
        // Must follow a bindBluetoothService call, because unbindService throws
        // IllegalArgumentException for a connection that is not bound.
        unbindService(mBluetoothServiceConnection);
    }

    public interface BluetoothServiceCallback {
        void onServiceConnected(BluetoothService service);
        void onServiceDisconnected();
    }

    /**
     * Returns the first user in query order whose Selected equals 1, or null when the query gives
     * null, an empty list or no selected user.
     */
    public UserInfo getCurrentUser() {
        UserInfo user = null;
        List<UserInfo> listUsers = mUserManage.query();
        if(listUsers != null && listUsers.size() > 0) {
            for(int i=0; i<listUsers.size(); i++) {
                if(listUsers.get(i).Selected == 1) {
                    user = listUsers.get(i);
                    break;
                }
            }
        }
        return user;
    }

    /**
     * Kept only in memory and independent of the Selected flag that getCurrentUser reads.
     */
    private UserInfo mCurrentEditUser;
    public UserInfo getCurrentEditUser(){
        return mCurrentEditUser;
    }
    public void setCurrentEditUser(UserInfo user){
        mCurrentEditUser = user;
    }

    public static final String DEVICE_SCAN_KEYWORDS = "BP2941";
    /**
     * 5*1000 evaluates to 5000.
     */
    public static final long DEVICE_SCAN_TIMEOUT = 5*1000;
    public static final String UUID_NOTIFY = "0000fff1-0000-1000-8000-00805f9b34fb";
    public static final String UUID_WRITE = "0000fff2-0000-1000-8000-00805f9b34fb";
    public static final String UUID_SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";

    public static final String UNIT_KPA = "kPa";
    public static final String UNIT_MMHG = "mmHg";
}
