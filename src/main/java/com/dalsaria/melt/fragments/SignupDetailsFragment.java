/*
 * Collects a profile picture, gender and location and saves them to the user's profile. The
 * fragment registers on the EventBus in onCreateView and unregisters in onDestroyView, so an image
 * chosen through the host's picker arrives in onUserProfileImageSelected, which crops, shrinks and
 * encodes it into mBytes. Submitting validates the form, uploads the bytes, and passes the
 * returned filename into a user_update call whose other fields come from AuthService.user. On
 * success the new user is posted as a UserUpdateEvent and the host is told the step is done.
 */
package com.dalsaria.melt.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalsaria.melt.R;
import com.dalsaria.melt.alerts.SimpleAlert;
import com.dalsaria.melt.alerts.UploadImageFailureAlert;
import com.dalsaria.melt.clients.Client;
import com.dalsaria.melt.clients.ClientHandler;
import com.dalsaria.melt.events.EventBus;
import com.dalsaria.melt.events.UserProfileImageSelectedEvent;
import com.dalsaria.melt.events.UserUpdateEvent;
import com.dalsaria.melt.libs.ImageLib;
import com.dalsaria.melt.models.User;
import com.dalsaria.melt.objects.AnJSONObject;
import com.dalsaria.melt.services.AuthService;
import com.squareup.otto.Subscribe;

public class SignupDetailsFragment extends AnFragment implements
        View.OnClickListener,
        TextView.OnEditorActionListener,
        UploadImageFailureAlert.listener {
    /**
     * Passed as both the width and height limits to resizeDownToFit.
     */
    private static final int IMAGE_MIN_WIDTH = 320;
    /**
     * The quality passed to bitmapToBytes when encoding the picked image.
     */
    private static final int IMAGE_QUALITY = 100;

    private Button mButtonDone;
    private Button mButtonPicture;
    private RadioButton mButtonMale;
    private RadioButton mButtonFemale;
    private EditText mEditLocation;
    private ImageView mImageUser;
    private String mGender;
    private String mLocation;
    /**
     * Stays null until an image is selected; handleValidate treats null as no picture chosen.
     */
    private byte[] mBytes = null;

    public static interface listener {
        public void onSignupDetailsFragmentDone();

        public void onSignupDetailsFragmentPickImage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registration here is paired with the unregister in onDestroyView, so events are only
        // received while the view exists.
        EventBus.getInstance().register(this);

        return inflater.inflate(R.layout.fragment_signup_details, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mButtonDone = (Button) getView().findViewById(R.id.button_done);
        mButtonPicture = (Button) getView().findViewById(R.id.button_picture);
        mButtonMale = (RadioButton) getView().findViewById(R.id.radio_male);
        mButtonFemale = (RadioButton) getView().findViewById(R.id.radio_female);
        mEditLocation = (EditText) getView().findViewById(R.id.edit_location);
        mImageUser = (ImageView) getView().findViewById(R.id.image_user);

        setListeners(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getInstance().unregister(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_done:
                handleValidate();
                break;
            case R.id.button_picture:
                ((listener) getActivity()).onSignupDetailsFragmentPickImage();
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        boolean handled = false;

        switch (view.getId()) {
            case R.id.edit_location:
                handleValidate();
                handled = true;
                break;
        }

        return handled;
    }

    @Override
    public void onUploadImageFailureAlertCancel() {

    }

    @Override
    public void onUploadImageFailureAlertRetry() {
        // Retry reruns the full validation, so a failed upload is attempted again from the start.
        handleValidate();
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onUserProfileImageSelected(UserProfileImageSelectedEvent event) {
        // The bitmap is cropped and then resized, and the same bitmap is both encoded for upload
        // and shown in the preview.
        Bitmap bitmap = event.bitmap;
        bitmap = ImageLib.crop(bitmap);
        bitmap = ImageLib.resizeDownToFit(bitmap, IMAGE_MIN_WIDTH, IMAGE_MIN_WIDTH);
        mBytes = ImageLib.bitmapToBytes(bitmap, IMAGE_QUALITY);
        mImageUser.setImageBitmap(bitmap);
    }

    /**
     * The upload's success path does not stop loading; handleSignupApi continues the chain and
     * stops it in its own callbacks.
     */
    private void handleUploadImageApi() {
        startLoading();

        // Captured because this inside the anonymous handler is the handler, not the fragment that
        // the retry alert needs as its listener.
        final SignupDetailsFragment fragment = this;
        Client.user_uploadImage(
                mBytes,
                getActivity(),
                new ClientHandler() {

                    @Override
                    public void onSuccess(AnJSONObject data) {
                        // The filename the server returns under data is what links the uploaded
                        // image to the profile update.
                        String imageFilename = data.getJSONObject("data").getString("filename");
                        handleSignupApi(imageFilename);
                    }

                    @Override
                    public HandlerType onFailure(int errorCode) {
                        stopLoading();

                        @SuppressWarnings("unused")
                        UploadImageFailureAlert alert = new UploadImageFailureAlert(fragment);
                        return HandlerType.SUPPRESS_ERROR;
                    }
                }
        );
    }

    private void handleSignupApi(String imageFilename) {
        // Age and username are sent unchanged from AuthService.user, and the password is an empty
        // string; only location, gender and image filename carry new values.
        Client.user_update(
                AuthService.user.id(),
                AuthService.user.name(),
                mLocation,
                AuthService.user.birthDate(),
                Integer.toString(AuthService.user.age()),
                mGender,
                AuthService.user.occupation(),
                AuthService.user.bio(),
                AuthService.user.username(),
                "",
                imageFilename,
                getActivity(),
                new ClientHandler(getActivity()) {

                    @Override
                    public void onSuccess(AnJSONObject data) {
                        stopLoading();

                        User user = data.getUser("data");
                        EventBus.getInstance().post(new UserUpdateEvent(user));
                        ((listener) getActivity()).onSignupDetailsFragmentDone();
                    }

                    @Override
                    public HandlerType onFailure(int errorCode) {
                        stopLoading();
                        // Unlike upload failures, update failures show no custom alert and return
                        // SHOW_ERROR.
                        return HandlerType.SHOW_ERROR;
                    }
                }
        );
    }

    private void handleValidate() {
        // The gender is "m" or "f" from the radio buttons, or "" when neither is checked, which
        // fails validation below.
        mGender = mButtonMale.isChecked() ? "m" : mButtonFemale.isChecked() ? "f" : "";
        mLocation = mEditLocation.getText().toString();

        // The checks run in order: picture, gender, location. Only the first missing one alerts,
        // and the upload starts only when all three are present.
        if (mBytes == null) {
            //noinspection unused,unused
            SimpleAlert alert = new SimpleAlert(getActivity(), R.string.alert_validate_miss_profile_picture);
        } else if (mGender.equals("")) {
            //noinspection unused,unused
            SimpleAlert alert = new SimpleAlert(getActivity(), R.string.alert_validate_miss_gender);
        } else if (mLocation.equals("")) {
            //noinspection unused,unused
            SimpleAlert alert = new SimpleAlert(getActivity(), R.string.alert_validate_miss_location);
        } else {
            handleUploadImageApi();
        }
    }

    @Override
    protected void setListeners(AnFragment listener) {
        // The cast assumes the listener passed in is this fragment type. The location field's
        // keyboard action submits the form like the done button.
        SignupDetailsFragment l = (SignupDetailsFragment) listener;

        mButtonDone.setOnClickListener(l);
        mButtonPicture.setOnClickListener(l);

        mEditLocation.setOnEditorActionListener(l);
    }
}
