/*
 * Landing screen with two buttons that pass the choice to sign up or log in on to the hosting
 * activity. The layout is inflated in onCreateView, but the buttons are wired only in
 * onActivityCreated, once getView() can return it. Each click is routed through onClick to the
 * matching handler. The activity must implement the nested listener interface, because both
 * handlers cast getActivity() to it and any other activity would throw ClassCastException.
 */
package com.dalsaria.melt.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dalsaria.melt.R;

public class LanderFragment extends AnFragment implements View.OnClickListener {

    public byte[] mImageData;

    /**
     * Callbacks the host activity must implement to receive the two button choices.
     */
    public interface listener {
        void onLanderFragmentLoginClick();
        void onLanderFragmentSignupClick();
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_lander, container, false);
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        addButtonListeners();
    }

    @Override public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_get_started:
                handleSignupClick();
                break;
            case R.id.button_login:
                handleLoginButtonClick();
                break;
        }
    }

    public void handleSignupClick() {
        ((listener) getActivity()).onLanderFragmentSignupClick();
    }

    public void handleLoginButtonClick() {
        ((listener) getActivity()).onLanderFragmentLoginClick();
    }

    public void addButtonListeners() {
        Button signup = (Button) getView().findViewById(R.id.button_get_started);
        Button login  = (Button) getView().findViewById(R.id.button_login);

        signup.setOnClickListener(this);
        login.setOnClickListener(this);
    }
}
