package com.obvetor.triomfsmartsafe.Bluetooth;

/**
 * Listener for Bluetooth link events; oldFormat is a boxed Boolean, so it may be null.
 */
public interface TRIOMFBluetoothCallback {
    void onDeviceConnected();

    void onDeviceDisconnected();

    void onCharacteristicWrite(String uuid, String message);

    void onCharacteristicRead(String service, String charact, String value);

    void onDeviceNameUpdated(String name);

    void auditReceived(String auditData, Boolean oldFormat);

    void safeStateChanged(int state);

    void batteryValueReceived(int value);
}
