/*
 * Keeps one Bluetooth LE link to the safe and runs every characteristic read, write and
 * notification switch through a FIFO queue, because Android allows only one GATT operation to be
 * outstanding at a time. Each public command wraps a UUID and a hex string in a Runnable. enqueue
 * starts it when nothing is in flight, and the matching GATT callback calls next() to release the
 * following one; failed() does the same when an operation cannot start. Answers reach the
 * registered callback keyed by upper-case UUID, with hex payloads, while state, device name and
 * battery values are also decoded here. Once connected, the services are discovered, then state
 * notifications are switched on and the state is read.
 */
package com.obvetor.triomfsmartsafe.Bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.obvetor.triomfsmartsafe.R;

import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.UUID;

/**
 * The app's Bluetooth LE client for the safe: one link, one GATT operation at a time, and every
 * answer handed to the screen that registered last. Commands and values travel as hex strings;
 * characteristic UUIDs are upper case, as the screens match them.
 */
public class TRIOMFBluetoothManager {

    /**
     * Prefix of the battery and audit requests, which append the padded phone ID; lockUnlockSafe
     * and registerNewConnection take the level from the caller instead.
     */
    public static final String USER_LEVEL_1 = "01";

    /**
     * Kept upper case because incoming UUIDs are upper-cased before equals compares them with
     * these constants; a lower-case constant would never match.
     */
    public static final String STATE_CHARACTERISTIC_UUID = "0000FFF1-0000-1000-8000-00805F9B34FB";
    public static final String OPEN_MASTER_CHARACTERISTIC_UUID = "0000FFF3-0000-1000-8000-00805F9B34FB";
    public static final String UNLOCK_MASTER_CODE_CHARACTERISTIC_UUID = "0000FFF6-0000-1000-8000-00805F9B34FB";
    public static final String NEW_MASTER_CODE_CHARACTERISTIC_UUID = "0000FFF7-0000-1000-8000-00805F9B34FB";
    public static final String AUDIT_REQ_CHARACTERISTIC_UUID = "0000FFF8-0000-1000-8000-00805F9B34FB";

    private static final String LOCK_CHARACTERISTIC_UUID = "0000FFF2-0000-1000-8000-00805F9B34FB";
    private static final String REGISTER_CHARACTERISTIC_UUID = "0000FFF4-0000-1000-8000-00805F9B34FB";
    private static final String BATTERY_CHARACTERISTIC_UUID = "0000FFF5-0000-1000-8000-00805F9B34FB";
    private static final String AUDIT_CHARACTERISTIC_UUID = "0000FFF9-0000-1000-8000-00805F9B34FB";
    private static final String DEVICE_NAME_CHARACTERISTIC_UUID = "00002A00-0000-1000-8000-00805F9B34FB";
    /**
     * The standard client configuration descriptor, which setNotification writes to switch a
     * characteristic's notifications on or off at the safe.
     */
    private static final UUID NOTIFICATION_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    private static TRIOMFBluetoothManager instance;

    private final Context context;
    /**
     * Replaced by getInstance and cleared by removeCallback; every use copies it into a local
     * first, so a removal between the null check and the call cannot throw.
     */
    private TRIOMFBluetoothCallback callback;
    /**
     * Null while no link is up, and next() then drops queued operations; the GATT callbacks
     * compare it with their argument to ignore events of a link already replaced.
     */
    private BluetoothGatt gatt;
    private final LinkedList<Runnable> operations = new LinkedList<Runnable>();
    /**
     * True from the moment an operation starts until its callback, or failed(), calls next();
     * while it is true, enqueue only appends.
     */
    private boolean busy = false;

    // 0 closed, 1 opened, 2 error; error until the safe tells its state
    private int state = 2;
    private boolean loggedIn = false;
    // Format of the audit transfer in progress: the new firmware opens it with a 2-byte header
    // "00" + count, the old one with its first record. Null until the first part arrives.
    private Boolean auditNewFw;

    private TRIOMFBluetoothManager(Context context) {
        this.context = context;
    }

    /**
     * The one manager of the app. A non-null callback replaces the one that hears the safe; with
     * null, the current one keeps hearing it.
     */
    public static synchronized TRIOMFBluetoothManager getInstance(Context context, TRIOMFBluetoothCallback callback) {
        if (instance == null) {
            // Keeps the application context, so the singleton does not hold on to the activity
            // that first asked for it.
            instance = new TRIOMFBluetoothManager(context.getApplicationContext());
        }
        if (callback != null) {
            instance.callback = callback;
        }
        return instance;
    }

    public void removeCallback() {
        callback = null;
    }

    public synchronized void connectDevice(BluetoothDevice device) {
        // Tearing the previous link down first empties the queue and makes callbacks of the old
        // link fail the g != gatt checks.
        disconnectDevice();
        gatt = device.connectGatt(context, false, gattCallback);
    }

    /**
     * Drops the link on purpose: the screens are not told, as they asked for it.
     */
    public synchronized void disconnectDevice() {
        BluetoothGatt old = gatt;
        // The field is cleared and the queue emptied before closing, so a late callback that calls
        // next() finds no link and nothing to run.
        gatt = null;
        operations.clear();
        busy = false;
        if (old != null) {
            old.disconnect();
            old.close();
        }
    }

    public int getState() {
        return state;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLoginModeOn() {
        loggedIn = true;
    }

    public void setLoginModeOff() {
        loggedIn = false;
    }

    public void lockUnlockSafe(String level, String id) {
        // Both parts are hex: USER_LEVEL_1 plus a 32-digit ID makes 34 digits, which become 17
        // bytes.
        write(LOCK_CHARACTERISTIC_UUID, level + id);
    }

    public void openMasterCode(String command) {
        write(OPEN_MASTER_CHARACTERISTIC_UUID, command);
    }

    public void registerNewConnection(String level, String id) {
        write(REGISTER_CHARACTERISTIC_UUID, level + id);
    }

    public void readDeviceName() {
        read(DEVICE_NAME_CHARACTERISTIC_UUID);
    }

    /**
     * Asks the safe for its battery level; the level is read back once the request is written.
     */
    public void writeBatteryRequest(Context ctx) {
        write(BATTERY_CHARACTERISTIC_UUID, USER_LEVEL_1 + phoneId(ctx));
    }

    /**
     * Asks the safe for its audit log, which comes back part by part as notifications.
     */
    public void requestAudit(Context ctx) {
        auditNewFw = null;
        // Queued before the request, so the notification switch finishes before the safe is asked
        // to start sending parts.
        setNotification(AUDIT_CHARACTERISTIC_UUID, true);
        write(AUDIT_REQ_CHARACTERISTIC_UUID, USER_LEVEL_1 + phoneId(ctx));
    }

    public void stopAudit() {
        setNotification(AUDIT_CHARACTERISTIC_UUID, false);
    }

    public void unlockMasterCode(String masterHex) {
        write(UNLOCK_MASTER_CODE_CHARACTERISTIC_UUID, masterHex);
    }

    public void readUnlockMasterCode() {
        read(UNLOCK_MASTER_CODE_CHARACTERISTIC_UUID);
    }

    public void writeNewMasterCode(String command) {
        write(NEW_MASTER_CODE_CHARACTERISTIC_UUID, command);
    }

    // The phone's Android ID, left-padded with zeros to 32 hex digits, as the safe knows it
    private static String phoneId(Context ctx) {
        String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A 16-digit ID gets 16 zeros in front, making 32 digits, which hexToBytes turns into 16
        // bytes.
        while (id.length() < 32) {
            id = "0" + id;
        }
        return id;
    }

    private void write(final String uuid, final String hex) {
        enqueue(uuid, new Runnable() {
            @Override
            public void run() {
                BluetoothGattCharacteristic c = characteristic(uuid);
                // Any step that cannot start, from a missing characteristic to a write the stack
                // refuses, goes to failed(), so the queue does not stall waiting for a callback
                // that will not come.
                if (c == null || !c.setValue(hexToBytes(hex)) || !gatt.writeCharacteristic(c)) {
                    failed(uuid);
                }
            }
        });
    }

    private void read(final String uuid) {
        enqueue(uuid, new Runnable() {
            @Override
            public void run() {
                BluetoothGattCharacteristic c = characteristic(uuid);
                if (c == null || !gatt.readCharacteristic(c)) {
                    failed(uuid);
                }
            }
        });
    }

    private void setNotification(final String uuid, final boolean enable) {
        enqueue(uuid, new Runnable() {
            @Override
            public void run() {
                BluetoothGattCharacteristic c = characteristic(uuid);
                BluetoothGattDescriptor d = c == null ? null : c.getDescriptor(NOTIFICATION_DESCRIPTOR_UUID);
                // Notifications need both the local switch and the descriptor write at the safe;
                // the queue moves on when onDescriptorWrite answers.
                if (d == null || !gatt.setCharacteristicNotification(c, enable)
                        || !d.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)
                        || !gatt.writeDescriptor(d)) {
                    failed(uuid);
                }
            }
        });
    }

    private synchronized void enqueue(String uuid, Runnable operation) {
        if (context.getResources().getBoolean(R.bool.debug)) {
            Log.i("TRIOMF DEBUG", "GATT OPERATION ON " + uuid);
        }
        operations.add(operation);
        // Starts at once only when idle; otherwise the next() call of the operation in flight will
        // reach this one.
        if (!busy) {
            next();
        }
    }

    // Starts the next waiting operation, once the one before has been answered
    private synchronized void next() {
        // Cleared first so that, with an empty queue or no link, the next enqueue starts its
        // operation straight away.
        busy = false;
        Runnable operation = operations.poll();
        if (operation != null && gatt != null) {
            busy = true;
            operation.run();
        }
    }

    // An operation that could not even start is answered as a failed write
    private void failed(String uuid) {
        // The queue is advanced before the screen is told, the same order the GATT callbacks keep.
        next();
        report(error(BluetoothGatt.GATT_FAILURE), uuid);
    }

    private void report(String error, String uuid) {
        TRIOMFBluetoothCallback cb = callback;
        if (cb != null) {
            cb.onCharacteristicWrite(error, uuid);
        }
    }

    private BluetoothGattCharacteristic characteristic(String uuid) {
        // Every discovered service is searched and the first match wins; before discovery the list
        // is empty and null comes back.
        for (BluetoothGattService service : gatt.getServices()) {
            BluetoothGattCharacteristic c = service.getCharacteristic(UUID.fromString(uuid));
            if (c != null) {
                return c;
            }
        }
        return null;
    }

    private static byte[] hexToBytes(String hex) {
        // Takes digit pairs, so "01FF" gives {1, -1} and a trailing odd digit is dropped; a
        // non-hex pair throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Formatting a Byte with %02X treats it as unsigned, so -1 becomes "FF" and the output
            // is always two upper-case digits per byte.
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    private String error(int status) {
        // Null means success; any other status becomes the gatt_error text with the code filled
        // in.
        return status == BluetoothGatt.GATT_SUCCESS ? null : context.getString(R.string.gatt_error, status);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (g != gatt) {
                // Events of a link replaced by connectDevice or dropped by disconnectDevice are
                // ignored.
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Services must be known before characteristic() can find anything, so the queue
                // gets its first work in onServicesDiscovered.
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Closes this link and clears the queue; then, unlike a deliberate disconnect, the
                // screen is told.
                disconnectDevice();
                TRIOMFBluetoothCallback cb = callback;
                if (cb != null) {
                    cb.onDeviceDisconnected();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (g != gatt) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                // A failed discovery is handled as a lost link.
                onConnectionStateChange(g, status, BluetoothProfile.STATE_DISCONNECTED);
                return;
            }
            // Both go through the queue, so the notification switch completes before the first
            // read.
            setNotification(STATE_CHARACTERISTIC_UUID, true);
            read(STATE_CHARACTERISTIC_UUID);
            TRIOMFBluetoothCallback cb = callback;
            if (cb != null) {
                // Called before those two operations finish, so getState may still hold the value
                // of an earlier link or its initial 2.
                cb.onDeviceConnected();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            // A descriptor write only releases the queue; its success is silent, and only a
            // failure reaches the screen, under the characteristic's UUID.
            next();
            if (status != BluetoothGatt.GATT_SUCCESS) {
                report(error(status), d.getCharacteristic().getUuid().toString().toUpperCase());
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            String uuid = c.getUuid().toString().toUpperCase();
            if (status == BluetoothGatt.GATT_SUCCESS && uuid.equals(BATTERY_CHARACTERISTIC_UUID)) {
                // Queued while busy is still true, so the battery read goes to the end of the
                // queue, after any operations already waiting.
                read(BATTERY_CHARACTERISTIC_UUID);
            }
            next();
            report(error(status), uuid);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            String uuid = c.getUuid().toString().toUpperCase();
            // Taken before next(), since the next operation may be a write that sets a new value
            // on this same characteristic object.
            byte[] value = c.getValue();
            next();
            TRIOMFBluetoothCallback cb = callback;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (uuid.equals(STATE_CHARACTERISTIC_UUID)) {
                    state = value[0];
                } else if (uuid.equals(DEVICE_NAME_CHARACTERISTIC_UUID)) {
                    String name = new String(value, StandardCharsets.UTF_8);
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("devName", name).apply();
                    if (cb != null) {
                        cb.onDeviceNameUpdated(name);
                    }
                } else if (uuid.equals(BATTERY_CHARACTERISTIC_UUID) && cb != null) {
                    // Masked to 0 to 255, so a byte of 0xC8 gives 200 rather than -56.
                    cb.batteryValueReceived(value[0] & 0xFF);
                }
            }
            if (cb != null) {
                // Every read reaches the screen: on success with the hex value, on failure with
                // null and an error text.
                cb.onCharacteristicRead(error(status), uuid, status == BluetoothGatt.GATT_SUCCESS ? bytesToHex(value) : null);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            String uuid = c.getUuid().toString().toUpperCase();
            byte[] value = c.getValue();
            TRIOMFBluetoothCallback cb = callback;
            if (uuid.equals(STATE_CHARACTERISTIC_UUID)) {
                state = value[0];
                if (cb != null) {
                    cb.safeStateChanged(state);
                }
            } else if (uuid.equals(AUDIT_CHARACTERISTIC_UUID)) {
                if (auditNewFw == null) {
                    // Decided once per transfer: a first part "0003" is two bytes starting with
                    // zero, so it means the new format; a longer first record means the old one.
                    auditNewFw = value.length == 2 && value[0] == 0;
                }
                if (cb != null) {
                    cb.auditReceived(bytesToHex(value), auditNewFw);
                }
            }
        }
    };
}
