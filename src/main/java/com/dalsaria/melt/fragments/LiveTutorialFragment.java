/*
 * Tutorial overlay with two buttons, and each one dismisses it through the host activity's
 * listener. The "don't show" path first records through TutorialService that the tutorial has
 * shown, then asks the activity to close. The buttons are wired in onActivityCreated once the view
 * exists. The host must implement listener, or the casts throw ClassCastException.
 */
package com.dalsaria.melt.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dalsaria.melt.R;
import com.dalsaria.melt.services.TutorialService;

public class LiveTutorialFragment extends AnFragment implements View.OnClickListener {

    public interface listener {
        void onLiveTutorialFragmentClose();
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_live_tutorial, container, false);
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setListeners();
    }

    @Override public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_got_it:
                onCloseClick();
                break;

            case R.id.button_dont_show:
                onDontShowClick();
                break;
        }
    }

    public void onCloseClick() {
        ((listener) getActivity()).onLiveTutorialFragmentClose();
    }

    public void onDontShowClick() {
        // The flag is recorded before the close callback, so it is already set even if the
        // activity removes this fragment straight away.
        TutorialService.setLiveTutorialDidShow();
        ((listener) getActivity()).onLiveTutorialFragmentClose();
    }

    /** Private Methods */

    private void setListeners() {
        Button gotIt = (Button) getView().findViewById(R.id.button_got_it);
        Button dontShow = (Button) getView().findViewById(R.id.button_dont_show);

        gotIt.setOnClickListener(this);
        dontShow.setOnClickListener(this);
    }
}
