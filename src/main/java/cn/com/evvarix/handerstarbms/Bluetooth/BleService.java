/*
 * Runs the Bluetooth LE side: a receiver takes scan, connect, disconnect, write and reset
 * commands, and results go back as broadcasts and as messages to bound Messenger clients. A scan
 * collects named devices for 10 s. Connect opens GATT, finds the serial characteristic and turns
 * on notifications, and only then reports CONNECTED and starts reading RSSI. Notified bytes are
 * buffered in mFrame and cut into whole replies by onChunk. mState is shared by all paths and each
 * change is pushed to clients as message 4, while mGatt marks the current link so a replaced
 * link's disconnect changes nothing.
 */
package cn.com.evvarix.handerstarbms.Bluetooth;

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
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import cn.com.evvarix.handerstarbms.Utility.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * The Bluetooth LE link to the BMS. Screens talk to it with broadcasts on "com.handerstarBMS.BLE"
 * and get its answers on "com.handerstarBMS.DATA"; NewMainActivity also binds it with a Messenger.
 */
public class BleService extends Service {

    /**
     * Bound clients get this enum's ordinal in arg1 of message 4, so reordering the constants
     * changes the numbers they receive: UNKNOWN 0, IDLE 1, SCANNING 2, BLUETOOTH_OFF 3, CONNECTED
     * 4.
     */
    public enum State { UNKNOWN, IDLE, SCANNING, BLUETOOTH_OFF, CONNECTED }

    // The BMS's BLE serial service and its notify + write characteristic.
    public static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * The standard Client Characteristic Configuration descriptor; writing to it turns on
     * notifications at the device.
     */
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Milliseconds: a scan stops itself after 10 s, and signal strength is read every 1.5 s while
     * connected.
     */
    private static final long SCAN_PERIOD = 10000;
    private static final long RSSI_PERIOD = 1500;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Messenger mMessenger = new Messenger(new IncomingHandler());
    /**
     * Messengers of bound clients, added on message 1 and dropped when a send to them fails.
     */
    private final ArrayList<Messenger> mClients = new ArrayList<>();
    private final ArrayList<BleDevice> mDevices = new ArrayList<>();
    private State mState = State.UNKNOWN;
    private BluetoothAdapter mAdapter;
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mCharacteristic;
    private String mDeviceName;
    /**
     * Bytes received but not yet part of a whole reply; the array is replaced on each change,
     * never edited in place.
     */
    private byte[] mFrame = new byte[0];

    @Override
    public void onCreate() {
        super.onCreate();
        mAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Not exported, so other apps cannot deliver commands to this receiver.
        registerReceiver(mReceiver, new IntentFilter("com.handerstarBMS.BLE"), Context.RECEIVER_NOT_EXPORTED);
        // A missing adapter counts as Bluetooth off.
        setState(mAdapter == null || !mAdapter.isEnabled() ? State.BLUETOOTH_OFF : State.IDLE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public void onDestroy() {
        // disconnect() only requests the drop; the GATT is closed later in
        // onConnectionStateChange.
        unregisterReceiver(mReceiver);
        stopScan();
        disconnect();
        super.onDestroy();
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getStringExtra("TYPE");
            if ("STARTSCAN".equals(type)) {
                startScan();
            } else if ("CONNECT".equals(type)) {
                connect(intent.getStringExtra("macAddress"));
            } else if ("DISCONNECT".equals(type)) {
                disconnect();
            } else if ("WRITE".equals(type)) {
                write(intent.getStringExtra("DATA"));
            } else if ("RESET_DATA".equals(type)) {
                // Drops any half-received reply so the next notification starts a new frame.
                resetFrame();
            }
        }
    };

    private class IncomingHandler extends Handler {
        IncomingHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // Message 1 registers the sender's replyTo, and a Messenger already in the list is not
            // added twice. Each new client is sent the current state at once, so it need not wait
            // for a change.
            if (msg.what == 1 && msg.replyTo != null && !mClients.contains(msg.replyTo)) {
                mClients.add(msg.replyTo);
                send(msg.replyTo, Message.obtain(null, 4, mState.ordinal(), 0));
            }
        }
    }

    private void send(Messenger client, Message msg) {
        try {
            client.send(msg);
        } catch (RemoteException e) {
            // A failing Messenger means the client is gone, so it stops receiving messages.
            mClients.remove(client);
        }
    }

    private void sendToClients(int what, Bundle data) {
        // Iterates a copy because send() may remove a failing client from mClients during the
        // loop.
        for (Messenger client : new ArrayList<>(mClients)) {
            // Only message 4 carries data in arg1, the state ordinal; the others carry 0 there and
            // any payload in the Bundle.
            Message msg = Message.obtain(null, what, what == 4 ? mState.ordinal() : 0, 0);
            msg.setData(data);
            send(client, msg);
        }
    }

    private void setState(State state) {
        mState = state;
        sendToClients(4, null);
    }

    private void startScan() {
        if (mAdapter == null || !mAdapter.isEnabled()) {
            setState(State.BLUETOOTH_OFF);
            return;
        }
        // A second STARTSCAN restarts the 10 s window instead of letting the earlier timer end the
        // new scan early. The list is emptied so results come only from this scan.
        mHandler.removeCallbacks(mStopScan);
        mDevices.clear();
        setState(State.SCANNING);
        mAdapter.getBluetoothLeScanner().startScan(mScanCallback);
        mHandler.postDelayed(mStopScan, SCAN_PERIOD);
    }

    private final Runnable mStopScan = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    private void stopScan() {
        mHandler.removeCallbacks(mStopScan);
        // Returns when no scan runs, which makes the calls from connect() and onDestroy() harmless
        // when idle.
        if (mState != State.SCANNING) {
            return;
        }
        // With Bluetooth off the adapter has no LE scanner to stop, but the state still goes back
        // to IDLE.
        if (mAdapter.isEnabled()) {
            mAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
        }
        setState(State.IDLE);
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            String name = device.getName();
            // Devices that advertise no name are never listed.
            if (name == null) {
                return;
            }
            // Addresses already seen are skipped, so each device appears once however often it
            // advertises.
            for (BleDevice known : mDevices) {
                if (known.getDeviceAddress().equals(device.getAddress())) {
                    return;
                }
            }
            mDevices.add(new BleDevice(name, device.getAddress()));
            // The names are built in mDevices order, so position i in the name list and in the
            // serialized device list is the same device.
            ArrayList<String> names = new ArrayList<>();
            for (BleDevice known : mDevices) {
                names.add(known.getDeviceName());
            }
            Bundle bundle = new Bundle();
            bundle.putSerializable("KEY_LIST_ALLDEVICES", new ArrayList<>(mDevices));
            Intent intent = dataIntent("DEVICE_LIST");
            intent.putStringArrayListExtra("DEVICE_LIST", names);
            intent.putExtras(bundle);
            sendBroadcast(intent);
            // Bound clients get the same Bundle as message 5.
            sendToClients(5, bundle);
        }
    };

    private void connect(String address) {
        // Order matters: the scan stops, the old link is asked to drop, and bytes from the old
        // link are discarded before the new one can deliver any.
        stopScan();
        disconnect();
        resetFrame();
        BluetoothDevice device = mAdapter.getRemoteDevice(address);
        mDeviceName = device.getName();
        // Clients get message 78 before the connection attempt starts.
        sendToClients(78, null);
        // mGatt is replaced at once, so the old link's later disconnect callback fails the gatt !=
        // mGatt check. autoConnect is false, so this is a direct attempt.
        mGatt = device.connectGatt(this, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    private void disconnect() {
        if (mGatt != null) {
            mGatt.disconnect();
        }
    }

    private void write(String hex) {
        // Before the characteristic is found, after a disconnect, or with no DATA extra, the write
        // is dropped without notice.
        if (mGatt == null || mCharacteristic == null || hex == null) {
            return;
        }
        // Utils.hexToBytes takes two hex digits per byte, so "0103" becomes the bytes 0x01 and
        // 0x03.
        mCharacteristic.setValue(Utils.hexToBytes(hex));
        mGatt.writeCharacteristic(mCharacteristic);
    }

    /**
     * Synchronized together with onChunk, since the command receiver and the GATT callbacks both
     * touch mFrame.
     */
    private synchronized void resetFrame() {
        mFrame = new byte[0];
    }

    // Notified chunks are joined until a whole reply is in: 01 03 N, N bytes and 2 CRC bytes for
    // a read, 8 bytes for the echo of a write. Each whole reply goes out as DID_UPDATE_DATA.
    private synchronized void onChunk(byte[] chunk) {
        byte[] joined = Arrays.copyOf(mFrame, mFrame.length + chunk.length);
        System.arraycopy(chunk, 0, joined, mFrame.length, chunk.length);
        mFrame = joined;
        // A chunk can hold the end of one reply and the start of the next, so the loop emits every
        // whole reply in the buffer and keeps the rest for the next chunk; under 3 bytes it waits.
        while (mFrame.length >= 3) {
            // The count byte is read unsigned. Example: 01 03 4c gives 0x4c = 76 data bytes, so 76
            // + 5 = 81 bytes; any other function byte takes the fixed 8.
            int length = mFrame[1] == 3 ? (mFrame[2] & 0xff) + 5 : 8;
            if (mFrame.length < length) {
                return;
            }
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < length; i++) {
                // Lowercase hex, two digits per byte, CRC included, so an 81-byte reply becomes
                // 162 characters.
                hex.append(String.format("%02x", mFrame[i]));
            }
            Intent intent = dataIntent("DID_UPDATE_DATA");
            intent.putExtra("DATA", hex.toString());
            sendBroadcast(intent);
            mFrame = Arrays.copyOfRange(mFrame, length, mFrame.length);
        }
    }

    private Intent dataIntent(String type) {
        Intent intent = new Intent("com.handerstarBMS.DATA");
        // Setting the package keeps these broadcasts inside this app.
        intent.setPackage(getPackageName());
        intent.putExtra("TYPE", type);
        return intent;
    }

    private void sendConnectStatus(String status) {
        Intent intent = dataIntent("CONNECT_STATUS_CHANGED");
        intent.putExtra("STATUS", status);
        // The name read from the device at connect time; it can be null when the device has none
        // cached.
        intent.putExtra("NAME", mDeviceName);
        sendBroadcast(intent);
    }

    private final Runnable mReadRssi = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself only while a link is up, so the loop ends by itself once the
            // state leaves CONNECTED.
            if (mGatt != null && mState == State.CONNECTED) {
                mGatt.readRemoteRssi();
                mHandler.postDelayed(this, RSSI_PERIOD);
            }
        }
    };

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Connected is not reported yet; the state becomes CONNECTED only after the serial
                // characteristic is set up.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Closed on every drop, including links that connect() has replaced.
                gatt.close();
                if (gatt != mGatt) {
                    return; // a link that connect() replaced
                }
                mGatt = null;
                mCharacteristic = null;
                mHandler.removeCallbacks(mReadRssi);
                // A drop after setup completed is reported as DISCONNECTED and message 72. A link
                // that fell during setup, such as one refused in onServicesDiscovered, gets
                // message 84 instead.
                if (mState == State.CONNECTED) {
                    sendConnectStatus("DISCONNECTED");
                    sendToClients(72, null);
                } else {
                    sendToClients(84, null);
                }
                setState(State.IDLE);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(CHARACTERISTIC_UUID);
            // Without the serial characteristic, or when notification can't be enabled locally,
            // the link is dropped. That ends in the 84 path because the state never became
            // CONNECTED.
            if (characteristic == null || !gatt.setCharacteristicNotification(characteristic, true)) {
                Log.e("ble", "no BMS service on " + gatt.getDevice().getAddress());
                gatt.disconnect();
                return;
            }
            mCharacteristic = characteristic;
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
            // Without the descriptor there is nothing to write, so the link counts as ready at
            // once.
            if (descriptor == null) {
                onConnected();
                return;
            }
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // Readiness waits for onDescriptorWrite.
            gatt.writeDescriptor(descriptor);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Counted as ready whatever the write status.
            onConnected();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onChunk(characteristic.getValue());
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // RSSI goes out on its own action, not on com.handerstarBMS.DATA, as a decimal string.
            Intent intent = new Intent("ACTION_READ_RSSI");
            intent.setPackage(getPackageName());
            intent.putExtra("rssi", String.valueOf(rssi));
            sendBroadcast(intent);
        }
    };

    private void onConnected() {
        // The state is set first, so mReadRssi sees CONNECTED when its first run comes 1.5 s
        // later.
        setState(State.CONNECTED);
        sendConnectStatus("CONNECTED");
        mHandler.postDelayed(mReadRssi, RSSI_PERIOD);
    }
}
