package com.jallevan.noisephone;

import android.app.Activity;
import android.os.Bundle;

import com.jallevan.noisephone.fragments.SelectFragment;

/**
 * Launcher activity; it hosts SelectFragment.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On re-creation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, new SelectFragment(), SelectFragment.ID)
                    .commit();
        }
    }
}
