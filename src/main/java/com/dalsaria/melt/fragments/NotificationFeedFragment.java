/*
 * Shows incoming notifications one at a time in a banner that hides itself once nothing is left to
 * show. The four event-bus subscribers pass each message to addMessage, which puts it at the front
 * of mMessages. If no display cycle is running, addMessage starts one. handleDisplay takes the
 * message from the end of the list, shows it, and posts itself again through mHandler until the
 * list is empty, then hides the view. The fragment registers on the bus when its view is created,
 * and unregisters and drops pending callbacks when the view is destroyed.
 */
package com.dalsaria.melt.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalsaria.melt.R;
import com.dalsaria.melt.events.ActivityNotificationEvent;
import com.dalsaria.melt.events.EventBus;
import com.dalsaria.melt.events.LiveMessageNotificationEvent;
import com.dalsaria.melt.events.MeltLocalGemsNotificationEvent;
import com.dalsaria.melt.events.MessageNotificationEvent;
import com.dalsaria.melt.models.Message;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class NotificationFeedFragment extends AnFragment {
  private static final int DISPLAY_DURATION = 1500;
  private static final int DISPLAY_FINAL_DURATION = 3000;
  private static final int DISPLAY_COUNT = 3;

  /**
   * Newest message is at index 0, so handleDisplay, which takes the last entry, shows the oldest
   * waiting message first.
   */
  private ArrayList<Message> mMessages = new ArrayList<Message>();
  /**
   * True while a display cycle is running, so new messages only queue instead of starting a second
   * chain of delayed callbacks.
   */
  private boolean mIsShown = false;
  private final Handler mHandler = new Handler();

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    EventBus.getInstance().register(this);

    return inflater.inflate(R.layout.fragment_notification_feed, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Starts hidden with mIsShown false, so the first notification starts a display cycle.
    hideView();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    // Drops any pending handleDisplay so it does not run after the view is gone.
    mHandler.removeCallbacksAndMessages(null);
    EventBus.getInstance().unregister(this);
  }

  @Subscribe
  public void onMessageNotification(MessageNotificationEvent event) {
    addMessage(event.message);
  }

  @Subscribe
  public void onLiveMessageNotification(LiveMessageNotificationEvent event) {
    Message message = event.message;

    // Expired live messages are dropped and never queued.
    if (!message.isExpired()) {
      addMessage(message);
    }
  }

  @Subscribe
  public void onActivityNotification(ActivityNotificationEvent event) {
    addMessage(event.message);
  }

  @Subscribe
  public void onMeltLocalGemsNotification(MeltLocalGemsNotificationEvent event) {
    addMessage(event.message);
  }

  private void addMessage(Message message) {
    mMessages.add(0, message);

    // Keeps the queue at no more than DISPLAY_COUNT entries by dropping the oldest, at the end.
    if (mMessages.size() > DISPLAY_COUNT) {
      mMessages.remove(DISPLAY_COUNT);
    }

    // While a cycle is running, the queued message is picked up by the next scheduled
    // handleDisplay.
    if (!mIsShown) {
      handleDisplay();
    }
  }

  private void handleDisplay() {
    int size = mMessages.size();

    // An empty queue ends the cycle, and hideView clears mIsShown so the next message restarts it.
    if (size == 0) {
      hideView();
    }
    else {
      Message message = mMessages.remove(size - 1);
      String content = "<b>" + message.user().username() + "</b>: " + message.content();
      TextView contentView = (TextView) getView().findViewById(R.id.content);
      contentView.setText(Html.fromHtml(content));

      showView();

      // The last queued message stays longer, then the next call finds the list empty and hides
      // the view. Example: with two queued, the first shows for 1500 ms, the second for 3000 ms,
      // then the banner hides.
      mHandler.postDelayed(new Runnable() {
        public void run() {
          handleDisplay();
        }
      }, size == 1 ? DISPLAY_FINAL_DURATION : DISPLAY_DURATION);
    }
  }

  private void showView() {
    mIsShown = true;
    getView().setVisibility(View.VISIBLE);
  }

  private void hideView() {
    mIsShown = false;
    getView().setVisibility(View.GONE);
  }
}
