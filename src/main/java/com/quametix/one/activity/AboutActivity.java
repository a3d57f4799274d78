/*
 * Shows the app's version name under a toolbar with an up arrow, and opens OpenSourceActivity when
 * the open-source view is tapped.
 */
package com.quametix.one.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.quametix.one.R;

/**
 * The drawer's About item: the app's name and version, and a link to the open-source licences.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(R.string.drawer_item_about);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Starts empty so that, if the package lookup throws, the version line is still set, just
        // with an empty version.
        String version = "";
        try {
            // Flags 0 ask for no extra package details; only the manifest's versionName is read.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed.
        }
        ((TextView) findViewById(R.id.aboutVersion)).setText(getString(R.string.about_version, version));
        // Each tap starts a new OpenSourceActivity on top of this screen.
        findViewById(R.id.aboutOpenSource).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AboutActivity.this, OpenSourceActivity.class));
            }
        });
    }
}
