/*
 * Supplies ViewPager pages from the views list, with an optional black page at position 0 when
 * hasCamera is set and one shared spinner page after the last post when hasLoading or
 * hasLoadingFailed is set. getCount and instantiateItem read the public list and flags on every
 * call, so changes show up after the pager next asks for pages. The spinner page is inflated on
 * first use and reused afterwards. startLoading and stopLoading only toggle its progress
 * container.
 */
package com.dalsaria.melt.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dalsaria.melt.R;

import java.util.ArrayList;

public class PostsPagerAdapter extends PagerAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Created on the first request for the loading page and kept for the adapter's lifetime.
     */
    private RelativeLayout mLoadingView;

    /**
     * Must be assigned before the pager first calls getCount, which reads its size without a null
     * check.
     */
    public ArrayList<View> views;
    public boolean hasCamera;

    public boolean hasLoading;
    public boolean hasLoadingFailed;

    public PostsPagerAdapter(Context context) {
        super();
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
    }

    @Override
    public int getCount() {
        int count = 0;
        count += views.size();
        count += (hasCamera) ? 1 : 0;
        // Example: 3 posts with camera and loading flags gives 3 + 1 + 1 = 5 pages, with the
        // loading page at index 4.
        count += (hasLoading || hasLoadingFailed) ? 1 : 0;
        return count;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so identity comparison is
        // enough.
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager rebuild the loading page on notifyDataSetChanged, so it
        // can move to the new last index or disappear; post pages keep their positions.
        return (object == mLoadingView) ? POSITION_NONE : POSITION_UNCHANGED;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        View view;

        if (hasCamera && position == 0) {
            // camera

            view = new View(mContext);
            view.setBackgroundColor(Color.BLACK);
        } else {
            if (!hasLoading && !hasLoadingFailed) {
                // post

                int cameraModifier = (hasCamera) ? 1 : 0;
                // With the camera page at 0, position 2 maps to views.get(1).
                view = views.get(position - cameraModifier);
            } else {
                // loading

                // posts
                int count = views.size();
                // camera
                count += (hasCamera) ? 1 : 0;

                // With 3 posts and a camera page, count is 4, so position 4 is the loading page.
                if (position == count) {
                    if (mLoadingView == null) {
                        // this is meant to resemble a post layout with black background and loading
                        mLoadingView = (RelativeLayout)mInflater.inflate(R.layout.view_load_spinner_hud, null);
                        mLoadingView.setBackgroundColor(Color.BLACK);
                    }
                    view = mLoadingView;
                } else {
                    // post

                    int cameraModifier = (hasCamera) ? 1 : 0;
                    view = views.get(position - cameraModifier);
                }
            }
        }

        view.setRotation(-180);

        // add to viewpager
        ((ViewPager)collection).addView(view, 0);

        return view;
    }

    /**
     * Only detaches the view; post views stay in the list and can be added again.
     */
    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        ((ViewPager)collection).removeView((View)view);
    }

    /**
     * Does nothing until instantiateItem has inflated the loading page.
     */
    public void startLoading() {
        if (mLoadingView != null) {
            mLoadingView.findViewById(R.id.progress_bar_container).setVisibility(View.VISIBLE);
        }
    }

    public void stopLoading() {
        if (mLoadingView != null) {
            mLoadingView.findViewById(R.id.progress_bar_container).setVisibility(View.INVISIBLE);
        }
    }

}
