/*
 * Runs one Bluetooth LE scan and at most one GATT connection at a time for the app; a client
 * binds, gets the service through BluetoothBinder, and must register a Callback first, since every
 * event is sent to it without a null check. Each scan builds a fresh ScanCallback that is also the
 * token posted results compare against, so cancelScan drops results still in the queue by nulling
 * mScanCallback. In connect mode a matching result stops the scan and calls connectDevice.
 * Connection events are accepted only from the current mGatt, while notification and write results
 * go straight from the GATT thread to the per-characteristic callbacks in the two maps.
 */
package com.priveren.bp.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.priveren.bp.ble.conn.BleCharacterCallback;
import com.priveren.bp.ble.data.ScanResult;
import com.priveren.bp.ble.exception.BleException;
import com.priveren.bp.ble.exception.BlueToothNotEnableException;
import com.priveren.bp.ble.exception.NotFoundDeviceException;
import com.priveren.bp.ble.exception.OtherException;
import com.priveren.bp.ble.exception.ScanFailedException;
import com.priveren.bp.ble.exception.TimeoutException;
import com.priveren.bp.utils.BPLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Bound service that owns Bluetooth LE for the app: scanning, one GATT connection, notifications
 * and writes. Callback methods are called on the main thread; the BleCharacterCallbacks are called
 * on the thread the GATT reports on.
 */
public class BluetoothService extends Service {
    private final String TAG = getClass().getSimpleName();

    /**
     * Client characteristic configuration descriptor, which switches notifications on and off.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Ten seconds in milliseconds: how long connectDevice waits for STATE_CONNECTED before
     * mConnectTimeout closes the attempt.
     */
    private static final long CONNECT_TIMEOUT = 10 * 1000;

    /**
     * Returned by onBind, so a bound client in the same process calls the service directly.
     */
    public class BluetoothBinder extends Binder {
        public BluetoothService getService() {
            return BluetoothService.this;
        }
    }

    /**
     * Scan and connection events for the one registered screen; onException carries a disabled
     * adapter, a failed scan, no matching device, a connect timeout or a failed service discovery.
     */
    public interface Callback {
        void onStartScan();

        void onScanning(ScanResult result);

        void onScanComplete();

        void onConnecting();

        void onConnectSuccess();

        void onDisConnected();

        void onServicesDiscovered();

        void onException(BleException exception);
    }

    private final IBinder mBinder = new BluetoothBinder();
    /**
     * Runs the scan and connect timeouts and every Callback event; its removeCallbacks is how a
     * pending timeout is cancelled.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * One callback per characteristic UUID, so a later notify on the same characteristic replaces
     * the earlier one; read on the GATT thread, cleared by closeConnect.
     */
    private final Map<UUID, BleCharacterCallback> mNotifyCallbacks = new HashMap<>();
    /**
     * Keyed like mNotifyCallbacks; an entry stays after its write completes and is replaced by the
     * next write to that characteristic.
     */
    private final Map<UUID, BleCharacterCallback> mWriteCallbacks = new HashMap<>();
    private BluetoothAdapter mAdapter;
    private Callback mCallback;
    private BluetoothGatt mGatt;
    /**
     * The running scan's callback, null when no scan runs.
     */
    private ScanCallback mScanCallback;
    private Runnable mScanTimeout;

    @Override
    public void onCreate() {
        super.onCreate();
        // The adapter can be null on a device without Bluetooth, which isSupportBle checks.
        mAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Stopping the scan first reports onScanComplete while the connection is still there.
        cancelScan();
        closeConnect();
        super.onDestroy();
    }

    /**
     * Only one callback is kept; the screen that registers last gets the events.
     */
    public void setScanAndConnectCallback(Callback callback) {
        mCallback = callback;
    }

    public boolean isSupportBle() {
        return mAdapter != null && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Reports each device found in timeout ms once through onScanning, then onScanComplete.
     */
    public void scanDevice(long timeout) {
        startScan(null, null, timeout);
    }

    /**
     * Scans for the first device with this name and connects to it; onException with
     * NotFoundDeviceException when none is found in timeout ms.
     */
    public void scanAndConnectForName(String name, long timeout) {
        startScan(name, null, timeout);
    }

    public void scanAndConnectForMAC(String mac, long timeout) {
        startScan(null, mac, timeout);
    }

    private void startScan(final String name, final String mac, long timeout) {
        // The error is posted rather than called, so it reaches the Callback on the main thread
        // after startScan has returned, and no scan or timeout is started.
        if (!mAdapter.isEnabled()) {
            postException(new BlueToothNotEnableException());
            return;
        }
        // scanDevice passes both as null, which only lists devices; either one given means find
        // and connect.
        final boolean connect = name != null || mac != null;
        // A new set for each scan, so a device is listed once per scan, not once ever.
        final Set<String> found = new HashSet<>();
        mScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, final android.bluetooth.le.ScanResult result) {
                // Kept in a local because this inside the Runnable would mean the Runnable.
                final ScanCallback scan = this;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A result that arrives after its scan was cancelled is dropped.
                        if (mScanCallback != scan) {
                            return;
                        }
                        BluetoothDevice device = result.getDevice();
                        if (!connect) {
                            // add is false for an address already seen, so a device that
                            // advertises repeatedly is reported once.
                            if (found.add(device.getAddress())) {
                                mCallback.onScanning(new ScanResult(device));
                            }
                        } else if ((name != null && name.equals(device.getName()))
                                || (mac != null && mac.equalsIgnoreCase(device.getAddress()))) {
                            ScanResult scanResult = new ScanResult(device);
                            mCallback.onScanning(scanResult);
                            // Cancelling first removes the timeout, so no NotFoundDeviceException
                            // follows, drops results still queued for this scan, and reports
                            // onScanComplete before onConnecting.
                            cancelScan();
                            connectDevice(scanResult);
                        }
                    }
                });
            }

            @Override
            public void onScanFailed(int errorCode) {
                // Logged on the scanner's thread; the Callback is reached only through the post
                // below.
                BPLog.e(TAG, "Scan failed: " + errorCode);
                final ScanCallback scan = this;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mScanCallback == scan) {
                            cancelScan();
                            mCallback.onException(new ScanFailedException());
                        }
                    }
                });
            }
        };
        // In list mode the timeout is the normal end of the scan; in connect mode it means nothing
        // matched.
        mScanTimeout = new Runnable() {
            @Override
            public void run() {
                cancelScan();
                if (connect) {
                    mCallback.onException(new NotFoundDeviceException());
                }
            }
        };
        // onStartScan always comes before any onScanning, since results are only delivered through
        // later posts.
        mCallback.onStartScan();
        mAdapter.getBluetoothLeScanner().startScan(mScanCallback);
        mHandler.postDelayed(mScanTimeout, timeout);
    }

    /**
     * Stops a running scan, which then reports onScanComplete.
     */
    public void cancelScan() {
        // Repeated calls do nothing, so onScanComplete fires once per scan; mScanTimeout is left
        // set, and removing it again is harmless.
        if (mScanCallback != null) {
            mHandler.removeCallbacks(mScanTimeout);
            BluetoothLeScanner scanner = mAdapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan(mScanCallback);
            }
            mScanCallback = null;
            // Reported after the field is cleared, so results still queued for this scan are
            // already dropped.
            mCallback.onScanComplete();
        }
    }

    /**
     * Replaces any earlier connection. onConnectSuccess and onServicesDiscovered follow, or
     * onException with TimeoutException when the device does not answer in time.
     */
    public void connectDevice(ScanResult result) {
        // Closing first cancels an earlier timeout, clears both callback maps and nulls mGatt, so
        // events of the old connection fail the gatt != mGatt check.
        closeConnect();
        mCallback.onConnecting();
        // Direct connection, not auto-connect; the returned object becomes mGatt, which the posted
        // state events compare against.
        mGatt = result.getDevice().connectGatt(this, false, mGattCallback);
        mHandler.postDelayed(mConnectTimeout, CONNECT_TIMEOUT);
    }

    public void closeConnect() {
        // No Callback method is called here, and because mGatt is nulled before disconnect, the
        // disconnect event that follows is dropped and onDisConnected is not reported.
        mHandler.removeCallbacks(mConnectTimeout);
        mNotifyCallbacks.clear();
        mWriteCallbacks.clear();
        if (mGatt != null) {
            // Cleared first, so the closed connection's own events are ignored.
            BluetoothGatt gatt = mGatt;
            mGatt = null;
            gatt.disconnect();
            gatt.close();
        }
    }

    /**
     * Turns on notifications of a characteristic; each notification goes to callback.onSuccess.
     * False when the characteristic is not there or the device refuses.
     */
    public boolean notify(String service, String characteristic, BleCharacterCallback callback) {
        BluetoothGattCharacteristic gattCharacteristic = getCharacteristic(service, characteristic);
        boolean result = false;
        if (gattCharacteristic != null) {
            // Stored before notifications are switched on, so an early notification and a failure
            // in onDescriptorWrite both find it; it stays even if enabling fails.
            mNotifyCallbacks.put(gattCharacteristic.getUuid(), callback);
            result = setNotification(gattCharacteristic, true);
        }
        // Called in every case, with false also when the characteristic is missing or nothing is
        // connected.
        callback.onInitiatedResult(result);
        return result;
    }

    public boolean stopNotify(String service, String characteristic) {
        BluetoothGattCharacteristic gattCharacteristic = getCharacteristic(service, characteristic);
        // The entry is removed only when the disable was started; a later descriptor write failure
        // then finds no callback and goes unreported.
        if (gattCharacteristic != null && setNotification(gattCharacteristic, false)) {
            mNotifyCallbacks.remove(gattCharacteristic.getUuid());
            return true;
        }
        return false;
    }

    /**
     * Writes data to a characteristic; callback.onSuccess follows once the device took it.
     */
    public boolean write(String service, String characteristic, byte[] data, BleCharacterCallback callback) {
        BluetoothGattCharacteristic gattCharacteristic = getCharacteristic(service, characteristic);
        boolean result = false;
        if (gattCharacteristic != null) {
            mWriteCallbacks.put(gattCharacteristic.getUuid(), callback);
            gattCharacteristic.setValue(data);
            // The value is set on the characteristic first, then written; the result only tells
            // whether the write was started, and the outcome comes later in onCharacteristicWrite.
            result = mGatt.writeCharacteristic(gattCharacteristic);
        }
        callback.onInitiatedResult(result);
        return result;
    }

    private boolean setNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        // Notifications are switched locally first; a characteristic without the configuration
        // descriptor counts as done once that succeeds.
        if (!mGatt.setCharacteristicNotification(characteristic, enable)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
        if (descriptor == null) {
            return true;
        }
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        // True only means the descriptor write started; a failure is reported later in
        // onDescriptorWrite.
        return mGatt.writeDescriptor(descriptor);
    }

    /**
     * Null when nothing is connected or the service or characteristic is missing; a malformed UUID
     * string makes UUID.fromString throw IllegalArgumentException.
     */
    private BluetoothGattCharacteristic getCharacteristic(String service, String characteristic) {
        if (mGatt == null) {
            return null;
        }
        BluetoothGattService gattService = mGatt.getService(UUID.fromString(service));
        return gattService == null ? null : gattService.getCharacteristic(UUID.fromString(characteristic));
    }

    private void postException(final BleException exception) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onException(exception);
            }
        });
    }

    /**
     * closeConnect nulls mGatt before the report, so any later event of this attempt is ignored.
     */
    private final Runnable mConnectTimeout = new Runnable() {
        @Override
        public void run() {
            closeConnect();
            mCallback.onException(new TimeoutException());
        }
    };

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            // Logged on the GATT thread; the state change itself is handled in the posted
            // Runnable.
            BPLog.d(TAG, "onConnectionStateChange status: " + status + ", newState: " + newState);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Drops events of a connection that was closed or replaced since they were
                    // posted.
                    if (gatt != mGatt) {
                        return;
                    }
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        mHandler.removeCallbacks(mConnectTimeout);
                        mCallback.onConnectSuccess();
                        // Discovery starts only after connecting, and its result arrives in
                        // onServicesDiscovered.
                        gatt.discoverServices();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        mHandler.removeCallbacks(mConnectTimeout);
                        // mGatt and both maps are kept; closeConnect or a new connectDevice
                        // releases them.
                        mCallback.onDisConnected();
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt != mGatt) {
                        return;
                    }
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        mCallback.onServicesDiscovered();
                    } else {
                        mCallback.onException(new OtherException("Service discovery failed, status " + status));
                    }
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Runs on the GATT thread, not posted; notifications of a characteristic without a
            // callback, such as after stopNotify, are dropped.
            BleCharacterCallback callback = mNotifyCallbacks.get(characteristic.getUuid());
            if (callback != null) {
                callback.onSuccess(characteristic);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            BleCharacterCallback callback = mWriteCallbacks.get(characteristic.getUuid());
            if (callback == null) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                callback.onSuccess(characteristic);
            } else {
                callback.onFailure(new OtherException("Write failed, status " + status));
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            BleCharacterCallback callback = mNotifyCallbacks.get(descriptor.getCharacteristic().getUuid());
            // Success is silent, because notify already reported the start through
            // onInitiatedResult.
            if (callback != null && status != BluetoothGatt.GATT_SUCCESS) {
                callback.onFailure(new OtherException("Notification setting failed, status " + status));
            }
        }
    };
}
