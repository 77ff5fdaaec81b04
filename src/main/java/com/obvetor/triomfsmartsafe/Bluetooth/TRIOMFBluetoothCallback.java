package com.obvetor.triomfsmartsafe.Bluetooth;

/**
 * Listener for Bluetooth link events. error is null on success; newFw is true for the new firmware's
 * audit format and is never null.
 */
public interface TRIOMFBluetoothCallback {
    void onDeviceConnected();

    void onDeviceDisconnected();

    void onCharacteristicWrite(String error, String uuid);

    void onCharacteristicRead(String error, String uuid, String value);

    void onDeviceNameUpdated(String name);

    void auditReceived(String auditData, Boolean newFw);

    void safeStateChanged(int state);

    void batteryValueReceived(int value);
}
