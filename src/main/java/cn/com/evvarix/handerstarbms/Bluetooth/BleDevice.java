/*
 * Holds the name and address of one scanned device; being Serializable lets lists of them travel
 * in a Bundle, as BleService does with its scan results.
 */
package cn.com.evvarix.handerstarbms.Bluetooth;

import java.io.Serializable;

public class BleDevice implements Serializable {

    private final String deviceName;
    private final String deviceAddress;

    public BleDevice(String deviceName, String deviceAddress) {
        this.deviceName = deviceName;
        this.deviceAddress = deviceAddress;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }
}
