/*
 * Lets the user change a four-character PIN kept in shared preferences under "mPin", after
 * checking the current one. The stored PIN is read once in onCreate, with "0000" used when none
 * has been saved. A save click checks the three fields in a fixed order: all filled to length
 * four, then the old PIN, then the new PIN against its confirmation.
 */
package com.obvetor.triomfsmartsafe.menu_activities;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.obvetor.triomfsmartsafe.R;

public class PinCodeActivity extends AppCompatActivity {

    Button save;
    ImageView backBtn;
    EditText oldPinET, newPinET, newPin2ET;
    String oldpin = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_code);

        save = (Button) findViewById(R.id.pinSaveBtn);
        oldPinET = (EditText) findViewById(R.id.oldPinET);
        newPinET = (EditText) findViewById(R.id.newPinET);
        newPin2ET = (EditText) findViewById(R.id.newPin2ET);

        backBtn = (ImageView) findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Read only here, so the comparison in the click handler uses the value present when the
        // screen opened.
        oldpin = PreferenceManager.getDefaultSharedPreferences(this).getString("mPin", "0000");

        if(getResources().getBoolean(R.bool.debug)) Log.i("TRIOMF DEBUG", "OLD PIN LOADED");

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each field must hold exactly four characters; any other length gets the
                // not-filled message before the old PIN is checked.
                if(oldPinET.getText().length() == 4 && newPinET.getText().length() == 4 && newPin2ET.getText().length() == 4){
                    String op, np, np2;
                    op = oldPinET.getText().toString();
                    np = newPinET.getText().toString();
                    np2 = newPin2ET.getText().toString();
                    // Comparisons ignore case, so a stored "ab12" also accepts "AB12"; the same
                    // holds for the new PIN and its confirmation.
                    if(oldpin.equalsIgnoreCase(op)){
                        if(np.equalsIgnoreCase(np2)){
                            Toast.makeText(PinCodeActivity.this, getString(R.string.pc_new_saved), Toast.LENGTH_SHORT).show();
                            // apply writes in the background, so finish can follow at once; the
                            // toast is queued before the store but shows after the screen closes.
                            PreferenceManager.getDefaultSharedPreferences(PinCodeActivity.this).edit().putString("mPin", np).apply();
                            finish();
                        }else{
                            Toast.makeText(PinCodeActivity.this, getString(R.string.pc_new_wrong), Toast.LENGTH_SHORT).show();
                        }
                    }else{
                        Toast.makeText(PinCodeActivity.this, getString(R.string.pc_old_wrong), Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Toast.makeText(PinCodeActivity.this, getString(R.string.pc_not_filled), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
