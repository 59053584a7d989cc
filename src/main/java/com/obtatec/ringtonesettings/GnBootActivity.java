/*
 * Launch entry that immediately opens RingtoneTabActivity and finishes itself, leaving no entry of
 * its own in the back stack.
 */
package com.obtatec.ringtonesettings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class GnBootActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent it = new Intent(GnBootActivity.this, RingtoneTabActivity.class);
        // Reuses a running tab activity, closing any above it, rather than stacking another.
        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(it);
        finish();
    }
}
