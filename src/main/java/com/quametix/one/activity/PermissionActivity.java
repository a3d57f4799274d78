/*
 * Base activity that lets subclasses ask for external-storage write access and react through the
 * onPermissionGranted and onPermissionDenied hooks. If access is already held,
 * requestStoragePermission calls the granted hook at once; otherwise it starts the system dialog
 * with request code 1000, and the answer comes back to onRequestPermissionsResult. On denial that
 * method shows an indefinite Snackbar on anchorView that either asks again or sends the user to
 * the app's system settings page.
 */
package com.quametix.one.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.quametix.one.R;

public class PermissionActivity extends AppCompatActivity {

    /*******************************************************************************************
     * Data
     *******************************************************************************************/

    final String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final int permissionRetryLimit = 4;
    /**
     * Must be set through setAnchorView before a denial arrives, since each Snackbar is attached
     * to this view.
     */
    protected View anchorView;

    /*******************************************************************************************
     * Function
     *******************************************************************************************/

    protected final void setAnchorView(View view) {
        this.anchorView = view;
    }

    protected final void requestStoragePermission() {
        int rc = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (rc == PackageManager.PERMISSION_GRANTED) {
            onPermissionGranted();
        } else {
            ActivityCompat.requestPermissions(this, permissions, 1000);
        }
    }


    /**
     * Empty by default; subclasses override it to continue once access is held.
     */
    protected void onPermissionGranted() {
    }


    protected void onPermissionDenied() {


    }

    /*******************************************************************************************
     * Overriding
     *******************************************************************************************/

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Snackbar snackbar;
        String actionText;
        View.OnClickListener listener;
        // A different request code or an empty result, such as when the dialog is interrupted, is
        // handled the same as a denial.
        if (requestCode != 1000 || grantResults.length == 0
                || grantResults[0] == PackageManager.PERMISSION_DENIED) {
            onPermissionDenied();
            // True when the user has refused before without choosing never to be asked again; in
            // that case a plain retry is offered.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // ask again with explanation
                snackbar = Snackbar.make(anchorView, getString(R.string.permission_info),
                        Snackbar.LENGTH_INDEFINITE);
                actionText = getString(R.string.permission_ok);
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityCompat.requestPermissions(PermissionActivity.this, PermissionActivity.this.permissions, 1000);
                    }
                };
            } else {
                // forcing user to visit settings
                snackbar = Snackbar.make(anchorView, getString(R.string.permission_force),
                        Snackbar.LENGTH_INDEFINITE);
                actionText = getString(R.string.permission_settings);
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The URI scheme comes from a string resource and the scheme-specific part
                        // is this app's package name, which the details-settings screen uses to
                        // pick the app.
                        Uri uri = Uri.fromParts(getString(R.string.permission_package), getPackageName(), null);
                        Intent permissionIntent = new Intent();
                        permissionIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // NO_HISTORY keeps the settings screen out of the back stack once the user
                        // leaves it.
                        permissionIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        permissionIntent.setData(uri);
                        startActivityForResult(permissionIntent, 1000);
                    }
                };
            }
        } else {
            onPermissionGranted();
            return;
        }
        // Reached only from the two denial branches, because a grant returns early above.
        snackbar.setAction(actionText, listener).show();
    }
}
