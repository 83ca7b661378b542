/*
 * Runs animation progress t through a fifth-degree polynomial whose coefficients sum to 1, so t =
 * 0 gives 0 and t = 1 gives 1, passing above 1 on the way (about 1.11 at t = 0.3).
 */
package com.dalsaria.melt.interpolators;

import android.view.animation.Interpolator;

public class CustomOvershootInterpolator implements Interpolator {
	private int mDuration;

	public CustomOvershootInterpolator(int duration) {
		mDuration = duration;
	}
	
	@Override
	public float getInterpolation(float t) {
		float v0 = 0.0f;

		t *= mDuration;
		t /= mDuration;

		float t2 = t*t;
		float t3 = t2*t;
		float t4 = t2*t2;
		float t5 = t3*t2;

		float v1 = (-65.39f*t2) + (124.38f*t3) + (-106.9825f*t4) + (34.245f*t5) + (14.7475f*t);
		return (v0 + v1 * (1.00f - v0));
	}
}
