/*
 * Loads a list of users from a public endpoint once, when the activity is created, and builds one
 * inflated row per user into the gems container. A spinner from LoadingLib covers the request, and
 * both the success and failure callbacks remove it. Tapping a user's image hands that User to the
 * hosting activity, which must implement listener.
 */
package com.dalsaria.melt.fragments;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalsaria.melt.AnActivity;
import com.dalsaria.melt.R;
import com.dalsaria.melt.clients.Client;
import com.dalsaria.melt.clients.ClientHandler;
import com.dalsaria.melt.libs.LoadingLib;
import com.dalsaria.melt.models.User;
import com.dalsaria.melt.objects.AnJSONObject;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class GlobalGemsFragment extends AnFragment {
	/**
	 * Filled only by the request's success callback. Until then it stays null.
	 */
	private ArrayList<User>	 mGems;
	private ArrayList<Boolean> mHasShared;

	/**
	 * Image taps cast getActivity() to this interface, so the host activity must implement it.
	 */
	public interface listener {
		void onGlobalGemsFragmentUserClick(User user);
	}


	//--------------------------------------------------------------------------------------------
	// Override Methods
	//--------------------------------------------------------------------------------------------
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_global_gems, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		handleGetGlobalGemsApi();
	}

	//--------------------------------------------------------------------------------------------
	// API Methods
	//--------------------------------------------------------------------------------------------
	private void handleGetGlobalGemsApi() {
		addLoadingSpinner();
		
		Client.public_getGlobalGems(getActivity(), new ClientHandler(getActivity()) {
            @Override
            public void onSuccess(AnJSONObject object) {
				removeLoadingSpinner();
				
            	AnJSONObject data = object.getJSONObject("data");

				mGems		= data.getUsers("users");
				mHasShared	= data.getBooleans("has_shared");

				setGems();
            }

            @Override
            public HandlerType onFailure(int errorCode) {
            	removeLoadingSpinner();

            	return HandlerType.SHOW_ERROR;
            }
        });
	}
	
	//--------------------------------------------------------------------------------------------
	// Methods
	//--------------------------------------------------------------------------------------------
	private void setGems() {
		// An empty result leaves the container as it was in the layout, with no rows added.
		if (mGems.size() == 0) {
			return;
		}

		LinearLayout gems   = (LinearLayout) getView().findViewById(R.id.gems);
		LayoutInflater inf  = LayoutInflater.from(getActivity());
		DisplayMetrics dm   = new DisplayMetrics();

		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

		int gemsSize = mGems.size();
		for (int i = 0; i < gemsSize; i++) {
			// A new row is inflated for each user and added before its views are filled in.
			// Calling this twice would add a second set of rows.
			View		view = inf.inflate(R.layout.fragment_global_gem, null);
			// Declared final so each click listener keeps its own row's user rather than the
			// loop's last one.
			final User gem   = mGems.get(i);
			gems.addView(view);

			ImageView image = (ImageView) view.findViewById(R.id.icon);
			// The image is loaded at the pixel size set in the icon's layout parameters, so that
			// layout must give it a fixed width and height.
			Picasso.with(getActivity())
						 .load(gem.image().link())
						 .resize(image.getLayoutParams().width, image.getLayoutParams().height)
						 .into(image);
			((AnActivity) getActivity()).pushImageView(image);

			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					((listener) getActivity()).onGlobalGemsFragmentUserClick(gem);
				}
			});

			TextView username = (TextView) view.findViewById(R.id.username);
			username.setText(gem.username());

			TextView location = (TextView) view.findViewById(R.id.location);
			location.setText(gem.location());

			TextView bio = (TextView) view.findViewById(R.id.bio);
			bio.setText(gem.bio());
		}
	}

	private void addLoadingSpinner() {
		LoadingLib.showSpinner(this);
	}

	private void removeLoadingSpinner() {
		LoadingLib.hideSpinner(this);
	}
}
