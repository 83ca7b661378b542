/*
 * Loads users from the server and lays them out as two featured gems plus a grid of the remaining
 * users, with a line saying when they were awarded. onActivityCreated starts the request behind a
 * spinner. On success the response's "data" object provides the user list and the "updated" value,
 * which fill the date text, the two featured slots and the ranking rows, and only then is the view
 * made visible. Every filled image routes its click to the host's listener with its user, and each
 * one is also handed to the activity's pushImageView.
 */
package com.dalsaria.melt.fragments;

import android.content.Context;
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
import com.dalsaria.melt.libs.DateLib;
import com.dalsaria.melt.libs.LoadingLib;
import com.dalsaria.melt.models.User;
import com.dalsaria.melt.objects.AnJSONObject;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class LocalGemsFragment extends AnFragment implements View.OnClickListener {

    /**
     * Kept in server order: index 0 fills the female slot, index 1 the male slot, and index 2
     * onwards fill the ranking grid. It stays null until a request succeeds.
     */
    private ArrayList<User> mGems;
    /**
     * The "updated" value from the response; DateLib.formatGemsAwardDate turns it into the text
     * shown in the date line.
     */
    private int mUpdatedDate;

    public interface listener {
        void onLocalGemsFragmentUserClick(User user);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_local_gems, container, false);
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        handleGetLocalGemsApi();
    }

    /**
     * The two icons get this listener only when their slot is filled, so index 1 is read only when
     * the list holds at least two users.
     */
    @Override public void onClick(View view) {
        User user;

        switch (view.getId()) {
            case R.id.gem_female_icon:
                user = mGems.get(0);
                ((listener) getActivity()).onLocalGemsFragmentUserClick(user);
                break;

            case R.id.gem_male_icon:
                user = mGems.get(1);
                ((listener) getActivity()).onLocalGemsFragmentUserClick(user);
                break;
        }
    }

    /** Private Methods */

    private void handleGetLocalGemsApi() {
        addLoadingSpinner();

        // Both callbacks remove the spinner first. On failure nothing is filled or shown, and
        // SHOW_ERROR is returned to the client handler.
        Client.user_getLocalGems(getActivity(), new ClientHandler(getActivity()) {
            public void onSuccess(AnJSONObject data) {
                removeLoadingSpinner();

                AnJSONObject jsonObject = data.getJSONObject("data");
                mGems = jsonObject.getUsers("users");
                mUpdatedDate = jsonObject.getInt("updated");

                setUpdatedDate();
                setGems();
                showView();
            }

            public HandlerType onFailure(int errorCode) {
                removeLoadingSpinner();
                return HandlerType.SHOW_ERROR;
            }
        });
    }

    private void setUpdatedDate() {
        Context context = getActivity();
        TextView updatedDateTextView = (TextView) getView().findViewById(R.id.updated_date);
        String awarded = getResources().getString(R.string.text_gems_awarded_date);
        String duration = DateLib.formatGemsAwardDate(context, mUpdatedDate);
        // The formatted duration fills the placeholder in the awarded-date string resource.
        String date = String.format(awarded, duration);
        updatedDateTextView.setText(date);
    }

    private void setGems() {
        // An empty list leaves both slots and the grid unfilled, and the view is still made
        // visible afterwards.
        if (mGems.size() == 0) return;
        addFemaleGem();
        // With a single gem the male slot stays unfilled.
        if (mGems.size() > 1) addMaleGem();
        addRankings();
    }

    private void addFemaleGem() {
        User femaleGem = mGems.get(0);
        TextView gemFemaleUsername = (TextView) getView().findViewById(R.id.gem_female_username);
        ImageView gemFemaleIcon = (ImageView) getView().findViewById(R.id.gem_female_icon);
        gemFemaleUsername.setText(femaleGem.username());
        gemFemaleIcon.setOnClickListener(this);
        // The image is resized to the icon's layout-param width and height, so it matches the slot
        // set in the layout.
        Picasso.with(getActivity())
                .load(femaleGem.image().link())
                .resize(gemFemaleIcon.getLayoutParams().width, gemFemaleIcon.getLayoutParams().height)
                .into(gemFemaleIcon);

        ((AnActivity) getActivity()).pushImageView(gemFemaleIcon);
    }

    private void addMaleGem() {
        User maleGem = mGems.get(1);
        TextView gemMaleUsername = (TextView) getView().findViewById(R.id.gem_male_username);
        ImageView gemMaleIcon = (ImageView) getView().findViewById(R.id.gem_male_icon);
        gemMaleUsername.setText(maleGem.username());
        gemMaleIcon.setOnClickListener(this);
        Picasso.with(getActivity())
                .load(maleGem.image().link())
                .resize(gemMaleIcon.getLayoutParams().width, gemMaleIcon.getLayoutParams().height)
                .into(gemMaleIcon);

        ((AnActivity) getActivity()).pushImageView(gemMaleIcon);
    }

    private void addRankings() {
        LinearLayout layout = (LinearLayout) getView().findViewById(R.id.gems_rankings);
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        View rowView = null;
        // Column index within the current row, from 0 to 3. It chooses the gem_0 to gem_3 view and
        // decides when a new row is needed.
        int x = 0;
        int margin = getResources().getDimensionPixelSize(R.dimen.local_gem_item_margin);
        int padding = getResources().getDimensionPixelSize(R.dimen.local_gem_item_padding) * 2;
        int count = mGems.size();
        // The grid spans the screen width minus a margin on each side, and three gaps of twice the
        // item padding are shared among four square cells. For example, widthPixels 1080, margin
        // 16 and padding 4 give 1048 - 24 = 1024, so each cell is 256. Integer division truncates
        // before Math.round sees the value.
        int screenWidth = displaymetrics.widthPixels - (margin * 2);
        int width = Math.round((screenWidth - padding * 3) / 4);
        int height = width;

        // Starts at 2 because the first two users are the featured gems. For example, 7 users put
        // indices 2 to 5 in a full first row and index 6 in gem_0 of a second row.
        for (int i = 2; i < count; i++) {
            final User gem = mGems.get(i);
            if (x == 0) {
                // A fresh row is inflated without a parent whenever the column wraps to 0, then
                // appended to the rankings layout; later cells fill the same row.
                rowView = inflater.inflate(R.layout.fragment_local_gem_row, null);
                layout.addView(rowView);
            }

            // The cell is looked up by the resource name "gem_" plus the column, so the row layout
            // must define gem_0 to gem_3 in this package.
            ImageView imageView = (ImageView) rowView.findViewById(getResources().getIdentifier("gem_" + Integer.toString(x), "id", getActivity().getPackageName()));
            imageView.getLayoutParams().width = width;
            imageView.getLayoutParams().height = height;
            imageView.requestLayout();
            // Each listener captures its own final user, so a click reports the user for that cell
            // and not the last one in the loop.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    ((listener) getActivity()).onLocalGemsFragmentUserClick(gem);
                }
            });

            Picasso.with(getActivity())
                    .load(gem.image().link())
                    .resize(width, height)
                    .into(imageView);

            ((AnActivity) getActivity()).pushImageView(imageView);

            x = (x + 1) % 4;
        }
    }

    private void showView() {
        getView().setVisibility(View.VISIBLE);
    }

    private void addLoadingSpinner() {
        LoadingLib.showSpinner(this);
    }

    private void removeLoadingSpinner() {
        LoadingLib.hideSpinner(this);
    }
}
