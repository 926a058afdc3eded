/*
 * Shows the fixed help layout and nothing else; it keeps no state and reads no settings.
 */
package com.ixvozo.flickuma;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Tells how to play.
 */
public class FKMHelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fkm_help);
    }
}
