/*
 * Base fragment that shows a single loading dialog, detaching listeners through the overridable
 * setListeners hook while it is up and reattaching them on stop.
 */
package com.dalsaria.melt.fragments;

import android.app.Fragment;
import android.app.ProgressDialog;

import com.dalsaria.melt.libs.LoadingLib;

/**
 * Base fragment with loading helpers
 *
 */
abstract class AnFragment extends Fragment {

    protected ProgressDialog mLoading;

    /**
     * Start Loading
     */
    public void startLoading() {
        setListeners(null);
        // At most one dialog is kept, so repeated starts reuse it.
        if (mLoading == null) {
            mLoading = LoadingLib.showSign(this);
        }
    }

    /**
     * Stop Loading
     */
    public void stopLoading() {
        setListeners(this);
        if (mLoading != null) {
            LoadingLib.hideSign(mLoading);
            mLoading = null;
        }
    }

    /**
     * Does nothing by default; it receives null on start and this fragment on stop.
     */
    protected void setListeners(AnFragment fragment) {}

    protected void showSpinner() {
        LoadingLib.showSpinner(this);
    }

    protected void hideSpinner() {
        LoadingLib.hideSpinner(this);
    }

}
