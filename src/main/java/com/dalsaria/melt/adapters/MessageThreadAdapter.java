/*
 * Lays out one conversation thread as fixed header rows followed by messages. Row 0 holds the
 * block and view-profile buttons, a load-more row follows when hasMore is true, then comes a
 * divider, and then one row for each message. getCount and getView share this offset of two or
 * three rows, and an empty message list shows no rows at all, not even the header. Each message
 * takes a post, image or text layout, checked in that order, and a user or friend variant, chosen
 * by comparing the sender with AuthService.user. All button and image taps go to the single
 * clickListener.
 */
package com.dalsaria.melt.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalsaria.melt.AnActivity;
import com.dalsaria.melt.R;
import com.dalsaria.melt.libs.LinkifyLib;
import com.dalsaria.melt.models.Image;
import com.dalsaria.melt.models.Message;
import com.dalsaria.melt.models.User;
import com.dalsaria.melt.services.AuthService;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class MessageThreadAdapter extends BaseAdapter {

    /**
     * Adds the load-more row and moves every message row down by one.
     */
    public boolean hasMore;
    /**
     * Decides whether the header button reads block or unblock.
     */
    public boolean isBlocked;

    public ArrayList<Message> messages;
    public User user;

    private Context mContext;
    private LayoutInflater mInflater;

    /**
     * Shared by the block, view-profile and load-more buttons and by image taps. Image views carry
     * the message id as a tag so the listener can tell them apart.
     */
    public View.OnClickListener clickListener;

    public MessageThreadAdapter(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
    }

    @Override
    public int getCount() {
        int count = messages.size();
        // Example: 5 messages with hasMore give 8 rows: buttons, load more, divider, then the 5
        // messages.
        return count == 0
                ? 0
                : (hasMore ? count + 3 : count + 2);
    }

    @Override
    public Message getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = null;

        // The header rows are checked first. Their order must match the offset in the else branch
        // and the extra rows counted in getCount.
        if (position == 0)                                          view = inflateButtonsRow(parent,
                R.layout.view_message_thread_buttons_row);
        else if (position == 1 && hasMore)                          view = inflateMoreButtonRow(parent,
                R.layout.view_message_thread_more_row);
        else if ((position == 1 && !hasMore) || (position == 2 && hasMore))
                                                                    view = inflateDividerRow(parent,
                R.layout.view_message_thread_divider);

        else {

            // Example: with hasMore, position 3 maps to messages.get(0), and without it position 2
            // does.
            int index = position - (hasMore ? 3 : 2);
            Message message = messages.get(index);

            if (isUserMessage(message)) {

                if (message.hasPost())                              view = inflatePostRow(message, parent,
                        R.layout.fragment_message_thread_user_post_item);
                else if (message.hasImage())                        view = inflateImageRow(message, parent,
                        R.layout.fragment_message_thread_user_image_item);
                else                                                view = inflateTextRow(message, parent,
                        R.layout.fragment_message_thread_user_text_item);
            }
            else                                                    {

                if (message.hasPost())                              view = inflatePostRow(message, parent,
                        R.layout.fragment_message_thread_friend_post_item);
                else if (message.hasImage())                        view = inflateImageRow(message, parent,
                        R.layout.fragment_message_thread_friend_image_item);
                else                                                view = inflateTextRow(message, parent,
                        R.layout.fragment_message_thread_friend_text_item);
            }
        }

        return view;
    }

//region Inflation

    private View inflateButtonsRow(ViewGroup parent, int layout) {

        View view = mInflater.inflate(layout, parent, false);

        int buttonBlockTextRes = isBlocked
                ? R.string.button_unblock
                : R.string.button_block;

        Button buttonBlock = (Button) view.findViewById(R.id.button_block); {

            buttonBlock.setOnClickListener(clickListener);
            buttonBlock.setText(buttonBlockTextRes);
            // Block is disabled when the thread partner's id equals the staff account id read from
            // resources.
            if (user.id() == mContext.getResources().getInteger(R.integer.staff_account_id))
                buttonBlock.setEnabled(false);
        }

        Button buttonViewProfile = (Button) view.findViewById(R.id.button_view_profile);
        buttonViewProfile.setOnClickListener(clickListener);

        return view;
    }

    private View inflateMoreButtonRow(ViewGroup parent, int layout) {

        View view = mInflater.inflate(layout, parent, false);
        Button buttonMoreButton = (Button) view.findViewById(R.id.button_more); {

            buttonMoreButton.setOnClickListener(clickListener);
        }

        return view;
    }

    private View inflateDividerRow(ViewGroup parent, int layout) {
        return mInflater.inflate(layout, parent, false);
    }

    private View inflateTextRow(Message message, ViewGroup parent, int layout) {

        View view = mInflater.inflate(layout, parent, false);

        TextView content = (TextView)view.findViewById(R.id.content); {

            content.setText(message.content());
            addLinks(content, isUserMessage(message));
        }

        return view;
    }

    private View inflateImageRow(Message message, ViewGroup parent, int layout) {

        Image messageImage = message.image();
        int maxWidth = mContext.getResources().getDimensionPixelSize(R.dimen.message_image_width);
        int maxHeight = mContext.getResources().getDimensionPixelSize(R.dimen.message_image_height);
        // Width and height come from the image fitted within the maximum message image size. The
        // same numbers size the view and the Picasso resize, so the bitmap matches its frame.
        int w = messageImage.widthFittedInSize(maxWidth, maxHeight);
        int h = messageImage.heightFittedInSize(maxWidth, maxHeight);
        int id = message.id();

        View view = mInflater.inflate(layout, parent, false);
        ImageView image = (ImageView)view.findViewById(R.id.message_image);

        image.getLayoutParams().width = w;
        image.getLayoutParams().height = h;
        // requestLayout applies the changed layout params to the view.
        image.requestLayout();
        // The message id tag lets clickListener tell which message's image was tapped.
        image.setTag(id);
        image.setOnClickListener(clickListener);

        Picasso
                .with(mContext)
                .load(messageImage.link())
                .resize(w, h)
                .into(image);

        ((AnActivity)mContext).pushImageView(image);

        return view;
    }

    private View inflatePostRow(Message message, ViewGroup parent, int layout) {

        // Post rows size and load the image of the attached post rather than a message image, and
        // they also show the message text.
        Image postImage = message.post().image();
        int maxWidth = mContext.getResources().getDimensionPixelSize(R.dimen.message_image_width);
        int maxHeight = mContext.getResources().getDimensionPixelSize(R.dimen.message_image_height);
        int w = postImage.widthFittedInSize(maxWidth, maxHeight);
        int h = postImage.heightFittedInSize(maxWidth, maxHeight);
        int id = message.id();

        View view = mInflater.inflate(layout, parent, false);
        ImageView imageIndicator = (ImageView)view.findViewById(R.id.post_image);
        TextView content = (TextView)view.findViewById(R.id.content);

        imageIndicator.getLayoutParams().width = w;
        imageIndicator.getLayoutParams().height = h;
        imageIndicator.requestLayout();
        imageIndicator.setTag(id);
        imageIndicator.setOnClickListener(clickListener);

        Picasso
                .with(mContext)
                .load(postImage.link())
                .resize(w, h)
                .into(imageIndicator);

        ((AnActivity)mContext).pushImageView(imageIndicator);

        content.setText(message.content());
        // Both text and post rows link their text the same way, and own messages get their own
        // link color.
        addLinks(content, isUserMessage(message));

        return view;
    }

//endregion

//region Helpers
    private void addLinks(TextView textView, boolean user) {

        // Mentions, hashtags and then URLs are linked. The user's own messages use the link color
        // named for a dark background, and the friend's messages use the plain link color.
        LinkifyLib.addMentions(textView, mContext);
        LinkifyLib.addHashtags(textView, mContext);
        LinkifyLib.addUrls(textView);
        textView.setLinkTextColor(mContext.getResources().getColor(user
                ? R.color.link_dark_bg_color
                : R.color.link_color));
    }

    private boolean isUserMessage(Message message) {
        // A message is the user's own when its sender id matches the id of the signed-in user held
        // in AuthService.
        return message.user().id() == AuthService.user.id();
    }
//endregion
}
