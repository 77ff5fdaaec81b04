/*
 * Stand-in for the smart safe, a Bluetooth LE device that can't be had here. It lives on
 * Robolectric's Bluetooth shadows: a scan finds it under its name, and a connection reaches the
 * characteristics the app uses. It keeps its own state (open or closed, battery, name, master
 * code, the phones registered, the operations it saw) and answers the app's writes and reads from
 * it later, on the main looper, as a device does.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class StandInSafe {

    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final String NO_ID = "00000000000000000000000000000000";
    private static final int STATE = 0xFFF1, LOCK = 0xFFF2, OPEN_MASTER = 0xFFF3, REGISTER = 0xFFF4,
            BATTERY = 0xFFF5, UNLOCK_MASTER = 0xFFF6, NEW_MASTER = 0xFFF7, AUDIT_REQUEST = 0xFFF8,
            AUDIT = 0xFFF9, DEVICE_NAME = 0x2A00;
    // The operations it logs, by the numbers the app names them
    private static final int OPENED = 0, CLOSED = 1, MASTER_OPENED = 2, MASTER_CLOSED = 3,
            WRONG_MASTER = 4, MASTER_CHANGED = 5, REGISTERED = 6, AUDIT_SENT = 12;

    public final String name;
    public String masterCode;
    public int battery;
    public boolean open;
    public boolean oldFirmware;
    // A phone is connected to it
    public boolean linked;
    public final Set<String> registered = new HashSet<>();
    // Oldest first, each the phone ID (16 bytes), the clock (4), the operation (1), the wrong codes (3)
    private final List<String> audit = new ArrayList<>();
    private final Set<Integer> notifying = new HashSet<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean inRange = true;
    private boolean masterUnlocked;
    private int wrongCodes;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    public StandInSafe(String name, String masterCode, int battery) {
        this.name = name;
        this.masterCode = masterCode;
        this.battery = battery;
    }

    /** Puts the safe where the phone's scans find it. */
    public void placeInRange() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -60, 0));
    }

    /** The safe leaves the phone's range: a link drops, and a connection under way fails. */
    public void goOutOfRange() {
        inRange = false;
        if (gatt != null) {
            later(() -> shadowOf(gatt).notifyDisconnection(ADDRESS));
        }
    }

    private void connected(BluetoothGatt g) {
        gatt = g;
        ShadowBluetoothGatt shadow = shadowOf(g);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Answers());
        BluetoothGattService safe = new BluetoothGattService(uuid(0xFFF0), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int id = STATE; id <= AUDIT; id++) {
            safe.addCharacteristic(characteristic(id, shadow));
        }
        BluetoothGattService access = new BluetoothGattService(uuid(0x1800), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        access.addCharacteristic(characteristic(DEVICE_NAME, shadow));
        shadow.addDiscoverableService(safe);
        shadow.addDiscoverableService(access);
        if (inRange) {
            later(() -> shadow.notifyConnection(ADDRESS));
        } else {
            later(() -> app.onConnectionStateChange(g, BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED));
        }
    }

    private BluetoothGattCharacteristic characteristic(int id, ShadowBluetoothGatt shadow) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(id),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(uuid(0x2902),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        c.setValue(value(id));
        shadow.allowCharacteristicNotification(c);
        return c;
    }

    private static UUID uuid(int id) {
        return UUID.fromString(String.format("%08X-0000-1000-8000-00805F9B34FB", id));
    }

    private static int id(BluetoothGattCharacteristic c) {
        return (int) (c.getUuid().getMostSignificantBits() >>> 32);
    }

    // What a read of the characteristic gives now
    private byte[] value(int id) {
        switch (id) {
            case STATE: return new byte[] {(byte) (open ? 1 : 0)};
            case BATTERY: return new byte[] {(byte) battery};
            case UNLOCK_MASTER: return new byte[] {(byte) (masterUnlocked ? 0 : 1)};
            case DEVICE_NAME: return name.getBytes(StandardCharsets.UTF_8);
            default: return new byte[0];
        }
    }

    // Carries out a command, and gives the status the write is answered with
    private int written(int id, byte[] v) {
        String phone = hex(v).substring(Math.min(2, v.length * 2));
        switch (id) {
            case LOCK:
                toggle(phone, OPENED, CLOSED);
                return BluetoothGatt.GATT_SUCCESS;
            case OPEN_MASTER:
                if (!code(v, 1).equals(masterCode)) {
                    return wrongCode();
                }
                wrongCodes = 0;
                toggle(NO_ID, MASTER_OPENED, MASTER_CLOSED);
                return BluetoothGatt.GATT_SUCCESS;
            case REGISTER:
                if (registered.add(phone)) {
                    record(phone, REGISTERED);
                }
                return BluetoothGatt.GATT_SUCCESS;
            case UNLOCK_MASTER:
                masterUnlocked = code(v, 0).equals(masterCode);
                if (!masterUnlocked) {
                    wrongCode();
                }
                return BluetoothGatt.GATT_SUCCESS;
            case NEW_MASTER:
                if (!masterUnlocked) {
                    return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
                }
                masterCode = code(v, 1);
                masterUnlocked = false;
                record(phone.substring(12), MASTER_CHANGED);
                return BluetoothGatt.GATT_SUCCESS;
            case AUDIT_REQUEST:
                if (!registered.contains(phone)) {
                    return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
                }
                record(phone, AUDIT_SENT);
                sendAudit();
                return BluetoothGatt.GATT_SUCCESS;
            default:
                return BluetoothGatt.GATT_SUCCESS;
        }
    }

    private int wrongCode() {
        wrongCodes++;
        record(NO_ID, WRONG_MASTER);
        return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
    }

    private void toggle(String phone, int opened, int closed) {
        open = !open;
        record(phone, open ? opened : closed);
        notify(STATE, value(STATE));
    }

    private void record(String phone, int operation) {
        if (audit.size() == 255) {
            audit.remove(0);
        }
        audit.add(phone + String.format("%08X%02X%06X", SystemClock.elapsedRealtime() / 1000, operation, wrongCodes));
    }

    // Newest first; the new firmware opens with a count, the old one splits each record in two
    private void sendAudit() {
        if (!oldFirmware) {
            notify(AUDIT, bytes(String.format("00%02X", audit.size())));
        }
        for (int i = audit.size() - 1; i >= 0; i--) {
            String index = String.format("%02X", audit.size() - i);
            String r = audit.get(i);
            if (oldFirmware) {
                notify(AUDIT, bytes(index + r.substring(0, 32)));
                notify(AUDIT, bytes(index + r.substring(32)));
            } else {
                notify(AUDIT, bytes(index + r));
            }
        }
        notify(AUDIT, bytes("FFFFFFFFFFFF"));
    }

    private void notify(int id, byte[] v) {
        later(() -> {
            if (notifying.contains(id)) {
                for (BluetoothGattService s : gatt.getServices()) {
                    BluetoothGattCharacteristic c = s.getCharacteristic(uuid(id));
                    if (c != null) {
                        c.setValue(v);
                        app.onCharacteristicChanged(gatt, c);
                    }
                }
            }
        });
    }

    /**
     * Every answer is posted to the main looper, so the app's callbacks run on the main thread,
     * and only when the test idles that looper. On a phone, Android delivers BluetoothGattCallback
     * calls on a binder thread unless connectGatt was given a Handler.
     */
    private void later(Runnable r) {
        main.post(r);
    }

    private static String code(byte[] v, int from) {
        return new String(v, from, Math.min(6, v.length - from), StandardCharsets.US_ASCII);
    }

    private static String hex(byte[] v) {
        StringBuilder s = new StringBuilder();
        for (byte b : v) {
            s.append(String.format("%02X", b));
        }
        return s.toString();
    }

    private static byte[] bytes(String hex) {
        byte[] v = new byte[hex.length() / 2];
        for (int i = 0; i < v.length; i++) {
            v[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return v;
    }

    // Sees each request first, carries it out, and answers the app later
    private class Answers extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            linked = newState == BluetoothProfile.STATE_CONNECTED;
            later(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            later(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            int id = id(d.getCharacteristic());
            if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                notifying.add(id);
            } else {
                notifying.remove(id);
            }
            later(() -> app.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            later(() -> {
                c.setValue(value(id(c)));
                app.onCharacteristicRead(g, c, status);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] v = c.getValue().clone();
            later(() -> app.onCharacteristicWrite(g, c, written(id(c), v)));
        }
    }
}
