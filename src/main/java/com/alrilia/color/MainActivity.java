package com.alrilia.color;

import android.os.Bundle;

import com.quasator.color.shhybird.widget.MPhoneGapActivity;

/**
 * The launcher activity: the shell with the web app's start page.
 */
public class MainActivity extends MPhoneGapActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The start page comes from a string resource, so it can change without touching code.
        loadUrl(getString(R.string.start_url));
    }
}
