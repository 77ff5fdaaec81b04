/*
 * Lets the user edit a display name kept in the default shared preferences under "usrName",
 * filling the field with the stored name or the R.string.user text when none is stored. The back
 * image closes the screen without saving. The save button stores the field's text and closes only
 * when the text is non-empty; otherwise it shows a short toast and the screen stays open.
 */
package com.obvetor.triomfsmartsafe.menu_activities;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.obvetor.triomfsmartsafe.R;

public class UserEditActivity extends AppCompatActivity {

    ImageView backBtn;
    Button save;
    EditText nameET;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_edit);

        save = (Button) findViewById(R.id.usrSaveBtn);
        nameET = (EditText) findViewById(R.id.nameET);

        nameET.setText(PreferenceManager.getDefaultSharedPreferences(this).getString("usrName", this.getString(R.string.user)));

        backBtn = (ImageView) findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Length counts every character, so a name made only of spaces passes and is
                // stored exactly as typed.
                if(nameET.getText().length() > 0){
                    // apply() writes in the background, so finish() right after does not wait for
                    // the write to reach disk.
                    PreferenceManager.getDefaultSharedPreferences(UserEditActivity.this).edit().putString("usrName", nameET.getText().toString()).apply();
                    finish();
                }else{
                    Toast.makeText(UserEditActivity.this, getString(R.string.usr_error), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
