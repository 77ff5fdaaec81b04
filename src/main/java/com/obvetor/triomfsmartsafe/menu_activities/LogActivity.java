/*
 * Fetches a safe's audit log over Bluetooth, shows it as a list, and lets the user share it as
 * text or save it as a .txt or .csv file. onCreate shows a loading dialog and asks the Bluetooth
 * manager for the audit. The manager then delivers hex string parts to auditReceived, which
 * buffers them in auditList until a part holding twelve F's marks the end. parseAndShowAudit then
 * decodes the buffered parts into AuditObject rows for the list view and into plainText, which is
 * the single text used by sharing and by both file exports. Write failures and disconnects hide
 * the loading dialog and offer either retry or close.
 */
package com.obvetor.triomfsmartsafe.menu_activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvetor.triomfsmartsafe.Bluetooth.TRIOMFBluetoothCallback;
import com.obvetor.triomfsmartsafe.Bluetooth.TRIOMFBluetoothManager;
import com.obvetor.triomfsmartsafe.R;
import com.obvetor.triomfsmartsafe.utils.AuditAdapter;
import com.obvetor.triomfsmartsafe.utils.AuditObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Registers itself as the manager's callback, so Bluetooth events land in the methods below. The
 * fields hold state shared by those callbacks, the parser and the export menu.
 */
public class LogActivity extends AppCompatActivity implements TRIOMFBluetoothCallback {

    // log tag
    String TAG = "LogActivity";
    // list for logs
    ArrayList<String> auditList = new ArrayList<String>();
    // list to be displayed
    ArrayList<AuditObject> auditListClean = new ArrayList<AuditObject>();
    // layout items
    TextView devLabel;
    TextView usrLabel;
    TextView dateLabel;
    ListView auditLV;
    AuditAdapter adapter;
    // bluetooth connection class
    TRIOMFBluetoothManager tbc;
    /**
     * One progress dialog, created lazily by showLoading and reused for both showing and hiding.
     * auditReceived also rewrites its message with progress counts.
     */
    ProgressDialog loading;
    // pop up menu
    PopupMenu popupMenu;
    ImageView shareBtn;
    ImageView backBtn;

    // vars
    int numberOfLogs = 0;
    /**
     * Device timestamp of the first record in a parse, in seconds. Each later record is dated by
     * its offset from this value, counted back from the phone's current time.
     */
    Long mEpoch;
    /**
     * Timestamp of the last record that got a real date. A record whose timestamp is larger than
     * this one sets badDate, so records are expected to run newest first.
     */
    Long lastEpoch;
    /**
     * Built by parseAndShowAudit as header lines followed by one "date;ID;pass;op" line per
     * record. This exact text is shared or written to file.
     */
    String plainText = "";
    Boolean badDate = false;
    /**
     * Kept as a field so the success dialog that storeFile posts can show the saved name.
     */
    String fileName = "";

    @Override
    protected void onResume() {
        super.onResume();
        // The manager is fetched again with this activity as its callback each time the activity
        // resumes. The audit keeps coming in while the activity is in the background; onDestroy
        // stops it.
        tbc = TRIOMFBluetoothManager.getInstance(this,this);
    }

    /**
     * Stops the audit on the manager whenever the activity is destroyed, whether or not the
     * transfer had finished.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        tbc.stopAudit();
    }

    /**
     * Fills the header labels, then requests the audit. The share button stays invisible until
     * parseAndShowAudit has filled the list, so the popup can't be opened before a parse.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);

        backBtn = (ImageView) findViewById(R.id.backBtn);
        shareBtn = (ImageView) findViewById(R.id.shareBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogActivity.this.finish();
            }
        });

        // set fields
        devLabel = (TextView) findViewById(R.id.devLabel);
        usrLabel = (TextView) findViewById(R.id.usrLabel);
        dateLabel = (TextView) findViewById(R.id.dateLabel);
        auditLV = (ListView) findViewById(R.id.auditListView);
        // The device name comes from the default shared preferences, with "--" if unset. The user
        // line joins the stored user name (default "USUARIO") with the device's ANDROID_ID.
        devLabel.setText(PreferenceManager.getDefaultSharedPreferences(this).getString("devName","--"));
        usrLabel.setText(PreferenceManager.getDefaultSharedPreferences(this).getString("usrName","USUARIO") + " - " + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        // start bluetooth stuff
        tbc = TRIOMFBluetoothManager.getInstance(this,this);
        // show loading dialog
        showLoading(true);

        // clean the audit list
        auditList.clear();
        // Both the part buffer and the record count are reset before the request, so parts from an
        // earlier transfer can't mix in.
        numberOfLogs = 0;

        // request audit log
        tbc.requestAudit(this);

        // init popup
        popupMenu = new PopupMenu(this, shareBtn);
        popupMenu.setOnMenuItemClickListener(itemClickListener);
        popupMenu.inflate(R.menu.audit_menu);
        // set listener
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupMenu.show();
            }
        });
        // set not visible
        shareBtn.setVisibility(View.INVISIBLE);
    }

    public void onDeviceConnected() {
        if (getResources().getBoolean(R.bool.debug)){
            Log.i("TRIOMF DEBUG","DEVICE CONNECTED CALLBACK");
        }
    }

    /**
     * Hides loading and shows the error dialog. Its buttons let the user either close the screen
     * or request the audit again.
     */
    public void onDeviceDisconnected() {
        if (getResources().getBoolean(R.bool.debug)){
            Log.i("TRIOMF DEBUG","DEVICE DISCONNECTED CALLBACK");
        }
        showLoading(false);
        runOnUiThread(new Runnable() {
            public void run() {
                showReadWriteErrorMessage(LogActivity.this.getResources().getString(R.string.bt_error_ttl), LogActivity.this.getResources().getString(R.string.bt_dis_error));
            }
        });
    }

    public void onDeviceNameUpdated(String devName) {

    }

    public void onCharacteristicRead(String error, String charUUID, String value) {
        if (getResources().getBoolean(R.bool.debug)){
            Log.i("TRIOMF DEBUG","CHARACTERISTIC READ CALLBACK - LOG");
        }
    }

    /**
     * A non-null error means the write failed; the error text itself is only logged. A failed
     * write to the audit request characteristic shows the request-specific message, and any other
     * characteristic shows the generic title text. A successful write is only logged, and only for
     * the audit request characteristic.
     */
    public void onCharacteristicWrite(String error, String charUUID) {
        if (getResources().getBoolean(R.bool.debug)){
            Log.i("TRIOMF DEBUG","CHARACTERISTIC WRITE CALLBACK: " + error);
        }
        if (error != null) {
            // hide loading
            showLoading(false);
            // The UUID is upper-cased before the contains check, so the match only succeeds if the
            // constant holds no lower-case letters.
            if (charUUID.toUpperCase().contains(tbc.AUDIT_REQ_CHARACTERISTIC_UUID)) {
                // error requesting audit
                runOnUiThread(new Runnable() {
                    public void run() {
                        showReadWriteErrorMessage("Error", LogActivity.this.getResources().getString(R.string.log_error_request));
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        showReadWriteErrorMessage("Error", LogActivity.this.getResources().getString(R.string.bt_error_ttl));
                    }
                });
            }
        }
        else if (charUUID.toUpperCase().contains(tbc.AUDIT_REQ_CHARACTERISTIC_UUID)){
            if (getResources().getBoolean(R.bool.debug)){
                Log.i("TRIOMF DEBUG","WRITE DEBUG OK!");
            }
        }
    }

    public void safeStateChanged(int state) {
        if (getResources().getBoolean(R.bool.debug)){
            Log.i("TRIOMF DEBUG","NOTIFICATION CHANGED CALLBACK");
        }
    }

    public void batteryValueReceived(int bat) {
        if (getResources().getBoolean(R.bool.debug)){
            Log.i("TRIOMF DEBUG","BATTERY VALUE RECEIVED: " + bat);
        }
    }

    /**
     * Each part is a hex string. For new firmware, a part starting "00" is a header whose next two
     * hex digits give the record count. Any other part is a record whose first two hex digits are
     * its index, shown as progress. For old firmware, each record spans two consecutive parts. In
     * both modes, a part containing twelve F's ends the transfer and starts the parse.
     */
    public void auditReceived(String part,Boolean newFw) {
        Log.i("PART",part);
        if(newFw){
            // The end check runs first and is a substring test on the whole part, so a part
            // holding twelve F's anywhere ends the transfer.
            if(part.toUpperCase().contains("FFFFFFFFFFFF")) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        showLoading(false);
                        parseAndShowAudit(auditList, newFw);
                    }
                });
            } else if(part.substring(0,2).contains("00")){
                // Example: a header part "000C..." gives numberOfLogs = 0x0C = 12.
                numberOfLogs = Integer.parseInt(part.substring(2,4),16);
                runOnUiThread(new Runnable() {
                    public void run() {
                        loading.setMessage(getString(R.string.log_loading_nr) +" 0/" + numberOfLogs);
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Example: a record part starting "05" while numberOfLogs is 12 shows
                        // 5/12.
                        loading.setMessage(getString(R.string.log_loading_nr) +" " + Integer.parseInt(part.substring(0, 2), 16) + "/" + numberOfLogs);
                    }
                });
                // Only record parts are buffered; the header and the end marker are not. auditList
                // therefore holds records alone, in arrival order.
                auditList.add(part);
            }
        } else {
            // Old firmware has no header part, so every part that isn't the end marker is
            // buffered, and the parse pairs them up.
            if(part.toUpperCase().contains("FFFFFFFFFFFF")) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // This branch stops the audit on the manager as soon as the end marker
                        // arrives, before parsing.
                        tbc.stopAudit();
                        parseAndShowAudit(auditList, newFw);
                        showLoading(false);
                    }
                });
            } else {
                auditList.add(part);
            }
        }
    }

    /**
     * Rebuilds plainText and auditListClean from scratch on each call, so a retry replaces the
     * earlier result. Record dates are not read as absolute times. The first record is shown at
     * the phone's current time, and each later one at now minus its distance in seconds from the
     * first. Example: first timestamp 0x1000 and a later one 0x0FC4 differ by 60, so that record
     * shows one minute before now.
     */
    private void parseAndShowAudit(ArrayList<String> al, Boolean newFw) {
        // clear the plain text
        plainText = "";
        badDate = false;
        auditListClean.clear();
        // The header repeats the device and user lines from the screen, using the same preferences
        // and defaults.
        plainText += getString(R.string.log_dev_ttl) + " " + PreferenceManager.getDefaultSharedPreferences(LogActivity.this).getString("devName","--") + "\n" + getString(R.string.log_user_ttl)
                + " " + PreferenceManager.getDefaultSharedPreferences(LogActivity.this).getString("usrName","USUARIO") + " - " + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // New-firmware record layout, in hex character positions: 0-1 index, 2-33 ID, 34-41
        // timestamp, 43 operation code, 44-49 pass.
        if(newFw){
            for(int i = 0; i < al.size(); i++) {
                // get hex string
                String auditLog = al.get(i);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd - HH:mm:ss", Locale.getDefault());
                if(i == 0) {
                    // The first record fixes both the reference epoch and the ordering check. Its
                    // own date stays at "now".
                    mEpoch = Long.parseLong(auditLog.substring(34, 42), 16);
                    lastEpoch = Long.parseLong(auditLog.substring(34, 42), 16);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // The header date is the phone's clock at parse time, not a value sent
                            // by the device.
                            dateLabel.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime()));
                        }
                    });
                    plainText += "\n" + getString(R.string.log_date_ttl) + " " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
                    plainText += "\n";
                }
                // The 32-character ID field has every run of sixteen zeros removed. An all-zero
                // field becomes empty, and a field whose second half is sixteen zeros keeps only
                // its first half.
                String ID = auditLog.substring(2,34).replace("0000000000000000","");
                // if ID is empty, use the no-id text
                if(ID.length() < 1){
                    ID = LogActivity.this.getString(R.string.noid);
                }
                // Defaults to the current time, which is what the first record keeps.
                Date mDate = new Date();
                if(i != 0){
                    // check if there is a bad date
                    if(lastEpoch - Long.parseLong(auditLog.substring(34, 42), 16) < 0){
                        // badDate is a field, cleared at the start of each parse. Once set, this
                        // row and every later row of this parse show the dashed date.
                        badDate = true;
                    } else {
                        // Example: with mEpoch 0x1000 and this record at 0x0FC4, the offset is 60
                        // s, so the date is now minus 60 000 ms. lastEpoch moves only when a date
                        // is assigned.
                        mDate = new Date(Calendar.getInstance().getTimeInMillis() - (mEpoch - Long.parseLong(auditLog.substring(34, 42), 16)) * 1000L);
                        lastEpoch = Long.parseLong(auditLog.substring(34, 42), 16);
                    }
                }
                // Placeholder shown for every row once badDate is set.
                String date = "----/--/-- - --:--:--";
                if(!badDate){
                    date = sdf.format(mDate);
                }
                // A single hex digit gives codes 0 to 15. parseUserOperation has text for 0 to 14
                // and returns an empty string for 15.
                String op = parseUserOperation(Integer.parseInt(auditLog.substring(43,44),16));
                String pass = "----";
                // The 6-hex-digit field at chars 44 to 50 must be below 1000000 for a pass to be
                // shown, printed in decimal. Example: "0004D2" gives 1234. Otherwise the pass
                // shows as "----".
                if(Long.parseLong(auditLog.substring(44, 50), 16) < 1000000) {
                    pass = Long.parseLong(auditLog.substring(44, 50), 16) + "";
                }
                // Rows are semicolon-separated, which is what makes the same text usable as the
                // .csv export.
                plainText += "\n" + date + ";" + ID + ";" + pass + ";" + op;
                auditListClean.add(new AuditObject(ID,date,op,pass));
            }
        } else {
            // Old firmware: records come as pairs of parts. The even part holds the ID after a
            // two-character prefix. The odd part holds the timestamp at 2-9, the operation code at
            // 11 and the pass at 12-17. Integer division drops an unpaired trailing part.
            for(int i = 0; i < al.size()/2; i++){
                // get hex string
                String auditLog1 = al.get(i*2);
                String auditLog2 = al.get((i*2)+1);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd - HH:mm:ss", Locale.getDefault());
                if(i == 0) {
                    // As in the new-firmware branch, the first pair sets the reference epoch and
                    // keeps "now" as its date.
                    mEpoch = Long.parseLong(auditLog2.substring(2, 10), 16);
                    lastEpoch = Long.parseLong(auditLog2.substring(2, 10), 16);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            dateLabel.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime()));
                        }
                    });
                    plainText += "\n" + getString(R.string.log_date_ttl) + " " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
                    plainText += "\n";
                }
                // Everything after the two-character prefix is the ID, with sixteen-zero runs
                // removed as above.
                String ID = auditLog1.substring(2).replace("0000000000000000","");
                if(ID.length() < 1){
                    ID = LogActivity.this.getString(R.string.noid);
                }
                Date mDate = new Date();
                if(i != 0){
                    // check if there is a bad date
                    if(lastEpoch - Long.parseLong(auditLog2.substring(2, 10), 16) < 0){
                        badDate = true;
                    } else {
                        mDate = new Date(Calendar.getInstance().getTimeInMillis() - (mEpoch - Long.parseLong(auditLog2.substring(2, 10), 16)) * 1000L);
                        lastEpoch = Long.parseLong(auditLog2.substring(2, 10), 16);
                    }
                }
                String date = "----/--/-- - --:--:--";
                if(!badDate){
                    date = sdf.format(mDate);
                }
                // Same operation and pass rules as the new-firmware layout, read from the second
                // part of the pair.
                String op = parseUserOperation(Integer.parseInt(auditLog2.substring(11,12),16));
                String pass = "----";
                if(Long.parseLong(auditLog2.substring(12,18),16) < 1000000) {
                    pass = Long.parseLong(auditLog2.substring(12,18),16) + "";
                }
                plainText += "\n" + date + ";" + ID + ";" + pass + ";" + op;
                auditListClean.add(new AuditObject(ID,date,op,pass));
            }
        }
        // set the adapter
        if(adapter == null){
            // The adapter is created once around auditListClean. Later parses refill that same
            // list in place and only notify, so the list object must never be replaced.
            adapter = new AuditAdapter(LogActivity.this,auditListClean);
            auditLV.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        // set the export btn as visible
        shareBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Offers three choices: share plainText through a chooser, save it as .txt (type 0), or save
     * it as .csv (type 1). Both files hold the same plainText; only the extension differs.
     */
    public PopupMenu.OnMenuItemClickListener itemClickListener = new PopupMenu.OnMenuItemClickListener () {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_text:
                    // set files to be sent
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    // The subject joins the log title with the stored device name, or "--" if
                    // unset.
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.log_ttl) + " - " + PreferenceManager.getDefaultSharedPreferences(LogActivity.this).getString("devName","--"));
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, plainText);
                    startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share)));
                    return true;
                case R.id.menu_txt:
                    saveAs(0);
                    return true;
                case R.id.menu_csv:
                    saveAs(1);
                    return true;
                default:
                    return false;
            }
        }
    };

    /**
     * On API 23 and above, the file is written only once WRITE_EXTERNAL_STORAGE is granted.
     * Otherwise the request code carries the file type through the permission dialog, 1515 for
     * text and 1616 for CSV, and onRequestPermissionsResult resumes from it. Below API 23 the file
     * is written at once.
     */
    private void saveAs(int type) {
        if(Build.VERSION.SDK_INT >= 23){
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // Do something, when permissions are already granted
                storeFile(type);
            } else {
                if(type == 0) {
                    // If permission is not granted, request permission from user
                    ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1515);

                } else {
                    // If permission is not granted, request permission from user
                    ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1616);

                }
            }
        } else {
            storeFile(type);
        }
    }

    /**
     * Only the first grant result is checked, since just one permission is requested. An unknown
     * request code that is granted does nothing. A denial shows an explanation dialog and writes
     * no file.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if(requestCode == 1515) {
                storeFile(0);
            } else if(requestCode == 1616) {
                storeFile(1);
            }
        }
        else{
            // init builder
            final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle(getString(R.string.perm_ttl));
            alertDialog.setCancelable(false);
            alertDialog.setMessage(getString(R.string.perm_msg));
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.dialog_master_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        }
    }

    /**
     * Writes plainText into a TRIOMFSmartSafe folder at the root of external storage, creating the
     * folder first if needed. The file name joins the yyyyMMdd_HHmmss time, the log title and the
     * stored device name ("unknown" if unset). A second save within the same second reuses the
     * name, and the stream replaces that file's contents.
     */
    private void storeFile(int type) {
        // get base dir
        File path = new File(Environment.getExternalStorageDirectory() + File.separator + "TRIOMFSmartSafe");
        // Make sure the path directory exists.
        if(!path.exists() || !path.isDirectory())
        {
            // Make it, if it doesn't exit
            path.mkdirs();
        }
        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        fileName = "";
        File mFile;
        if(type == 0) {
            fileName = timeStampFormat.format(new Date()) + "_" + getString(R.string.log_ttl) + "_" + PreferenceManager.getDefaultSharedPreferences(this).getString("devName","unknown") + ".txt";
            mFile = new File(path, fileName);
        } else {
            fileName = timeStampFormat.format(new Date()) + "_" + getString(R.string.log_ttl) + "_" + PreferenceManager.getDefaultSharedPreferences(this).getString("devName","unknown") + ".csv";
            mFile = new File(path, fileName);
        }
        // save everything into a file
        try {
            // The createNewFile result is ignored, because FileOutputStream creates or truncates
            // the file anyway. An IOException from any step goes to the catch and is shown in the
            // error dialog.
            mFile.createNewFile();
            FileOutputStream fOut = new FileOutputStream(mFile);
            // Without a charset, the writer uses the platform default encoding.
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
            myOutWriter.append(plainText);

            // Closing the writer flushes its buffered text into the stream before the stream
            // itself is closed.
            myOutWriter.close();

            fOut.flush();
            fOut.close();

            runOnUiThread(new Runnable() {
                public void run() {
                    final AlertDialog alertDialog = new AlertDialog.Builder(LogActivity.this).create();
                    alertDialog.setTitle(getString(R.string.export_ok_ttl));
                    alertDialog.setCancelable(false);
                    alertDialog.setMessage(getString(R.string.export_ok_msg) + fileName);
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.dialog_master_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
            });

        } catch (final IOException e) {
            runOnUiThread(new Runnable() {
                public void run() {
                    final AlertDialog alertDialog = new AlertDialog.Builder(LogActivity.this).create();
                    alertDialog.setTitle(getString(R.string.export_err_ttl));
                    alertDialog.setCancelable(false);
                    alertDialog.setMessage(getString(R.string.export_err_msg) + "\n\n" +e.toString());
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.dialog_master_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
            });

        }
    }

    /**
     * Maps operation codes 0 to 14 to their string resources. Any other number falls through the
     * switch and returns an empty string.
     */
    private String parseUserOperation(int number) {
        String op = "";
        switch (number){
            case 0:
                op = getString(R.string.op0);
                break;
            case 1:
                op = getString(R.string.op1);
                break;
            case 2:
                op = getString(R.string.op2);
                break;
            case 3:
                op = getString(R.string.op3);
                break;
            case 4:
                op = getString(R.string.op4);
                break;
            case 5:
                op = getString(R.string.op5);
                break;
            case 6:
                op = getString(R.string.op6);
                break;
            case 7:
                op = getString(R.string.op7);
                break;
            case 8:
                op = getString(R.string.op8);
                break;
            case 9:
                op = getString(R.string.op9);
                break;
            case 10:
                op = getString(R.string.op10);
                break;
            case 11:
                op = getString(R.string.op11);
                break;
            case 12:
                op = getString(R.string.op12);
                break;
            case 13:
                op = getString(R.string.op13);
                break;
            case 14:
                op = getString(R.string.op14);
                break;
        }
        return op;
    }

    /**
     * The dialog can't be cancelled, so the user must pick a button. OK stops the audit and closes
     * the screen. Retry clears the part buffer, shows loading and requests the audit again.
     */
    private void showReadWriteErrorMessage(String ttl,String msg){
        // init builder
        final AlertDialog alertDialog = new AlertDialog.Builder(LogActivity.this).create();
        alertDialog.setTitle(ttl);
        alertDialog.setCancelable(false);
        alertDialog.setMessage(msg);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.dialog_master_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // ok logic
                dialog.dismiss();
                tbc.stopAudit();
                LogActivity.this.finish();
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.err_dialog_retry), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // retry
                dialog.dismiss();
                showLoading(true);
                // numberOfLogs is not reset here; for new firmware the next header part sets it
                // again.
                auditList.clear();
                tbc.requestAudit(LogActivity.this);
            }
        });
        alertDialog.show();
    }

    /**
     * Casts each char to a byte, so only its low 8 bits are printed, as two upper-case hex digits;
     * for example "A" gives "41".
     */
    private String asciiToHex(String string) {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < string.length(); i++) {
            buf.append(String.format("%02X", (byte) string.charAt(i)));
        }
        return buf.toString();
    }

    /**
     * Posts its work to the UI thread, so it can be called from any callback. The first call
     * creates the dialog, which also shows it. After that, the flag either shows the dialog or
     * dismisses it, and dismissing happens only if it is showing, so hiding twice does nothing.
     */
    private void showLoading(final Boolean flag){
        runOnUiThread(new Runnable() {
            public void run() {
                if(loading == null) {
                    loading = ProgressDialog.show(LogActivity.this, "", getString(R.string.log_loading), true);
                    loading.setCancelable(false);
                }
                if(flag){
                    loading.show();
                } else {
                    if(loading.isShowing()){
                        loading.dismiss();
                    }
                }
            }
        });
    }
}
