package bms;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.UUID;

/**
 * STAND-IN for the BMS device, which this machine can't have. It is a Modbus register device
 * (slave 1) behind a BLE serial service (0xFFE0, notify + write characteristic 0xFFE1), reached
 * through Robolectric's Bluetooth shadows so that the app's own BleService runs its real
 * android.bluetooth calls. Function 3 reads answer from its registers, function 6 writes store
 * the value (1 written to 0x1001 clears the protection records), always with the Modbus CRC, in
 * notifications of at most 20 bytes. Its defaults describe a 16-cell LiFePO4 pack.
 */
public class BmsStandIn {

    public static final String NAME = "BMS-16S-100Ah";
    public static final String MAC = "C8:47:8C:10:20:30";
    private static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final int[] registers = new int[0x10000];
    private final Handler main = new Handler(Looper.getMainLooper());
    private int rssi = -58;
    private BluetoothGatt gatt;

    public BmsStandIn() {
        for (int i = 0; i < 16; i++) {
            registers[0xD000 + i] = 3300 + i;             // cell voltages, mV
        }
        set(0xD020, 3315, 3300, 16, 1, 15, 5292);         // max, min, their cells, difference, total (10 mV)
        set(0xD026, 650, 652, 655, 648, 660, 651);        // six probes, 400 + 10 x degC
        set(0xD02C, 640, 642, 645);                       // ambient
        registers[0xD030] = 660;                          // highest temperature 26.0
        set(0xD032, 0, 125, 85, 98, 8500);                // charge 0 A, discharge 12.5 A, SOC, SOH, 85.00 Ah left
        set(0xD038, 10000, 120);                          // factory capacity (0.01 Ah), cycles
        set(0xD03D, 0x0005, 0x0000);                      // cells 1 and 3 balancing
        set(0xD103, 0x0102, 0x0003, 0x0400, 0x0001, 0x0000, 0x0200); // protection records
        registers[0xD115] = 0x000F;                       // start-up, pre-charge, charge, discharge MOS on
        registers[0x231C] = 16;                           // series count
    }

    public void set(int register, int... values) {
        for (int i = 0; i < values.length; i++) {
            registers[register + i] = values[i] & 0xFFFF;
        }
    }

    public int get(int register) {
        return registers[register];
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
        if (gatt != null) {
            shadowOf(gatt).setRssi(rssi);
        }
    }

    /** The device goes out of range. */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(MAC);
    }

    /** Turns the adapter on and makes the device visible to scans and ready to be connected. */
    public void install() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setName(NAME);
        byte[] advertisement = {2, 0x01, 0x06, 3, 0x03, (byte) 0xE0, (byte) 0xFF};
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device,
                ScanRecord.parseFromBytes(advertisement), rssi, SystemClock.elapsedRealtimeNanos()));
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    private void accept(BluetoothGatt gatt) {
        this.gatt = gatt;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(c);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(c);
        shadow.setRssi(rssi);
        shadow.setGattCallback(new Tap(shadow.getGattCallback()));
        main.post(() -> shadow.notifyConnection(MAC));
    }

    /** Answers one request frame; null when it is not for this device or its CRC is wrong. */
    public byte[] answer(byte[] request) {
        int[] q = new int[request.length];
        for (int i = 0; i < q.length; i++) {
            q[i] = request[i] & 0xFF;
        }
        if (q.length != 8 || q[0] != 1 || crc(request, 6) != (q[6] | q[7] << 8)) {
            return null;
        }
        int register = q[2] << 8 | q[3];
        int value = q[4] << 8 | q[5];
        if (q[1] == 6) {
            registers[register] = value;
            if (register == 0x1001 && value == 1) {
                Arrays.fill(registers, 0xD103, 0xD109, 0);
            }
            return request.clone();
        }
        if (q[1] != 3) {
            return null;
        }
        byte[] reply = new byte[5 + 2 * value];
        reply[0] = 1;
        reply[1] = 3;
        reply[2] = (byte) (2 * value);
        for (int i = 0; i < value; i++) {
            reply[3 + 2 * i] = (byte) (registers[register + i] >> 8);
            reply[4 + 2 * i] = (byte) registers[register + i];
        }
        int crc = crc(reply, reply.length - 2);
        reply[reply.length - 2] = (byte) crc;
        reply[reply.length - 1] = (byte) (crc >> 8);
        return reply;
    }

    public static int crc(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    /** Sits between the shadow and the app's callback: takes each request, notifies the reply. */
    private class Tap extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Tap(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicWrite(g, c, status);
            byte[] reply = answer(c.getValue().clone());
            for (int from = 0; reply != null && from < reply.length; from += 20) {
                byte[] chunk = Arrays.copyOfRange(reply, from, Math.min(reply.length, from + 20));
                main.post(() -> {
                    c.setValue(chunk);
                    app.onCharacteristicChanged(g, c, chunk);
                });
            }
        }
    }
}
