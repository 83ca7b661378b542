/*
 * Backs a list of users who can be added as friends, with an optional trailing "more" button row.
 * Each row shows the user's name, badges and location and a fixed grey add icon; tapping that icon
 * passes the row position to the listener set by setListener. Unlike the other feeds, item ids are
 * plain positions, so the "more" button click carries its own position. The context must be an
 * AnActivity, because each loaded icon view is handed to pushImageView.
 */
package com.dalsaria.melt.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalsaria.melt.AnActivity;
import com.dalsaria.melt.R;
import com.dalsaria.melt.models.User;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class FriendRequestFeedAdapter extends BaseAdapter {
  public ArrayList<User> friends;
  /**
   * A primitive field, so it is false until a caller sets it.
   */
  public boolean hasMore;

  private LayoutInflater mInflater;
  private Context mContext;
  /**
   * Optional; while it is null the add taps are ignored.
   */
  private listener mCallback;

  public interface listener {
    void onFriendRequestFeedAdapterAddClick(final int position);
  }

  public FriendRequestFeedAdapter(Context context) {
    mInflater= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    mContext = context;
  }

  @Override
  public int getCount() {
    // For example, 5 users with hasMore set give 6 rows, and position 5 is the "more" button.
    return friends.size() + (hasMore?1:0);
  }

  @Override
  public User getItem(int position) {
    return friends.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The id is the position for every row, so the "more" button's click carries friends.size() as
    // its id rather than -1.
    return position;
  }

  @Override
  public View getView(int position, View convertView,  ViewGroup parent) {
    return (position <  friends.size())? getItemView(position, convertView, parent) : getButtonView(position, convertView, parent);
  }

  public void setListener(listener listener) {
    mCallback = listener;
  }

  private View getItemView(final int position, View convertView,  final ViewGroup parent) {

    // A fresh row is inflated each time, so the badges hidden below start from the layout
    // defaults.
    View rowView = mInflater.inflate(R.layout.view_list_user_item, parent, false);

    ImageView iconView = (ImageView) rowView.findViewById(R.id.icon);
    TextView usernameView = (TextView) rowView.findViewById(R.id.username);
    ImageView verifiedView = (ImageView) rowView.findViewById(R.id.verified);
    ImageView gemView = (ImageView) rowView.findViewById(R.id.gem);
    TextView locationView = (TextView) rowView.findViewById(R.id.description);
    ImageButton actionButton = (ImageButton) rowView.findViewById(R.id.button_action);

    actionButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // instanceof is false for null, so a missing listener is skipped.
        if (mCallback instanceof listener) {
          mCallback.onFriendRequestFeedAdapterAddClick(position);
        }
      }
    });


    User friend = friends.get(position);
    usernameView.setText(friend.username());
    if (!friend.isVerified()) verifiedView.setVisibility(View.GONE);
    if (!friend.hasGem()) gemView.setVisibility(View.GONE);
    // Every row gets the same add icon, found by drawable name at run time.
    actionButton.setImageResource(
      mContext.getResources().getIdentifier("drawable/sl_button_add_grey", null, mContext.getPackageName()));
    locationView.setText(friend.location());

    Picasso.with(mContext)
      .load(friend.image().link())
      .resize(iconView.getLayoutParams().width, iconView.getLayoutParams().height)
      .into(iconView);

    ((AnActivity)mContext).pushImageView(iconView);

    return rowView;
  }

  private View getButtonView(final int position, View convertView, final ViewGroup parent) {
    // The "more" row uses a different layout from the friend feed, but it must still contain a
    // button_more view.
    View rowView = mInflater.inflate(R.layout.view_list_more_button, parent, false);
    Button button = (Button) rowView.findViewById(R.id.button_more);

    // The tap is reported as an item click on the list so its item-click listener can load more
    // requests.
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Since we use "inflate" to get the layout,
        // the parent must be a ListView (AdapterView)
        ((AdapterView) parent).performItemClick(v, position, getItemId(position));
      }
    });
    return rowView;
  }
}
