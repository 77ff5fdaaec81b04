/*
 * Checks the launcher: finding the safe by the ID typed into the dialog and opening the main
 * screen, the ID dialog's validation and clear button, and the pairing error and help dialogs. It
 * also covers a link lost while launching, the stored PIN gate, turning Bluetooth on, the location
 * permissions, devices without BLE, and the unbind button. Each test starts from launch() or
 * connect() and drives the dialogs through their buttons.
 */
package com.obvetor.triomfsmartsafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Start.waitFor;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ImageView;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class LaunchTest extends SafeTest {

    @Test
    public void theSafeFoundByItsIdOpensTheMainScreenWithItsStatus() {
        MainActivity main = connect();
        // The launcher finishes once it hands over to the main screen.
        assertTrue(launcher.isFinishing());
        assertEquals(string(R.string.screen_closed), text(main, R.id.screenLabel));
        assertEquals("SAFE-0001", text(main, R.id.serialLabel));
        assertEquals(R.drawable.bat80, shadowOf(((ImageView) main.findViewById(R.id.battView)).getDrawable()).getCreatedFromResId());
        // registered once the battery arrived
        assertTrue(safe.registered.contains(PHONE_ID));
    }

    @Test
    public void theIdDialogWantsAnIdAndClears() {
        launch();
        Dialog idDialog = dialog();
        // An empty ID is rejected with a toast, and the dialog stays open.
        enterId("");
        assertEquals(string(R.string.pc_insert_invalid), toast());
        assertTrue(idDialog.isShowing());
        idDialog.findViewById(R.id.idClearBtn).performClick();
        assertEquals("", ((EditText) idDialog.findViewById(R.id.idET)).getText().toString());
        // Clearing also empties the stored safeId preference.
        assertEquals("", pref("safeId"));
    }

    @Test
    public void aSafeNotFoundEndsInThePairingErrorDialog() {
        launch();
        Dialog idDialog = dialog();
        enterId("SAFE-0002");
        // Waits for another dialog to replace the ID dialog once the search ends.
        waitFor(() -> dialog() != idDialog);
        assertEquals(string(R.string.binderror), text(launcher, R.id.status_label));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.err_dialog_msg, "User"), message());
        // Negative on the error dialog opens help; negative on help brings back the ID dialog with
        // the last ID filled in.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(string(R.string.help_dialog_msg), message());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("SAFE-0002", ((EditText) dialog().findViewById(R.id.idET)).getText().toString());
    }

    @Test
    public void aLinkLostWhileLaunchingOffersRetryAndClose() {
        // The safe is out of range before the launch, so the connection attempt fails.
        safe.goOutOfRange();
        launch();
        Dialog idDialog = dialog();
        enterId(safe.name);
        waitFor(() -> dialog() != idDialog);
        assertEquals(string(R.string.err_conn_msg), message());
        // Positive retries from the ID dialog; after the second failure, negative closes the
        // launcher.
        press(DialogInterface.BUTTON_POSITIVE);
        Dialog again = dialog();
        assertTrue(again.findViewById(R.id.idET).isShown());
        enterId(safe.name);
        waitFor(() -> dialog() != again);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void theStoredPinGuardsTheIdDialog() {
        // A stored mPin makes the launch ask for the PIN before the ID.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("mPin", "1234").apply();
        ActivityController<LauncherActivity> app = Robolectric.buildActivity(LauncherActivity.class).setup();
        Dialog pinDialog = dialog();
        // the app goes to the background and comes back while the PIN is asked
        app.pause().stop().restart().start().resume();
        // Coming back does not stack a second PIN dialog.
        assertSame(pinDialog, dialog());
        EditText pinET = pinDialog.findViewById(R.id.pinET);
        pinET.setText("9999");
        pinDialog.findViewById(R.id.pinEnterBtn).performClick();
        // A wrong PIN clears the field and shows pc_wrong.
        assertEquals("", pinET.getText().toString());
        assertEquals(string(R.string.pc_wrong), toast());
        pinET.setText("1234");
        pinDialog.findViewById(R.id.pinEnterBtn).performClick();
        waitFor(() -> true);
        assertFalse(pinDialog.isShowing());
        // The right PIN closes the PIN dialog and opens the ID dialog.
        assertTrue(dialog().findViewById(R.id.idET).isShown());
    }

    @Test
    public void bluetoothOffIsAskedToBeTurnedOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        launch();
        // With Bluetooth off, the launcher starts an enable request for result; accepting leads to
        // the ID dialog and refusing finishes the launcher.
        Intent request = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        shadowOf(launcher).receiveResult(request, Activity.RESULT_OK, null);
        waitFor(() -> true);
        assertTrue(dialog().findViewById(R.id.idET).isShown());

        LauncherActivity refused = launch();
        shadowOf(refused).receiveResult(shadowOf(refused).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(refused.isFinishing());
    }

    @Test
    public void locationIsAskedCoarseThenFine() {
        // Coarse location is asked for first, with code 1234, and fine location after coarse is
        // granted, with 1235; refusing fine finishes the launcher.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        launch();
        assertEquals(1234, shadowOf(launcher).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        launcher.onRequestPermissionsResult(1234, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(1235, shadowOf(launcher).getLastRequestedPermission().requestCode);
        launcher.onRequestPermissionsResult(1235, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void withoutBleTheAppCloses() {
        // Without the BLE feature, the launcher shows a toast and finishes.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        launch();
        assertEquals("BLE NOT SUPPORTED!", toast());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void unbindOpensTheVendorPage() {
        // The unbind button opens a browser view intent.
        click(launch(), R.id.unbindBtn);
        Intent browser = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://vendor.example", browser.getDataString());
    }
}
