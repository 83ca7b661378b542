/*
 * Shows the signed-in user's contact, username, age and app version, and lets the user edit
 * username, password and age, log out, or delete the account. Navigation taps are forwarded to the
 * hosting activity through the nested listener interface. Logout, delete and change-once taps open
 * alerts whose answers come back into this fragment's callbacks. Saving goes from handleValidate
 * to an optional change-once confirmation and then to handleUpdateApi, which sends the profile and
 * posts a UserUpdateEvent on success. Deletion is a chain of password check, confirm alert and
 * delete call, and it ends in the same handleLogout path as a normal logout.
 */
package com.dalsaria.melt.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalsaria.melt.R;
import com.dalsaria.melt.alerts.DeleteAccountConfirmAlert;
import com.dalsaria.melt.alerts.DeleteAccountPasswordAlert;
import com.dalsaria.melt.alerts.LogoutConfirmAlert;
import com.dalsaria.melt.alerts.SimpleAlert;
import com.dalsaria.melt.alerts.UsernameAgeChangeOnceAlert;
import com.dalsaria.melt.clients.Client;
import com.dalsaria.melt.clients.ClientHandler;
import com.dalsaria.melt.events.EventBus;
import com.dalsaria.melt.events.LogoutEvent;
import com.dalsaria.melt.events.UserUpdateEvent;
import com.dalsaria.melt.models.User;
import com.dalsaria.melt.objects.AnJSONObject;
import com.dalsaria.melt.services.AppVersionService;
import com.dalsaria.melt.services.AuthService;
import com.dalsaria.melt.services.GcmService;

public class SettingsFragment extends AnFragment implements
        View.OnClickListener,
        TextView.OnEditorActionListener,
        LogoutConfirmAlert.listener,
        UsernameAgeChangeOnceAlert.listener,
        DeleteAccountPasswordAlert.listener,
        DeleteAccountConfirmAlert.listener {
    /**
     * Inclusive bounds for the age check in handleValidate: 1 and 199 pass, while 0 and 200 show
     * the invalid-age alert.
     */
    static final int AGE_MAXIMUM = 199;
    static final int AGE_MINIMUM = 1;

    /**
     * The hosting activity, set in onActivityCreated; it is cast to listener for every navigation
     * callback, so the host must implement that interface.
     */
    private Context mContext;
    private EditText mEditUsername;
    private EditText mEditPassword;
    private EditText mEditAge;
    private Button mButtonLogout;
    private Button mButtonDelete;
    private Button mButtonActivities;
    private Button mButtonGuide;
    private Button mButtonFaq;
    private Button mButtonTos;
    private Button mButtonPolicy;
    /**
     * The username, password and age fields hold the text captured by handleValidate;
     * handleUpdateApi sends these values, so a later change-once confirmation submits what was
     * typed at validation time.
     */
    private String mUsername;
    private String mPassword;
    private String mAge;
    /**
     * Baseline used to detect username and age changes; it starts as AuthService.user and is
     * replaced by the server's user after a successful update, so the next save compares against
     * the saved values.
     */
    private User mUser;

    /**
     * Callbacks the hosting activity implements; onClick and handleLogout call them on mContext.
     */
    public static interface listener {
        public void onSettingsFragmentActivitiesClick();

        public void onSettingsFragmentGuidelinesClick();

        public void onSettingsFragmentFaqClick();

        public void onSettingsFragmentTermsClick();

        public void onSettingsFragmentPrivacyClick();

        public void onSettingsFragmentLogoutClick();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // mUser must be set here before setSettingsView runs, because that method reads it to fill
        // the fields.
        mContext = getActivity();
        mUser = AuthService.user;

        mEditUsername = (EditText) getView().findViewById(R.id.edit_username);
        mEditPassword = (EditText) getView().findViewById(R.id.edit_password);
        mEditAge = (EditText) getView().findViewById(R.id.edit_age);
        mButtonLogout = (Button) getView().findViewById(R.id.button_logout);
        mButtonDelete = (Button) getView().findViewById(R.id.button_delete_account);
        mButtonActivities = (Button) getView().findViewById(R.id.button_activities);
        mButtonGuide = (Button) getView().findViewById(R.id.button_community_guidelines);
        mButtonFaq = (Button) getView().findViewById(R.id.button_frequently_asked_questions);
        mButtonTos = (Button) getView().findViewById(R.id.button_terms_of_use);
        mButtonPolicy = (Button) getView().findViewById(R.id.button_privacy_policy);

        // Fields are filled before listeners are attached, and both need the views looked up
        // above.
        setSettingsView();
        setListeners(this);
    }

    @Override
    public void onClick(View view) {
        // Navigation buttons go straight to the host, while logout and delete first open an alert.
        switch (view.getId()) {
            case R.id.button_activities:
                ((listener) mContext).onSettingsFragmentActivitiesClick();
                break;
            case R.id.button_community_guidelines:
                ((listener) mContext).onSettingsFragmentGuidelinesClick();
                break;
            case R.id.button_frequently_asked_questions:
                ((listener) mContext).onSettingsFragmentFaqClick();
                break;
            case R.id.button_terms_of_use:
                ((listener) mContext).onSettingsFragmentTermsClick();
                break;
            case R.id.button_privacy_policy:
                ((listener) mContext).onSettingsFragmentPrivacyClick();
                break;
            case R.id.button_logout:
                // The alert is created only for its side effect of showing; the answer returns
                // through onLogoutConfirmAlertLogout or onLogoutConfirmAlertCancel.
                @SuppressWarnings("unused")
                LogoutConfirmAlert alert = new LogoutConfirmAlert(this);
                break;
            case R.id.button_delete_account:
                // Account deletion starts with a password prompt; the confirm alert appears only
                // after the server accepts the password.
                @SuppressWarnings("unused")
                DeleteAccountPasswordAlert passwordAlert = new DeleteAccountPasswordAlert(this);
                break;
        }
    }

    /**
     * Only the age field is registered with this listener, so its keyboard action submits the form
     * and is reported as handled; any other view returns false.
     */
    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        boolean handled = false;

        switch (view.getId()) {
            case R.id.edit_age:
                handleValidate();
                handled = true;
                break;
        }

        return handled;
    }

    @Override
    public void onLogoutConfirmAlertLogout() {
        handleLogout();
    }

    @Override
    public void onLogoutConfirmAlertCancel() {

    }

    @Override
    public void onDeleteAccountPasswordAlertConfirm(String password) {
        // The password typed into the alert is checked on the server before anything is deleted.
        handleVerifyPasswordApi(password);
    }

    @Override
    public void onDeleteAccountConfirmAlertDelete() {
        handleDeleteAccountApi();
    }

    @Override
    public void onDeleteAccountConfirmAlertCancel() {

    }

    @Override
    public void onUsernameAgeChangeOnceAlertChange() {
        // The user accepted the warning that username or age can be changed only once, so the
        // update is sent.
        handleUpdateApi();
    }

    @Override
    public void onUsernameAgeChangeOnceAlertCancel() {

    }

    /**
     * Runs the same validation as the age field's keyboard action.
     */
    public void onSettingsActivityUpdateClick() {
        handleValidate();
    }

    /**
     * The checks run in order: empty username, empty age, age out of range; only the first failing
     * one alerts. After that, the change-once warning that fits is chosen. For example, with a
     * stored age of 25, a field of "30" and the same username, only isAgeChanged is true, so the
     * age warning is shown. If neither field changed, such as when only the password was typed,
     * the update is sent directly.
     */
    public void handleValidate() {
        mUsername = mEditUsername.getText().toString();
        mPassword = mEditPassword.getText().toString();
        mAge = mEditAge.getText().toString();

        boolean isUsernameChanged = mUsername.equals(mUser.username()) ? false : true;
        // The empty check comes first so that parseInt is not reached for an empty age field.
        boolean isAgeChanged = !mAge.equals("") && Integer.parseInt(mAge) != mUser.age();

        if (mUsername.equals("")) {
            //noinspection unused,unused
            SimpleAlert alert = new SimpleAlert(mContext, R.string.alert_validate_miss_username);
        } else if (mAge.equals("")) {
            //noinspection unused,unused
            SimpleAlert alert = new SimpleAlert(mContext, R.string.alert_validate_miss_age);
        } else if (Integer.parseInt(mAge) > AGE_MAXIMUM || Integer.parseInt(mAge) < AGE_MINIMUM) {
            //noinspection unused,unused
            SimpleAlert alert = new SimpleAlert(mContext, R.string.alert_validate_invalid_age);
        } else {
            // Both changing gets the combined message. Accepting any of these alerts calls
            // handleUpdateApi through onUsernameAgeChangeOnceAlertChange.
            if (isUsernameChanged && isAgeChanged) {
                @SuppressWarnings("unused")
                UsernameAgeChangeOnceAlert alert = new UsernameAgeChangeOnceAlert(this, R.string.alert_settings_username_age_change);
            } else if (isUsernameChanged) {
                @SuppressWarnings("unused")
                UsernameAgeChangeOnceAlert alert = new UsernameAgeChangeOnceAlert(this, R.string.alert_settings_username_change);
            } else if (isAgeChanged) {
                @SuppressWarnings("unused")
                UsernameAgeChangeOnceAlert alert = new UsernameAgeChangeOnceAlert(this, R.string.alert_settings_age_change);
            } else {
                handleUpdateApi();
            }
        }
    }

    /**
     * Shared by the logout confirmation and by a successful account deletion. GCM is unregistered
     * and a LogoutEvent is posted before the host is told.
     */
    public void handleLogout() {
        GcmService.unregister();
        EventBus.getInstance().post(new LogoutEvent());
        ((listener) mContext).onSettingsFragmentLogoutClick();
    }

    /**
     * Every profile field comes from AuthService.user except age, username and password, which
     * come from the values captured by handleValidate; the image argument is an empty string. Each
     * callback calls stopLoading first, so startLoading is always balanced.
     */
    private void handleUpdateApi() {
        startLoading();

        Client.user_update(
                AuthService.user.id(),
                AuthService.user.name(),
                AuthService.user.location(),
                AuthService.user.birthDate(),
                mAge,
                AuthService.user.gender(),
                AuthService.user.occupation(),
                AuthService.user.bio(),
                mUsername,
                mPassword,
                "",
                getActivity(),
                new ClientHandler(mContext) {

                    @Override
                    public void onSuccess(AnJSONObject data) {
                        stopLoading();

                        showUpdatedToast();

                        // The server's returned user becomes the new comparison baseline and is
                        // broadcast so other subscribers can refresh.
                        User user = data.getUser("data");
                        mUser = user;
                        EventBus.getInstance().post(new UserUpdateEvent(user));
                    }

                    @Override
                    public HandlerType onFailure(int errorCode) {
                        stopLoading();

                        // Known codes map to specific alerts, with 1013 and 2002 sharing the
                        // invalid-username message, and any other code gets the general settings
                        // alert. Every branch shows its own alert and returns SUPPRESS_ERROR.
                        switch (errorCode) {
                            case 1013:
                                new SimpleAlert(mContext, R.string.alert_invalid_username);
                                return HandlerType.SUPPRESS_ERROR;
                            case 1014:
                                new SimpleAlert(mContext, R.string.alert_invalid_password);
                                return HandlerType.SUPPRESS_ERROR;
                            case 2002:
                                new SimpleAlert(mContext, R.string.alert_invalid_username);
                                return HandlerType.SUPPRESS_ERROR;
                            case 2003:
                                new SimpleAlert(mContext, R.string.alert_thrash_username);
                                return HandlerType.SUPPRESS_ERROR;
                            case 2008:
                                new SimpleAlert(mContext, R.string.alert_settings_user_banned);
                                return HandlerType.SUPPRESS_ERROR;
                            case 1049:
                                new SimpleAlert(mContext, R.string.alert_invalid_age);
                                return HandlerType.SUPPRESS_ERROR;
                            case 2006:
                                new SimpleAlert(mContext, R.string.alert_short_password);
                                return HandlerType.SUPPRESS_ERROR;
                            case 2011:
                                new SimpleAlert(mContext, R.string.alert_username_already_changed);
                                return HandlerType.SUPPRESS_ERROR;
                            case 2014:
                                new SimpleAlert(mContext, R.string.alert_age_already_changed);
                                return HandlerType.SUPPRESS_ERROR;
                            default:
                                new SimpleAlert(mContext, R.string.alert_settings_general);
                                return HandlerType.SUPPRESS_ERROR;
                        }
                    }
                }
        );
    }

    private void handleVerifyPasswordApi(String password) {
        startLoading();

        // Inside the anonymous handler, this refers to the handler, so the fragment is captured
        // here to serve as the confirm alert's listener.
        final SettingsFragment fragment = this;

        Client.user_verifyPassword(
                password,
                getActivity(),
                new ClientHandler(mContext) {

                    @Override
                    public void onSuccess(AnJSONObject data) {
                        stopLoading();
                        @SuppressWarnings("unused")
                        DeleteAccountConfirmAlert alert = new DeleteAccountConfirmAlert(fragment);
                    }

                    @Override
                    public HandlerType onFailure(int errorCode) {
                        stopLoading();

                        // Code 2001 gets the invalid-password alert; any other code gets the
                        // generic API alert.
                        switch (errorCode) {
                            case 2001:
                                new SimpleAlert(mContext, R.string.alert_delete_account_invalid_password);
                                return HandlerType.SUPPRESS_ERROR;
                            default:
                                new SimpleAlert(mContext, R.string.alert_api);
                                return HandlerType.SUPPRESS_ERROR;
                        }
                    }
                }
        );
    }

    private void handleDeleteAccountApi() {
        startLoading();

        Client.user_deleteAccount(
                getActivity(),
                new ClientHandler(mContext) {

                    @Override
                    public void onSuccess(AnJSONObject data) {
                        stopLoading();
                        // A deleted account leaves the app through the same steps as a logout.
                        handleLogout();
                    }

                    @Override
                    public HandlerType onFailure(int errorCode) {
                        stopLoading();

                        new SimpleAlert(mContext, R.string.alert_api);
                        return HandlerType.SUPPRESS_ERROR;
                    }
                }
        );
    }

    private void setSettingsView() {
        // Set contact
        String contact;
        // The phone number is shown when the user has one; otherwise the email is shown.
        if (mUser.hasPhone()) {
            contact = mUser.phone();
        } else {
            contact = mUser.email();
        }
        TextView contactView = (TextView) getView().findViewById(R.id.text_contact);
        contactView.setText(contact);

        mEditUsername.setText(mUser.username());
        // The age is shown as a plain integer, so an untouched field compares equal to mUser.age()
        // in handleValidate.
        mEditAge.setText(Integer.toString(mUser.age()));

        String version = AppVersionService.getAppVersionName();
        TextView versionView = (TextView) getView().findViewById(R.id.text_version);
        // The app_version string is formatted with the app name and then the version name.
        versionView.setText(String.format(getString(R.string.app_version), getString(R.string.app_name), version));
    }

    @Override
    protected void setListeners(AnFragment listener) {
        // The cast assumes the listener passed in is this fragment type. Only the buttons and the
        // age field are registered.
        SettingsFragment l = (SettingsFragment) listener;

        mButtonLogout.setOnClickListener(l);
        mButtonDelete.setOnClickListener(l);
        mButtonActivities.setOnClickListener(l);
        mButtonGuide.setOnClickListener(l);
        mButtonFaq.setOnClickListener(l);
        mButtonTos.setOnClickListener(l);
        mButtonPolicy.setOnClickListener(l);

        mEditAge.setOnEditorActionListener(l);
    }

    private void showUpdatedToast() {
        Toast.makeText(getActivity(), R.string.toast_updated, Toast.LENGTH_SHORT).show();
    }
}
