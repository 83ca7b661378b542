/*
 * Shows a tutorial screen with media built from the "image" argument string and a get-started
 * button. The media view and the button listener are wired in onActivityCreated, so startPlayback
 * and stopPlayback only work after that. Both the close callback and initMedia cast the host
 * activity: it must implement listener and be an AnActivity.
 */
package com.dalsaria.melt.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dalsaria.melt.AnActivity;
import com.dalsaria.melt.R;
import com.dalsaria.melt.models.Image;
import com.dalsaria.melt.views.AnMediaView;

public class PostReplyTutorialFragment extends AnFragment implements View.OnClickListener {
  public interface listener {
    public abstract void onPostReplyTutorialFragmentClose();
  }

  private AnMediaView mMediaView;
  private Image mImage;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Requires an "image" string argument in the fragment's arguments bundle.
    mImage = new Image(getArguments().getString("image"));

    return inflater.inflate(R.layout.fragment_post_reply_tutorial, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    initMedia();
    setListeners();
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.button_get_started:
        onCloseClick();
        break;
    }
  }

  /**
   * The host activity must implement listener, otherwise this cast throws ClassCastException.
   */
  public void onCloseClick() {
    ((listener) getActivity()).onPostReplyTutorialFragmentClose();
  }

  public void startPlayback() {
    mMediaView.startPlayback();
  }

  public void stopPlayback() {
    mMediaView.stopPlayback();
  }

  private void initMedia() {
    mMediaView = (AnMediaView) getView().findViewById(R.id.media);
    mMediaView.setImage(getActivity(), mImage);
    ((AnActivity) getActivity()).pushImageView(mMediaView);
  }

  private void setListeners() {
    Button close = (Button) getView().findViewById(R.id.button_get_started);
    close.setOnClickListener(this);
  }
}
