/*
 * Main screen for a Bluetooth LE safe: it shows the safe's open, closed or error state, a serial
 * label and the battery level, sends lock/unlock commands, and offers a slide-in side menu that
 * opens settings screens or logs out. All device traffic goes through the shared
 * TRIOMFBluetoothManager fetched in onCreate and onResume, with this activity passed in as its
 * TRIOMFBluetoothCallback; the callbacks post their UI changes with runOnUiThread. Once the views
 * are wired, a background thread requests the device name and, outside logged-in mode, the battery
 * level, and the battery reply then triggers registerNewConnection. In logged-in mode the lock
 * button stays hidden until a six-character master code is accepted, and that code, hex-encoded,
 * is sent in place of the padded device id. Failed reads or writes, unexpected disconnections and
 * a fifth wrong master code end in modal dialogs that disconnect and close the screen.
 */
package com.obvetor.triomfsmartsafe;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvetor.triomfsmartsafe.Bluetooth.TRIOMFBluetoothCallback;
import com.obvetor.triomfsmartsafe.Bluetooth.TRIOMFBluetoothManager;
import com.obvetor.triomfsmartsafe.menu_activities.LanguageActivity;
import com.obvetor.triomfsmartsafe.menu_activities.LicenseActivity;
import com.obvetor.triomfsmartsafe.menu_activities.LogActivity;
import com.obvetor.triomfsmartsafe.menu_activities.MasterCodeActivity;
import com.obvetor.triomfsmartsafe.menu_activities.PinCodeActivity;
import com.obvetor.triomfsmartsafe.menu_activities.ProUserPassEditActivity;
import com.obvetor.triomfsmartsafe.menu_activities.ProfAreaAccessActivity;
import com.obvetor.triomfsmartsafe.menu_activities.UserEditActivity;
import com.github.ybq.android.spinkit.SpinKitView;

public class MainActivity extends AppCompatActivity implements TRIOMFBluetoothCallback {

    ImageView menuBtn;
    View darkBg, emptyView;
    ImageView lockBtn;
    ImageView btInd, battInd;
    /**
     * Whether the side menu is slid in. showHideMenu flips it before starting its animations, so a
     * tap during an animation reverses the direction instead of being ignored.
     */
    Boolean isMenuOpened = false;
    LinearLayout menuView;
    RelativeLayout menuPro, menuNormal;
    RelativeLayout actionBar, tutorial;

    Button menuBtn1;
    Button menuBtn2;
    Button menuBtn3;
    Button menuBtn4;
    Button menuBtn5;
    Button menuBtn51;
    Button menuBtn6;

    Button menuProBtn1;
    Button menuProBtn2;
    Button menuProBtn3;
    Button menuProBtn4;
    Button menuProBtn5;
    Button menuProBtn51;
    Button menuProBtn6;

    SpinKitView loader;

    /**
     * Display width in pixels, measured in initView. The menu is parked this far to the right and
     * slides by exactly this distance.
     */
    int screenWidth = 0;

    //For Bluetooth LE operations
    TRIOMFBluetoothManager tbc;

    /**
     * Static handle to the most recently created instance, assigned in onCreate.
     */
    public static Activity mainInstance;

    TextView screenLabel, serialLabel, prof_label, master_unlock_label;

    /**
     * Set when the master dialog accepts a code. While true, the lock button calls openMasterCode
     * instead of lockUnlockSafe, and in logged-in mode it decides whether the lock button is
     * shown.
     */
    boolean isWithMaster = false;
    /**
     * Master code as uppercase hex, two digits per character, so the six characters the dialog
     * requires become twelve digits. It keeps its old value after Cancel but is only read while
     * isWithMaster is true.
     */
    String masterCode = "";

    /**
     * Device identifier sent with lock/unlock commands and with registerNewConnection. initView
     * pads it on the left with zeros to at least 32 characters.
     */
    String androidId = "";

    /**
     * Set just before a deliberate disconnect on logout, so onDeviceDisconnected does not treat
     * that disconnection as an error.
     */
    boolean fromButton = false;

    /**
     * Number of consecutive failed master-code writes. Any successful write resets it, and once it
     * reaches 4 the next failure closes the screen.
     */
    Integer errorCounter = 0;

    @Override
    protected void onResume() {
        super.onResume();
        // Fetches the shared manager again, with this activity as both context and callback, every
        // time the screen returns to the foreground, for example after a menu screen it launched
        // closes.
        tbc = TRIOMFBluetoothManager.getInstance(this, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // tbc must be assigned before initView runs, because initView calls isLoggedIn and
        // getState while building the screen.
        mainInstance = this;

        //Init instance of bluetooth manager helper
        tbc = TRIOMFBluetoothManager.getInstance(this, this);

        //Init all the view
        initView();

    }

    /**
     * Looks up the views, lays the screen out for normal or logged-in mode, parks the menu
     * off-screen, wires every click handler and finally starts the background device reads; it
     * relies on tbc already being set.
     */
    private void initView() {
        menuBtn = (ImageView) findViewById(R.id.menuBtn);
        btInd = (ImageView) findViewById(R.id.btIndicator);
        battInd = (ImageView) findViewById(R.id.battView);
        lockBtn = (ImageView) findViewById(R.id.lockUnlockBtn);
        screenLabel = (TextView) findViewById(R.id.screenLabel);
        serialLabel = (TextView) findViewById(R.id.serialLabel);
        prof_label = (TextView) findViewById(R.id.prof_label);
        master_unlock_label = (TextView) findViewById(R.id.unlock_with_master);

        tutorial = (RelativeLayout) findViewById(R.id.tutorial);
        actionBar = (RelativeLayout) findViewById(R.id.actionBar);

        menuView = (LinearLayout) findViewById(R.id.menuBar);

        menuNormal = (RelativeLayout) findViewById(R.id.menu_normal);
        menuPro = (RelativeLayout) findViewById(R.id.menu_pro);
        menuBtn1 = (Button) findViewById(R.id.menuBtn1);
        menuBtn2 = (Button) findViewById(R.id.menuBtn2);
        menuBtn3 = (Button) findViewById(R.id.menuBtn3);
        menuBtn4 = (Button) findViewById(R.id.menuBtn4);
        menuBtn5 = (Button) findViewById(R.id.menuBtn5);
        menuBtn51 = (Button) findViewById(R.id.menuBtn51);
        menuBtn6 = (Button) findViewById(R.id.menuBtn6);

        menuProBtn1 = (Button) findViewById(R.id.menuProBtn1);
        menuProBtn2 = (Button) findViewById(R.id.menuProBtn2);
        menuProBtn3 = (Button) findViewById(R.id.menuProBtn3);
        menuProBtn4 = (Button) findViewById(R.id.menuProBtn4);
        menuProBtn5 = (Button) findViewById(R.id.menuProBtn5);
        menuProBtn51 = (Button) findViewById(R.id.menuProBtn51);
        menuProBtn6 = (Button) findViewById(R.id.menuProBtn6);

        loader = (SpinKitView) findViewById(R.id.spin_kit_loader);
        // Logged-in mode shows the pro label and pro menu and hides the lock button until a master
        // code is entered. INVISIBLE rather than GONE keeps the button's space in the layout.
        if (tbc.isLoggedIn()) {
            prof_label.setVisibility(View.VISIBLE);
            menuNormal.setVisibility(View.GONE);
            menuPro.setVisibility(View.VISIBLE);
            lockBtn.setVisibility(View.INVISIBLE);
        } else {
            prof_label.setVisibility(View.INVISIBLE);
            menuPro.setVisibility(View.GONE);
            menuNormal.setVisibility(View.VISIBLE);
            lockBtn.setVisibility(View.VISIBLE);
        }
        loader.setVisibility(View.GONE);

        darkBg = findViewById(R.id.darkBg);
        emptyView = findViewById(R.id.emptyView);
        // The overlay and menu start GONE; showHideMenu makes both visible before animating them.
        darkBg.setVisibility(View.GONE);
        menuView.setVisibility(View.GONE);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;

        RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) menuView.getLayoutParams();
        // A left margin of screenWidth and a right margin of minus screenWidth shift the menu one
        // whole screen to the right while keeping its width, so it starts off-screen. On a
        // 1080-pixel display the margins are 1080 and -1080, and opening later translates the menu
        // by -1080 to bring it back to x = 0.
        rlParams.setMargins(screenWidth, 0, screenWidth * -1, 0);
        menuView.setLayoutParams(rlParams);

        // The menu icon and the empty strip beside the open menu both toggle the menu.
        menuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHideMenu();
            }
        });
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHideMenu();
            }
        });

        //Update state of the screen
        if (tbc.getState() == 1) {//Opened
            // Initial look from the manager's state: 1 shows ic_locked with the opened label, 0
            // shows ic_unlocked with the closed label, and 2 shows the disabled icon with the
            // error label. Any other value leaves the layout defaults. The read and notification
            // callbacks repeat the same mapping.
            lockBtn.setImageResource(R.drawable.ic_locked);
            screenLabel.setText(getString(R.string.screen_opened));
        } else if (tbc.getState() == 0) {//Closed
            lockBtn.setImageResource(R.drawable.ic_unlocked);
            screenLabel.setText(getString(R.string.screen_closed));
        } else if (tbc.getState() == 2) {//Error
            lockBtn.setEnabled(true);
            lockBtn.setImageResource(R.drawable.ic_disabled);
            screenLabel.setText(getString(R.string.screen_error));
        }

        androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // Prepends zeros until the id is 32 characters long. A 16-character id gains 16 leading
        // zeros; an id of 32 or more characters is left unchanged.
        while (androidId.length() < 32) {
            androidId = "0" + androidId;
        }

        lockBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Blocks repeated taps and shows the spinner. The button is re-enabled by a state
                // read, a state notification or a failed master-code write.
                lockBtn.setEnabled(false);
                lockBtn.setImageResource(R.drawable.ic_disabled);
                loader.setVisibility(View.VISIBLE);

                // With an accepted master code, the command is USER_LEVEL_1 directly followed by
                // the hex code. Otherwise USER_LEVEL_1 and the padded device id go to
                // lockUnlockSafe.
                if (isWithMaster) {
                    if (getResources().getBoolean(R.bool.debug)) {
                        Log.i("TRIOMF DEBUG", "OPEN/CLOSE MASTER: " + tbc.USER_LEVEL_1 + masterCode);
                    }
                    tbc.openMasterCode(tbc.USER_LEVEL_1 + masterCode);
                } else {
                    if (getResources().getBoolean(R.bool.debug)) {
                        Log.i("TRIOMF DEBUG", "OPEN/CLOSE NORMAL");
                    }
                    if (getResources().getBoolean(R.bool.debug)) {
                        Log.i("TRIOMF DEBUG", "ANDROID ID: " + androidId);
                    }
                    tbc.lockUnlockSafe(tbc.USER_LEVEL_1, androidId);
                }

            }
        });
        // Taps on the action bar or the tutorial area can only close an open menu; they never open
        // it.
        actionBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isMenuOpened) {
                    showHideMenu();
                }
            }
        });
        tutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isMenuOpened) {
                    showHideMenu();
                }
            }
        });
        // Each menu entry first closes the menu if it is open, so the menu is not left slid in
        // behind the screen it launches.
        menuBtn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isMenuOpened) {
                    showHideMenu();
                }
                Intent userEdit = new Intent(MainActivity.this, UserEditActivity.class);
                startActivity(userEdit);
            }
        });

        menuBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isMenuOpened) {
                    showHideMenu();
                }
                Intent changeLang = new Intent(MainActivity.this, LanguageActivity.class);
                startActivity(changeLang);
            }
        });

        menuBtn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isMenuOpened) {
                    showHideMenu();
                }
                Intent pinCode = new Intent(MainActivity.this, PinCodeActivity.class);
                startActivity(pinCode);
            }
        });

        menuBtn4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isMenuOpened) {
                    showHideMenu();
                }
                Intent license = new Intent(MainActivity.this, LicenseActivity.class);
                startActivity(license);
            }
        });
        menuBtn5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isMenuOpened) {
                    showHideMenu();
                }
                Intent profAcc = new Intent(MainActivity.this, ProfAreaAccessActivity.class);
                startActivity(profAcc);
            }
        });
        menuBtn51.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isMenuOpened) {
                    showHideMenu();
                }
                // Opens an external web page through ACTION_VIEW, handled by whatever browser the
                // system picks.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://safe-vendor.example"));
                startActivity(browserIntent);
            }
        });
        menuBtn6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isMenuOpened) {
                    showHideMenu();
                }
                // Logout removes the mSafe preference and says goodbye with the stored usrName,
                // falling back to USER. It then disconnects and finishes. fromButton is set before
                // disconnectDevice so the disconnect callback stays silent.
                PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().remove("mSafe").apply();

                Toast.makeText(MainActivity.this, getString(R.string.bye) + " " + PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getString("usrName", "USER") + "!", Toast.LENGTH_SHORT).show();
                fromButton = true;
                tbc.disconnectDevice();
                MainActivity.this.finish();
            }
        });

        menuProBtn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isMenuOpened) {
                    showHideMenu();
                }
                Intent userEdit = new Intent(MainActivity.this, UserEditActivity.class);
                startActivity(userEdit);
            }
        });

        menuProBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isMenuOpened) {
                    showHideMenu();
                }
                Intent proUserPass = new Intent(MainActivity.this, ProUserPassEditActivity.class);
                startActivity(proUserPass);
            }
        });

        menuProBtn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isMenuOpened) {
                    showHideMenu();
                }
                Intent log = new Intent(MainActivity.this, LogActivity.class);
                startActivity(log);
            }
        });

        menuProBtn4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isMenuOpened) {
                    showHideMenu();
                }
                // Asks for a master code; in logged-in mode this is the only way the lock button
                // becomes usable.
                askForMaster();
            }
        });

        menuProBtn5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isMenuOpened) {
                    showHideMenu();
                }
                Intent changeMasterIntent = new Intent(MainActivity.this, MasterCodeActivity.class);
                startActivity(changeMasterIntent);
            }
        });
        menuProBtn51.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isMenuOpened) {
                    showHideMenu();
                }
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://safe-vendor.example"));
                startActivity(browserIntent);
            }
        });
        menuProBtn6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isMenuOpened) {
                    showHideMenu();
                }
                // Pro logout first turns login mode off in the manager, then repeats the normal
                // logout steps in the same order.
                tbc.setLoginModeOff();

                PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().remove("mSafe").apply();

                Toast.makeText(MainActivity.this, getString(R.string.bye) + " " + PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getString("usrName", "USER") + "!", Toast.LENGTH_SHORT).show();
                fromButton = true;
                tbc.disconnectDevice();
                MainActivity.this.finish();
            }
        });

        // Device reads run off the UI thread, with 200 ms pauses between requests. Any exception,
        // including an interrupted sleep, is swallowed and logged only when R.bool.debug is true.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //Trying to to a delay in order not to execute too much code at the same time
                    Thread.sleep(200L);

                    //Request device name (for serial number)
                    tbc.readDeviceName();

                    // The battery request is sent only outside logged-in mode. Its reply is what
                    // calls registerNewConnection in batteryValueReceived, so in logged-in mode
                    // that registration does not start from here.
                    if (!tbc.isLoggedIn()) {
                        Thread.sleep(200L);

                        //Request battery percent
                        tbc.writeBatteryRequest(MainActivity.this);
                    }
                } catch (Exception e) {
                    if (getResources().getBoolean(R.bool.debug)) {
                        Log.i("TRIOMF DEBUG", "ERROR ON READDING BATTERY THREAD");
                    }
                }
            }
        }).start();
    }

    /**
     * Shows an untitled dialog with a transparent background that cannot be cancelled with Back or
     * an outside tap; only its OK and Cancel buttons close it.
     */
    private void askForMaster() {
        final Dialog dialog = new Dialog(MainActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCancelable(false);

        dialog.setContentView(R.layout.master_dialog);

        final EditText masterET = (EditText) dialog.findViewById(R.id.masterET);

        Button okButton = (Button) dialog.findViewById(R.id.masterOKBtn);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Anything other than exactly six characters is rejected with a toast and the
                // field is cleared, leaving the dialog open. For example, 12345 and 1234567 both
                // fail.
                if (masterET.getText() == null || masterET.getText().toString().length() != 6) {
                    Toast.makeText(MainActivity.this, getString(R.string.dialog_master_incorrect), Toast.LENGTH_SHORT).show();
                    masterET.setText("");
                } else {
                    isWithMaster = true;
                    // Accepting stores the hex form and shows the master-unlock label. The lock
                    // button is revealed here only if the safe currently reports state 0;
                    // otherwise it waits for a later state callback.
                    masterCode = asciiToHex(masterET.getText().toString());
                    if (getResources().getBoolean(R.bool.debug)) {
                        Log.i("TRIOMF DEBUG", "MASTER TO HEX: " + masterCode);
                    }
                    master_unlock_label.setVisibility(View.VISIBLE);
                    if (tbc.getState() == 0) {
                        lockBtn.setVisibility(View.VISIBLE);
                    }
                    dialog.dismiss();
                }
            }
        });

        Button cancelButton = (Button) dialog.findViewById(R.id.masterCancelBtn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel drops master mode and hides the label but leaves the lock button's
                // visibility as it was.
                dialog.dismiss();
                isWithMaster = false;
                master_unlock_label.setVisibility(View.INVISIBLE);
            }
        });

        dialog.show();
    }

    /**
     * Turns each character into two uppercase hex digits of its low 8 bits, so 123456 becomes
     * 313233343536. An empty string gives an empty result.
     */
    private String asciiToHex(String ascii) {
        StringBuilder output = new StringBuilder();
        for (int i = 0; i < ascii.length(); i++) {
            output.append(String.format("%02X", (byte) ascii.charAt(i)));
        }
        return output.toString();
    }

    /**
     * Toggles the side menu with 200 ms animations. Closing fades the overlay from 0.7 to 0, turns
     * the menu icon back to 0 degrees and slides the menu to translationX screenWidth with an
     * accelerating curve. Opening fades the overlay in, turns the icon to -180 degrees and slides
     * the menu to -screenWidth, which cancels its initial left margin. After closing, the overlay
     * stays VISIBLE at alpha 0.
     */
    private void showHideMenu() {
        if (isMenuOpened) {
            isMenuOpened = false;
            darkBg.setVisibility(View.VISIBLE);
            darkBg.setAlpha(0.7f);
            menuView.setVisibility(View.VISIBLE);

            darkBg.animate().setDuration(200L).alpha(0f).start();
            menuBtn.animate().setDuration(200L).rotation(0f).start();
            menuView.animate().setDuration(200L).translationX(screenWidth).setInterpolator(new AccelerateInterpolator()).start();

        } else {
            isMenuOpened = true;
            darkBg.setVisibility(View.VISIBLE);
            darkBg.setAlpha(0f);
            menuView.setVisibility(View.VISIBLE);

            darkBg.animate().setDuration(200L).alpha(0.7f).start();
            menuBtn.animate().setDuration(200L).rotation(-180f).start();
            menuView.animate().setDuration(200L).translationX(screenWidth * (-1)).setInterpolator(new DecelerateInterpolator()).start();
        }
    }

    @Override
    public void onDeviceConnected() {
        if (getResources().getBoolean(R.bool.debug)) {
            Log.i("TRIOMF DEBUG", "DEVICE CONNECTED CALLBACK");
        }
    }

    @Override
    public void onDeviceDisconnected() {
        if (getResources().getBoolean(R.bool.debug)) {
            Log.i("TRIOMF DEBUG", "DEVICE DISCONNECTED CALLBACK");
        }
        // An unexpected disconnection shows the close/reconnect dialog on the UI thread; one
        // caused by logout is skipped through fromButton.
        if (!fromButton) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showReadWriteErrorMessage(getResources().getString(R.string.bt_error_ttl), getResources().getString(R.string.bt_dis_error));
                }
            });
        }
    }

    /**
     * Read results: an error shows the close/reconnect dialog with the error text as its message,
     * a state read redraws the screen, and the master characteristic is only logged. charUUID is
     * uppercased and then checked for containing the manager's constant.
     */
    @Override
    public void onCharacteristicRead(final String error, final String charUUID, String value) {
        if (getResources().getBoolean(R.bool.debug)) {
            Log.i("TRIOMF DEBUG", "CHARACTERISTIC READ CALLBACK - MAIN");
        }
        if (error == null) {
            if (charUUID.toUpperCase().contains(tbc.STATE_CHARACTERISTIC_UUID)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        lockBtn.setEnabled(true);
                        loader.setVisibility(View.GONE);
                        // Re-enables the lock, hides the spinner and redraws from tbc.getState().
                        // In logged-in master mode, the lock button and master label are shown for
                        // state 0 and hidden for states 1 and 2.
                        if (tbc.getState() == 1) { //Opened
                            lockBtn.setImageResource(R.drawable.ic_locked);
                            screenLabel.setText(getString(R.string.screen_opened));

                            if (tbc.isLoggedIn()) {
                                if (isWithMaster) {
                                    lockBtn.setVisibility(View.INVISIBLE);
                                    master_unlock_label.setVisibility(View.INVISIBLE);
                                }
                            }

                        } else if (tbc.getState() == 0) {//Closed
                            lockBtn.setImageResource(R.drawable.ic_unlocked);
                            screenLabel.setText(getString(R.string.screen_closed));

                            if (tbc.isLoggedIn()) {
                                if (isWithMaster) {
                                    lockBtn.setVisibility(View.VISIBLE);
                                    master_unlock_label.setVisibility(View.VISIBLE);
                                }
                            }
                        } else if (tbc.getState() == 2) {//Error
                            lockBtn.setEnabled(true);
                            lockBtn.setImageResource(R.drawable.ic_disabled);
                            screenLabel.setText(getString(R.string.screen_error));
                            if (tbc.isLoggedIn()) {
                                if (isWithMaster) {
                                    lockBtn.setVisibility(View.INVISIBLE);
                                    master_unlock_label.setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                    }
                });
            } else if (charUUID.toUpperCase().contains(tbc.OPEN_MASTER_CHARACTERISTIC_UUID)) {
                if (getResources().getBoolean(R.bool.debug)) {
                    Log.i("TRIOMF DEBUG", "OPEN MASTER CODE CHAR: ");
                }

            }
        } else {
            // Posts the error dialog to the UI thread, because this callback can arrive from the
            // manager on another thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showReadWriteErrorMessage(getResources().getString(R.string.bt_error_ttl), error);
                }
            });
        }
    }


    @Override
    public void onCharacteristicWrite(final String error, final String charUUID) {
        if (getResources().getBoolean(R.bool.debug)) {
            Log.i("TRIOMF DEBUG", "CHARACTERISTIC WRITE CALLBACK: " + error);
        }
        // Only failed writes are handled here; a successful write of any characteristic resets
        // errorCounter to 0.
        if (error != null) {
            if (charUUID.toUpperCase().contains(tbc.OPEN_MASTER_CHARACTERISTIC_UUID)) {
                // Master-code failures: the first four each restore the closed look and show
                // bad_master, raising errorCounter from 0 to 4. The fifth sees 4 and shows
                // bad_master_close, whose OK button disconnects and finishes. errorCounter is not
                // raised in that branch.
                if (errorCounter >= 4) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                            alertDialog.setTitle("Error");
                            alertDialog.setCancelable(false);
                            alertDialog.setMessage(getString(R.string.bad_master_close));
                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.dialog_master_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    tbc.disconnectDevice();
                                    MainActivity.this.finish();
                                }
                            });
                            alertDialog.show();
                        }
                    });
                } else {
                    // Undoes what the lock press did by hiding the spinner and re-enabling the
                    // button with the closed look, so the user can retry.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loader.setVisibility(View.GONE);
                            lockBtn.setEnabled(true);
                            lockBtn.setImageResource(R.drawable.ic_unlocked);
                            screenLabel.setText(getString(R.string.screen_closed));
                            AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                            alertDialog.setTitle("Error");
                            alertDialog.setCancelable(false);
                            alertDialog.setMessage(getString(R.string.bad_master));
                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.dialog_master_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alertDialog.show();
                        }
                    });
                    // Incremented on the calling thread straight away, not when the posted dialog
                    // appears.
                    errorCounter++;
                }
            } else {
                // Write failures on any other characteristic use the generic close/reconnect
                // dialog.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showReadWriteErrorMessage(getResources().getString(R.string.bt_error_ttl), error);
                    }
                });
            }
        } else {
            errorCounter = 0;
        }
    }

    @Override
    public void safeStateChanged(int state) {
        if (getResources().getBoolean(R.bool.debug)) {
            Log.i("TRIOMF DEBUG", "NOTIFICATION CHANGED CALLBACK");
        }
        // Ignores the state argument and redraws from tbc.getState(), with the same mapping and
        // master-mode visibility rules as a state read.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lockBtn.setEnabled(true);
                loader.setVisibility(View.GONE);
                if (tbc.getState() == 1) { //Opened
                    lockBtn.setImageResource(R.drawable.ic_locked);
                    screenLabel.setText(getString(R.string.screen_opened));
                    if (tbc.isLoggedIn()) {
                        if (isWithMaster) {
                            lockBtn.setVisibility(View.INVISIBLE);
                            master_unlock_label.setVisibility(View.INVISIBLE);
                        }
                    }

                } else if (tbc.getState() == 0) {//Closed
                    lockBtn.setImageResource(R.drawable.ic_unlocked);
                    screenLabel.setText(getString(R.string.screen_closed));
                    if (tbc.isLoggedIn()) {
                        if (isWithMaster) {
                            lockBtn.setVisibility(View.VISIBLE);
                            master_unlock_label.setVisibility(View.VISIBLE);
                        }
                    }

                } else if (tbc.getState() == 2) {//Error
                    lockBtn.setEnabled(true);
                    lockBtn.setImageResource(R.drawable.ic_disabled);
                    screenLabel.setText(getString(R.string.screen_error));
                    if (tbc.isLoggedIn()) {
                        if (isWithMaster) {
                            lockBtn.setVisibility(View.INVISIBLE);
                            master_unlock_label.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void auditReceived(String part, Boolean newFw) {

    }

    @Override
    public void batteryValueReceived(final int lvl) {
        if (getResources().getBoolean(R.bool.debug)) {
            Log.i("TRIOMF DEBUG", "BATTERY VALUE RECEIVED: " + lvl);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Every battery reply first calls registerNewConnection with USER_LEVEL_1 and the
                // padded device id.
                tbc.registerNewConnection(tbc.USER_LEVEL_1, androidId);
                // Picks the icon in bands of 10 rounded to the nearest step: above 95 shows
                // bat100, 86 to 95 shows bat90, and so on down to 15 or less, which shows bat10.
                // For example, 50 fails every test down to >45 and shows bat50. Values below 0 or
                // above 100 fall into the end bands.
                if (lvl > 95) {//100
                    battInd.setImageResource(R.drawable.bat100);
                } else if (lvl > 85) {//90
                    battInd.setImageResource(R.drawable.bat90);
                } else if (lvl > 75) {//80
                    battInd.setImageResource(R.drawable.bat80);
                } else if (lvl > 65) {//70
                    battInd.setImageResource(R.drawable.bat70);
                } else if (lvl > 55) {//60
                    battInd.setImageResource(R.drawable.bat60);
                } else if (lvl > 45) {//50
                    battInd.setImageResource(R.drawable.bat50);
                } else if (lvl > 35) {//40
                    battInd.setImageResource(R.drawable.bat40);
                } else if (lvl > 25) {//30
                    battInd.setImageResource(R.drawable.bat30);
                } else if (lvl > 15) {//20
                    battInd.setImageResource(R.drawable.bat20);
                } else {//10
                    battInd.setImageResource(R.drawable.bat10);
                }
            }
        });
    }

    /**
     * Bluetooth error dialog that only its two buttons can close. Close disconnects and finishes;
     * Reconnect disconnects, starts LauncherActivity and then finishes this screen.
     */
    private void showReadWriteErrorMessage(String ttl, String msg) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(ttl);
        alertDialog.setCancelable(false);
        alertDialog.setMessage(msg);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.bt_dialog_close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                tbc.disconnectDevice();
                MainActivity.this.finish();
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.bt_dialog_reconnect), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                tbc.disconnectDevice();

                Intent reconnect = new Intent(MainActivity.this, LauncherActivity.class);
                startActivity(reconnect);

                MainActivity.this.finish();

            }
        });
        alertDialog.show();
    }

    @Override
    public void onDeviceNameUpdated(final String nm) {
        // The device name is shown in the serial label, posted to the UI thread because it arrives
        // through the manager callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                serialLabel.setText(nm);
            }
        });
    }
}
