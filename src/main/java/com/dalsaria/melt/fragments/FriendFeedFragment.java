/*
 * Lists the user's friends, each with a flag for whether that friend's activity notifications are
 * on, and a header switch that sets notifications for all friends at once. Rows come in pages of
 * 50 from FriendsService, either sorted by notification or matched against a typed filter.
 * mFilteredUsers and mFilteredIsNotificationOn are parallel lists that share indexes, so every
 * add, remove or replace must touch both in the same way. The adapter holds references to these
 * same lists and is repointed by updateAdapter. Server calls for one friend post a
 * FriendNotificationChangedEvent back to this fragment through the EventBus, which is registered
 * in onCreateView and unregistered in onDestroyView.
 */
package com.dalsaria.melt.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalsaria.melt.R;
import com.dalsaria.melt.adapters.FriendFeedAdapter;
import com.dalsaria.melt.alerts.SimpleAlert;
import com.dalsaria.melt.clients.Client;
import com.dalsaria.melt.clients.ClientHandler;
import com.dalsaria.melt.datasource.FriendsDataSource;
import com.dalsaria.melt.events.EventBus;
import com.dalsaria.melt.events.FriendNotificationChangedEvent;
import com.dalsaria.melt.events.UnfriendEvent;
import com.dalsaria.melt.models.User;
import com.dalsaria.melt.objects.AnJSONObject;
import com.dalsaria.melt.services.FriendsService;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;

public class FriendFeedFragment extends AnFragment implements View.OnClickListener, AdapterView.OnItemClickListener, FriendFeedAdapter.listener {
	private enum LoadingMode { INITIAL, CHANGE }

	/**
	 * Index i here and index i in mFilteredIsNotificationOn describe the same friend.
	 */
	private ArrayList<User>    	mFilteredUsers 	         		= new ArrayList<User>();
	private ArrayList<Boolean>	mFilteredIsNotificationOn 		= new ArrayList<Boolean>();
	
	private boolean				mIsAllButtonOn     				= false;
	
	private String         		mFilter          				= "";
	
	/**
	 * True when the last fetch found more than 50 rows. The adapter then shows a trailing row that
	 * loads the next page.
	 */
	private Boolean             mHasMore                 		= false;
	
	private FriendFeedAdapter  	mAdapter;

	private ListView  			mListFriends;

    private TextView    		mTextAll;
    private ImageButton 		mButtonAll;

    /**
     * The hosting activity must implement this, because row clicks cast getActivity() to it.
     */
    public interface listener {
    	void onFriendFeedFragmentRowClick(String username);
    }
    
    
    //--------------------------------------------------------------------------------------------
    // Override Methods
    //--------------------------------------------------------------------------------------------
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Registered here so events posted during the first loads in onActivityCreated already
    	// reach this fragment.
    	EventBus.getInstance().register(this);
    	return inflater.inflate(R.layout.fragment_friend_feed, container, false);
    }
    
   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mListFriends = (ListView) getView().findViewById(R.id.friends);

        mButtonAll = (ImageButton) getView().findViewById(R.id.button_all);
        mTextAll   = (TextView) getView().findViewById(R.id.text_all);

        // Order matters: setListeners needs mAdapter from setAdapter, and setFriendFeed repoints
        // that adapter at the first page.
        setAdapter();
        setListeners(this);
        setFriendFeed();
        handleGetActivitiesNotificationInfoApi(LoadingMode.INITIAL);
        showView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    	EventBus.getInstance().unregister(this);
    }

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.button_all:
				handleAllButtonClick();
				break;
		}
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, int position, long id) {
		// A position at or past the user count can only be the trailing load-more row, so it
		// fetches the next page.
		if (position < mFilteredUsers.size()) {
			User user     = mFilteredUsers.get(position);
            String username = user.username();

            ((listener) getActivity()).onFriendFeedFragmentRowClick(username);
		}
		else {
			handleMoreClick();
		}
	}
	
	@Override
	public void onFriendFeedAdapterNotificationButtonClick(int position) {
		 // The flag is flipped locally before the request returns. On success the posted
		 // FriendNotificationChangedEvent comes back to this fragment and sets the same value
		 // again; on failure one with the old value sets it back.
		 User user     = mFilteredUsers.get(position);
		 int  friendId = user.id();

		 // The current flag chooses the request: on sends hide, off sends show.
		 if (mFilteredIsNotificationOn.get(position)) {
		 	handleHideActivityApi(friendId);
		 }
		 else {
		 	handleShowActivityApi(friendId);
		 }

		 mFilteredIsNotificationOn.set(position, !mFilteredIsNotificationOn.get(position));

		 updateAdapter();
	}

	
	@Subscribe
	public void onUnfriend(UnfriendEvent friendEvent) {
		User friend = friendEvent.friend;

		for (int i = 0; i < mFilteredUsers.size(); i++) {
			User user = mFilteredUsers.get(i);
            // Only the first friend with a matching id is removed. The same index is removed from
            // both lists so they stay aligned.
            if (friend.id() == user.id()) {
				mFilteredUsers.remove(i);
				mFilteredIsNotificationOn.remove(i);

				break;
			}
		}

		updateAdapter();
	}

	@Subscribe
	public void onFriendNotificationChanged(FriendNotificationChangedEvent friendNotificationChangedEvent) {
		for (int i = 0; i < mFilteredUsers.size(); i++) {
			User user = mFilteredUsers.get(i);
            // Only the matching row is redrawn. A friend not on the loaded pages is skipped, but
            // the switch is still refetched below.
            if (friendNotificationChangedEvent.friendId == user.id()) {
				mFilteredIsNotificationOn.set(i, friendNotificationChangedEvent.isNotificationOn);
				
				updateAdapter();

                break;
			}
		}

        // One friend's change can alter the all-friends state, so the header switch is read again
        // from the server.
        handleGetActivitiesNotificationInfoApi(LoadingMode.CHANGE);
	}

	//--------------------------------------------------------------------------------------------
	// Public Methods
	//--------------------------------------------------------------------------------------------
	public void filterByText(String filter) {
		// Setting the adapter again and selecting 0 scrolls the list back to the top for the new
		// result.
		mListFriends.setAdapter(mAdapter);
		mListFriends.setSelection(0);
		mAdapter.notifyDataSetChanged();

		// The adapter points at these same lists, so clearing them empties the shown rows before
		// the new page is assigned.
		mFilteredUsers.clear();
		mFilteredIsNotificationOn.clear();
		
		FriendsDataSource.Friends friends;

		// Surrounding spaces are ignored, so "  ann " searches for "ann" and a filter of only
		// spaces counts as no filter.
		mFilter = filter.trim();

		if (mFilter.equals("")) {
			// With no filter, the notification-sorted list starts from an empty cursor, the same
			// as the first load.
			friends = FriendsService.getFriendsSortByNotification(true, "");

			// Up to 51 rows are fetched to detect a further page. For example, 51 rows set
			// mHasMore and drop the 51st, leaving 50; 30 rows keep all 30 and clear mHasMore.
			mHasMore = (friends.userList.size() == 51);
			if (mHasMore) {
				friends.userList.remove(50);
				friends.isNotificationOnList.remove(50);
			}
	
			mFilteredUsers           = friends.userList;
			mFilteredIsNotificationOn     = friends.isNotificationOnList;
		}
		else {
			friends = FriendsService.getFriendsSortByUsername(mFilter, "");

			mHasMore = (friends.userList.size() == 51);
			if (mHasMore) {
				friends.userList.remove(50);
				friends.isNotificationOnList.remove(50);
			}

			mFilteredUsers = friends.userList;
			mFilteredIsNotificationOn   = friends.isNotificationOnList;
		}

		updateAdapter();
	}
	
	//--------------------------------------------------------------------------------------------
	// API Methods
	//--------------------------------------------------------------------------------------------
	private void handleGetActivitiesNotificationInfoApi(LoadingMode loadingMode) {
        Client.user_getActivitiesNotificationInfo(getActivity(), new ClientHandler(getActivity()) {
            @Override
            public void onSuccess(AnJSONObject object) {
				stopLoading();
				
            	AnJSONObject data = object.getJSONObject("data");
				
				mIsAllButtonOn = data.getBoolean("is_notification_on");
				
				setHeader();
            }
            
            @Override
            public ClientHandler.HandlerType onFailure(int errorCode) {
				stopLoading();
				
				return ClientHandler.HandlerType.SHOW_ERROR;
            }
        });
	}

	private void handleShowActivityApi(final int friendId) {
		startLoading();

		Client.user_unhideActivityWithFriendId(friendId, getActivity(), new ClientHandler(getActivity()) {
            @Override
            public void onSuccess(AnJSONObject object) {
				// This event is handled by onFriendNotificationChanged, which writes true into the
				// row and refetches the header state.
				EventBus.getInstance().post(new FriendNotificationChangedEvent(friendId, true));
            }
            
            @Override
            public HandlerType onFailure(int errorCode) {
            	stopLoading();
            	// The row flipped on the tap goes back to what the server still holds.
            	EventBus.getInstance().post(new FriendNotificationChangedEvent(friendId, false));
            	
            	return HandlerType.SHOW_ERROR;
            }
        }); 
	}

	private void handleHideActivityApi(final int friendId) {
		startLoading();

		Client.user_hideActivityWithFriendId(friendId, getActivity(), new ClientHandler(getActivity()) {
            @Override
            public void onSuccess(AnJSONObject object) {
				EventBus.getInstance().post(new FriendNotificationChangedEvent(friendId, false));
            }
            
            @Override
            public HandlerType onFailure(int errorCode) {
            	stopLoading();
            	EventBus.getInstance().post(new FriendNotificationChangedEvent(friendId, true));
            	
            	return HandlerType.SHOW_ERROR;
            }
        }); 
	}

	/**
	 * On success every loaded row takes the switch value. On failure the switch goes back, and the
	 * header, which was not redrawn on the tap, still shows the server state.
	 */
	private void handleSetActivitiesNotificationApi(final boolean notification) {
		startLoading();

		FriendsService.handleSetActivitiesNotificationApi(notification, new FriendsService.Execute() {
            @Override
            public void onSuccess() {
            	// The answer can come after the screen has closed.
            	if (getActivity() == null) return;
            	stopLoading();
				
            	// Each loaded row takes the new all-friends value. Rows on pages not yet loaded
            	// get their flags from the server when they are fetched.
            	Collections.fill(mFilteredIsNotificationOn, mIsAllButtonOn);

            	setHeader();
            	updateAdapter();
            }
            
            @Override
            public void onFailed() {
            	if (getActivity() == null) return;
            	stopLoading();
            	// The switch flipped on the tap goes back to what the server still holds.
            	mIsAllButtonOn = !notification;
            	
            	new SimpleAlert(getActivity(), R.string.alert_settings_general);
            }
        }); 
	}
	
	//--------------------------------------------------------------------------------------------
	// Private Methods
	//--------------------------------------------------------------------------------------------
	private void handleAllButtonClick() {
		// The flag is flipped before the request because handleSetActivitiesNotificationApi reads
		// it on success.
		mIsAllButtonOn = !mIsAllButtonOn;

		handleSetActivitiesNotificationApi(mIsAllButtonOn);
	}
	
	private void handleMoreClick() {
		FriendsDataSource.Friends friends;

		// The last loaded username is the paging cursor. The list is never empty here, because the
		// load-more row only exists after a full page.
		User lastUser = mFilteredUsers.get(mFilteredUsers.size() - 1);
		String cursor = lastUser.username();
		
		if (mFilter.equals("")) {
			// In notification order the cursor also needs the last row's flag, so the next page
			// continues within the right group.
			Boolean isNotificationOn = mFilteredIsNotificationOn.get(mFilteredIsNotificationOn.size() - 1);
			friends = FriendsService.getFriendsSortByNotification(isNotificationOn, cursor);
		}
		else {
			friends = FriendsService.getFriendsSortByUsername(mFilter, cursor);
		}
		mHasMore = (friends.userList.size() == 51);
		if (mHasMore) {
			friends.userList.remove(50);
			friends.isNotificationOnList.remove(50);
		}
		// New rows are appended to the lists the adapter already holds, so earlier pages stay in
		// place.
		mFilteredUsers.addAll(friends.userList);
		mFilteredIsNotificationOn.addAll(friends.isNotificationOnList);

		updateAdapter();
	}

	private void setHeader() {
		int    switchTextId = mIsAllButtonOn ? R.string.text_on    : R.string.text_off;
		String imageName    = mIsAllButtonOn ? "button_gleam"      : "button_gleam_grey";
		String text         = String.format(getString(R.string.text_notifications_on_off), getString(switchTextId));
		
		mTextAll.setText(text);
		// The drawable is looked up by name in this app's package, giving the coloured button when
		// the switch is on and the grey one when it is off.
		mButtonAll.setImageResource(getResources().getIdentifier("drawable/" + imageName, null, getActivity().getPackageName()));
	}
	
	public void showHeader() {
		((RelativeLayout) getView().findViewById(R.id.header)).setVisibility(View.VISIBLE);
	}
	
	public void hideHeader() {
		((RelativeLayout) getView().findViewById(R.id.header)).setVisibility(View.GONE);
	}
	
	private void setAdapter() {
		mAdapter = new FriendFeedAdapter(getActivity());

        // The adapter gets references, not copies, so later changes to these lists show up once
        // notifyDataSetChanged is called.
        mAdapter.friends              = mFilteredUsers;
		mAdapter.isNotificationOn     = mFilteredIsNotificationOn;
		mAdapter.hasMore				= mHasMore;
		
		mListFriends.setAdapter(mAdapter);
	}
	
	private void updateAdapter() {
		// Needed because filterByText and setFriendFeed replace the lists with new ones that the
		// adapter would otherwise not see.
		mAdapter.friends              = mFilteredUsers;
		mAdapter.isNotificationOn     = mFilteredIsNotificationOn;
		mAdapter.hasMore			  = mHasMore;
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void setListeners(AnFragment fragment) {
		// The cast requires the argument to be a FriendFeedFragment, because this class handles
		// both row and button events.
		FriendFeedFragment listener = (FriendFeedFragment) fragment;

        mAdapter.setListener(listener);
		mListFriends.setOnItemClickListener(listener);

		mButtonAll.setOnClickListener(listener);
	}
	
	private void setFriendFeed() {
		// The first page starts from an empty cursor in notification order, beginning with friends
		// whose notifications are on.
		FriendsDataSource.Friends friends = FriendsService.getFriendsSortByNotification(true, "");

		mHasMore          = (friends.userList.size() == 51);
		if (mHasMore) {
			friends.userList.remove(50);
			friends.isNotificationOnList.remove(50);
		}

		mFilteredUsers           = friends.userList;
		mFilteredIsNotificationOn     = friends.isNotificationOnList;

		updateAdapter();
    }
	
	private void showView() {
		getView().setVisibility(View.VISIBLE);
	}
}
