/*
 * Reads the versionName of the app's own package from PackageManager and formats it into the
 * about_version string for the version line. onCreate turns on the Up arrow, and
 * onOptionsItemSelected answers it by finishing.
 */
package com.video.onyvid;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * About screen opened from the drawer: shows the app's name and version. The action bar's Up
 * item closes it.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView versionText = (TextView) findViewById(R.id.txt_version);
        try {
            // Flag 0 asks for no extra package data, since only versionName is read.
            versionText.setText(getString(R.string.about_version,
                    getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
        } catch (PackageManager.NameNotFoundException e) {
            // On failure the version line keeps the text from the layout and the stack trace is
            // only logged.
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
