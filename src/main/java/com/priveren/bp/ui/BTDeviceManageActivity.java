/*
 * Scans for Bluetooth LE devices, lists those whose advertised name matches a keyword, and
 * connects to the one the user taps. The connect path runs through service callbacks and delayed
 * runnables: after services are discovered, notifications are enabled and a connect command is
 * written; a reply that passes the CRC check and equals the acknowledge frame completes the
 * handshake. On that reply the device is shown as selected, acknowledged, stored as the app-wide
 * connected device, saved to the device database, and the screen finishes with RESULT_OK. The
 * fields mCurrentDevice, img_connect and mBluetoothService are shared by all callbacks, and the
 * service must be bound before any scan or connect can start.
 */
package com.priveren.bp.ui;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priveren.bp.AppContext;
import com.priveren.bp.R;
import com.priveren.bp.ble.BluetoothService;
import com.priveren.bp.ble.conn.BleCharacterCallback;
import com.priveren.bp.ble.data.ScanResult;
import com.priveren.bp.ble.exception.BleException;
import com.priveren.bp.ble.utils.HexUtil;
import com.priveren.bp.model.BPDU;
import com.priveren.bp.model.CMD;
import com.priveren.bp.model.DeviceInfo;
import com.priveren.bp.model.DeviceManage;
import com.priveren.bp.utils.BPLog;
import com.priveren.bp.utils.MessageBox;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BTDeviceManageActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    private final String TAG = getClass().getSimpleName();

    @ViewInject(R.id.img_back)
    private ImageButton img_back;
    @ViewInject(R.id.img_scan)
    private ImageView img_scan;
    @ViewInject(R.id.layout_scan)
    private RelativeLayout layout_scan;
    @ViewInject(R.id.listView_devices)
    private ListView listView_devices;
    @ViewInject(R.id.tv_devicename)
    private TextView tv_devicename;
    @ViewInject(R.id.tv_deviceaddress)
    private TextView tv_deviceaddress;
    @ViewInject(R.id.layout_none)
    private LinearLayout layout_none;
    @ViewInject(R.id.layout_selected)
    private LinearLayout layout_selected;
    @ViewInject(R.id.img_selected)
    private ImageView img_selected;

    /**
     * Application singleton that holds the bound service, the app-wide connected device and the
     * device database access.
     */
    private AppContext mAppContext;
    private ResultAdapter mResultAdapter;
    /**
     * Device being connected or already connected; set by onItemClick or from AppContext in
     * onCreate, cleared on disconnect, and read by the notify callback when the acknowledge frame
     * arrives.
     */
    private ScanResult mCurrentDevice;
    private BluetoothService mBluetoothService;
    private Animation searchAnim;
    private DeviceManage mDeviceManage;
    /**
     * Spinner inside the most recently tapped list row; stays null until a row is tapped, which is
     * why every callback checks it before use.
     */
    private ImageView img_connect;
    /**
     * Created in onCreate on the main thread, so every runnable posted to it runs on the UI
     * thread.
     */
    private Handler mHandler;

    /**
     * Used only when the service was not yet bound; it registers the scan callback before starting
     * the scan so the scan events reach this screen.
     */
    private AppContext.BluetoothServiceCallback mServiceCallback = new AppContext.BluetoothServiceCallback() {
        @Override
        public void onServiceConnected(BluetoothService bluetoothService) {
            BPLog.d(TAG, "BluetoothService Connected");
            mBluetoothService = bluetoothService;
            mBluetoothService.setScanAndConnectCallback(mScanAndConnectCallback);
            scanDevice();
        }

        @Override
        public void onServiceDisconnected() {
            BPLog.d(TAG, "BluetoothService Disconnected");
        }
    };

    private BluetoothService.Callback mScanAndConnectCallback = new BluetoothService.Callback() {
        @Override
        public void onStartScan() {
            BPLog.d(TAG, "onStartScan");
            img_scan.setImageResource(R.drawable.ico_scan);
            img_scan.startAnimation(searchAnim);
            // Each scan starts from an empty list.
            mResultAdapter.clear();
            mResultAdapter.notifyDataSetChanged();
        }

        @Override
        public void onScanning(ScanResult result) {
            BPLog.d(TAG, "onScanning");
            // Results with no device or no advertised name are ignored, so unnamed devices never
            // appear in the list.
            if (result == null || result.getDevice() == null) {
                return;
            }

            String name = result.getDevice().getName();
            if (name == null) {
                return;
            }

            // Only list supported devices that are not already connected
            if (name.equals(AppContext.DEVICE_SCAN_KEYWORDS)) {
                // Matched by MAC address so the device already held in AppContext is not offered
                // again; each accepted result is appended as is, and the adapter does no check for
                // an entry with the same address.
                ScanResult connectedDevice = mAppContext.getConnectedDevice();
                if (connectedDevice == null ||
                        !connectedDevice.getDevice().getAddress().equals(result.getDevice().getAddress())) {
                    mResultAdapter.addResult(result);
                    mResultAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onScanComplete() {
            BPLog.d(TAG, "onScanComplete");
            img_scan.clearAnimation();
            img_scan.setImageResource(R.drawable.ico_search);
        }

        @Override
        public void onConnecting() {
            BPLog.d(TAG, "onConnecting");
            // Starts the same rotating animation used by the scan icon, here on the tapped row's
            // spinner.
            if (img_connect != null) {
                img_connect.setVisibility(View.VISIBLE);
                img_connect.startAnimation(searchAnim);
            }
        }

        @Override
        public void onConnectSuccess() {
            BPLog.d(TAG, "onConnectSuccess");
        }

        @Override
        public void onDisConnected() {
            BPLog.d(TAG, "onDisConnected");
            // Closes the connection and clears both the local and the app-wide connected device,
            // so a later scan will list this device again.
            mBluetoothService.closeConnect();
            if (img_connect != null) {
                img_connect.clearAnimation();
                img_connect.setVisibility(View.INVISIBLE);
            }
            mCurrentDevice = null;
            mAppContext.setConnectedDevice(mCurrentDevice);
        }

        @Override
        public void onServicesDiscovered() {

            BPLog.d(TAG, "onServicesDiscovered");

            // First handshake step: replies arrive through mBleCharacterCallbackForNotify only
            // once notifications are on. On success the connect command is sent 500 ms later; on
            // failure the spinner is hidden and nothing is retried.
            boolean result = mBluetoothService.notify(AppContext.UUID_SERVICE,
                    AppContext.UUID_NOTIFY, mBleCharacterCallbackForNotify);
            BPLog.d(TAG, "Enable notify: " + result);

            if (result) {
                mHandler.postDelayed(mSetConnectCommandHandler, 500);
            } else {
                if (img_connect != null) {
                    img_connect.clearAnimation();
                    img_connect.setVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        public void onException(BleException exception) {
            BPLog.d(TAG, "onException: " + exception.toString());
        }
    };

    /**
     * Stop-then-restart chain for notifications: disables them, waits 500 ms, then posts
     * mEnableNotifyHandler, which re-enables them and schedules the connect command another 500 ms
     * later.
     */
    private Runnable mDisableNotifyHandler = new Runnable() {
        @Override
        public void run() {

            boolean success = mBluetoothService.stopNotify(AppContext.UUID_SERVICE,
                    AppContext.UUID_NOTIFY);
            BPLog.d(TAG, "Disable notify: " + success);

            if (success) {
                mHandler.postDelayed(mEnableNotifyHandler, 500);
            } else {
                if (img_connect != null) {
                    img_connect.clearAnimation();
                    img_connect.setVisibility(View.INVISIBLE);
                }
            }
        }
    };

    private Runnable mEnableNotifyHandler = new Runnable() {
        @Override
        public void run() {

            // Same step as in onServicesDiscovered, reached through the disable chain instead of
            // service discovery.
            boolean success  = mBluetoothService.notify(AppContext.UUID_SERVICE,
                    AppContext.UUID_NOTIFY, mBleCharacterCallbackForNotify);
            BPLog.d(TAG, "Enable notify: " + success);

            if (success) {
                mHandler.postDelayed(mSetConnectCommandHandler, 500);
            } else {
                if (img_connect != null) {
                    img_connect.clearAnimation();
                    img_connect.setVisibility(View.INVISIBLE);
                }
            }
        }
    };

    private Runnable mSetConnectCommandHandler = new Runnable() {
        @Override
        public void run() {

            // Writes CS_CONN; the device's answer comes back through the notify callback. A false
            // return ends the attempt by hiding the spinner.
            boolean result = sendData(CMD.CS_CONN);
            BPLog.d(TAG, "Send CS_CONN: " + result);

            if (!result) {
                if (img_connect != null) {
                    img_connect.clearAnimation();
                    img_connect.setVisibility(View.INVISIBLE);
                }
            }
        }
    };

    private Runnable mSetNAKCommandHandler = new Runnable() {
        @Override
        public void run() {

            // Posted 200 ms after a reply fails the CRC check; the spinner stays up while the
            // device's next reply is awaited.
            boolean result = sendData(CMD.CS_NAK);
            BPLog.d(TAG, "Send CS_NAK: " + result);

            if (!result) {
                if (img_connect != null) {
                    img_connect.clearAnimation();
                    img_connect.setVisibility(View.INVISIBLE);
                }
            }
        }
    };

    private Runnable mSetACKCommandHandler = new Runnable() {
        @Override
        public void run() {

            // Posted 200 ms before finish() in the notify callback; onDestroy removes no
            // callbacks, so it still runs after the screen closes, and its result is only logged.
            boolean result = sendData(CMD.CS_ACK);
            BPLog.d(TAG, "Send CS_ACK: " + result);
        }
    };

    /**
     * Handles every frame received on the notify characteristic. Work is moved to the UI thread
     * because it touches views and the adapter.
     */
    private BleCharacterCallback mBleCharacterCallbackForNotify = new BleCharacterCallback() {

        @Override
        public void onSuccess(final BluetoothGattCharacteristic characteristic) {

            BTDeviceManageActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // The raw characteristic bytes are wrapped in a BPDU; verifyCRC returns a BPDU
                    // when the frame checks out and null otherwise. Null leads to a NAK; a valid
                    // frame other than CR_ACK is logged and nothing else happens.
                    BPDU bpdu = new BPDU();
                    bpdu.AddRange(characteristic.getValue());
                    BPLog.d(TAG, "Response data success: " + bpdu.ToString());

                    BPDU crcdata = CMD.verifyCRC(bpdu);
                    if (crcdata != null) {
                        if (Arrays.equals(CMD.CR_ACK, crcdata.ToArray())) {
                            BPLog.d(TAG, "Device connect success");

                            if (img_connect != null) {
                                img_connect.clearAnimation();
                                img_connect.setVisibility(View.INVISIBLE);
                            }

                            // mCurrentDevice is non-null here because a connection is only started
                            // from onItemClick, which sets it.
                            String name = mCurrentDevice.getDevice().getName();
                            String mac = mCurrentDevice.getDevice().getAddress();
                            layout_none.setVisibility(View.GONE);
                            layout_selected.setVisibility(View.VISIBLE);
                            img_selected.setVisibility(View.VISIBLE);
                            tv_devicename.setText(name);
                            tv_deviceaddress.setText(mac);

                            mHandler.postDelayed(mSetACKCommandHandler, 200);

                            // mCurrentDevice is the same object handed out by getItem, so it is
                            // removed from the list; storing it in AppContext then keeps
                            // onScanning from listing it again.
                            mResultAdapter.removeResult(mCurrentDevice);
                            mResultAdapter.notifyDataSetChanged();
                            mCurrentDevice.setConnected(true);
                            mAppContext.setConnectedDevice(mCurrentDevice);

                            // query() takes no key, so the database is treated as holding one
                            // device record: the first connection adds it, and later connections
                            // overwrite its name and address.
                            DeviceInfo info = mDeviceManage.query();
                            if (info == null) {
                                BPLog.d(TAG, "Add device info to database");
                                info = new DeviceInfo();
                                info.Name = name;
                                info.Mac = mac;
                                mDeviceManage.AddDevice(info);
                            } else {
                                BPLog.d(TAG, "Update device info to database");
                                info.Name = name;
                                info.Mac = mac;
                                mDeviceManage.UpdateDevice(info);
                            }

                            setResult(Activity.RESULT_OK, new Intent());
                            finish();
                        }
                    } else {
                        mHandler.postDelayed(mSetNAKCommandHandler, 200);
                    }
                }
            });
        }

        @Override
        public void onFailure(final BleException exception) {

            // Read failures are only logged; the spinner keeps running.
            BTDeviceManageActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BPLog.d(TAG, "Response data exception: " + exception.toString());
                }
            });
        }

        @Override
        public void onInitiatedResult(boolean result) {
        }
    };

    /**
     * Passed to every write through sendData; it only logs the written bytes as hex or the
     * failure.
     */
    private BleCharacterCallback mBleCharacterCallbackForWrite = new BleCharacterCallback() {

        @Override
        public void onSuccess(final BluetoothGattCharacteristic characteristic) {

            BTDeviceManageActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String data = String.valueOf(HexUtil.encodeHex(characteristic.getValue()));
                    BPLog.d(TAG, "Write data success: " + data);
                }
            });

        }

        @Override
        public void onFailure(final BleException exception) {

            BTDeviceManageActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BPLog.d(TAG, "Write data exception: " + exception.toString());
                }
            });
        }

        @Override
        public void onInitiatedResult(boolean result) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_bt_device_manage);
        // Must follow setContentView: it fills the @ViewInject fields from the inflated layout and
        // binds the @OnClick handler, and those fields are null before it runs.
        ViewUtils.inject(this);

        searchAnim = AnimationUtils.loadAnimation(this, R.anim.device_scan_rotate);
        // Shared by the scan icon and the row spinner; the linear interpolator keeps the rotation
        // speed constant.
        searchAnim.setInterpolator(new LinearInterpolator());

        mHandler = new Handler();

        mResultAdapter = new ResultAdapter(this);
        listView_devices.setAdapter(mResultAdapter);
        listView_devices.setOnItemClickListener(this);

        mAppContext = AppContext.getInstance();
        // The user's answer to any permission prompt arrives in onRequestPermissionsResult.
        mAppContext.checkPermissions(this);

        // If the service is already bound it is used at once; otherwise binding is started and
        // mServiceCallback starts the scan once it connects.
        mBluetoothService = mAppContext.getBluetoothService();
        if (mBluetoothService == null) {
            BPLog.d(TAG, "BluetoothService is null, now to bind it");
            mAppContext.bindBluetoothService(mServiceCallback);
        } else {
            mBluetoothService.setScanAndConnectCallback(mScanAndConnectCallback);
            scanDevice();
        }

        mDeviceManage = mAppContext.getDeviceManage();

        // A device connected on an earlier visit is shown as selected at the top, while the list
        // below holds only new scan results.
        mCurrentDevice = mAppContext.getConnectedDevice();

        if (mCurrentDevice != null) {
            layout_none.setVisibility(View.GONE);
            layout_selected.setVisibility(View.VISIBLE);
            img_selected.setVisibility(View.VISIBLE);
            tv_devicename.setText(mCurrentDevice.getDevice().getName());
            tv_deviceaddress.setText(mCurrentDevice.getDevice().getAddress());
        } else {
            layout_selected.setVisibility(View.GONE);
            img_selected.setVisibility(View.GONE);
            layout_none.setVisibility(View.VISIBLE);
        }

        // Set up front so every exit, including the system back key, returns RESULT_OK to the
        // caller.
        setResult(Activity.RESULT_OK, new Intent());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        BPLog.d(TAG, "requestCode: " + requestCode);
        // Only the location request code is handled. An empty grantResults array, as happens when
        // the prompt is cancelled, counts as a denial.
        if (requestCode == MainFragmentActivity.REQUEST_CODE_LOCATION_PERMISSIONS) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                BPLog.d(TAG, "ACCESS_FINE_LOCATION permission granted");
            } else {
                BPLog.d(TAG, "ACCESS_FINE_LOCATION permission not granted");
                MessageBox.show(this, "ACCESS_FINE_LOCATION" + getString(R.string.setting_permission_disable));
            }
        }
    }

    /**
     * With no service it starts binding instead, and mServiceCallback calls this method again once
     * bound. With a service, any running scan is cancelled first so the new one restarts with a
     * full DEVICE_SCAN_TIMEOUT.
     */
    private void scanDevice() {

        BPLog.d(TAG, "scanDevice");

        if (mBluetoothService != null) {
            if (!mBluetoothService.isSupportBle()) {
                MessageBox.show(this, getString(R.string.bt_manage_no_ble));
            } else {
                mBluetoothService.cancelScan();
                mBluetoothService.scanDevice(AppContext.DEVICE_SCAN_TIMEOUT);
            }
        } else {
            mAppContext.bindBluetoothService(mServiceCallback);
        }
    }

    /**
     * Returns false when the service is not bound or the write call reports failure; the outcome
     * of the write itself is reported to mBleCharacterCallbackForWrite.
     */
    private boolean sendData(byte[] data) {
        if (mBluetoothService != null) {
            return mBluetoothService.write(AppContext.UUID_SERVICE,
                    AppContext.UUID_WRITE, data, mBleCharacterCallbackForWrite);
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        BPLog.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps before the service is bound are ignored.
        if (mBluetoothService != null) {
            mCurrentDevice = (ScanResult) mResultAdapter.getItem(position);
            BPLog.d(TAG, "Selected device: " + mCurrentDevice.getDevice().getName() + "("
                    + mCurrentDevice.getDevice().getAddress() + "), connected: " + mCurrentDevice.getConnected()
                    + ", Try connecting...");
            // Keeps the tapped row's spinner so the connection callbacks can show and hide it.
            img_connect = view.findViewById(R.id.img_connect);
            // Scanning stops before the connection attempt, so the list no longer changes while
            // connecting.
            mBluetoothService.cancelScan();
            mBluetoothService.connectDevice(mCurrentDevice);
        }
    }

    @Override
    @OnClick({R.id.img_back, R.id.layout_scan})
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.img_back:
                setResult(Activity.RESULT_OK, new Intent());
                finish();
                break;
            case R.id.layout_scan:
                scanDevice();
                break;

            default:
                break;
        }
    }

    /**
     * Scan results for the list view, held in an ArrayList; callers must call notifyDataSetChanged
     * after each change for the list to redraw.
     */
    private class ResultAdapter extends BaseAdapter {

        private Context context;
        private List<ScanResult> scanResultList;

        ResultAdapter(Context context) {
            this.context = context;
            scanResultList = new ArrayList<>();
        }

        void addResult(ScanResult result) {
            scanResultList.add(result);
        }

        void removeResult(ScanResult result) {
            // Removal uses the stored object, so passing the same instance handed out by getItem
            // finds the entry.
            scanResultList.remove(result);
        }

        void clear() {
            scanResultList.clear();
        }

        @Override
        public int getCount() {
            return scanResultList.size();
        }

        @Override
        public Object getItem(int position) {
            // Position comes from the list view's own click, so it is normally within the current
            // list.
            return position > scanResultList.size() ? null : scanResultList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows reuse the holder kept in their tag instead of looking up child views
            // again; only the name and address are rebound on each call.
            ViewHolder holder;
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = View.inflate(context, R.layout.bt_device_item, null);
                holder = new ViewHolder();
                convertView.setTag(holder);
                holder.tv_device_name = convertView.findViewById(R.id.tv_device_name);
                holder.tv_device_mac = convertView.findViewById(R.id.tv_device_mac);
                holder.img_connect = convertView.findViewById(R.id.img_connect);
            }
            ScanResult result = scanResultList.get(position);
            BluetoothDevice device = result.getDevice();
            String name = device.getName();
            String mac = device.getAddress();
            holder.tv_device_name.setText(name);
            holder.tv_device_mac.setText(mac);
            return convertView;
        }

        /**
         * Caches the row's child views so findViewById runs only when a row is first inflated.
         */
        class ViewHolder {
            TextView tv_device_name;
            TextView tv_device_mac;
            ImageView img_connect;
        }
    }
}
