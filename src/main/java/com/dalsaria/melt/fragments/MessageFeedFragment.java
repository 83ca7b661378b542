/*
 * Shows the message feed as a pull-to-refresh list whose rows come from the static state of
 * MessagesService, LiveService and UnreadMessagesService, and passes row taps to the host
 * activity. It listens on the event bus while its view exists. Load and load-failure events from
 * the three services all go through handleLoaded, which acts only once every service reports
 * isLoaded, while update events just redraw the list. A single mLoadingMode records which loading
 * sign is up (initial spinner, "more" dialog or pull refresh), blocks row taps while it is not
 * NONE, and tells handleLoaded which sign to dismiss. The host activity must implement listener,
 * since clicks cast getActivity() to it.
 */
package com.dalsaria.melt.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dalsaria.melt.R;
import com.dalsaria.melt.adapters.MessageFeedAdapter;
import com.dalsaria.melt.alerts.MessageFeedDeleteAlert;
import com.dalsaria.melt.events.EventBus;
import com.dalsaria.melt.events.LiveDidChangeModeEvent;
import com.dalsaria.melt.events.LiveDidLoadEvent;
import com.dalsaria.melt.events.LiveDidLoadFailureEvent;
import com.dalsaria.melt.events.LiveDidMissReceivedMessageEvent;
import com.dalsaria.melt.events.LiveDidUpdateMissedCountEvent;
import com.dalsaria.melt.events.MessageFeedDidLoadEvent;
import com.dalsaria.melt.events.MessageFeedDidLoadFailureEvent;
import com.dalsaria.melt.events.MessageFeedDidUpdateEvent;
import com.dalsaria.melt.events.UnreadMessagesDidLoadEvent;
import com.dalsaria.melt.events.UnreadMessagesDidLoadFailureEvent;
import com.dalsaria.melt.events.UnreadMessagesDidUpdateCountEvent;
import com.dalsaria.melt.libs.LoadingLib;
import com.dalsaria.melt.models.User;
import com.dalsaria.melt.services.LiveService;
import com.dalsaria.melt.services.MessagesService;
import com.dalsaria.melt.services.UnreadMessagesService;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.otto.Subscribe;

public class MessageFeedFragment extends AnFragment
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        MessageFeedDeleteAlert.listener, MessageFeedAdapter.listener {

    /**
     * Which loading indicator is active. Any value other than NONE makes both click handlers
     * ignore taps. REFRESH shows nothing of its own here; handleLoaded ends it with
     * mPullView.onRefreshComplete.
     */
    private enum LoadingMode {
        NONE,
        INITIAL,
        MORE,
        REFRESH
    }

    /**
     * The host activity implements this. onMessageFeedFragmentRowClick gets the friend behind a
     * tapped row, and onMessageFeedFragmentLiveClick is forwarded from the adapter's live control.
     */
    public interface listener {
        public void onMessageFeedFragmentRowClick(User user);
        public void onMessageFeedFragmentLiveClick(User user);
    }

    /*********************************************************************************/
    /* instance */
    /*********************************************************************************/

    private LoadingMode mLoadingMode = LoadingMode.NONE;
    private PullToRefreshListView mPullView;
    private MessageFeedAdapter mAdapter;
    /**
     * Dialog returned by LoadingLib.showSign. It is held only while the mode is MORE so
     * handleLoaded can hide it, and it is set back to null afterwards.
     */
    private ProgressDialog mLoading;

    /*********************************************************************************/
    /* lifecycle */
    /*********************************************************************************/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Pairs with the unregister in onDestroyView, so the bus stops calling into this fragment
        // once its view is gone.
        EventBus.getInstance().register(this);

        return inflater.inflate(R.layout.fragment_message_feed, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initListView must run before addAdapter, because addAdapter reads the inner ListView
        // from mPullView. Both use getView(), which only exists after onCreateView has returned.
        initListView();
        addAdapter();

        // If all three services already hold data, for example when the view is recreated, the
        // rows are drawn at once and no spinner is shown. Otherwise the mode becomes INITIAL, and
        // handleLoaded hides the spinner later.
        if (MessagesService.isLoaded &&
                LiveService.isLoaded &&
                UnreadMessagesService.isLoaded) {
            updateAdapter();
        } else {
            // The spinner shows, and rows take no taps, until the first load is in.
            handleLoadingSign(LoadingMode.INITIAL);
        }

        // Makes this activity the context for MessagesService errors. The matching pop in
        // onDestroyView keeps pushes and pops paired for each view.
        MessagesService.pushErrorContext(getActivity());
    }

    @Override
    public void onDestroyView() {
        EventBus.getInstance().unregister(this);
        super.onDestroyView();
        MessagesService.popErrorContext();
    }

    /*********************************************************************************/
    /* eventbus */
    /*********************************************************************************/

    @Subscribe
    public void onMessageFeedDidLoad(MessageFeedDidLoadEvent event) {
        // Success and failure take the same route. handleLoaded decides from the services'
        // isLoaded flags whether loading is over.
        handleLoaded();
    }

    @Subscribe
    public void onMessageFeedDidLoadFailure(MessageFeedDidLoadFailureEvent event) {
        handleLoaded();
    }

    @Subscribe
    public void onMessageFeedDidUpdateEvent(MessageFeedDidUpdateEvent event) {
        // Update events only redraw the list and leave mLoadingMode untouched, so a sign that is
        // showing stays up.
        updateAdapter();
    }

    @Subscribe
    public void onUnreadMessagesDidLoad(UnreadMessagesDidLoadEvent event) {
        handleLoaded();
    }

    @Subscribe
    public void onUnreadMessagesDidLoadFailure(UnreadMessagesDidLoadFailureEvent event) {
        handleLoaded();
    }

    @Subscribe
    public void onUnreadMessagesDidUpdateCount(UnreadMessagesDidUpdateCountEvent event) {
        updateAdapter();
    }

    @Subscribe
    public void onLiveDidLoad(LiveDidLoadEvent event) {
        handleLoaded();
    }

    @Subscribe
    public void onLiveDidLoadFailure(LiveDidLoadFailureEvent event) {
        handleLoaded();
    }

    @Subscribe
    public void onLiveDidChangeMode(LiveDidChangeModeEvent event) {
        updateAdapter();
    }

    @Subscribe
    public void onLiveDidUpdateMissedCount(LiveDidUpdateMissedCountEvent event) {
        updateAdapter();
    }

    @Subscribe
    public void onLiveDidMissReceivedMessage(LiveDidMissReceivedMessageEvent event) {
        updateAdapter();
    }

    /*********************************************************************************/
    /* AdapterView.OnItemClickListener && AdapterView.OnItemLongClickListener */
    /*********************************************************************************/

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps made during any load are dropped. The adapter's row id, not the position, is turned
        // into a friend index by MessagesService, and any row that maps to -1 starts loading more
        // messages.
        if (mLoadingMode == LoadingMode.NONE) {
            int friendPosition = MessagesService.getFriendPosition((int)id);
            if (friendPosition != -1) {
                onMessageClick(friendPosition);
            } else {
                onMoreClick();
            }
        }
    }

    /**
     * Returns true only when a delete alert was opened for a friend row.
     */
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        boolean handled = false;
        if (mLoadingMode == LoadingMode.NONE) {
            int friendPosition = MessagesService.getFriendPosition((int)id);
            // -1 marks the "more" row, which cannot be deleted
            if (friendPosition != -1 && friendPosition < MessagesService.messages.size()) {
                onMessageLongClick(friendPosition);
                handled = true;
            }
        }
        return handled;
    }

    /*********************************************************************************/
    /* MessageFeedAdapter.listener */
    /*********************************************************************************/

    public void onMessageFeedAdapterLiveClick(User user) {
        ((listener) getActivity()).onMessageFeedFragmentLiveClick(user);
    }

    /*********************************************************************************/
    /* events */
    /*********************************************************************************/

    private void onMessageClick(int position) {
        // position here is the friend index from getFriendPosition, not the list row.
        User user = MessagesService.friends.get(position);
        ((listener) getActivity()).onMessageFeedFragmentRowClick(user);
    }

    private void onMessageLongClick(int position) {
        // The alert gets this fragment as its listener together with the friend index, and
        // onMessageFeedDeleteAlertDelete receives an index back.
        new MessageFeedDeleteAlert(this, position);
    }

    private void onMoreClick() {
        // Setting the mode to MORE blocks further taps, so a second "more" tap cannot start
        // another page load while the first is pending.
        MessagesService.loadMore();
        handleLoadingSign(LoadingMode.MORE);
    }

    /**
     * Removes the friend through the service and redraws right away, without waiting for a bus
     * event.
     */
    public void onMessageFeedDeleteAlertDelete(int position) {
        MessagesService.deleteFriend(position);
        updateAdapter();
    }

    /*********************************************************************************/
    /* loading */
    /*********************************************************************************/

    private void handleLoadingSign(LoadingMode loadingMode) {
        // The mode is stored before any sign is shown. REFRESH and NONE only change the mode,
        // because the pull view displays its own refresh state.
        mLoadingMode = loadingMode;
        switch (mLoadingMode) {
            case INITIAL:
                LoadingLib.showSpinner(this);
                break;
            case MORE:
                mLoading = LoadingLib.showSign(this);
                break;
            case REFRESH:
            case NONE:
                break;
        }
    }

    /**
     * Acts only when all three services report isLoaded, so one service's event alone is not
     * enough. For example, after a pull refresh, if LiveService.isLoaded is still false when the
     * messages event arrives, the refresh keeps spinning and taps stay blocked until a later event
     * finds all three true. After the matching sign is hidden, the mode returns to NONE. In NONE
     * mode only the list is redrawn.
     */
    private void handleLoaded() {
        if (MessagesService.isLoaded &&
                UnreadMessagesService.isLoaded &&
                LiveService.isLoaded) {
            updateAdapter();
            switch (mLoadingMode) {
                case INITIAL:
                    LoadingLib.hideSpinner(this);
                    break;
                case MORE:
                    LoadingLib.hideSign(mLoading);
                    // Cleared so that the field holds a dialog only while MORE is active.
                    mLoading = null;
                    break;
                case REFRESH:
                    mPullView.onRefreshComplete();
                    break;
            }
            mLoadingMode = LoadingMode.NONE;
        }
    }

    /*********************************************************************************/
    /* initialize */
    /*********************************************************************************/

    private void initListView() {
        mPullView =
                (PullToRefreshListView) getView().findViewById(R.id.messages);
        // A pull reloads all three services together, which matches handleLoaded's wait for all
        // three isLoaded flags.
        mPullView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                MessagesService.reload();
                UnreadMessagesService.reload();
                LiveService.reload();
                handleLoadingSign(LoadingMode.REFRESH);
            }
        });
    }

    private void addAdapter() {
        mAdapter = new MessageFeedAdapter(getActivity());
        // Lets the adapter forward live-control taps to onMessageFeedAdapterLiveClick.
        mAdapter.listener = this;
        // Adapter and tap handlers go on the inner ListView taken from the pull wrapper, not on
        // the wrapper itself.
        ListView listView = mPullView.getRefreshableView();
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
    }

    /**
     * Used both for the first draw and for every update event. It needs getView() and mAdapter to
     * be set, so it only works after onActivityCreated.
     */
    private void updateAdapter() {
        mAdapter.notifyDataSetChanged();

        boolean isEmpty = MessagesService.messages.isEmpty();

        LinearLayout emptyContainer =
                (LinearLayout) getView().findViewById(R.id.container_empty_list);
        // Each call makes both the wrapper and the inner list visible. The empty-state container
        // is therefore shown with the list rather than in its place, and only when messages is
        // empty.
        mPullView.setVisibility(View.VISIBLE);
        mPullView.getRefreshableView().setVisibility(View.VISIBLE);
        emptyContainer.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }
}
