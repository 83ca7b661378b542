/*
 * Shows a paged list of users for one hashtag, read from the fragment arguments under "hashtag".
 * Once the activity exists it sets the title, binds an adapter to the shared mUsers list and
 * requests the first page. Each successful page appends users, stores has_more and the cursor for
 * the next request, retitles the screen with the count and refreshes the adapter. Tapping a user
 * passes it to the host activity, which must implement listener. The first load uses a spinner and
 * later pages use startLoading, each undone on success and on failure.
 */
package com.dalsaria.melt.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalsaria.melt.R;
import com.dalsaria.melt.adapters.HashtagFeedAdapter;
import com.dalsaria.melt.clients.Client;
import com.dalsaria.melt.clients.ClientHandler;
import com.dalsaria.melt.libs.LoadingLib;
import com.dalsaria.melt.models.User;
import com.dalsaria.melt.objects.AnJSONObject;

import java.util.ArrayList;

public class HashtagFeedFragment extends AnFragment implements AdapterView.OnItemClickListener {
    /**
     * Only ever appended to, never cleared; the adapter is handed this same list reference.
     */
    private ArrayList<User> mUsers = new ArrayList<User>();
    private boolean mHasMore = false;
    /**
     * Empty for the first request, then replaced by the server's cursor after each successful page
     * so the next MORE request continues from there.
     */
    private String mCursor = "";

    private HashtagFeedAdapter mAdapter;
    private ListView mListActivities;

    private String mHashtag;

    private enum LoadingMode {
        INITIAL, MORE;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_hashtag_feed, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Throws if the fragment was created without an arguments bundle.
        mHashtag = getArguments().getString("hashtag");

        mListActivities = (ListView)getView().findViewById(R.id.list);

        updateTitle();

        setAdapter();
        setListeners(this);

        handleGetHashtagFeedApi(LoadingMode.INITIAL);
    }

    public interface listener {
        public void onHashtagFeedFragmentRowClick(User user);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With 20 users loaded, positions 0–19 are users and position 20 is the extra row.
        if (position < mUsers.size()) {
            User user = mUsers.get(position);
            ((listener)getActivity()).onHashtagFeedFragmentRowClick(user);
        } else {
            // Row after the last user loads the next page
            handleGetHashtagFeedApi(LoadingMode.MORE);
        }
    }

    private void handleGetHashtagFeedApi(final LoadingMode loadingMode) {
        if (loadingMode == LoadingMode.INITIAL) {
            addLoadingSpinner();
        } else if (loadingMode == LoadingMode.MORE) {
            startLoading();
        }

        Client.tag_getUsers(mHashtag, mCursor, getActivity(), new ClientHandler(getActivity()) {
            @Override
            public void onSuccess(AnJSONObject data) {
                if (loadingMode == LoadingMode.INITIAL) {
                    removeLoadingSpinner();
                } else if (loadingMode == LoadingMode.MORE) {
                    stopLoading();
                }

                // The payload is nested one level down; users, has_more, cursor and count are all
                // read from this inner object.
                data = data.getJSONObject("data");

                // Appends rather than replaces, so pages accumulate in load order.
                mUsers.addAll(data.getUsers("users"));
                mHasMore = data.getBoolean("has_more");
                mCursor = data.getString("cursor");

                // The count comes from the server, not mUsers.size(), giving e.g. "#sun (42)"
                // while fewer users are loaded.
                updateTitle(data.getInt("count"));

                updateAdapter();
            }

            @Override
            public HandlerType onFailure(int errorCode) {
                if (loadingMode == LoadingMode.INITIAL) {
                    removeLoadingSpinner();
                } else if (loadingMode == LoadingMode.MORE) {
                    stopLoading();
                }

                // mUsers, mCursor and mHasMore stay unchanged, so a later MORE request asks for
                // the same page again.
                return HandlerType.SHOW_ERROR;
            }
        });
    }

    private void setAdapter() {
        mAdapter = new HashtagFeedAdapter(getActivity());
        mAdapter.users = mUsers;
        // hasMore is copied as a boolean, so it has to be reassigned on every refresh, as
        // updateAdapter does.
        mAdapter.hasMore = mHasMore;
        mListActivities.setAdapter(mAdapter);
    }

    @Override
    protected void setListeners(AnFragment listener) {
        // The cast fails for any AnFragment other than this class; onActivityCreated passes this.
        HashtagFeedFragment l = (HashtagFeedFragment)listener;
        mListActivities.setOnItemClickListener(l);
    }

    private void updateAdapter() {
        mAdapter.users = mUsers;
        mAdapter.hasMore = mHasMore;
        // Needed because mUsers is mutated in place, and the ListView only redraws after this
        // notification.
        mAdapter.notifyDataSetChanged();
    }

    private void updateTitle() {
        getActivity().setTitle("#" + mHashtag);
    }

    private void updateTitle(int count) {
        getActivity().setTitle("#" + mHashtag + " (" + count + ")");
    }

    private void addLoadingSpinner() {
        LoadingLib.showSpinner(this);
    }

    private void removeLoadingSpinner() {
        LoadingLib.hideSpinner(this);
    }
}
