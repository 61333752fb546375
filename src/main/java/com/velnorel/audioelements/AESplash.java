/*
 * Activity with no layout of its own that immediately starts AEHome when created.
 */
package com.velnorel.audioelements;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class AESplash extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent homeIntent = new Intent(this, AEHome.class);
        startActivity(homeIntent);
        // Finishing removes this activity from the back stack, so pressing back in AEHome will not
        // reopen it.
        finish();
    }
}
