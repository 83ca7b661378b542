/*
 * Full-screen pager of images opened at a given position. The pages come from either item strings
 * or message strings passed in the Intent extras. The adapter gets a mode telling it which array
 * to page over, along with both arrays. The activity closes when a page's fragment reports close.
 */
package com.dalsaria.melt;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Window;
import android.view.WindowManager;

import com.dalsaria.melt.adapters.ImagesFragmentPagerAdapter;
import com.dalsaria.melt.fragments.ImageFragment;

public class ImagesActivity extends FragmentActivity 
        implements ImageFragment.listener {
    /*
     |--------------------------------------------------------------------------
     | ENUMS
     |--------------------------------------------------------------------------
     */
    public enum Mode {
        /**
         * Tells the adapter which of its two arrays to page over.
         */
        MESSAGE, ITEM
    }

    /*
     |--------------------------------------------------------------------------
     | Activity Overrides
     |--------------------------------------------------------------------------
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Hide title and set to fullscreen
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.activity_view_pager);

        // Built on every create: the pager restores its page after recreation.
        String[] messages = new String[0];
        String[] items    = new String[0];
        // Always assigned by one of the two branches below.
        Mode     mode     = null;
        
        Bundle extras = getIntent().getExtras();
        // "itemsInString" takes precedence. "messagesInString" is read only when there is no items
        // array.
        if(extras.getStringArray("itemsInString") != null) {
            items = extras.getStringArray("itemsInString");
            mode = Mode.ITEM;
        } else {
            messages = extras.getStringArray("messagesInString");
            mode = Mode.MESSAGE;
        }
     
        // getInt returns 0 when "position" is missing, so the pager then starts on the first page.
        int position = extras.getInt("position");
        
        // ImagesFragmentPagerAdapter
        ImagesFragmentPagerAdapter imagesFragmentPagerAdapter = 
                new ImagesFragmentPagerAdapter(getFragmentManager());
        imagesFragmentPagerAdapter.mode = mode;
        imagesFragmentPagerAdapter.messages = messages;
        // The array the mode does not use is left as it was, so in ITEM mode messages stays empty.
        imagesFragmentPagerAdapter.items = items;
        
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(imagesFragmentPagerAdapter);
        // Jumps to the requested page, and true asks for a smooth scroll.
        viewPager.setCurrentItem(position, true);
        
        // ViewPager Listener
        viewPager.setOnPageChangeListener(
                new ViewPager.SimpleOnPageChangeListener() {});

    }

    /*
     |--------------------------------------------------------------------------
     | Fragment Overrides
     |--------------------------------------------------------------------------
     */
    @Override
    public void onImageFragmentClose() {
        // Closing any page closes the whole pager.
        finish();
    }
}
