/*
 * Shows a full-screen tutorial page, records that it was shown, and closes on its button.
 */
package com.dalsaria.melt;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dalsaria.melt.services.TutorialService;

/**
 * Tells, once, that a live message not viewed before it expires becomes missed.
 */
public class LiveMissedTutorialActivity extends AnActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_live_missed_tutorial);

        findViewById(R.id.button_close).setOnClickListener(this);
        // Recorded as shown on creation, so leaving with Back instead of the button still counts.
        TutorialService.setLiveMissedTutorialDidShow();
    }

    @Override
    public void onClick(View view) {
        finish();
        // Zero animations after finish make the page vanish without a transition.
        overridePendingTransition(0, 0);
    }
}
