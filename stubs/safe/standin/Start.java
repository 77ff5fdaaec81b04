/*
 * The app's start here: LauncherActivity under Robolectric, on a phone set up as a user's would be
 * (Bluetooth on, BLE present, location granted, an Android ID), with the stand-in safe SAFE-0001
 * in range. It types the ID given as -Dsafe.id (the safe's own by default) into the ID dialog, as
 * a user would, and prints what the screens show.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import com.obvetor.triomfsmartsafe.LauncherActivity;
import com.obvetor.triomfsmartsafe.MainActivity;
import com.obvetor.triomfsmartsafe.R;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        setUpPhone();
        new StandInSafe("SAFE-0001", "123456", 80).placeInRange();
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        Dialog idDialog = ShadowDialog.getLatestDialog();
        EditText idET = idDialog.findViewById(R.id.idET);
        idET.setText(System.getProperty("safe.id", "SAFE-0001"));
        System.out.println("ID dialog: " + idET.getHint() + " [" + idET.getText() + "]");
        idDialog.findViewById(R.id.idEnterBtn).performClick();
        System.out.println("Launcher: " + ((TextView) launcher.findViewById(R.id.status_label)).getText());
        waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null || ShadowDialog.getLatestDialog() != idDialog);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        if (next == null) {
            System.out.println("Launcher: " + ((TextView) launcher.findViewById(R.id.status_label)).getText());
            System.out.println("Dialog: " + message(ShadowDialog.getLatestDialog()));
            return;
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ImageView battery = main.findViewById(R.id.battView);
        waitFor(() -> battery.getDrawable() != null);
        System.out.println("Main: " + ((TextView) main.findViewById(R.id.screenLabel)).getText()
                + " | serial " + ((TextView) main.findViewById(R.id.serialLabel)).getText()
                + " | battery " + main.getResources().getResourceEntryName(shadowOf(battery.getDrawable()).getCreatedFromResId()));
    }

    /** Bluetooth on, BLE present, location granted, an Android ID: a phone as a user's would be. */
    public static void setUpPhone() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c41d07b5e86");
    }

    /** The message an alert dialog shows. */
    public static CharSequence message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText();
    }

    /** Lets the app's threads and the safe's answers run until done holds, 20 s at most. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
