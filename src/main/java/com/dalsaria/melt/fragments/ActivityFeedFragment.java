/*
 * Shows a paged feed of messages with pull-to-refresh, a tap on a non-message row to load more,
 * and an invite button, and drops a message once an ActivityPostViewedEvent reports it viewed.
 * onActivityCreated finds the views, builds the adapter, wires the listeners and starts the
 * INITIAL load. Every load goes through handleGetActivityFeedApi, which sends mCursor and whose
 * callbacks set mLoadingMode back to NONE. Row taps and pulls are ignored while mLoadingMode is
 * not NONE. The fragment is on the event bus from onCreateView until onDestroyView.
 */
package com.dalsaria.melt.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dalsaria.melt.R;
import com.dalsaria.melt.adapters.ActivityFeedAdapter;
import com.dalsaria.melt.clients.Client;
import com.dalsaria.melt.clients.ClientHandler;
import com.dalsaria.melt.events.ActivityFeedViewedEvent;
import com.dalsaria.melt.events.ActivityPostViewedEvent;
import com.dalsaria.melt.events.EventBus;
import com.dalsaria.melt.libs.LoadingLib;
import com.dalsaria.melt.models.Message;
import com.dalsaria.melt.objects.AnJSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class ActivityFeedFragment extends AnFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * The host activity must implement this, because onClick and onItemClick cast getActivity() to
	 * it.
	 */
	public interface listener {
		public void onActivityFeedFragmentRowClick(Message message);
		public void onActivityFeedFragmentInvite();
	}

	/**
	 * Names the request in flight, with NONE meaning idle; it picks the progress UI and what a
	 * successful response does to the list.
	 */
	private enum LoadingMode {
		NONE,
		INITIAL,
		MORE,
		REFRESH
	}
	
	// Adapter
	private ActivityFeedAdapter mAdapter;
	
	// Data
	private ArrayList<Message> mMessages = new ArrayList<Message>();
	private boolean mHasMore = false;
	/**
	 * Empty asks for the first page; each successful response replaces it with the server's
	 * cursor, and a refresh resets it to empty.
	 */
	private String mCursor = "";
	
	// State
	private LoadingMode mLoadingMode = LoadingMode.NONE;

	// UI
	private Button mButtonInvite;
	private PullToRefreshListView mPullView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Registering here and unregistering in onDestroyView ties event delivery to the lifetime
		// of the view.
		EventBus.getInstance().register(this);
		return inflater.inflate(R.layout.fragment_activity_feed, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mPullView = (PullToRefreshListView) getView().findViewById(R.id.activities);
		mButtonInvite = (Button) getView().findViewById(R.id.button_invite);

		// Must run after both findViewById calls, since initListView and setListeners dereference
		// mPullView and mButtonInvite.
		initListView();
		setListeners(this);

		handleGetActivityFeedApi(LoadingMode.INITIAL);
	}

	@Override
	public void onDestroyView() {
		EventBus.getInstance().unregister(this);
		super.onDestroyView();
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.button_invite:
			((listener) getActivity()).onActivityFeedFragmentInvite();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Ignoring taps during a load keeps a second page request from starting while one is
		// pending.
		if (mLoadingMode == LoadingMode.NONE) {
			int activityPosition = getActivityPositionByMessageId((int) id);
			if (activityPosition != -1) {
				Message message = mMessages.get(activityPosition);
				((listener) getActivity()).onActivityFeedFragmentRowClick(message);
			} else {
				// Row is not a loaded message; fetch the next page.
				handleGetActivityFeedApi(LoadingMode.MORE);
			}
		}
	}
	
	@Subscribe
	public void onActivityPostViewed(ActivityPostViewedEvent event) {
		int position = getActivityPositionByMessageId(event.messageId);
		// A message that is not loaded gives -1, so the event is then ignored.
		if (position >= 0) {
			mMessages.remove(position);
			updateAdapter();
		}
	}

	private void handleGetActivityFeedApi(final LoadingMode loadingMode) {
		// The callbacks read this field rather than the parameter, so it must be set before the
		// request is sent.
		mLoadingMode = loadingMode;

		if (mLoadingMode == LoadingMode.INITIAL) {
			addLoadingSpinner();
		} else if (mLoadingMode == LoadingMode.MORE) {
			startLoading();
		}

		Client.user_getActivityFeed(mCursor, getActivity(), new ClientHandler(getActivity()) {
			@Override
			public void onSuccess(AnJSONObject data) {
				if (mLoadingMode == LoadingMode.INITIAL) {
					removeLoadingSpinner();
				} else if (mLoadingMode == LoadingMode.MORE) {
					stopLoading();
				} else if (mLoadingMode == LoadingMode.REFRESH) {
					mPullView.onRefreshComplete();
				}

				if (mLoadingMode == LoadingMode.REFRESH) {
					// The list is cleared only on refresh, and only once the response has arrived,
					// so the old rows stay visible during the pull; MORE appends instead.
					mMessages.clear();
				}

				if (mLoadingMode == LoadingMode.INITIAL || mLoadingMode == LoadingMode.REFRESH) {
					// Notify that the Activity Feed has been viewed.
					EventBus.getInstance().post(new ActivityFeedViewedEvent());
				}

				// Reset before parsing, so a parse exception further down still leaves the
				// fragment idle.
				mLoadingMode = LoadingMode.NONE;
				data = data.getJSONObject("data");
				mMessages.addAll(data.getMessages("messages"));
				mHasMore = data.getBoolean("has_more");
				mCursor = data.getString("cursor");
				updateAdapter();
			}

			@Override
			public ClientHandler.HandlerType onFailure(int errorCode) {
				if (mLoadingMode == LoadingMode.INITIAL) {
					removeLoadingSpinner();
				} else if (mLoadingMode == LoadingMode.MORE) {
					stopLoading();
				} else if (mLoadingMode == LoadingMode.REFRESH) {
					mPullView.onRefreshComplete();
				}
				// A failure leaves mMessages and mCursor as they were, so the next attempt asks
				// for the same page.
				mLoadingMode = LoadingMode.NONE;
				return ClientHandler.HandlerType.SHOW_ERROR;
			}
		});
	}
	
	private void initListView() {
		mAdapter = new ActivityFeedAdapter(getActivity());
		mAdapter.messages = mMessages;
		// hasMore is a copied boolean, not a shared reference, so updateAdapter must copy it again
		// after each load.
		mAdapter.hasMore = mHasMore;

		ListView listView = mPullView.getRefreshableView();
		listView.setAdapter(mAdapter);
		mPullView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Like a row tap, a pull is ignored while a load is in flight.
				if (mLoadingMode != LoadingMode.NONE) {
					// Ends the pull indicator at once, because no request will complete it.
					mPullView.onRefreshComplete();
					return;
				}
				mCursor = "";
				handleGetActivityFeedApi(LoadingMode.REFRESH);
			}
		});
	}

	@Override
	protected void setListeners(AnFragment listener) {
		// The cast holds because the only caller shown passes this.
		ActivityFeedFragment fragmentIn = (ActivityFeedFragment) listener;

		ListView listView = mPullView.getRefreshableView();
		listView.setOnItemClickListener(fragmentIn);

		mButtonInvite.setOnClickListener(fragmentIn);
	}

	private void updateAdapter() {
		mAdapter.messages = mMessages;
		mAdapter.hasMore = mHasMore;
		mAdapter.notifyDataSetChanged();

		boolean isEmpty = mMessages.isEmpty();

		LinearLayout emptyContainer = (LinearLayout) getView().findViewById(R.id.container_empty_list);

		mPullView.setVisibility(View.VISIBLE);
		mPullView.getRefreshableView().setVisibility(View.VISIBLE);
		// The list stays visible in every case, and the empty-state container is shown beside it
		// only when no messages are loaded.
		emptyContainer.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
	}

	/**
	 * Linear scan that returns the index of the first message with this id, or -1 when none
	 * matches.
	 */
	private int getActivityPositionByMessageId(int messageId) {
		int position = -1;
		int count = mMessages.size();

		for (int i = 0; i < count; i++) {
			Message message = mMessages.get(i);
			if (message.id() == messageId) {
				position = i;
				break;
			}
		}

		return position;
	}

	private void addLoadingSpinner() {
		LoadingLib.showSpinner(this);
	}

	private void removeLoadingSpinner() {
		LoadingLib.hideSpinner(this);
	}
}
