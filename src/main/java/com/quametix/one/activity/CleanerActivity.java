/*
 * Shows the cleaner screen: inflates its layout, installs the toolbar as the action bar, titles it
 * with the system cache string and shows the up arrow.
 */
package com.quametix.one.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.quametix.one.R;

public class CleanerActivity extends AppCompatActivity {

    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.cleaner_activity);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar is installed first so that the next two calls configure it.
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.system_cache);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

}
