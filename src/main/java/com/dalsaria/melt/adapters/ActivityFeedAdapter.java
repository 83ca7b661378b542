/*
 * Backs a list of messages with an optional trailing "more" button row. getCount adds one row when
 * hasMore is set; positions below messages.size() draw a message row, and the extra position draws
 * the button, whose click is reported to the list as an ordinary item click with id -1. The
 * messages field must be assigned before the list queries the adapter. The context must be an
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
import android.widget.ImageView;
import android.widget.TextView;

import com.dalsaria.melt.AnActivity;
import com.dalsaria.melt.R;
import com.dalsaria.melt.libs.DateLib;
import com.dalsaria.melt.models.Message;
import com.dalsaria.melt.models.User;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ActivityFeedAdapter extends BaseAdapter {
  /**
   * Assigned from outside; getCount, getItem and getView read it directly, so it must not be null
   * while the list is attached.
   */
  public ArrayList<Message> messages;
  public boolean hasMore;

  private LayoutInflater mInflater;
  private Context mContext;

  public ActivityFeedAdapter(Context context) {
    mInflater= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    mContext = context;
  }

  @Override
  public int getCount() {
    int size = messages.size();
    // For example, 20 messages with hasMore set give 21 rows, and position 20 is the button.
    return size + (hasMore?1:0);
  }

  @Override
  public Message getItem(int position) {
    // Only valid for message positions; the button position is past the end of the list.
    return messages.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The button row has no message, so -1 is returned for it and passed along with its click.
    return (position < messages.size()) ? messages.get(position).id() : -1;
  }

  @Override
  public View getView(int position, View convertView,  ViewGroup parent) {
    return (position <  messages.size())? getItemView(position, convertView, parent) : getButtonView(position, convertView, parent);
  }

  public View getItemView(final int position, View convertView,  final ViewGroup parent) {

    // A new row is inflated on every call rather than reusing convertView, so the GONE visibility
    // set below always starts from the layout defaults.
    View rowView = mInflater.inflate(R.layout.fragment_activity_feed_item, parent, false);

    ImageView iconView = (ImageView) rowView.findViewById(R.id.icon);
    ImageView verifiedView = (ImageView) rowView.findViewById(R.id.verified);
    ImageView gemView = (ImageView) rowView.findViewById(R.id.gem);
    TextView usernameView = (TextView) rowView.findViewById(R.id.username);
    TextView contentView = (TextView) rowView.findViewById(R.id.content);
    TextView dateView = (TextView) rowView.findViewById(R.id.date);

    Message message = messages.get(position);
    User friend = message.user();
    usernameView.setText(friend.username());
    if (!friend.isVerified()) verifiedView.setVisibility(View.GONE);
    if (!friend.hasGem()) gemView.setVisibility(View.GONE);
    contentView.setText(message.content());
    dateView.setText(DateLib.relativeDate(message.date()));

    // The icon image is fetched with Picasso and resized to the icon view's layout width and
    // height.
    Picasso.with(mContext)
      .load(friend.image().link())
      .resize(iconView.getLayoutParams().width, iconView.getLayoutParams().height)
      .into(iconView);

    ((AnActivity)mContext).pushImageView(iconView);

    return rowView;
  }

  private View getButtonView(final int position, View convertView, final ViewGroup parent) {
    View rowView = mInflater.inflate(R.layout.fragment_activity_feed_button, parent, false);
    Button button = (Button) rowView.findViewById(R.id.button_more);

    // Routing the tap through performItemClick lets the list's item-click listener handle loading
    // more, with the button's position and id -1.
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
