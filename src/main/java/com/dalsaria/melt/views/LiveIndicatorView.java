/*
 * Shows at most one status indicator at a time inside an inflated layout, chosen from a
 * LiveService.Mode: a spinner, a sent image, a viewed image, or a new image that plays a scale-up,
 * fade-out animation. setMode always hides every indicator and stops that animation before showing
 * the one for the new mode. A mode without a case in the switch leaves everything hidden.
 */
package com.dalsaria.melt.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.dalsaria.melt.R;
import com.dalsaria.melt.services.LiveService;

public class LiveIndicatorView extends RelativeLayout {

	private ImageView mSentImage;
	private ImageView mViewedImage;
	private ImageView mNewImage;
	private ProgressBar mSpinner;
	private Animation mScaleFadeAnimation;
	
	public LiveIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	    
		inflater.inflate(R.layout.view_live_indicator, this);
		
		mSentImage = (ImageView)findViewById(R.id.sent);
		mViewedImage = (ImageView)findViewById(R.id.viewed);
		mNewImage = (ImageView)findViewById(R.id.new_unread);
		mSpinner = (ProgressBar)findViewById(R.id.spinner);
		// Loaded once here and restarted on the new image each time NEW is shown.
		mScaleFadeAnimation = AnimationUtils.loadAnimation(context, R.anim.scale_up_fade_out);
	}
	
	public void setMode(LiveService.Mode mode) {
		// Resetting first means switching modes never leaves two indicators visible.
		hideIndicators();
		
		switch (mode) {
		case SENDING:
		// NEW_RECEIVING falls through to the same spinner as SENDING.
		case NEW_RECEIVING:
			showSending();
			break;
		case SENT:
			showSent();
			break;
		case VIEWED:
			showViewed();
			break;
		case NEW:
			showNew();
			break;
		}
	}
	
	private void hideIndicators() {
		mSentImage.setVisibility(View.GONE);
		mViewedImage.setVisibility(View.GONE);
		mNewImage.setVisibility(View.GONE);
		mSpinner.setVisibility(View.GONE);
		// Stops the NEW animation so it does not keep running on the hidden image after the mode
		// changes.
		mNewImage.clearAnimation();
	}
	
	private void showSending() {
		mSpinner.setVisibility(View.VISIBLE);
	}
	
	private void showSent() {
		mSentImage.setVisibility(View.VISIBLE);
	}
	
	private void showViewed() {
		mViewedImage.setVisibility(View.VISIBLE);
	}
	
	private void showNew() {
		mNewImage.setVisibility(View.VISIBLE);
		mNewImage.startAnimation(mScaleFadeAnimation);
	}
}
