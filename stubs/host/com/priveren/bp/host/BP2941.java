/*
 * Stand-in for the BP2941 blood-pressure monitor, a device that is not rebuilt here: a BLE
 * peripheral on Robolectric's Bluetooth shadows, advertising as BP2941 with service fff0 (fff1
 * notify, fff2 write), that answers the frames of model/CMD.java as the monitor does. A frame is a
 * leading byte, the payload length, the payload and the sum of the bytes before it. Answers are
 * computed from what it is sent and from the fields below, and arrive after a short radio delay
 * on the main looper.
 */
package com.priveren.bp.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class BP2941 implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    public static final String NAME = "BP2941";
    static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Radio delay of an answer, and time between two pressure frames, in ms.
     */
    public static final long ANSWER_DELAY = 50;
    public static final long PRESSURE_INTERVAL = 200;

    public final BluetoothDevice device;
    /**
     * Battery level in percent, sent on CG_POWER and in every pressure frame.
     */
    public int battery = 80;
    /**
     * How far the monitor's clock is ahead of the phone's, in ms.
     */
    public long clockOffset = 0;
    /**
     * The next measurement's result; an error other than 0 ends it with that error code instead.
     */
    public int sys = 128, dia = 84, pulse = 70, ihb = 0, error = 0;
    /**
     * Every frame written to fff2, in order.
     */
    public final List<byte[]> received = new ArrayList<>();
    /**
     * How many of the next frames go out with a wrong sum, as after a radio fault.
     */
    public int corruptNext = 0;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private boolean notifying;
    private byte[] last;
    private int resends;
    private boolean measuring;
    private int pressure;
    private boolean deflating;

    public BP2941(String mac) {
        device = ShadowBluetoothDevice.newInstance(mac);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(NAME);
        shadow.setGattConnectionInterceptor(this);
    }

    /**
     * Puts the monitor in range: every scan from now on finds it.
     */
    public void advertise(BluetoothAdapter adapter) {
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
    }

    public boolean isMeasuring() {
        return measuring;
    }

    @Override
    public void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        notifying = false;
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        app = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notifyCharacteristic = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifyCharacteristic);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notifyCharacteristic);
        // The monitor sits between the GATT and the app's callback, so it hears what is written.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                app.onCharacteristicWrite(g, characteristic, status);
                receive(characteristic.getValue().clone());
            }
        });
        handler.postDelayed(() -> shadow.notifyConnection(device.getAddress()), ANSWER_DELAY);
    }

    /**
     * The monitor drops the link, as when it is switched off.
     */
    public void powerOff() {
        measuring = false;
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        shadow.notifyDisconnection(device.getAddress());
    }

    /**
     * The frame of this leading byte and payload, with its length and sum.
     */
    public static byte[] frame(int lead, int... payload) {
        byte[] frame = new byte[payload.length + 3];
        frame[0] = (byte) lead;
        frame[1] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) {
            frame[i + 2] = (byte) payload[i];
        }
        frame[frame.length - 1] = (byte) sum(frame, frame.length - 1);
        return frame;
    }

    private static int sum(byte[] data, int count) {
        int sum = 0;
        for (int i = 0; i < count; i++) {
            sum += data[i] & 0xFF;
        }
        return sum & 0xFF;
    }

    private void receive(byte[] data) {
        received.add(data);
        if (data.length < 4 || (data[1] & 0xFF) != data.length - 3 || sum(data, data.length - 1) != (data[data.length - 1] & 0xFF)) {
            send(frame(0x00, 0x00));
            return;
        }
        int lead = data[0] & 0xFF;
        int command = data[2] & 0xFF;
        if (lead == 0x02) {
            // The app's ACK or NAK of the last frame; a NAK asks for it again, three times at most.
            if (command == 0x00 && last != null && resends++ < 3) {
                send(last);
            } else if (command == 0x01) {
                resends = 0;
            }
        } else if (lead == 0x03 && command == 0x03) {
            send(frame(0x00, 0x01));
        } else if (lead == 0x00 && command == 0x03 && data[3] == 0x40) {
            send(frame(0x00, 0x01));
            startMeasuring();
        } else if (lead == 0x00 && command == 0x03 && data[3] == 0x44) {
            measuring = false;
            send(frame(0x00, 0x01));
        } else if (lead == 0x00 && command == 0x04 && data.length == 10) {
            Calendar set = Calendar.getInstance();
            set.set(2000 + data[3], data[4] - 1, data[5], data[6], data[7], data[8]);
            clockOffset = set.getTimeInMillis() - Calendar.getInstance().getTimeInMillis();
            send(frame(0x00, 0x01));
        } else if (lead == 0x01 && command == 0x02) {
            send(frame(0x05, battery));
        } else if (lead == 0x01 && command == 0x03) {
            Calendar now = Calendar.getInstance();
            now.add(Calendar.MILLISECOND, (int) clockOffset);
            send(frame(0x08, now.get(Calendar.YEAR) - 2000, now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
                    now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND)));
        } else {
            send(frame(0x00, 0x00));
        }
    }

    /**
     * Inflates the cuff 10 mmHg a frame to 30 above the systolic pressure, then lets it down 5
     * a frame to 10 below the diastolic one, and sends the result; with an error set it stops at
     * the top and sends the error.
     */
    private void startMeasuring() {
        measuring = true;
        pressure = 0;
        deflating = false;
        handler.postDelayed(this::measureStep, PRESSURE_INTERVAL);
    }

    private void measureStep() {
        if (!measuring) {
            return;
        }
        if (!deflating && pressure >= sys + 30) {
            deflating = true;
            if (error != 0) {
                measuring = false;
                send(frame(0x02, error));
                return;
            }
        }
        if (deflating && pressure <= dia - 10) {
            measuring = false;
            send(frame(0x04, sys, dia, pulse, ihb, 0, 0));
            return;
        }
        pressure += deflating ? -5 : 10;
        // The top bit of the second byte is bit 8 of the pressure, its low seven bits the battery.
        send(frame(0x03, pressure & 0xFF, ((pressure >> 8) & 0x01) << 7 | (battery & 0x7F), 0));
        handler.postDelayed(this::measureStep, PRESSURE_INTERVAL);
    }

    private void send(byte[] frame) {
        last = frame;
        byte[] out = frame.clone();
        if (corruptNext > 0) {
            corruptNext--;
            out[out.length - 1]++;
        }
        handler.postDelayed(() -> {
            ShadowBluetoothGatt shadow = Shadow.extract(gatt);
            if (notifying && shadow.isConnected()) {
                notifyCharacteristic.setValue(out);
                app.onCharacteristicChanged(gatt, notifyCharacteristic, out);
            }
        }, ANSWER_DELAY);
    }
}
