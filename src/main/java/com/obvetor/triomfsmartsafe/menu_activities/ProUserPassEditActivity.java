/*
 * Sets the user name and password for the professional area, storing them in shared preferences as
 * "proUsr" and "proPass", where ProfAreaAccessActivity reads them. Saving needs all three fields
 * to hold exactly four characters and the password and its confirmation to match, ignoring case. A
 * clean button empties the fields, and a checkbox unmasks only the two password fields.
 */
package com.obvetor.triomfsmartsafe.menu_activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.obvetor.triomfsmartsafe.R;

public class ProUserPassEditActivity extends Activity {

    Button saveBtn, cleanBtn;
    ImageView backBtn;

    EditText userET, passET, pass2ET;
    CheckBox showPass;
    /**
     * Password and confirmation copied from the fields on each save click; they are not used
     * outside that handler.
     */
    String p1 = "", p2 = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pro_user_pass_edit);

        saveBtn = (Button) findViewById(R.id.saveBtn);
        cleanBtn = (Button) findViewById(R.id.cleaBtn);

        userET = (EditText) findViewById(R.id.userET);
        passET = (EditText) findViewById(R.id.newPassET);
        pass2ET = (EditText) findViewById(R.id.newPass2ET);

        showPass = (CheckBox) findViewById(R.id.showPass);
        // Only the password fields are toggled; the user field keeps whatever input type the
        // layout gives it.
        showPass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    passET.setTransformationMethod(null);
                    pass2ET.setTransformationMethod(null);
                }else{
                    passET.setTransformationMethod(new PasswordTransformationMethod());
                    pass2ET.setTransformationMethod(new PasswordTransformationMethod());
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

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All three fields must be exactly four characters long; a longer or shorter user
                // name fails just like a short password.
                if(userET.getText().length() == 4 && pass2ET.getText().length() == 4 && passET.getText().length() == 4){
                    String usr;
                    p1 = passET.getText().toString();
                    p2 = pass2ET.getText().toString();
                    usr = userET.getText().toString();

                    if(p1.equalsIgnoreCase(p2)){
                        // One editor stores both keys in a single apply, so the user name and
                        // password are saved together.
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ProUserPassEditActivity.this).edit();
                        editor.putString("proUsr", usr);
                        editor.putString("proPass", p1);
                        editor.apply();
                        Toast.makeText(ProUserPassEditActivity.this, getString(R.string.pup_saved), Toast.LENGTH_SHORT).show();
                        finish();
                    }else{
                        Toast.makeText(ProUserPassEditActivity.this, getString(R.string.pup_not_matching), Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Toast.makeText(ProUserPassEditActivity.this, getString(R.string.pup_not_filled), Toast.LENGTH_SHORT).show();
                }
            }
        });

        cleanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only clears the fields; the stored values stay as they are until a save.
                userET.setText("");
                pass2ET.setText("");
                passET.setText("");
            }
        });
    }
}
