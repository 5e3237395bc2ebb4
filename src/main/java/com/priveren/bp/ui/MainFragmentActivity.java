/*
 * Drives the main screen of a Bluetooth LE pressure-measuring app. It binds or reuses a
 * BluetoothService, finds and connects the device by its saved MAC or by name, and shows one of
 * three stacked fragments: main, measure or chart. Each outgoing command goes through sendData to
 * the write characteristic. Each reply arrives in one notify callback, which decodes it by
 * mCommandType, the single field that names the last command sent. Commands are Runnables posted
 * on mHandler, often with delays, so sends, replies and follow-up commands all run on the UI
 * thread in the order the handshake, the power and clock queries and the measurement need.
 */
package com.priveren.bp.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.priveren.bp.AppContext;
import com.priveren.bp.R;
import com.priveren.bp.ble.BluetoothService;
import com.priveren.bp.ble.conn.BleCharacterCallback;
import com.priveren.bp.ble.data.ScanResult;
import com.priveren.bp.ble.exception.BleException;
import com.priveren.bp.ble.utils.HexUtil;
import com.priveren.bp.fragment.ChartFragment;
import com.priveren.bp.fragment.MainFragment;
import com.priveren.bp.fragment.MeasureFragment;
import com.priveren.bp.model.BPDU;
import com.priveren.bp.model.CMD;
import com.priveren.bp.model.DeviceInfo;
import com.priveren.bp.model.DeviceManage;
import com.priveren.bp.model.RecordInfo;
import com.priveren.bp.model.RecordManage;
import com.priveren.bp.utils.BPLog;
import com.priveren.bp.utils.Common;
import com.priveren.bp.utils.MessageBox;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class MainFragmentActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Request codes passed to other screens; onActivityResult reacts to the Bluetooth and user
     * codes, and the permission callback checks the location code.
     */
    public final static int REQUEST_CODE_LOCATION_PERMISSIONS = 0x1000;
    public final static int REQUEST_CODE_BT_ACTIVITY = 0x1001;
    public final static int REQUEST_CODE_USER_ACTIVITY = 0x1002;
    public final static int REQUEST_CODE_SETTING_ACTIVITY = 0x1003;

    private final String TAG = this.getClass().getSimpleName();

    private MainFragment mMainFragment;
    private ChartFragment mChartFragment;
    private MeasureFragment mMeasureFragment;
    /**
     * Slots 0, 1 and 2 hold the main, measure and chart fragments; mFragmentIndex is the slot on
     * screen, and the touch, back and reply handlers branch on it.
     */
    public static Fragment[] mFragments;
    private int mFragmentIndex = 0;

    @ViewInject(R.id.layout_background)
    private LinearLayout layout_background;
    @ViewInject(R.id.layout_toggle)
    private LinearLayout layout_toggle;
    @ViewInject(R.id.layout_hidden)
    private LinearLayout layout_hidden;
    @ViewInject(R.id.imgBtn_start)
    private ImageButton imgBtn_start;
    @ViewInject(R.id.imgBtn_stop)
    private ImageButton imgBtn_stop;
    @ViewInject(R.id.imgBtn_save)
    private ImageButton imgBtn_save;
    @ViewInject(R.id.imgBtn_Setting)
    private ImageButton imgBtn_Setting;
    @ViewInject(R.id.imgBtn_User)
    private ImageButton imgBtn_User;
    @ViewInject(R.id.my_iv)
    private ImageView mIv;

    private DeviceManage mDeviceManage;
    private RecordManage mRecordManage;
    private RecordInfo mRecordInfo;
    /**
     * Device being connected or already connected. It is set by the latest scan result and cleared
     * on disconnect, and while it is non-null the power poll keeps re-arming itself.
     */
    private ScanResult mCurrentDevice;
    private BluetoothService mBluetoothService;
    private AppContext mAppContext;
    private Handler mHandler;
    /**
     * Last command sent. The notify callback reads it to choose how to parse each reply, so
     * running any command Runnable changes how the next reply is read. ACK and NAK sends leave it
     * unchanged.
     */
    private CMD.TYPE mCommandType;
    /**
     * Pixel height the hidden panel expands to, computed once in onCreate.
     */
    private int mHiddenViewMeasuredHeight;

    /**
     * Lowered on pause, on the chart screen and before the user or setting screen opens; raised on
     * resume, on return from another screen and on the main and measure screens.
     */
    private boolean mIsShowMessage = true;

    /**
     * On first run this only starts LauncherActivity and finishes, leaving the views, handler and
     * service unset. Otherwise it injects the views, takes the three fragments from the layout and
     * shows the main one. It then either binds the Bluetooth service, with connection continuing
     * in mServiceCallback, or reuses the service AppContext already holds through
     * checkDeviceConnected.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // set screen not off
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        BPLog.d(TAG, "onCreate");

        if (Common.isFirstRunApp(this)) {
            Intent intent = new Intent(this, LauncherActivity.class);
            startActivity(intent);
            finish();
        } else {
            setContentView(R.layout.activity_fragment_main);
            ViewUtils.inject(this);

            mFragments = new Fragment[3];
            // The fragments come from the layout by id rather than being created here, so the
            // casts below depend on the layout declaring these types.
            mFragments[0] = getSupportFragmentManager().findFragmentById(R.id.fragment_main);
            mFragments[1] = getSupportFragmentManager().findFragmentById(R.id.fragment_measure);
            mFragments[2] = getSupportFragmentManager().findFragmentById(R.id.fragment_chart);

            mMainFragment = (MainFragment) mFragments[0];
            mMeasureFragment = (MeasureFragment) mFragments[1];
            mChartFragment = (ChartFragment) mFragments[2];

            // This also shows the start button and hides stop and save, before start is disabled
            // below.
            goToFragment(0);
            final float scale = getResources().getDisplayMetrics().density;
            // Converts 110 dp to pixels, rounding to the nearest pixel: at density 2.0, 110 * 2.0
            // + 0.5 = 220.5, truncated to 220.
            mHiddenViewMeasuredHeight = (int) (110 * scale + 0.5);
            setGestureListener();

            mAppContext = AppContext.getInstance();
            mAppContext.checkPermissions(this);

            mDeviceManage = mAppContext.getDeviceManage();
            mRecordManage = mAppContext.getRecordManage();

            mHandler = new Handler();
            mCommandType = CMD.TYPE.NONE;
            // Start stays disabled until a device finishes the handshake or is found already
            // connected.
            imgBtn_start.setEnabled(false);

            mBluetoothService = mAppContext.getBluetoothService();
            if (mBluetoothService == null) {
                BPLog.d(TAG, "BluetoothService is null, now to bind it");
                mAppContext.bindBluetoothService(mServiceCallback);
            } else {
                checkDeviceConnected(true);
            }
        }
    }

    /**
     * Only the location request is handled. An empty result array, as when the request is
     * cancelled, counts as denied and shows the message.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        BPLog.d(TAG, "requestCode: " + requestCode);

        if (requestCode == REQUEST_CODE_LOCATION_PERMISSIONS) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                BPLog.d(TAG, "ACCESS_FINE_LOCATION permission granted");
            } else {
                BPLog.d(TAG, "ACCESS_FINE_LOCATION permission not granted");
                MessageBox.show(this, "ACCESS_FINE_LOCATION" + getString(R.string.setting_permission_disable));
            }
        }
    }

    /**
     * Any returning screen raises the message flag again. After the Bluetooth screen the
     * connection is only re-checked, with no new scan. After the user screen all three fragments
     * refresh for the current user. The result code is not examined.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        BPLog.d(TAG, "requestCode: " + requestCode + ", resultCode: " + resultCode);
        mIsShowMessage = true;

        if (requestCode == REQUEST_CODE_BT_ACTIVITY) {
            checkDeviceConnected(false);
        } else if (requestCode == REQUEST_CODE_USER_ACTIVITY) {
            mMainFragment.onChangeUser();
            mMeasureFragment.onChangeUser();
            mChartFragment.onChangeUser();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        BPLog.d(TAG, "onResume");
        mIsShowMessage = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        BPLog.d(TAG, "onPause");
        mIsShowMessage = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BPLog.d(TAG, "onDestroy");
        // A closed screen stops its polls and writes, its replies and its scan; the connection
        // stays, and the next main screen takes it up again in checkDeviceConnected.
        if (mHandler != null) {
            // Passing null drops every pending Runnable on this handler, including the
            // self-rearming power poll and any delayed low-battery stop.
            mHandler.removeCallbacksAndMessages(null);
        }
        // Null here when the first-run path in onCreate finished early, or while the service bind
        // is still pending.
        if (mBluetoothService != null) {
            mBluetoothService.stopNotify(AppContext.UUID_SERVICE, AppContext.UUID_NOTIFY);
            mBluetoothService.cancelScan();
        }
    }

    /**
     * Registers this screen's scan and connect callback, then takes the device AppContext reports
     * as connected. Such a device skips the CS_CONN handshake: notify is enabled again and the
     * power query (200 ms) and clock query (1000 ms) are queued directly. With no connected
     * device, tryconnect picks between scanning anew (from onCreate) and doing nothing (after the
     * Bluetooth screen).
     */
    private void checkDeviceConnected(boolean tryconnect) {
        BPLog.d(TAG, "checkDeviceConnected tryconnect: " + tryconnect);
        mBluetoothService.setScanAndConnectCallback(mScanAndConnectCallback);

        mCurrentDevice = mAppContext.getConnectedDevice();
        if (mCurrentDevice != null) {
            BPLog.d(TAG, "The device is already connected");
            imgBtn_start.setEnabled(true);
            imgBtn_start.setBackgroundResource(R.drawable.btn_start_selector);
            mMainFragment.onChangeBTButtonStatus(BTButtonStatus.Connected);

            boolean result = mBluetoothService.notify(AppContext.UUID_SERVICE, AppContext.UUID_NOTIFY,
                mBleCharacterCallbackForNotify);
            BPLog.d(TAG, "Enable notify: " + result);

            if (result) {
                // Spaced apart because mCommandType holds one command at a time; the power reply
                // has to be parsed before the clock query replaces it.
                mHandler.postDelayed(mGetPowerCommandHandler, 200);
                mHandler.postDelayed(mGetDeviceDateTimeHandler, 1000);
            }
        } else if (tryconnect) {
            tryConnectDeviceForLastTime();
        }
    }

    // 尝试连接上次连接的设备,如果没有则扫描设备
    private void tryConnectDeviceForLastTime() {
        // Without BLE support only a message is shown and no scan starts.
        if (!mBluetoothService.isSupportBle()) {
            MessageBox.show(this, this.getString(R.string.bt_manage_no_ble));
        } else {

            DeviceInfo deviceInfo = mDeviceManage.query();
            if (deviceInfo == null) { // 没有上次连接的设备，启动扫描
                BPLog.d(TAG, "Start scan device");
                // Any running scan is cancelled before a new one starts.
                mBluetoothService.cancelScan();
                mBluetoothService.scanAndConnectForName(AppContext.DEVICE_SCAN_KEYWORDS, AppContext.DEVICE_SCAN_TIMEOUT);
            } else { //已有上次连接的设备，连接设备
                BPLog.d(TAG, "Try to connect device for last time: " + deviceInfo.Name + "(" + deviceInfo.Mac + ")");
                mBluetoothService.cancelScan();
                // The saved MAC narrows the search to one device, with the same timeout as the
                // name scan.
                mBluetoothService.scanAndConnectForMAC(deviceInfo.Mac, AppContext.DEVICE_SCAN_TIMEOUT);
            }
        }
    }

    /**
     * Used only when onCreate had to bind the service. On connection it stores the service,
     * registers the scan callback and starts the saved-device or name scan, without the
     * already-connected check done in checkDeviceConnected.
     */
    private AppContext.BluetoothServiceCallback mServiceCallback = new AppContext.BluetoothServiceCallback() {
        @Override
        public void onServiceConnected(BluetoothService bluetoothService) {
            BPLog.d(TAG, "BluetoothService Connected");
            mBluetoothService = bluetoothService;
            mBluetoothService.setScanAndConnectCallback(mScanAndConnectCallback);
            tryConnectDeviceForLastTime();
        }

        @Override
        public void onServiceDisconnected() {
            BPLog.d(TAG, "BluetoothService Disconnected");
        }
    };

    /**
     * Connection events from BluetoothService. The handshake starts only after service discovery.
     * Both disconnect and exception restart a name scan, so after a drop the device is looked for
     * by name, not by the saved MAC.
     */
    private BluetoothService.Callback mScanAndConnectCallback = new BluetoothService.Callback() {
        @Override
        public void onStartScan() {
            BPLog.d(TAG, "onStartScan");
            mMainFragment.onChangeBTButtonStatus(BTButtonStatus.Connecting);
        }

        @Override
        public void onScanning(ScanResult result) {
            BPLog.d(TAG, "onScanning");
            BPLog.d(TAG, "Found device: " + result.getDevice().getName() + "(" + result.getDevice().getAddress() + ")");

            // Keeps the latest match; the handshake later marks this object connected and stores
            // it in AppContext.
            mCurrentDevice = result;
        }

        @Override
        public void onScanComplete() {
            BPLog.d(TAG, "onScanComplete");
        }

        @Override
        public void onConnecting() {
            BPLog.d(TAG, "onConnecting");
        }

        @Override
        public void onConnectSuccess() {
            BPLog.d(TAG, "onConnectSuccess");
        }

        @Override
        public void onDisConnected() {
            BPLog.d(TAG, "onDisConnected");
            // Start is disabled and the stored device cleared before the rescan, so a new main
            // screen calling checkDeviceConnected does not treat the lost device as connected.
            imgBtn_start.setBackgroundResource(R.drawable.btn_start_off);
            imgBtn_start.setEnabled(false);
            mBluetoothService.closeConnect();
            mCurrentDevice = null;
            mAppContext.setConnectedDevice(mCurrentDevice);
            // 尝试重连
            BPLog.d(TAG, "Restart scan and connection device");
            mBluetoothService.cancelScan();
            mBluetoothService.scanAndConnectForName(AppContext.DEVICE_SCAN_KEYWORDS, AppContext.DEVICE_SCAN_TIMEOUT);
        }

        @Override
        public void onServicesDiscovered() {
            BPLog.d(TAG, "onServicesDiscovered");

            // CS_CONN goes out 500 ms later and only if enabling notify succeeded, since the
            // handshake reply arrives through that notify callback.
            boolean result = mBluetoothService.notify(AppContext.UUID_SERVICE, AppContext.UUID_NOTIFY,
                    mBleCharacterCallbackForNotify);
            BPLog.d(TAG, "Enable notify: " + result);

            if (result) {
                mHandler.postDelayed(mSetConnectCommandHandler, 500);
            }
        }

        @Override
        public void onException(BleException exception) {
            // Restarts the name scan without changing the start button or the stored device.
            BPLog.d(TAG, "onException: " + exception.toString());
            // 尝试重连
            BPLog.d(TAG, "Restart scan and connection device");
            mBluetoothService.cancelScan();
            mBluetoothService.scanAndConnectForName(AppContext.DEVICE_SCAN_KEYWORDS, AppContext.DEVICE_SCAN_TIMEOUT);
        }
    };

    /**
     * Handshake command; the DEVICE_CONNECT reply branch posts this Runnable again on a checksum
     * or ACK mismatch.
     */
    private Runnable mSetConnectCommandHandler = new Runnable() {
        @Override
        public void run() {
            mCommandType = CMD.TYPE.DEVICE_CONNECT;
            boolean result = sendData(CMD.CS_CONN);
            BPLog.d(TAG, "Send CS_CONN: " + result);
        }
    };

    /**
     * Polls the battery level and re-arms itself every 60 s while mCurrentDevice is set. Several
     * paths post it, and removeCallbacks before each re-arm collapses the pending copies into one.
     */
    private Runnable mGetPowerCommandHandler = new Runnable() {
        @Override
        public void run() {
            mCommandType = CMD.TYPE.DEVICE_POWER;
            boolean result = sendData(CMD.CG_POWER);
            BPLog.d(TAG, "Send CG_POWER: " + result);
            if (mCurrentDevice != null) {
                mHandler.removeCallbacks(mGetPowerCommandHandler);
                mHandler.postDelayed(mGetPowerCommandHandler, 60 * 1000);
            }
        }
    };

    /**
     * Asks for the device clock; the DEVICE_TIME_GET branch compares it with local time and may
     * post mSetDeviceDateTimeHandler.
     */
    private Runnable mGetDeviceDateTimeHandler = new Runnable() {
        @Override
        public void run() {
            mCommandType = CMD.TYPE.DEVICE_TIME_GET;
            boolean result = sendData(CMD.CG_TIME);
            BPLog.d(TAG, "Send CG_TIME: " + result);
        }
    };

    private Runnable mSetDeviceDateTimeHandler = new Runnable() {
        @Override
        public void run() {
            mCommandType = CMD.TYPE.DEVICE_TIME_SET;
            // CMD.CS_TIME() is called when this Runnable runs, so the frame is built at send time,
            // not when it was posted.
            boolean result = sendData(CMD.CS_TIME());
            BPLog.d(TAG, "Send CS_TIME: " + result);
        }
    };

    private Runnable mSetStartMeasureHandler = new Runnable() {
        @Override
        public void run() {
            // The poll is removed so that its query cannot replace MEASURE_START or
            // MEASURE_STARTING while a measurement runs; the result, error and stop branches
            // restart it.
            mHandler.removeCallbacks(mGetPowerCommandHandler);
            mCommandType = CMD.TYPE.MEASURE_START;
            boolean result = sendData(CMD.CS_START);
            BPLog.d(TAG, "Send CS_START: " + result);
        }
    };

    private Runnable mSetStopMeasureHandler = new Runnable() {
        @Override
        public void run() {
            // Also cancels the poll; the MEASURE_STOP branch restarts it after the ACK and returns
            // to the main screen.
            mHandler.removeCallbacks(mGetPowerCommandHandler);
            mCommandType = CMD.TYPE.MEASURE_STOP;
            boolean result = sendData(CMD.CS_STOP);
            BPLog.d(TAG, "Send CS_STOP: " + result);
        }
    };

    /**
     * Posted with a 3 s delay by low-power progress frames. It sends the same stop as the stop
     * button, so the MEASURE_STOP branch handles the reply.
     */
    private Runnable mBatteryLowHandler = new Runnable() {
        @Override
        public void run() {
            mHandler.removeCallbacks(mBatteryLowHandler);
            mCommandType = CMD.TYPE.MEASURE_STOP;
            boolean result = sendData(CMD.CS_STOP);
            BPLog.d(TAG, "Send CS_STOP: " + result);
        }
    };

    /**
     * NAK and ACK leave mCommandType unchanged, so a frame the device sends again after a NAK is
     * parsed by the same branch as before.
     */
    private Runnable mSetNAKCommandHandler = new Runnable() {
        @Override
        public void run() {
            boolean result = sendData(CMD.CS_NAK);
            BPLog.d(TAG, "Send CS_NAK: " + result);
        }
    };

    private Runnable mSetACKCommandHandler = new Runnable() {
        @Override
        public void run() {
            boolean result = sendData(CMD.CS_ACK);
            BPLog.d(TAG, "Send CS_ACK: " + result);
        }
    };

    /**
     * Returns false while the service is not bound; otherwise it returns what write reports, which
     * callers only log and never retry. Completion goes to mBleCharacterCallbackForWrite.
     */
    private boolean sendData(byte[] data) {
        boolean result = false;
        if (mBluetoothService != null) {
            result = mBluetoothService.write(AppContext.UUID_SERVICE, AppContext.UUID_WRITE, data, mBleCharacterCallbackForWrite);
        }
        return result;
    }

    /**
     * Decodes each notification by mCommandType. Peek(0) reads the reply code in the first byte, a
     * null from verifyCRC counts as a checksum error, and each Minus call takes the next byte in
     * order. Length checks use the raw frame length counted before any CRC handling.
     */
    private BleCharacterCallback mBleCharacterCallbackForNotify = new BleCharacterCallback() {
        @Override
        public void onSuccess(final BluetoothGattCharacteristic characteristic) {
            // The handler state, fragments and buttons are touched only on the UI thread, so the
            // parsing runs there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BPDU pdu = new BPDU();
                    pdu.AddRange(characteristic.getValue());
                    // An empty notification is only logged; no NAK is sent.
                    if (pdu.Count() <= 0) {
                        BPLog.e(TAG, "Response data is null");
                    } else {
                        BPLog.d(TAG, "Response data: " + pdu.ToString());

                        // 通讯握手处理
                        if (mCommandType == CMD.TYPE.DEVICE_CONNECT) {
                            // The checksum-stripped frame must equal CR_ACK exactly; any other
                            // content, or a bad checksum, posts CS_CONN again.
                            BPDU crc_pdu = CMD.verifyCRC(pdu);
                            if (crc_pdu != null) {
                                if (Arrays.equals(CMD.CR_ACK, crc_pdu.ToArray())) {
                                    BPLog.d(TAG, "Device connect success");
                                    imgBtn_start.setEnabled(true);
                                    imgBtn_start.setBackgroundResource(R.drawable.btn_start_selector);
                                    mMainFragment.onChangeBTButtonStatus(BTButtonStatus.Connected);
                                    // On this path mCurrentDevice is the object stored by
                                    // onScanning.
                                    mCurrentDevice.setConnected(true);
                                    mAppContext.setConnectedDevice(mCurrentDevice);

                                    // ACK is posted at once, then power at 200 ms and the clock at
                                    // 1000 ms, the same spacing checkDeviceConnected uses.
                                    mHandler.post(mSetACKCommandHandler);
                                    mHandler.postDelayed(mGetPowerCommandHandler, 200);
                                    mHandler.postDelayed(mGetDeviceDateTimeHandler, 1000);
                                } else { // 校验数据有误，则再发
                                    BPLog.e(TAG, "Device connect data ack error");
                                    mHandler.post(mSetConnectCommandHandler);
                                }
                            } else { // 校验数据有误，则再发
                                BPLog.e(TAG, "Device connect data crc error");
                                mHandler.post(mSetConnectCommandHandler);
                            }
                        }

                        // 电源处理
                        else if (mCommandType == CMD.TYPE.DEVICE_POWER) {
                            int len = pdu.Count();
                            // A frame with any other first byte is skipped here without a NAK.
                            if (pdu.Peek(0) == CMD.CR_POWER) {
                                BPDU crc_pdu = CMD.verifyCRC(pdu);
                                if (crc_pdu != null) {
                                    // The raw frame must hold at least CR_POWER_LEN bytes before
                                    // three bytes are taken from it.
                                    if (len < CMD.CR_POWER_LEN) {
                                        BPLog.e(TAG, "Device power data len error");
                                        mHandler.post(mSetNAKCommandHandler);
                                    } else {
                                        crc_pdu.Minus();    //CR
                                        crc_pdu.Minus();    //数据长度
                                        // & 0xFF turns the signed byte into 0..255, so 0xC8 reads
                                        // as 200 rather than -56.
                                        int power = crc_pdu.Minus() & 0xFF;
                                        BPLog.d(TAG, "Device current power: " + power + "%");
                                        mMainFragment.onChangePowerButtonStatus(power);
                                        mMeasureFragment.onChangePowerButtonStatus(power);
                                    }
                                } else { // 校验数据有误，则再发
                                    BPLog.e(TAG, "Device power data crc error");
                                    mHandler.post(mSetNAKCommandHandler);
                                }
                            }
                        }

                        // 时间处理
                        else if (mCommandType == CMD.TYPE.DEVICE_TIME_GET) {
                            int len = pdu.Count();
                            if (pdu.Peek(0) == CMD.CR_TIME) {
                                BPDU crc_pdu = CMD.verifyCRC(pdu);
                                if (crc_pdu != null) {
                                    if (len < CMD.CR_TIME_LEN) {
                                        BPLog.e(TAG, "Device time data len error");
                                        mHandler.post(mSetNAKCommandHandler);
                                    } else {
                                        crc_pdu.Minus();    //CR
                                        crc_pdu.Minus();    //数据长度
                                        int year = crc_pdu.Minus() & 0xFF;
                                        int month = crc_pdu.Minus() & 0xFF;
                                        int day = crc_pdu.Minus() & 0xFF;
                                        int hour = crc_pdu.Minus() & 0xFF;
                                        int minute = crc_pdu.Minus() & 0xFF;
                                        // The seconds byte is consumed but not compared, so the
                                        // check below works to the minute.
                                        int second = crc_pdu.Minus() & 0xFF;

                                        // The year byte is appended to "20" as a decimal number,
                                        // and month, day, hour and minute are padded to two digits
                                        // to match the yyyy-MM-dd HH:mm local string; a month byte
                                        // of 3 becomes "03".
                                        String device_datetime = "20" + year + "-"
                                                + String.format("%02d", month) + "-"
                                                + String.format("%02d", day) + " "
                                                + String.format("%02d", hour) + ":"
                                                + String.format("%02d", minute);

                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                                        String local_datetime = sdf.format(new Date());

                                        BPLog.d(TAG, "Device date time: " + device_datetime + ", Local date time: " + local_datetime);

                                        // Any difference in the two strings, even one minute,
                                        // sends CS_TIME.
                                        if (!device_datetime.equals(local_datetime)) {
                                            BPLog.d(TAG, "Time is not the same, will be set device time");
                                            mHandler.post(mSetDeviceDateTimeHandler);
                                        } else {
                                            BPLog.d(TAG, "Time is the same, no need set device time");
                                        }
                                    }
                                } else { // 校验数据有误
                                    BPLog.e(TAG, "Device time data crc error");
                                    mHandler.post(mSetNAKCommandHandler);
                                }
                            }
                        }

                        // 设置时间返回处理
                        else if (mCommandType == CMD.TYPE.DEVICE_TIME_SET) {
                            BPDU crc_pdu = CMD.verifyCRC(pdu);
                            if (crc_pdu != null) {
                                // A non-ACK reply to CS_TIME gets a NAK, not another CS_TIME.
                                if (Arrays.equals(CMD.CR_ACK, crc_pdu.ToArray())) {
                                    BPLog.d(TAG, "Set device datetime success");
                                } else { // 校验数据有误，则再发
                                    BPLog.e(TAG, "Set device datetime ack error");
                                    mHandler.post(mSetNAKCommandHandler);
                                }
                            } else { // 校验数据有误
                                BPLog.e(TAG, "Set device datetime crc error");
                                mHandler.post(mSetNAKCommandHandler);
                            }
                        }

                        // 开始测量处理
                        else if (mCommandType == CMD.TYPE.MEASURE_START) {
                            BPDU crc_pdu = CMD.verifyCRC(pdu);
                            if (crc_pdu != null) {
                                if (Arrays.equals(CMD.CR_ACK, crc_pdu.ToArray())) {
                                    BPLog.d(TAG, "Measure start success");
                                    // mCommandType stays MEASURE_STARTING until a stop command, or
                                    // the power poll queued after a result or error, replaces it;
                                    // until then progress, result and error frames all go through
                                    // the next branch.
                                    mCommandType = CMD.TYPE.MEASURE_STARTING;
                                    goToFragment(1);
                                } else { // 校验数据有误，则再发
                                    BPLog.e(TAG, "Measure start data ack error");
                                    mHandler.post(mSetStartMeasureHandler);
                                }
                            } else { // 校验数据有误
                                BPLog.e(TAG, "Measure start data crc error");
                                mHandler.post(mSetStartMeasureHandler);
                            }
                        }

                        // 测量过程中
                        else if (mCommandType == CMD.TYPE.MEASURE_STARTING) {
                            int len = pdu.Count();
                            byte CR = pdu.Peek(0);

                            // 测量过程中数据返回
                            if (CR == CMD.CR_MEASURE) {
                                // Progress frames are read straight from pdu without a checksum
                                // check, and a short frame is only logged, with no NAK.
                                if (len < CMD.CR_MEASURE_LEN) {
                                    BPLog.e(TAG, "Measuring, pressure data len error");
                                } else {
                                    pdu.Minus();    //CR
                                    pdu.Minus();    //数据长度
                                    int pressure_1 = pdu.Minus() & 0xFF;
                                    int pressure_2 = pdu.Minus() & 0xFF;
                                    // Example: bytes 0x2C and 0x85 give ((0x85 & 0x80) << 1) |
                                    // 0x2C = 0x100 | 44 = 300, and power 0x85 & 0x7F = 5.
                                    int pressure = ((pressure_2 & 0x80) << 1) | pressure_1; // 高字节最高位为压力第9位，其余7位为电量
                                    int power = pressure_2 & 0x7F;

                                    BPLog.d(TAG, "Measuring, Power: " + power + ", Pressure: " + pressure);
                                    mMeasureFragment.onChangePowerButtonStatus(power);
                                    mMeasureFragment.onChangePressureValue(pressure);
                                    // A power of 10 or less schedules the stop in 3 s, and a later
                                    // frame above 10 removes it. Frames at 8 then 12 cancel the
                                    // stop; frames that stay at 8 let it fire and end the
                                    // measurement.
                                    if (power > 10) {
                                        mHandler.removeCallbacks(mBatteryLowHandler);
                                    } else {
                                        mHandler.postDelayed(mBatteryLowHandler, 3 * 1000);
                                    }
                                }
                            }

                            // 测量结束
                            else if (CR == CMD.CR_MEASURE_DONE) {
                                BPDU crc_pdu = CMD.verifyCRC(pdu);
                                if (crc_pdu != null) {
                                    // The result frame is CMD.CR_MEASURE_DONE_LEN raw bytes;
                                    // the first four payload bytes after the CR and length bytes
                                    // are read.
                                    if (len < CMD.CR_MEASURE_DONE_LEN) {
                                        BPLog.e(TAG, "Measure done, data len error");
                                        mHandler.post(mSetNAKCommandHandler);
                                    } else {
                                        crc_pdu.Minus();    //CR
                                        crc_pdu.Minus();    //数据长度
                                        int sys = crc_pdu.Minus() & 0xFF;
                                        int dia = crc_pdu.Minus() & 0xFF;
                                        int pulse = crc_pdu.Minus() & 0xFF;
                                        int ihb = crc_pdu.Minus() & 0xFF;

                                        BPLog.d(TAG, "Measure done, Sys: " + sys + ", Dia: " + dia + ", Pulse: " + pulse + ", Ihb: " + ihb);

                                        // Plausibility check: sys at least 40, dia at least 20,
                                        // and sys - dia from 11 to 153. Example: 120 and 80 differ
                                        // by 40 and are accepted; 120 and 115 differ by 5, so a
                                        // NAK is sent and no record is made.
                                        if ((sys >= 40 && dia >= 20) &&
                                                (sys - dia <= 153 && sys - dia >= 11)) {

                                            mRecordInfo = new RecordInfo();
                                            mRecordInfo.Sys = sys;
                                            mRecordInfo.Dia = dia;
                                            mRecordInfo.Pulse = pulse;
                                            mRecordInfo.Ihb = ihb;

                                            // When the poll runs it sets mCommandType to
                                            // DEVICE_POWER, so frames after the result are parsed
                                            // by the power branch until save or stop sends
                                            // CS_STOP.
                                            mHandler.postDelayed(mGetPowerCommandHandler, 200);
                                            mMeasureFragment.onShowMeasureResult(mRecordInfo);
                                            // Start and stop are hidden and save appears; saving
                                            // sends CS_STOP and stores mRecordInfo.
                                            imgBtn_start.setVisibility(View.GONE);
                                            imgBtn_stop.setVisibility(View.GONE);
                                            imgBtn_save.setVisibility(View.VISIBLE);
                                        } else {
                                            BPLog.e(TAG, "Measure data error, reread");
                                            mHandler.post(mSetNAKCommandHandler);
                                        }
                                    }
                                } else { // 校验数据有误
                                    BPLog.e(TAG, "Measure done, data crc error");
                                    mHandler.post(mSetNAKCommandHandler);
                                }
                            }

                            // 测量错误
                            else if (CR == CMD.CR_ERROR) {
                                BPDU crc_pdu = CMD.verifyCRC(pdu);
                                if (crc_pdu != null) {
                                    if (len < CMD.CR_ERROR_LEN) {
                                        BPLog.e(TAG, "Measure exception, data len error");
                                        mHandler.post(mSetNAKCommandHandler);
                                    } else {
                                        crc_pdu.Minus();    //CR
                                        crc_pdu.Minus();    //数据长度
                                        int code = crc_pdu.Minus() & 0xFF;

                                        BPLog.d(TAG, "Measure exception code: " + code);
                                        mHandler.postDelayed(mGetPowerCommandHandler, 200);
                                        // The error code goes unchanged to the measure fragment
                                        // for display; the measure screen stays shown.
                                        mMeasureFragment.onShowErrorMessage(code);
                                    }
                                } else { // 校验数据有误
                                    BPLog.e(TAG, "Measure exception, data crc error");
                                    mHandler.post(mSetNAKCommandHandler);
                                }
                            }
                        }

                        // 测量停止处理
                        else if (mCommandType == CMD.TYPE.MEASURE_STOP) {
                            // Reached after the stop button, save, back on the measure screen and
                            // the low-battery timer; a mismatch posts CS_STOP again.
                            BPDU crc_pdu = CMD.verifyCRC(pdu);
                            if (crc_pdu != null) {
                                if (Arrays.equals(CMD.CR_ACK, crc_pdu.ToArray())) {
                                    BPLog.d(TAG, "Measure stop success");
                                    mHandler.postDelayed(mGetPowerCommandHandler, 200);
                                    goToFragment(0);
                                } else { // 校验数据有误，则再发
                                    BPLog.e(TAG, "Measure stop data ack error");
                                    mHandler.post(mSetStopMeasureHandler);
                                }
                            } else { // 校验数据有误
                                BPLog.e(TAG, "Measure stop data crc error");
                                mHandler.post(mSetStopMeasureHandler);
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void onFailure(final BleException exception) {
            runOnUiThread(new Runnable() {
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
     * Write completions are only logged; a failure is not retried and does not change
     * mCommandType.
     */
    private BleCharacterCallback mBleCharacterCallbackForWrite = new BleCharacterCallback() {
        @Override
        public void onSuccess(final BluetoothGattCharacteristic characteristic) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String data = String.valueOf(HexUtil.encodeHex(characteristic.getValue()));
                    BPLog.d(TAG, "Write data success: " + data);
                }
            });
        }

        @Override
        public void onFailure(final BleException exception) {
            runOnUiThread(new Runnable() {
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

    /**
     * 抬起手指时展开或收起layout_hidden, 测量界面中不响应.
     */
    private void setGestureListener() {
        // Acts on the finger lift only and does nothing on the measure screen; returning false
        // leaves the event unconsumed.
        layout_toggle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mFragmentIndex != 1) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_UP:
                            BPLog.d("OnTouchListener", "layout_toggle ACTION_UP: ");
                            onIvClick(layout_toggle);
                            break;
                        default:
                            break;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Branches on the panel's visibility: a GONE panel expands and, if the chart is showing, the
     * main screen returns when it ends; a visible panel collapses and the chart is shown. The icon
     * rotates 180 degrees in 200 ms alongside.
     */
    public void onIvClick(View v) {
        if (layout_hidden.getVisibility() == View.GONE) { //如果界面被隐藏，点击后展开
            animateOpen(layout_hidden);
            animationIvClose();
        } else {
            animateClose(layout_hidden);
            animationIvOpen();
        }
    }

    /**
     * 设置layout_hidden展开时候的动画.
     */
    private void animateOpen(final View view) {
        // Height grows from 0 to the precomputed pixel height; the view becomes VISIBLE only when
        // the animation ends.
        ValueAnimator animator = createDropAnimator(view, 0,
                mHiddenViewMeasuredHeight);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.VISIBLE);
                if (mFragmentIndex == 2) {
                    goToFragment(0);
                }
            }
        });
        animator.start();
    }

    /**
     * 展开图标旋转180度动画.
     */
    private void animationIvOpen() {
        final ObjectAnimator anim = ObjectAnimator
                .ofFloat(mIv, "rotation", 0, 180);
        anim.setDuration(200);
        anim.start();
    }

    /**
     * 闭合图标旋转180度动画.
     */
    private void animationIvClose() {
        final ObjectAnimator anim = ObjectAnimator
                .ofFloat(mIv, "rotation", 180, 0);
        anim.setDuration(200);
        anim.start();
    }

    /**
     * 设置layout_hidden关闭时候的动画.
     */
    private void animateClose(final View view) {
        // Starts from the view's current height, so the collapse begins at whatever size the panel
        // has.
        ValueAnimator animator = createDropAnimator(view, view.getHeight(), 0);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
                // Collapsing the panel is what opens the chart screen; goToFragment(2) also sets
                // the panel GONE.
                goToFragment(2);
            }
        });
        animator.start();
    }

    /**
     * 创建动画效果.
     */
    private ValueAnimator createDropAnimator(final View v, int start, int end) {
        // Uses ValueAnimator's default duration. Each frame writes the value into the view's
        // layout height and sets the params again so that the layout is redone.
        ValueAnimator animator = ValueAnimator.ofInt(start, end);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                layoutParams.height = value;
                v.setLayoutParams(layoutParams);
            }
        });
        return animator;
    }

    @Override
    public void onBackPressed() {
        // Back moves down one level. On the measure screen it sends CS_STOP and returns to main;
        // on the chart it returns to main and reopens the panel if it is collapsed; only the main
        // screen finishes.
        if (mFragmentIndex == 0) {
            finish();
        } else if (mFragmentIndex == 1) {
            mHandler.post(mSetStopMeasureHandler);
            goToFragment(0);
        } else if (mFragmentIndex == 2) {
            goToFragment(0);
            if (layout_hidden.getVisibility() == View.GONE) {
                animationIvClose();
                animateOpen(layout_hidden);
            }
        }
    }

    private void goToFragment(int index) {
        mFragmentIndex = index;
        BPLog.d(TAG, "mFragmentIndex: " + mFragmentIndex);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // All three fragments are hidden and the target shown in one transaction, so exactly one
        // is visible. A device answer may switch screens while the app is in the background,
        // after its state was saved; shown and hidden fragments need no saved state.
        transaction.hide(mFragments[0]).hide(mFragments[1]).hide(mFragments[2]).show(mFragments[index]).commitAllowingStateLoss();

        // Index 2 leaves the button visibilities as they were, collapses the panel and background
        // and puts the chart into display mode. An index outside 0 to 2 throws at the array access
        // above.
        if (mFragmentIndex == 0) {
            mIsShowMessage = true;
            imgBtn_User.setVisibility(View.VISIBLE);
            imgBtn_Setting.setVisibility(View.VISIBLE);
            imgBtn_start.setVisibility(View.VISIBLE);
            imgBtn_stop.setVisibility(View.GONE);
            imgBtn_save.setVisibility(View.GONE);
            mIv.setVisibility(View.VISIBLE);
            layout_background.setVisibility(View.VISIBLE);
        } else if (mFragmentIndex == 1) {
            mIsShowMessage = true;
            imgBtn_User.setVisibility(View.INVISIBLE);
            imgBtn_Setting.setVisibility(View.INVISIBLE);
            imgBtn_start.setVisibility(View.GONE);
            imgBtn_stop.setVisibility(View.VISIBLE);
            imgBtn_save.setVisibility(View.GONE);
            mIv.setVisibility(View.INVISIBLE);
            layout_background.setVisibility(View.VISIBLE);
        } else if (mFragmentIndex == 2) {
            mIsShowMessage = false;
            layout_hidden.setVisibility(View.GONE);
            mIv.setVisibility(View.VISIBLE);
            mChartFragment.onChangeDisplayMode(true);
            layout_background.setVisibility(View.GONE);
        }
    }

    /**
     * With no current user, start opens the profile screen under the user request code, so the
     * fragments refresh on return. Otherwise the buttons post their commands on mHandler rather
     * than sending inline.
     */
    @Override
    @OnClick({R.id.imgBtn_start, R.id.imgBtn_stop, R.id.imgBtn_save, R.id.imgBtn_User, R.id.imgBtn_Setting})
    public void onClick(View v) {
        Intent intent;

        switch (v.getId()) {
            case R.id.imgBtn_start:
                if (mAppContext.getCurrentUser() == null) {
                    intent = new Intent(this, ProfileActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_USER_ACTIVITY);
                } else {
                    mHandler.post(mSetStartMeasureHandler);
                }
                break;

            case R.id.imgBtn_stop:
                mHandler.post(mSetStopMeasureHandler);
                break;

            case R.id.imgBtn_save:
                // CS_STOP is only posted, so it goes out after this click returns, while the
                // record is stored and the screen switched before the device answers.
                mHandler.post(mSetStopMeasureHandler);
                if (mRecordInfo != null) {
                    mRecordManage.AddRecord(mAppContext.getCurrentUser().Index, mRecordInfo);
                }
                goToFragment(0);
                break;

            case R.id.imgBtn_User:
                // The flag is lowered before leaving, and onActivityResult raises it again.
                mIsShowMessage = false;
                intent = new Intent(this, UserManageActivity.class);
                startActivityForResult(intent, REQUEST_CODE_USER_ACTIVITY);
                break;

            case R.id.imgBtn_Setting:
                mIsShowMessage = false;
                intent = new Intent(this, SettingActivity.class);
                startActivityForResult(intent, REQUEST_CODE_SETTING_ACTIVITY);
                break;

            default:
                break;
        }
    }

    /**
     * States passed to MainFragment.onChangeBTButtonStatus: Connecting when a scan starts, and
     * Connected after the handshake or when a connected device is found.
     */
    public enum BTButtonStatus {
        Connecting,
        Connected,
        Disconnected,
    }
}
