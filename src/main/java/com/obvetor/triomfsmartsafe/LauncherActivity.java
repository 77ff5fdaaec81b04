/*
 * Launcher screen that checks Bluetooth LE support, Bluetooth being on and location permission,
 * then finds and connects to one safe over BLE. Control runs onCreate → checkBLE → (enable request
 * 4321, answered in onActivityResult) → checkLocation → (permission requests 1234/1235, answered
 * in onRequestPermissionsResult) → setupScan → optional PIN dialog → scan(true) ID dialog →
 * scanner runnable on mThread. mScanCallback compares each advertised name with the saved ID and,
 * on a match, stops scanning and asks the TRIOMFBluetoothManager to connect. The manager reports
 * back through the TRIOMFBluetoothCallback methods, where success opens MainActivity and
 * disconnection offers a retry. The isDialogVisible and appIsOn flags coordinate dialogs across
 * pause and resume, and devToScan is shared between the scanning thread and the callback.
 */
package com.obvetor.triomfsmartsafe;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obvetor.triomfsmartsafe.Bluetooth.TRIOMFBluetoothCallback;
import com.obvetor.triomfsmartsafe.Bluetooth.TRIOMFBluetoothManager;
import com.github.ybq.android.spinkit.SpinKitView;

import java.util.Locale;

public class LauncherActivity extends AppCompatActivity implements TRIOMFBluetoothCallback {
    //Bluetooth variables
    BluetoothLeScanner scanner;
    BluetoothAdapter mBluetoothAdapter;
    ScanSettings scanSettings;
    TRIOMFBluetoothManager tbc;
    //TextView label
    TextView statusLabel;
    /**
     * pin comes from "mPin"; the value "0000" (also the default) means no PIN is required and
     * setupScan goes straight to the ID dialog.
     */
    String pin = "", savedSafe;
    /**
     * isDialogVisible is the guard scan(true) checks so that only one ID or PIN dialog is shown at
     * a time; appIsOn stays false until the first onPause.
     */
    Boolean appIsOn = false, isDialogVisible = false;
    /**
     * Name of the device to connect to, reloaded from the "safeId" preference at the start of each
     * scan run and compared case-insensitively in mScanCallback.
     */
    String devToScan = "";
    //Thread for waiting to connect
    Thread mThread, scannerThread = new Thread(new Runnable() {
        @Override
        public void run() {
            // Read here rather than once in onCreate so that an ID the user has just saved in the
            // ID dialog is the one matched.
            devToScan = PreferenceManager.getDefaultSharedPreferences(LauncherActivity.this).getString("safeId", "");
            try {
                // No filters are passed, so every advertising device is reported and matching is
                // done by name in mScanCallback.
                scanner.startScan(null, scanSettings, mScanCallback);
                // Scan window of 15 seconds; scan(false) interrupts mThread during this sleep,
                // which throws InterruptedException and ends the run without the error dialog.
                Thread.sleep(15000L);
                scanner.stopScan(mScanCallback);
                Thread.sleep(100);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Reached only when the full window passed with no matching name: the
                        // spinner is hidden, the bind error text shown, and the retry/help dialog
                        // opened.
                        scanner.stopScan(mScanCallback);
                        statusLabel.setVisibility(View.VISIBLE);
                        statusLabel.setText(getResources().getString(R.string.binderror));
                        spinner.setVisibility(View.INVISIBLE);
                        showErrorDialog();
                    }
                });
            } catch (InterruptedException ignored) {
            } catch (Exception e) {
                // The scan could not start or stop, e.g. Bluetooth was turned off
                showErrorDialog();
            }
        }
    });
    //Spinner elements
    SpinKitView spinner;
    Button unbind;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getResources().getBoolean(R.bool.debug))
            Log.i("TRIOMF DEBUG","ON CREATE CALLED! APPISON: "+appIsOn);

        //Get locale to show
        String languageToLoad = PreferenceManager.getDefaultSharedPreferences(this).getString("mLocale", Locale.getDefault().getLanguage());
        if(getResources().getBoolean(R.bool.debug))
            Log.i("TRIOMF DEBUG","LOCALE: "+languageToLoad);
        // The language comes from the "mLocale" preference, falling back to the device language,
        // and is applied to the base context before setContentView so the inflated layout and
        // later getString calls use it.
        Locale locale = new Locale(languageToLoad);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        setContentView(R.layout.activity_launcher);

        //BIND VIEWS TO VARIABLES
        statusLabel = (TextView) findViewById(R.id.status_label);
        spinner = (SpinKitView) findViewById(R.id.spin_kit);

        //HIDE STATUS ELEMENTS
        statusLabel.setVisibility(View.INVISIBLE);
        spinner.setVisibility(View.INVISIBLE);
        unbind = (Button) findViewById(R.id.unbindBtn);
        unbind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Start browser intent
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example"));
                // The button only opens a web page through ACTION_VIEW; it does not change any
                // stored preference.
                startActivity(browserIntent);
            }
        });

        //Check if there are any saved values (safe,pin)
        savedSafe = PreferenceManager.getDefaultSharedPreferences(this).getString("mSafe",null);
        // The stored PIN decides in setupScan whether a PIN dialog is shown before scanning.
        pin = PreferenceManager.getDefaultSharedPreferences(this).getString("mPin","0000");

        //CHECK FOR BLE AVAILABILITY AND START SCAN
        checkBLE();

    }

    //INIT BLUETOOTH SCANNER
    private void setupScan()
    {
        //CHANGE MODE TO LOW-LATENCY
        ScanSettings.Builder mScanSettingsBuilder = new ScanSettings.Builder();
        // Low-latency mode scans with the highest duty cycle, so the safe is found faster at the
        // cost of battery.
        mScanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        scanSettings = mScanSettingsBuilder.build();

        //SET UP SCANNER
        scanner = mBluetoothAdapter.getBluetoothLeScanner();

        //get instance of TRIOMFBluetoothManager
        tbc = TRIOMFBluetoothManager.getInstance(this, this);
        // Any stored PIN other than "0000" gates scanning behind a non-cancelable PIN dialog.
        if(!pin.equalsIgnoreCase("0000"))
        {
            // Posted with runOnUiThread; when already on the UI thread this runs immediately, so
            // isDialogVisible is set before onResume can call scan(true).
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final Dialog dialog = new Dialog(LauncherActivity.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    dialog.setCancelable(false);
                    dialog.setContentView(R.layout.pin_dialog);
                    final EditText pinET = (EditText) dialog.findViewById(R.id.pinET);

                    Button dialogButton = (Button) dialog.findViewById(R.id.pinEnterBtn);
                    dialogButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Needs exactly four characters equal to the stored PIN, ignoring
                            // case; for stored "1234", "1234" passes and "12345" fails on length.
                            // isDialogVisible is cleared first so the guard in scan(true) lets the
                            // ID dialog show.
                            if(pinET.getText().toString().length()==4 && pinET.getText().toString().equalsIgnoreCase(pin)) {
                                isDialogVisible = false;
                                scan(true);
                                dialog.dismiss();
                            }
                            else
                            {
                                // A wrong entry empties the field and keeps the dialog open, since
                                // it cannot be cancelled.
                                pinET.setText("");
                                Toast.makeText(LauncherActivity.this, getString(R.string.pc_wrong), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                    // Counts as a visible dialog, so a resume does not open the ID dialog over it
                    isDialogVisible = true;
                    dialog.show();
                }
            });
        }
        else
        {
            scan(true);
        }
    }

    /**
     * With true, builds the ID dialog whose Enter button starts a scan; with false, interrupts the
     * running scan thread and stops the BLE scan.
     */
    private void scan(boolean onoff)
    {
        if(onoff)
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //INFLATE ID DIALOG
                    final Dialog dialog = new Dialog(LauncherActivity.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    dialog.setCancelable(false);
                    dialog.setContentView(R.layout.id_dialog);

                    final EditText idET = (EditText) dialog.findViewById(R.id.idET);
                    // Prefilled with the last saved ID, so a retry only needs Enter.
                    idET.setText(PreferenceManager.getDefaultSharedPreferences(LauncherActivity.this).getString("safeId",""));
                    Button enterButton = (Button) dialog.findViewById(R.id.idEnterBtn);
                    enterButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //Check if ID is not empty
                            if(idET != null && idET.getText().toString().length()>0)
                            {
                                // Saved before the thread starts because the scanner runnable
                                // reads the ID from preferences, not from this field.
                                PreferenceManager.getDefaultSharedPreferences(LauncherActivity.this).edit().putString("safeId",idET.getText().toString()).apply();
                                statusLabel.setVisibility(View.VISIBLE);
                                statusLabel.setText(getResources().getString(R.string.connecting));
                                spinner.setVisibility(View.VISIBLE);
                                // A new Thread wraps scannerThread as its Runnable each time,
                                // since a Thread object can be started only once; the thread that
                                // actually runs and sleeps is mThread.
                                mThread = new Thread(scannerThread);
                                mThread.start();
                                isDialogVisible = false;
                                dialog.dismiss();
                            }
                            else
                            {
                                // An empty ID is rejected and the dialog stays open, so no scan is
                                // ever started with an empty name from here.
                                Toast.makeText(LauncherActivity.this, getString(R.string.pc_insert_invalid), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    Button clearButton = (Button) dialog.findViewById(R.id.idClearBtn);
                    clearButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //Clean data
                            idET.setText("");
                            // Clearing also stores an empty "safeId", so the next dialog opens
                            // blank.
                            PreferenceManager.getDefaultSharedPreferences(LauncherActivity.this).edit().putString("safeId",idET.getText().toString()).apply();
                        }
                    });
                    //TO AVOID DOUBLE INFLATING
                    if(!isDialogVisible)
                    {
                        // If a dialog is already marked visible, this one is built but never
                        // shown. For example, after returning from the enable-Bluetooth screen,
                        // onActivityResult shows the PIN or ID dialog first, so the scan(true)
                        // from onResume is dropped.
                        isDialogVisible = true;
                        dialog.show();
                    }
                }
            });
        }
        else
        {
            //INTERRUPT THREAD
            if(mThread != null && mThread.isAlive())
            {
                // Wakes the 15 second sleep in the scanner runnable so that it ends without
                // showing the error dialog; the field is cleared so a later call does not
                // interrupt a finished thread.
                mThread.interrupt();
                mThread = null;
            }
            //STOP SCAN
            scanner.stopScan(mScanCallback);
        }
    }

    //Dialog for pairing error
    private void showErrorDialog()
    {
        // Posted to the UI thread because it is also called from the scanner thread's catch block,
        // and dialogs must be built on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder dialog = new AlertDialog.Builder(LauncherActivity.this);
                dialog.setCancelable(false);
                // The message is formatted with the "usrName" preference, defaulting to
                // R.string.user.
                dialog.setMessage(getString(R.string.err_dialog_msg,PreferenceManager.getDefaultSharedPreferences(LauncherActivity.this).getString("usrName", getString(R.string.user))));
                dialog.setPositiveButton(R.string.err_dialog_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which){
                        // Retry here removes "mSafe" before reopening the ID dialog;
                        // isDialogVisible was cleared when the ID dialog closed, so the guard lets
                        // it show.
                        PreferenceManager.getDefaultSharedPreferences(LauncherActivity.this).edit().remove("mSafe").apply();
                        scan(true);
                    }
                });
                dialog.setNegativeButton(R.string.err_dialog_help, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which){
                        //INFLATE HELP DIALOG
                        AlertDialog.Builder help_dialog = new AlertDialog.Builder(LauncherActivity.this);
                        help_dialog.setCancelable(false);
                        help_dialog.setTitle(getString(R.string.help_dialog_ttl));
                        help_dialog.setMessage(getString(R.string.help_dialog_msg));
                        help_dialog.setPositiveButton(R.string.dialog_master_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which){
                                //DO NOTHING
                            }
                        });
                        help_dialog.setNegativeButton(R.string.err_dialog_retry, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Retry from the help dialog reopens the ID dialog without
                                // removing "mSafe".
                                scan(true);
                            }
                        });
                        help_dialog.show();
                    }
                });
                dialog.show();
            }
        });
    }

    //CALLBACK TO CATCH SCANNED DEVICES' DATA
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            // Called for every advertisement because no filter was set; devices with no name are
            // skipped, and names are matched in lower case, so an advertised "Safe01" matches a
            // saved "safe01".
            if(getResources().getBoolean(R.bool.debug))
                Log.i("TRIOMF DEBUG","SCANNED : "+result.getDevice().getName() + "  ||  " + devToScan);
            //CHECK IF DEVICE NAME IS THE ONE THAT WAS SAVED
            if(result.getDevice().getName() != null && result.getDevice().getName().toLowerCase().equals(devToScan.toLowerCase()))
            {
                // Reached only on a match; scan(false) then interrupts mThread's sleep and stops
                // the scan so the timeout dialog does not follow the connection attempt.
                scannerThread.interrupt();
                //STOP SCAN
                scan(false);
                if(getResources().getBoolean(R.bool.debug))
                    Log.i("TRIOMF DEBUG","CONNECTING TO DEVICE: "+result.getDevice().getName());
                // The outcome arrives through onDeviceConnected or onDeviceDisconnected on this
                // activity, which was registered as the callback in setupScan.
                tbc.connectDevice(result.getDevice());
            }
        }
    };

    private void checkBLE()
    {
        //START BLUETOOTH ACTIVITIES
        //CHECK IF BT IS SUPPORTED
        if(!getBaseContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH))
        {
            //BT NOT SUPPORTED
            //TELL IT TO THE USER
            Toast.makeText(this,"BLUETOOTH NOT SUPPORTED!",Toast.LENGTH_SHORT).show();
            // finish does not return from the method, so the LE check below still runs and may
            // call finish again.
            finish();
        }
        if(!getBaseContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
        {
            //BLE NOT SUPPORTED
            Toast.makeText(this,"BLE NOT SUPPORTED!",Toast.LENGTH_SHORT).show();
            //TELL IT TO THE USER AND CLOSE APP
            finish();
        }
        else
        {
            // Only reached when the LE feature is present; a null adapter also closes the
            // activity.
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if(mBluetoothAdapter == null)
            {
                //COULDN'T GET BLUETOOTH ADAPTER
                //TELL IT TO THE USER AND EXIT THE APP
                Toast.makeText(this,"ERROR GETTING BLUETOOTH ADAPTER!",Toast.LENGTH_SHORT).show();
                finish();
            }
            else
            {
                //CHECK BLUETOOTH ENABLED
                if(mBluetoothAdapter.isEnabled())
                {
                    //BT IS ENABLED
                    checkLocation();
                }
                else
                {
                    //BT NOT ENABLED
                    //REQUEST ENABLE
                    Intent enableBTintent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // Request code 4321 is matched in onActivityResult, which continues to
                    // checkLocation unless the user declined.
                    startActivityForResult(enableBTintent,4321);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 4321:
                // Declining to turn Bluetooth on closes the launcher; any other result goes on to
                // the permission checks.
                if(resultCode==RESULT_CANCELED)
                {
                    finish();
                }
                else
                {
                    checkLocation();
                    super.onActivityResult(requestCode, resultCode, data);
                }
                break;
        }
    }

    /**
     * checkSelfPermission and requestPermissions exist only from API 23, and every call is inside
     * the SDK_INT check below.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void checkLocation()
    {
        //CHECK MARSHMALLOW LOCATION REQUIREMENT
        if (Build.VERSION.SDK_INT >= 23) {
            // Coarse location is requested first (1234) and fine location second (1235); each
            // answer continues in onRequestPermissionsResult, and setupScan runs only once both
            // are granted. Below API 23 permissions are granted at install, so setupScan runs
            // directly.
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                //REQUEST LOCATION PERMISSION
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1234);
            }
            else if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                //REQUEST LOCATION PERMISSION
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1235);
            }
            else
            {
                setupScan();
            }
        }
        else
        {
            setupScan();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults)
    {
        // An empty grantResults array or a denial finishes the activity, so scanning never starts
        // without both location permissions.
        switch (requestCode)
        {
            // After coarse location is granted, fine location is still checked and requested if
            // missing before setupScan.
            case 1234:
                //IF RESULT IS GRANTED -> CALLBACK
                if(grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    //CHECK PERMISSION FINE LOCATION
                    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        //REQUEST LOCATION PERMISSION
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1235);
                    }
                    else setupScan();
                }
                else
                {
                    finish();
                }
                break;
            // Fine location granted completes the chain started in checkLocation.
            case 1235:
                //IF RESULT IS GRANTED -> CALLBACK
                if(grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    //LOCATION ALLOWED
                    setupScan();
                }
                else
                {
                    finish();
                }
                break;
        }
    }

    @Override
    public void onDeviceConnected() {
        // On success the launcher calls tbc.removeCallback(), starts MainActivity and finishes
        // itself.
        if(getResources().getBoolean(R.bool.debug))
            Log.i("TRIOMF DEBUG","DEVICE CONNECTED CALLBACK");

        //Remove bluetooth callbacks
        tbc.removeCallback();

        //Change activities
        Intent startMain = new Intent(this, MainActivity.class);
        startActivity(startMain);
        finish();
    }

    @Override
    public void onDeviceDisconnected() {
        if(getResources().getBoolean(R.bool.debug))
            Log.i("TRIOMF DEBUG","DEVICE DISCONNECTED CALLBACK");
        // The manager is told to disconnect before the dialog is posted to the UI thread; Retry
        // removes "mSafe" and reopens the ID dialog, Close finishes the launcher.
        tbc.disconnectDevice();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //Disconnection dialog
                AlertDialog.Builder dialog = new AlertDialog.Builder(LauncherActivity.this);
                dialog.setCancelable(false);
                dialog.setMessage(getString(R.string.err_conn_msg));
                dialog.setTitle(getString(R.string.bt_error_ttl));
                dialog.setPositiveButton(R.string.err_dialog_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which){
                        PreferenceManager.getDefaultSharedPreferences(LauncherActivity.this).edit().remove("mSafe").apply();
                        scan(true);
                    }
                });
                dialog.setNegativeButton(R.string.bt_dialog_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which){
                        finish();
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * The launcher has no use for battery, safe-state, name or audit events, so these callbacks do
     * nothing.
     */
    @Override
    public void batteryValueReceived(int lvl) {

    }

    @Override
    public void safeStateChanged(int state) {

    }

    /**
     * Write and read callbacks only log when the debug flag is set.
     */
    @Override
    public void onCharacteristicWrite(String error, String charUUID) {
        if(getResources().getBoolean(R.bool.debug))
            Log.i("TRIOMF DEBUG","CHARACTERISTIC WRITE CALLBACK");
    }

    @Override
    public void onCharacteristicRead(String error, String charUUID, String value) {
        if(getResources().getBoolean(R.bool.debug))
            Log.i("TRIOMF DEBUG","CHARACTERISTIC READ CALLBACK - LAUNCHER");
    }

    @Override
    public void onDeviceNameUpdated(String nm) {

    }

    @Override
    public void auditReceived(String part, Boolean newFw) {

    }

    /**
     * Pausing ends any running scan and its 15 second timer through scan(false); the scanner null
     * check skips this when a pause comes before setupScan has run, for example while the
     * enable-Bluetooth screen is open.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        //STOP SCAN
        if(mScanCallback != null && scanner!=null)
        {
            scan(false);
        }

        if(getResources().getBoolean(R.bool.debug))
            Log.i("TRIOMF DEBUG","ON PAUSE! APPISON: "+appIsOn);
        // Set on the first pause, so the onResume right after onCreate does not start a second
        // scan. From then on, every resume reopens the ID dialog unless a dialog is already showing.
        appIsOn = true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if(getResources().getBoolean(R.bool.debug))
            Log.i("TRIOMF DEBUG","ON RESUME! APPISON: "+appIsOn);
        // The scan stopped in onPause is restarted only through the ID dialog, so a user coming
        // back must confirm the ID again; the guard in scan(true) drops it if a PIN or ID dialog
        // is already up.
        if(appIsOn)
        {
            scan(true);
        }
    }
}
