/*
 * Backs a read-only list of users with an optional trailing "more" button row. Rows reuse the
 * shared user item layout with its action button hidden, and the button row reuses the friend
 * feed's layout. A tap on the button is reported to the list as an item click with id -1. The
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

public class HashtagFeedAdapter extends BaseAdapter {

  public ArrayList<User> users;
  /**
   * Boxed but starts as false, so getCount can unbox it before any caller sets it.
   */
  public Boolean hasMore = false;

  private LayoutInflater mInflater;
  private Context mContext;

  public HashtagFeedAdapter(Context context) {
    mInflater= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    mContext = context;
  }

  @Override
  public int getCount() {
    // For example, 8 users with hasMore set give 9 rows, and position 8 is the "more" button.
    return users.size() + (hasMore?1:0);
  }

  @Override
  public User getItem(int position) {
    return users.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The button row has no user, so -1 is returned for it.
    return (position < users.size()) ? users.get(position).id() : -1;
  }

  @Override
  public View getView(int position, View convertView,  ViewGroup parent) {
    return (position <  users.size())? getItemView(position, convertView, parent) : getButtonView(position, convertView, parent);
  }

  private View getItemView(final int position, View convertView,  final ViewGroup parent) {

    // A fresh row is inflated each time, so the badges and button hidden below start from the
    // layout defaults.
    View rowView = mInflater.inflate(R.layout.view_list_user_item, parent, false);

    ImageView iconView = (ImageView) rowView.findViewById(R.id.icon);
    TextView usernameView = (TextView) rowView.findViewById(R.id.username);
    ImageView verifiedView = (ImageView) rowView.findViewById(R.id.verified);
    ImageView gemView = (ImageView) rowView.findViewById(R.id.gem);
    TextView locationView = (TextView) rowView.findViewById(R.id.description);
    // Found only so it can be hidden, since the shared layout includes it.
    ImageButton notificationButton = (ImageButton) rowView.findViewById(R.id.button_action);

    User user = users.get(position);

    usernameView.setText(user.username());
    if (!user.isVerified()) verifiedView.setVisibility(View.GONE);
    if (!user.hasGem()) gemView.setVisibility(View.GONE);
    locationView.setText(user.location());

    // The icon image is fetched with Picasso and resized to the icon view's layout size.
    Picasso.with(mContext)
      .load(user.image().link())
      .resize(iconView.getLayoutParams().width, iconView.getLayoutParams().height)
      .into(iconView);
    notificationButton.setVisibility(View.GONE);

    ((AnActivity)mContext).pushImageView(iconView);

    return rowView;
  }

  private View getButtonView(final int position, View convertView, final ViewGroup parent) {
    // Reuses the friend feed's "more" button layout, which supplies the button_more view.
    View rowView = mInflater.inflate(R.layout.fragment_friend_feed_button, parent, false);
    Button button = (Button) rowView.findViewById(R.id.button_more);

    // The tap is reported as an item click on the list so its item-click listener can load more
    // users.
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
