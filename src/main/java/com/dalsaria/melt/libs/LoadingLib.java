/*
 * Shows and hides loading indicators. One kind is a spinner view inflated into a given ViewGroup
 * or into the activity's container FrameLayout. The other is a non-cancelable ProgressDialog with
 * its own layout. Hiding a spinner looks it up by the id progress_bar_spinner, so hide must be
 * called on the same container that show used. When several spinners were added, each hide removes
 * the first one found.
 */
package com.dalsaria.melt.libs;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.dalsaria.melt.R;

public class LoadingLib {

	public static void showSpinner(ViewGroup inView) {
        LayoutInflater inflater = LayoutInflater.from(inView.getContext());
        // Inflated with no parent and then added, so the container supplies default layout params.
        View barView = inflater.inflate(R.layout.view_load_spinner, null);
        inView.addView(barView);
	}

	public static void hideSpinner(ViewGroup inView) {
		View barView = inView.findViewById(R.id.progress_bar_spinner);
        inView.removeView(barView);
	}

	public static void showSpinner(Fragment inFragment) {
		// Needs the hosting activity to have a FrameLayout with id container.
		// hideSpinner(Fragment) searches the same one.
		FrameLayout container = (FrameLayout) inFragment.getActivity().findViewById(R.id.container);
		
		LayoutInflater inflater = LayoutInflater.from(inFragment.getActivity());
		View barView = inflater.inflate(R.layout.view_load_spinner, null);
		
		container.addView(barView);
	}

	public static void hideSpinner(Fragment inFragment) {
		FrameLayout container = (FrameLayout) inFragment.getActivity().findViewById(R.id.container);
		View barView = container.findViewById(R.id.progress_bar_spinner);
		
		container.removeView(barView);
	}
	
	public static ProgressDialog showSign(Fragment inFragment) {
		return showSign(inFragment.getActivity());
	}
	
	public static ProgressDialog showSign(Activity inActivity) {
		ProgressDialog loadingSign;
	    loadingSign = new ProgressDialog(inActivity);
	    // Clears the dim flag so the screen behind the dialog stays undimmed.
	    loadingSign.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	    loadingSign.show();
	    // Set after show(), because showing builds the dialog's standard content, which this
	    // layout then replaces.
	    loadingSign.setContentView(R.layout.view_load_spinner_hud);
	    loadingSign.setCancelable(false);
	    
	    // Since back cannot cancel it, the caller must keep this dialog and pass it to hideSign to
	    // close it.
	    return loadingSign;
	}
	
	public static void hideSign(ProgressDialog sign) {
		sign.dismiss();
	}
}
