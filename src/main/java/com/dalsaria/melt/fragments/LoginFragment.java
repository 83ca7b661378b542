/*
 * Username and password login form that sends credentials to the auth endpoint and reports the
 * outcome to the host activity. Validation runs both from the login button and from an editor
 * action on the password field. It moves focus to the first empty field, or starts the request if
 * neither is empty. On success the activity is told first, and then a LoginEvent carrying the user
 * and session id is posted on the shared event bus. Error code 2001 gets its own alert and
 * suppresses the generic error; every other code leaves the error to the client handler.
 */
package com.dalsaria.melt.fragments;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalsaria.melt.R;
import com.dalsaria.melt.alerts.SimpleAlert;
import com.dalsaria.melt.clients.Client;
import com.dalsaria.melt.clients.ClientHandler;
import com.dalsaria.melt.events.EventBus;
import com.dalsaria.melt.events.LoginEvent;
import com.dalsaria.melt.models.User;
import com.dalsaria.melt.objects.AnJSONObject;

public class LoginFragment extends AnFragment implements View.OnClickListener, TextView.OnEditorActionListener {

    private ImageButton mButtonForgot;
    private Button mButtonLogin;
    private EditText mEditUsername;
    private EditText mEditPassword;

    public interface listener {
        void onLoginFragmentLoginSuccessful();
        void onLoginFragmentForgotPasswordButtonClick();
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    /**
     * The views are looked up once here and kept in fields; setListeners relies on them, so it
     * must run after these assignments.
     */
    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mEditUsername  = (EditText) getView().findViewById(R.id.edit_username);
        mEditPassword  = (EditText) getView().findViewById(R.id.edit_password);
        mButtonForgot  = (ImageButton) getView().findViewById(R.id.button_forgot_password);
        mButtonLogin   = (Button) getView().findViewById(R.id.button_login);

        setListeners(this);
    }

    @Override public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_login:
                handleValidate();
                break;

            case R.id.button_forgot_password:
                ((listener) getActivity()).onLoginFragmentForgotPasswordButtonClick();
                break;
        }
    }

    /**
     * Any editor action on the password field triggers validation and is consumed. Actions from
     * other fields return false, so the default handling still applies.
     */
    @Override public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        boolean handled = false;

        switch (view.getId()) {
            case R.id.edit_password:
                handleValidate();
                handled = true;
                break;
        }

        return handled;
    }

    /** Private Methods */

    private void handleLoginApi(String username, String password) {
        startLoading();

        // onSuccess reads the user and session_id from the response's "data" object. The activity
        // callback runs before the LoginEvent is posted, so bus subscribers hear of the login
        // after the activity does.
        Client.auth_login(username, password, getActivity(), new ClientHandler(getActivity()) {
            public void onSuccess(AnJSONObject data) {
                stopLoading();

                AnJSONObject jsonObject = data.getJSONObject("data");
                User user = jsonObject.getUser("user");
                String session = jsonObject.getString("session_id");

                ((listener) LoginFragment.this.getActivity()).onLoginFragmentLoginSuccessful();
                EventBus.getInstance().post(new LoginEvent(user, session));
            }

            public HandlerType onFailure(int errorCode) {
                HandlerType type;
                stopLoading();

                switch (errorCode) {
                    // This code shows the login alert resource and returns SUPPRESS_ERROR so that
                    // only this alert appears. Every other code returns SHOW_ERROR.
                    case 2001:
                        new SimpleAlert(LoginFragment.this.getActivity(), R.string.alert_login);
                        type = HandlerType.SUPPRESS_ERROR;
                        break;

                    default:
                        type = HandlerType.SHOW_ERROR;
                        break;
                }

                return type;
            }
        });
    }

    /**
     * Only exactly empty strings stop the request, and whitespace counts as input. For example,
     * username "a" with an empty password focuses the password field and sends nothing, while "a"
     * with " " goes to the API.
     */
    private void handleValidate() {
        String username = mEditUsername.getText().toString();
        String password = mEditPassword.getText().toString();

        if (username.equals("")) {
            mEditUsername.requestFocus();

        } else if (password.equals("")) {
            mEditPassword.requestFocus();

        } else {
            handleLoginApi(username, password);
        }
    }

    /**
     * Overrides the AnFragment hook and casts its argument to LoginFragment, so it must be passed
     * this fragment; any other AnFragment throws ClassCastException.
     */
    @Override protected void setListeners(AnFragment listener) {
        LoginFragment l = (LoginFragment) listener;

        mButtonLogin.setOnClickListener(l);
        mButtonForgot.setOnClickListener(l);
        mEditPassword.setOnEditorActionListener(l);
    }
}
