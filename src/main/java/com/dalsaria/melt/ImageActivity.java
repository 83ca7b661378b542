/*
 * Runs a single full-screen ImageFragment, forwarding the launching intent's extras to it
 * unchanged, and finishes when the fragment asks to close.
 */
package com.dalsaria.melt;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.dalsaria.melt.fragments.ImageFragment;

/**
 * Shows one image full screen: the fragment gets the launching intent's extras ("user", "post",
 * "item" or "message").
 */
public class ImageActivity extends AnActivity implements ImageFragment.listener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView, which would otherwise make
        // the request fail.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        // After recreation the fragment manager restores the fragment, so adding it again would
        // stack a second copy.
        if (savedInstanceState == null) {
            ImageFragment fragment = new ImageFragment();
            fragment.setArguments(getIntent().getExtras());

            getFragmentManager().beginTransaction()
                    .add(R.id.container, fragment)
                    .commit();
        }
    }

    @Override
    public void onImageFragmentClose() {
        finish();
    }
}
