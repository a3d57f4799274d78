/*
 * Checks that the open-source licences screen loads its bundled HTML asset into the WebView. It
 * also checks that the asset itself names a listed library and contains the licence text.
 */
package com.quametix.one.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.quametix.one.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class OpenSourceActivityTest {

    @Test
    public void loadsTheBundledLicencePage() throws Exception {
        OpenSourceActivity activity = Robolectric.buildActivity(OpenSourceActivity.class).setup().get();

        WebView web = activity.findViewById(R.id.webOpenSource);
        // Robolectric's WebView shadow does not render pages; it only records the last URL passed
        // to load.
        assertEquals("file:///android_asset/opensource.html", shadowOf(web).getLastLoadedUrl());
        try (InputStream in = activity.getAssets().open("opensource.html")) {
            // The "\\A" delimiter matches only at the start of input, so next() returns the whole
            // stream as one token.
            String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            assertTrue(page.contains("MaterialDrawer") && page.contains("Apache License"));
        }
    }
}
