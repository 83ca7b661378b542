/*
 * Renders the message feed from the static lists in MessagesService, where friends.get(i) and
 * messages.get(i) describe the same conversation and are read by the same index. When hasMore is
 * true, an extra last row holds a load-more button whose tap is passed on as an item click of the
 * parent list. The row highlight, the missed-live text and the live indicator come from
 * UnreadMessagesService and LiveService, keyed by friend id. Taps on the live indicator go to the
 * object held in listener, cast to the nested listener interface.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalsaria.melt.AnActivity;
import com.dalsaria.melt.R;
import com.dalsaria.melt.fragments.MessageLiveMissedFragment;
import com.dalsaria.melt.models.Message;
import com.dalsaria.melt.models.User;
import com.dalsaria.melt.services.LiveService;
import com.dalsaria.melt.services.MessagesService;
import com.dalsaria.melt.services.UnreadMessagesService;
import com.dalsaria.melt.views.LiveIndicatorView;
import com.squareup.picasso.Picasso;

public class MessageFeedAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;

    /**
     * Must implement MessageFeedAdapter.listener before any live indicator is tapped, because the
     * click handler casts it to that type.
     */
    public Object listener; // If this were a Java generic, the signature would be <T extends listener>

    public MessageFeedAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        int count = MessagesService.messages.size();
        // Example: 10 messages with hasMore give 11 rows, and the last of them is the button.
        count= MessagesService.hasMore ? count + 1 : count;
        return count;
    }

    @Override
    public Message getItem(int position) {
        return MessagesService.messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the friend at the same index. The button row lies past the list and gets
        // -1.
        return position < MessagesService.friends.size()
                ? MessagesService.friends.get(position).id()
                : -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Positions past the end of the message list are the load-more row.
        return position < MessagesService.messages.size()
                ? getItemView(position, convertView, parent)
                : getButtonView(position, convertView, parent);
    }

    private View getItemView(final int position, View convertView, ViewGroup parent) {

        View view = mInflater.inflate(R.layout.fragment_message_feed_item, parent, false);
        ImageView icon = (ImageView)view.findViewById(R.id.icon);
        TextView username = (TextView)view.findViewById(R.id.username);
        ImageView verified = (ImageView)view.findViewById(R.id.verified);
        ImageView gem = (ImageView)view.findViewById(R.id.gem);
        TextView content = (TextView)view.findViewById(R.id.content);
        RelativeLayout containerLive = (RelativeLayout) view.findViewById(R.id.container_live);
        LiveIndicatorView liveIndicator = (LiveIndicatorView)view.findViewById(R.id.indicator);

        User friend = MessagesService.friends.get(position);
        Message message = MessagesService.messages.get(position);
        Boolean hasUnread = UnreadMessagesService.hasUnread(friend.id());
        Boolean hasMissedLive = LiveService.hasMissedForRecipient(friend.id());
        int missedCount = LiveService.getMissedCountForRecipient(friend.id());
        // A row is highlighted when it has unread messages or a missed live session.
        int backgroundDrawable = hasUnread || hasMissedLive
                ? R.drawable.sl_list_item_highlighted
                : R.drawable.sl_list_item;

        view.setBackgroundResource(backgroundDrawable);

        username.setText(friend.username());
        // Each row is freshly inflated, so the badges only need hiding here. Otherwise the
        // layout's own visibility stands.
        if (!friend.isVerified()) verified.setVisibility(View.GONE);
        if (!friend.hasGem()) gem.setVisibility(View.GONE);

        // Missed live sessions take precedence, and the missed count text replaces the last
        // message text.
        String text = hasMissedLive
                ? MessageLiveMissedFragment.textMissedForRecipient(missedCount)
                : message.content();
        content.setText(text);

        Picasso.with(mContext)
                .load(friend.image().link())
                .resize(icon.getLayoutParams().width, icon.getLayoutParams().height)
                .into(icon);
        ((AnActivity)mContext).pushImageView(icon);

        // The live container is shown or hidden on every row, so a row never keeps the live state
        // of another friend.
        if (LiveService.isLiveModeOn(friend.id())) {

            liveIndicator.setMode(LiveService.getMode(friend.id()));
            containerLive.setVisibility(View.VISIBLE);
            containerLive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MessageFeedAdapter.listener listener = (MessageFeedAdapter.listener) MessageFeedAdapter.this.listener; // If java generics, this would be unnecessary
                    // The friend is read again at click time by the captured position, so the tap
                    // uses the list as it is then.
                    listener.onMessageFeedAdapterLiveClick(MessagesService.friends.get(position));
                }
            });
        }
        else    {

            containerLive.setVisibility(View.GONE);
        }


        return view;
    }

    private View getButtonView(final int position, View convertView, final ViewGroup parent) {

        View view = mInflater.inflate(R.layout.fragment_message_feed_button, parent, false);
        Button button = (Button)view.findViewById(R.id.button_more);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the tap on as an item click of the parent list, with id -1 from
                // getItemId, so the list's item click listener receives it. The parent must be an
                // AdapterView.
                AdapterView adapterView = (AdapterView)parent;
                adapterView.performItemClick(v, position, getItemId(position));
            }
        });

        return view;
    }

    public interface listener {
        void onMessageFeedAdapterLiveClick(User recipient);
    }
}
