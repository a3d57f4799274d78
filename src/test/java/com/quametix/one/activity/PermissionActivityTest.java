/*
 * Tests PermissionActivity through StorageScreen, a minimal subclass that records which callback
 * fires. StorageScreen sets a content frame as its anchor and asks for storage permission in
 * onCreate. Each test then feeds in the result directly with onRequestPermissionsResult, as the
 * system would after the dialog. A grant must call only onPermissionGranted; a denial must call
 * only onPermissionDenied and put the permission_force text somewhere in the window.
 */
package com.quametix.one.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.FrameLayout;

import com.quametix.one.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {

    /** A screen built on PermissionActivity, as a caller would write it. */
    public static class StorageScreen extends PermissionActivity {
        boolean granted;
        boolean denied;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate, so the base class and its views inflate with
            // the app theme.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            FrameLayout content = new FrameLayout(this);
            setContentView(content);
            // The anchor is given before the request, so a denial has a view to show its message
            // against.
            setAnchorView(content);
            requestStoragePermission();
        }

        @Override
        protected void onPermissionGranted() {
            granted = true;
        }

        @Override
        protected void onPermissionDenied() {
            denied = true;
        }
    }

    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Test
    public void askedPermissionGrantedCallsOnPermissionGranted() {
        StorageScreen screen = Robolectric.buildActivity(StorageScreen.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // The base class is expected to use request code 1000, and the result calls below pass the
        // same code.
        assertEquals(1000, request.requestCode);
        assertEquals(STORAGE[0], request.requestedPermissions[0]);
        assertFalse(screen.granted);

        screen.onRequestPermissionsResult(1000, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});

        assertTrue(screen.granted);
        assertFalse(screen.denied);
    }

    @Test
    public void deniedCallsOnPermissionDeniedAndPointsToSettings() {
        StorageScreen screen = Robolectric.buildActivity(StorageScreen.class).setup().get();

        screen.onRequestPermissionsResult(1000, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        // Idling lets any posted UI for the denial appear before the view tree is searched.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(screen.denied);
        assertFalse(screen.granted);
        assertTrue(hasText(screen.getWindow().getDecorView(), screen.getString(R.string.permission_force)));
    }

    /**
     * Searches a view tree depth-first. A TextView matches only when its text is exactly equal, a
     * ViewGroup matches if any descendant does, and any other view never matches.
     */
    private static boolean hasText(android.view.View view, String text) {
        if (view instanceof android.widget.TextView) {
            return text.contentEquals(((android.widget.TextView) view).getText());
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (hasText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
