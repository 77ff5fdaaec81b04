/*
 * Lets the user switch the app's language between English and Spanish. Each language button
 * finishes the running main screen through its static instance, saves the chosen code under
 * "mLocale" in the default shared preferences, applies that locale to the resources, then starts a
 * fresh main screen and closes itself. The back arrow only closes this screen.
 */
package com.obvetor.triomfsmartsafe.menu_activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.obvetor.triomfsmartsafe.MainActivity;
import com.obvetor.triomfsmartsafe.R;

import java.util.Locale;

public class LanguageActivity extends AppCompatActivity {


    ImageView backBtn;
    Button eng;
    Button spa;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);

        backBtn = (ImageView)findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        eng=(Button)findViewById(R.id.engBtn);
        spa=(Button)findViewById(R.id.spaBtn);

        eng.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The old main screen was built with the previous language's strings, so it is
                // finished rather than left on the back stack behind the new one.
                MainActivity.mainInstance.finish();
                // setLocale alone changes only the in-memory resource configuration, while this
                // saved code is what outlasts the process.
                PreferenceManager.getDefaultSharedPreferences(LanguageActivity.this)
                        .edit()
                        .putString("mLocale", "en") //guardo el idioma en las preferencias
                        .apply();
                setLocale("en");
                Intent restartMain = new Intent(LanguageActivity.this, MainActivity.class);
                startActivity(restartMain);
                LanguageActivity.this.finish();

            }
        });

        spa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.mainInstance.finish();
                PreferenceManager.getDefaultSharedPreferences(LanguageActivity.this)
                        .edit()
                        .putString("mLocale", "es") //guardo el idioma en las preferencias
                        .apply();
                setLocale("es");
                Intent restartMain = new Intent(LanguageActivity.this, MainActivity.class);
                startActivity(restartMain);
                LanguageActivity.this.finish();
            }
        });
    }




    /**
     * Overwrites the locale on the resources' current configuration and pushes it back with
     * updateConfiguration, so strings loaded afterwards resolve against that language; for
     * example, "es" selects the Spanish resource set, falling back to defaults where none exists.
     */
    public void setLocale(String lang) {
        Locale myLocale = new Locale(lang);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);

    }





}
