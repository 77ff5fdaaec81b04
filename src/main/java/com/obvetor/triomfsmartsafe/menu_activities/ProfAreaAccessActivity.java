/*
 * Logs into the professional area by comparing the typed user name and password, ignoring case,
 * with the values ProUserPassEditActivity stores. When nothing has been stored, both default to
 * "test". A match finishes the running main screen, switches the Bluetooth manager into login mode
 * and starts a fresh main screen, so it opens with that mode already set.
 */
package com.obvetor.triomfsmartsafe.menu_activities;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.obvetor.triomfsmartsafe.Bluetooth.TRIOMFBluetoothManager;
import com.obvetor.triomfsmartsafe.MainActivity;
import com.obvetor.triomfsmartsafe.R;

public class ProfAreaAccessActivity extends AppCompatActivity {

    TRIOMFBluetoothManager tbc;

    Button login;
    ImageView backBtn;
    EditText usrET, passET;
    String pass, usr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prof_area_access);

        // The manager is requested with a null callback because this screen only switches its mode
        // and handles no Bluetooth events.
        tbc = TRIOMFBluetoothManager.getInstance(this, null);
        
        login = (Button) findViewById(R.id.loginBtn);
        usrET = (EditText) findViewById(R.id.userET);
        passET = (EditText) findViewById(R.id.passET);

        // Stored credentials are read once here, so a change saved while this screen is open is
        // not seen until it is opened again.
        pass = PreferenceManager.getDefaultSharedPreferences(this).getString("proPass", "test");
        usr = PreferenceManager.getDefaultSharedPreferences(this).getString("proUsr", "test");

        backBtn = (ImageView) findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String lusr, lpass;
                // Both fields only need to be non-empty here; the length check belongs to the edit
                // screen.
                if(usrET.getText().length() > 0 && passET.getText().length() > 0){
                    lusr = usrET.getText().toString();
                    lpass = passET.getText().toString();

                    if(lusr.equalsIgnoreCase(usr) && lpass.equalsIgnoreCase(pass)){
                        // Works through the static reference to the running main activity; login
                        // mode is set before the new MainActivity is started, so it starts in that
                        // mode.
                        MainActivity.mainInstance.finish();
                        tbc.setLoginModeOn();
                        Intent restartMain = new Intent(ProfAreaAccessActivity.this, MainActivity.class);
                        startActivity(restartMain);
                        finish();
                    }else{
                        Toast.makeText(ProfAreaAccessActivity.this, getString(R.string.prof_pass_err), Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Toast.makeText(ProfAreaAccessActivity.this, getString(R.string.prof_pass_empty), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }
}
