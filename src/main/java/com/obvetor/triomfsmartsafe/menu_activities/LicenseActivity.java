/*
 * Shows the license layout; tapping the back image finishes the activity, returning to whichever
 * screen started it.
 */
package com.obvetor.triomfsmartsafe.menu_activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.obvetor.triomfsmartsafe.R;

public class LicenseActivity extends AppCompatActivity {

    /**
     * Kept as a field only to attach the click listener in onCreate.
     */
    ImageView backBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);

        backBtn = (ImageView) findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
