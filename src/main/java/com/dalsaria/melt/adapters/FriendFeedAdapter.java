/*
 * Backs a list of friends, each with a notification toggle icon, plus an optional trailing "more"
 * button row. Row state comes from two parallel lists: friends and isNotificationOn, matched by
 * position. A tap on a row's toggle is passed to the listener set by setListener as the row
 * position, while the "more" button is reported to the list as an item click with id -1. The
 * context must be an AnActivity, because each loaded icon view is handed to pushImageView.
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

public class FriendFeedAdapter extends BaseAdapter {
  public ArrayList<User> friends;
  /**
   * Boxed but starts as false, so getCount can unbox it before any caller sets it.
   */
  public Boolean hasMore = false;
  /**
   * Read by position next to friends, so it needs an entry for every friend row.
   */
  public ArrayList<Boolean> isNotificationOn;

  private LayoutInflater mInflater;
  private Context mContext;
  /**
   * Optional; while it is null the toggle taps are ignored.
   */
  private listener mCallback;


  public interface listener {
    void onFriendFeedAdapterNotificationButtonClick(final int position);
  }

  public FriendFeedAdapter(Context context) {
    mInflater= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    mContext = context;
  }

  @Override
  public int getCount() {
    int size = friends.size();
    // For example, 10 friends with hasMore set give 11 rows, and position 10 is the "more" button.
    return size + (hasMore?1:0);
  }

  @Override
  public User getItem(int position) {
    return friends.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The button row has no friend, so -1 is returned for it.
    return (position < friends.size()) ? friends.get(position).id() : -1;
  }

  @Override
  public View getView(int position, View convertView,  ViewGroup parent) {
    return (position <  friends.size())? getItemView(position, convertView, parent) : getButtonView(position, convertView, parent);
  }

  public void setListener(listener listener) {
    mCallback = listener;
  }

  private View getItemView(final int position, View convertView,  final ViewGroup parent) {

    // A fresh row is inflated each time, so hiding the badges below never has to undo state left
    // by another friend.
    View rowView = mInflater.inflate(R.layout.view_list_user_item, parent, false);

    ImageView iconView = (ImageView) rowView.findViewById(R.id.icon);
    TextView usernameView = (TextView) rowView.findViewById(R.id.username);
    ImageView verifiedView = (ImageView) rowView.findViewById(R.id.verified);
    ImageView gemView = (ImageView) rowView.findViewById(R.id.gem);
    TextView locationView = (TextView) rowView.findViewById(R.id.description);
    ImageButton notificationButton = (ImageButton) rowView.findViewById(R.id.button_action);
    notificationButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // instanceof is false for null, which is how a missing listener is skipped.
        if (mCallback instanceof listener) {
          // The listener gets the row position, not the friend id, so it must look the friend up
          // in the same list.
          mCallback.onFriendFeedAdapterNotificationButtonClick(position);
        }
      }
    });

    User friend = friends.get(position);
    // The notification state picks the drawable name, which is looked up by name when the icon is
    // set below.
    String iconName = (isNotificationOn.get(position))?"button_gleam":"button_gleam_grey";

    usernameView.setText(friend.username());
    if (!friend.isVerified()) verifiedView.setVisibility(View.GONE);
    if (!friend.hasGem()) gemView.setVisibility(View.GONE);
    notificationButton.setImageResource(
      mContext.getResources().getIdentifier("drawable/" + iconName, null, mContext.getPackageName()));
    locationView.setText(friend.location());

    // The icon image is fetched with Picasso and resized to the icon view's layout size.
    Picasso.with(mContext)
      .load(friend.image().link())
      .resize(iconView.getLayoutParams().width, iconView.getLayoutParams().height)
      .into(iconView);

    ((AnActivity)mContext).pushImageView(iconView);

    return rowView;
  }

  private View getButtonView(final int position, View convertView, final ViewGroup parent) {
    View rowView = mInflater.inflate(R.layout.fragment_friend_feed_button, parent, false);
    Button button = (Button) rowView.findViewById(R.id.button_more);

    // The tap is reported as an item click on the list so its item-click listener can load more
    // friends.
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
