/*
 * Shows pending friend requests fetched from the server in cursor-paged batches, and lets the user
 * accept one. Each response is appended to mFriends, replaces mCursor with the server's next
 * cursor and sets mHasMore, so the next call continues from there. Accepting a request posts a
 * FriendAddedEvent. This fragment receives that event through the EventBus and removes the row.
 * updateAdapter switches between the list and an empty-state container.
 */
package com.dalsaria.melt.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.dalsaria.melt.R;
import com.dalsaria.melt.adapters.FriendRequestFeedAdapter;
import com.dalsaria.melt.clients.Client;
import com.dalsaria.melt.clients.ClientHandler;
import com.dalsaria.melt.events.EventBus;
import com.dalsaria.melt.events.FriendAddedEvent;
import com.dalsaria.melt.models.Message;
import com.dalsaria.melt.models.User;
import com.dalsaria.melt.objects.AnJSONObject;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class FriendRequestFeedFragment extends AnFragment implements AdapterView.OnItemClickListener, FriendRequestFeedAdapter.listener
{
	private enum LoadingMode { INITIAL, MORE }

	private ArrayList<User> mFriends = new ArrayList<>();
	private FriendRequestFeedAdapter mAdapter;

	private boolean mHasMore = false;
	/**
	 * Empty on the first request. Afterwards it holds the cursor from the last response, which the
	 * next MORE request sends.
	 */
	private String mCursor = "";

	private ListView mListFriends;

	public interface listener {
		void onFriendRequestFeedFragmentRowClick(User user);
	}


	//--------------------------------------------------------------------------------------------
	// Override Methods
	//--------------------------------------------------------------------------------------------
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		EventBus.getInstance().register(this);
		return inflater.inflate(R.layout.fragment_friend_request_feed, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mListFriends = (ListView) getView().findViewById(R.id.list_friends);

		setAdapter();
		setListeners(this);
		handleGetFriendRequestsApi(LoadingMode.INITIAL);
	}

	/**
	 * Unregisters before the view goes away, so no later FriendAddedEvent touches a destroyed
	 * view.
	 */
	@Override
	public void onDestroyView() {
		EventBus.getInstance().unregister(this);
		super.onDestroyView();
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, int position, long id) {
		// A position at or past the loaded count is the trailing row the adapter shows while
		// mHasMore is true, so it loads the next batch.
		if (position < mFriends.size()) {
			User user = mFriends.get(position);
			((listener) getActivity()).onFriendRequestFeedFragmentRowClick(user);
		}
		else {
			handleGetFriendRequestsApi(LoadingMode.MORE);
		}
	}

	@Override public void onFriendRequestFeedAdapterAddClick(int position) {
		User friend = mFriends.get(position);

		handleFriendApi(friend);
	}

	@Subscribe
	public void onFriendAdded(FriendAddedEvent event) {
		int position = getPositionByFriendId(event.friend.id());
		// getPositionByFriendId returns -1 when the friend is not in this list, so nothing is
		// removed, but the view is still refreshed.
		if (position > -1) {
			mFriends.remove(position);
		}

		updateAdapter();
	}

	//--------------------------------------------------------------------------------------------
	// API Methods
	//--------------------------------------------------------------------------------------------
	private void handleGetFriendRequestsApi(final LoadingMode loadingMode) {
		// The first load shows a full spinner. Paging shows the lighter loading indicator, and the
		// callbacks hide whichever one was shown.
		if (loadingMode == LoadingMode.INITIAL) {
			showSpinner();
		}
		else if (loadingMode == LoadingMode.MORE) {
			startLoading();
		}

		Client.user_getFriendRequests(mCursor, getActivity(), new ClientHandler(getActivity()) {
			@Override
			public void onSuccess(AnJSONObject object) {
				if (loadingMode == LoadingMode.INITIAL) {
					hideSpinner();
				}
				else if (loadingMode == LoadingMode.MORE) {
					stopLoading();
				}

				AnJSONObject data = object.getJSONObject("data");

				// Results are appended, not replaced, so paging keeps earlier batches.
				mFriends.addAll(data.getUsers("friends"));
				mHasMore = data.getBoolean("has_more");
				mCursor = data.getString("cursor");

				updateAdapter();
			}

			@Override
			public ClientHandler.HandlerType onFailure(int errorCode) {
				if (loadingMode == LoadingMode.INITIAL) {
					hideSpinner();
				}
				else if (loadingMode == LoadingMode.MORE) {
					stopLoading();
				}
				return ClientHandler.HandlerType.SHOW_ERROR;
			}
		});
	}

	private void handleFriendApi(final User friend) {
		startLoading();

		Client.user_friend(friend.id(), getActivity(), new ClientHandler(getActivity()) {
			@Override
			public void onSuccess(AnJSONObject object) {
				stopLoading();

				AnJSONObject data    = object.getJSONObject("data");
				Message      message = data.getMessage("message");

				showAddedToast();
				// The event returns to onFriendAdded here, which drops the accepted row, and it
				// also reaches any other registered listeners.
				EventBus.getInstance().post(new FriendAddedEvent(friend, message));
			}

			@Override
			public ClientHandler.HandlerType onFailure(int errorCode) {
				stopLoading();
				return ClientHandler.HandlerType.SHOW_ERROR;
			}
		});
	}

	//--------------------------------------------------------------------------------------------
	// Private Methods
	//--------------------------------------------------------------------------------------------
	private void setAdapter() {
		mAdapter = new FriendRequestFeedAdapter(getActivity());
		mAdapter.friends = mFriends;
		mAdapter.hasMore = mHasMore;
		mListFriends.setAdapter(mAdapter);
	}

	private void updateAdapter() {
		mAdapter.friends = mFriends;
		mAdapter.hasMore = mHasMore;
		mAdapter.notifyDataSetChanged();

		// The empty state shows only when no rows are loaded and no page is pending. For example,
		// 0 friends with has_more false hides the list; 0 friends with has_more true keeps the
		// list so the more row stays reachable.
		boolean isListEmpty = (mFriends.isEmpty() && !mHasMore);

		LinearLayout containerEmptyList = (LinearLayout) getView().findViewById(R.id.container_empty_list);

		mListFriends.setVisibility     ((isListEmpty) ? View.GONE : View.VISIBLE);
		containerEmptyList.setVisibility((isListEmpty) ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void setListeners(AnFragment fragment) {
		FriendRequestFeedFragment listener = (FriendRequestFeedFragment) fragment;

		mAdapter.setListener(listener);
		mListFriends.setOnItemClickListener(listener);
	}

	private void showAddedToast() {
		Toast.makeText(getActivity(), R.string.toast_added, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Returns the index of the first friend with the given id, or -1 when none matches.
	 */
	private int getPositionByFriendId(int friendId) {
		for (User friend : mFriends) {
			if (friend.id() == friendId) {
				return mFriends.indexOf(friend);
			}
		}
		
		return -1;
	}
}
