/*
 * Shows a single screen with a WebView that loads a bundled HTML page from the app's assets
 * folder.
 */
package com.quametix.one.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.quametix.one.R;

public class OpenSourceActivity extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_source);

        WebView webView = (WebView) findViewById(R.id.webOpenSource);
        webView.loadUrl("file:///android_asset/opensource.html");
    }

}
