/*
 * Shows a tutorial screen that closes on a tap anywhere: a click listener on the root view calls
 * onStarterTutorialFragmentClose on the host activity, which must implement listener.
 */
package com.dalsaria.melt.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalsaria.melt.R;

public class StarterTutorialFragment extends AnFragment
    implements View.OnClickListener {
  public interface listener {
    public void onStarterTutorialFragmentClose();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_starter_tutorial, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    setListeners();
  }

  @Override
  public void onClick(View view) {
    ((listener) getActivity()).onStarterTutorialFragmentClose();
  }

  private void setListeners() {
    // getView returns the root inflated in onCreateView, which already exists by the time
    // onActivityCreated runs.
    getView().setOnClickListener(this);
  }
}
