/*
 * Changes the six-character master code of the connected safe over Bluetooth in three round trips,
 * and can also keep the typed codes in shared preferences for fifteen minutes. A save click checks
 * the fields, copies them into oc, nc and nc2, and writes the hex-encoded old code to the unlock
 * characteristic. The write callback then reads that characteristic back, and a status of 00 in
 * the read callback starts the write of the new code together with the padded device id. Each step
 * starts only from the callback of the step before, the loading dialog stays up throughout, and
 * every failure path dismisses it and shows an alert.
 */
package com.obvetor.triomfsmartsafe.menu_activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.obvetor.triomfsmartsafe.Bluetooth.TRIOMFBluetoothCallback;
import com.obvetor.triomfsmartsafe.Bluetooth.TRIOMFBluetoothManager;
import com.obvetor.triomfsmartsafe.R;

import java.util.Calendar;

public class MasterCodeActivity extends AppCompatActivity implements TRIOMFBluetoothCallback {

    Button save;
    Button tempSave;
    ImageView backBtn;
    ProgressDialog loading;
    /**
     * Bluetooth manager that sends the unlock and new-code requests and reports back through this
     * activity's callback methods.
     */
    TRIOMFBluetoothManager tbc;

    EditText oldMasterET, newMasterET, newMaster2ET;
    CheckBox showPass;

    /**
     * Codes copied from the fields by either button; writeNewMasterCode reads nc2 later, after the
     * asynchronous unlock round trip has finished.
     */
    String oc = "", nc = "", nc2 = "";

    /**
     * Requests the manager again with this activity as the callback each time the screen returns
     * to the foreground, so the field refers to whatever getInstance hands back now.
     */
    @Override
    protected void onResume() {
        super.onResume();

        tbc = TRIOMFBluetoothManager.getInstance(this, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_master_code);

        tbc = TRIOMFBluetoothManager.getInstance(this, this);

        save = (Button) findViewById(R.id.masterSaveBtn);
        tempSave = (Button) findViewById(R.id.masterTempSaveBtn);
        oldMasterET = (EditText) findViewById(R.id.oldMasterET);
        newMasterET = (EditText) findViewById(R.id.newMasterET);
        newMaster2ET = (EditText) findViewById(R.id.newMaster2ET);

        // Restore the temporarily saved codes if they were stored less than 15 minutes ago
        long tempDate = PreferenceManager.getDefaultSharedPreferences(this).getLong("tempDate", 0);
        if(getResources().getBoolean(R.bool.debug)) Log.i("TRIOMF DEBUG", "DIFFERENCE: " + (Calendar.getInstance().getTimeInMillis() - tempDate));
        // With nothing saved, tempDate defaults to 0, so the difference is the whole current epoch
        // time, far above 900000, and the fields stay empty. A save made 10 minutes ago gives
        // 600000 and is restored.
        if((Calendar.getInstance().getTimeInMillis() - tempDate) < 900000){
            oldMasterET.setText(PreferenceManager.getDefaultSharedPreferences(this).getString("oc", ""));
            newMasterET.setText(PreferenceManager.getDefaultSharedPreferences(this).getString("nc", ""));
            newMaster2ET.setText(PreferenceManager.getDefaultSharedPreferences(this).getString("nc2", ""));
        }

        showPass = (CheckBox) findViewById(R.id.showPass);
        showPass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A null transformation shows the text as typed; a new
                // PasswordTransformationMethod masks it again. All three fields always switch
                // together.
                if(isChecked){
                    oldMasterET.setTransformationMethod(null);
                    newMasterET.setTransformationMethod(null);
                    newMaster2ET.setTransformationMethod(null);
                }else{
                    oldMasterET.setTransformationMethod(new PasswordTransformationMethod());
                    newMasterET.setTransformationMethod(new PasswordTransformationMethod());
                    newMaster2ET.setTransformationMethod(new PasswordTransformationMethod());
                }
            }
        });

        backBtn = (ImageView) findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each field must hold exactly six characters; the confirmation is compared
                // case-insensitively, so "abc123" and "ABC123" count as matching.
                if(oldMasterET.getText().length() == 6 && newMasterET.getText().length() == 6 && newMaster2ET.getText().length() == 6){
                    oc = oldMasterET.getText().toString();
                    nc = newMasterET.getText().toString();
                    nc2 = newMaster2ET.getText().toString();
                    if(nc.equalsIgnoreCase(nc2)){
                        // The loading dialog goes up before the first request and stays until a
                        // callback ends the sequence with success or an error.
                        showLoading(true);
                        startSaveNewMasterCode();
                    }else{
                        Toast.makeText(MasterCodeActivity.this, getString(R.string.mc_new_wrong), Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Toast.makeText(MasterCodeActivity.this, getString(R.string.mc_not_filled), Toast.LENGTH_SHORT).show();
                }
            }
        });

        tempSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same checks as save, but only stores the three codes with the current
                // time instead of contacting the safe; a later save overwrites the earlier one.
                if(oldMasterET.getText().length() == 6 && newMasterET.getText().length() == 6 && newMaster2ET.getText().length() == 6){
                    oc = oldMasterET.getText().toString();
                    nc = newMasterET.getText().toString();
                    nc2 = newMaster2ET.getText().toString();
                    if(nc.equalsIgnoreCase(nc2)){
                        PreferenceManager.getDefaultSharedPreferences(MasterCodeActivity.this).edit().putLong("tempDate", Calendar.getInstance().getTimeInMillis()).apply();
                        PreferenceManager.getDefaultSharedPreferences(MasterCodeActivity.this).edit().putString("oc", oc).apply();
                        PreferenceManager.getDefaultSharedPreferences(MasterCodeActivity.this).edit().putString("nc", nc).apply();
                        PreferenceManager.getDefaultSharedPreferences(MasterCodeActivity.this).edit().putString("nc2", nc2).apply();
                        Toast.makeText(MasterCodeActivity.this, getString(R.string.mc_temp_saved), Toast.LENGTH_LONG).show();
                    }else{
                        Toast.makeText(MasterCodeActivity.this, getString(R.string.mc_new_wrong), Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Toast.makeText(MasterCodeActivity.this, getString(R.string.mc_not_filled), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * First step: sends the old code, hex-encoded, to the unlock characteristic. The result
     * arrives later in onCharacteristicWrite.
     */
    private void startSaveNewMasterCode(){
        tbc.unlockMasterCode(asciiToHex(oc));
    }

    /**
     * Third step, called only after the unlock status has been read back as 00. It builds the
     * new-code payload and sends it.
     */
    private void writeNewMasterCode(){
        // Left-pad the device id with zeros to 32 characters
        String android_id = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Example: a 16-character id gets 16 zeros in front of it; an id that already has 32 or
        // more characters is left as it is.
        while(android_id.length() < 32) {
            android_id = "0" + android_id;
        }

        // Payload is the USER_LEVEL_1 prefix, then 12 hex digits for the six-character new code,
        // then the 32-character id.
        String newmaster = TRIOMFBluetoothManager.USER_LEVEL_1 + asciiToHex(nc2) + android_id;
        if(getResources().getBoolean(R.bool.debug)) Log.i("TRIOMF DEBUG", "WRITING NEW MASTER");
        tbc.writeNewMasterCode(newmaster);
    }
    
    @Override
    public void onDeviceConnected() {
        if(getResources().getBoolean(R.bool.debug)) Log.i("TRIOMF DEBUG", "DEVICE CONNECTED CALLBACK");
    }
    
    @Override
    public void onDeviceDisconnected() {
        if(getResources().getBoolean(R.bool.debug)) Log.i("TRIOMF DEBUG", "DEVICE DISCONNECTED CALLBACK");
        // A disconnect at any point ends the sequence: the loading dialog is removed and the alert
        // is posted to the UI thread.
        this.showLoading(false);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showReadWriteErrorMessage(getResources().getString(R.string.bt_error_ttl), getResources().getString(R.string.bt_dis_error));
            }
        });
    }
    
    @Override
    public void onDeviceNameUpdated(String nm) {

    }
    
    /**
     * Handles the second step. The UUID is upper-cased before the contains check, so the constant
     * must be upper-case to match. A read of any other characteristic without an error is ignored.
     */
    @Override
    public void onCharacteristicRead(String error, String charUUID, String value) {
        if(getResources().getBoolean(R.bool.debug)) Log.i("TRIOMF DEBUG", "CHARACTERISTIC READ CALLBACK - Master");

        if(error == null){
            if(charUUID.toUpperCase().contains(tbc.UNLOCK_MASTER_CODE_CHARACTERISTIC_UUID)){
                // Status 00 means the old code was accepted; any other value is reported as a
                // wrong old code and the sequence stops.
                if(value.equalsIgnoreCase("00")){
                    if(getResources().getBoolean(R.bool.debug)) Log.i("TRIOMF DEBUG", "UNLOCK MASTER READ OK! STATUS 00! WRITE NEW MASTER");
                    writeNewMasterCode();
                }else{
                    this.showLoading(false);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showReadWriteErrorMessage("Error", getResources().getString(R.string.mc_old_wrong));
                        }
                    });
                }
            }
        }else{
            // A read error from any characteristic stops the sequence and shows the manager's
            // error text as the message.
            this.showLoading(false);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showReadWriteErrorMessage(getResources().getString(R.string.bt_error_ttl), error);
                }
            });
        }
    }
    
    /**
     * Handles the first and last steps. A successful unlock write leads to a read-back of its
     * status. A successful new-code write ends the sequence.
     */
    @Override
    public void onCharacteristicWrite(String error, String charUUID) {
        if(getResources().getBoolean(R.bool.debug)) Log.i("TRIOMF DEBUG", "CHARACTERISTIC WRITE CALLBACK: " + error);

        if(error != null){
            this.showLoading(false);
            // A failed unlock write is shown as a wrong old code; a failed write to any other
            // characteristic shows the error title string as the message.
            if(charUUID.toUpperCase().contains(tbc.UNLOCK_MASTER_CODE_CHARACTERISTIC_UUID)){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showReadWriteErrorMessage("Error", getResources().getString(R.string.mc_old_wrong));
                    }
                });
            }else{
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showReadWriteErrorMessage("Error", getResources().getString(R.string.bt_error_ttl));
                    }
                });
            }
        }else{
            if(charUUID.toUpperCase().contains(tbc.UNLOCK_MASTER_CODE_CHARACTERISTIC_UUID)){
                if(getResources().getBoolean(R.bool.debug)) Log.i("TRIOMF DEBUG", "UNLOCK MASTER WRITE OK! READING UNLOCK MASTER...");
                // The write result alone does not say whether the old code was right, so the
                // status is read back and checked in onCharacteristicRead.
                tbc.readUnlockMasterCode();
            }else if(charUUID.toUpperCase().contains(tbc.NEW_MASTER_CODE_CHARACTERISTIC_UUID)){
                // The codes kept by the temporary save are not needed once the change is made
                PreferenceManager.getDefaultSharedPreferences(this).edit().remove("tempDate").remove("oc").remove("nc").remove("nc2").apply();
                this.showLoading(false);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog cannot be cancelled, so the user has to press OK, which also
                        // closes this screen.
                        AlertDialog alertDialog = new AlertDialog.Builder(MasterCodeActivity.this).create();
                        alertDialog.setTitle(getString(R.string.dialog_master_ok));
                        alertDialog.setCancelable(false);
                        alertDialog.setMessage(getString(R.string.mc_new_saved));
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.dialog_master_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        });
                        alertDialog.show();
                    }
                });
            }
        }
    }
    
    @Override
    public void safeStateChanged(int state) {
        if(getResources().getBoolean(R.bool.debug)) Log.i("TRIOMF DEBUG", "NOTIFICATION CHANGED CALLBACK");
    }
    
    @Override
    public void batteryValueReceived(int lvl) {
        if(getResources().getBoolean(R.bool.debug)) Log.i("TRIOMF DEBUG", "BATTERY VALUE RECEIVED: " + lvl);
    }
    
    @Override
    public void auditReceived(String part, Boolean newFw) {

    }

    /**
     * Builds a non-cancellable alert with a single OK button that only dismisses it. Callers on
     * callback paths post it with runOnUiThread.
     */
    private void showReadWriteErrorMessage(String ttl, String msg){
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(ttl);
        alertDialog.setCancelable(false);
        alertDialog.setMessage(msg);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.dialog_master_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Turns each character into two upper-case hex digits of its low byte, for example "123456" to
     * "313233343536". Characters above 0xFF lose their high byte.
     */
    private String asciiToHex(String ascii) {
        StringBuilder output = new StringBuilder();
        for (int i = 0; i < ascii.length(); i++){
            output.append(String.format("%02X", (byte) ascii.charAt(i)));
        }
        return output.toString();
    }

    /**
     * Always switches to the UI thread, so callbacks can call it directly.
     */
    private void showLoading(Boolean enable){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog is created lazily on first use. ProgressDialog.show already displays
                // it, so a first call with false creates it and then dismisses it at once.
                if(loading == null) {
                    loading = ProgressDialog.show(MasterCodeActivity.this, "", getString(R.string.mc_loading), true);
                    loading.setCancelable(false);
                }
                if(enable) {
                    loading.show();
                }else{
                    if(loading.isShowing()) loading.dismiss();
                }
            }
        });
    }
}
