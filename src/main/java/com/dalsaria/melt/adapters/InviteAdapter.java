/*
 * Builds one list with two sections: app users under a header row, then phone contacts under a
 * header row. A section and its header are dropped when its list is empty. getCount, getItem and
 * isEnabled share the same offset arithmetic, in which the user section takes users.size() + 1
 * rows, and getView picks a row builder from the object that getItem returns. The caller fills
 * users, the parallel flag lists, contacts and contactsAdded before the list draws. Add-button
 * taps go back through the nested listener interface.
 */
package com.dalsaria.melt.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalsaria.melt.AnActivity;
import com.dalsaria.melt.R;
import com.dalsaria.melt.models.Contact;
import com.dalsaria.melt.models.User;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class InviteAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private listener mListener;

    /**
     * getView compares against these header markers by reference, so only these exact constants
     * identify header rows.
     */
    private static final String USERS_HEAD_OBJECT = "USERS HEAD";
    private static final String CONTACTS_HEAD_OBJECT = "CONTACTS HEAD";

    public ArrayList<Contact> contacts;
    public ArrayList<Contact> contactsAdded;
    /**
     * Controls whether rows in the user section, its header included, accept clicks. Contact rows
     * are always enabled.
     */
    public boolean isUserClickable;

    public ArrayList<User> users;
    /**
     * Parallel to users: index i holds the flags for users.get(i), so both lists must be at least
     * as long as users.
     */
    public ArrayList<Boolean> usersAdded;
    public ArrayList<Boolean> usersIsInviter;

    public InviteAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        int count = 0;
        int usersCount = users.size();
        int contactsCount = contacts.size();

        // Each non-empty section adds one header row. Example: 3 users and 0 contacts give 4 rows,
        // and two empty lists give 0.
        count += usersCount > 0
                ? usersCount + 1 /* USER separator */
                : 0;

        count += contactsCount > 0
                ? contactsCount + 1 /* CONTACTS separator */
                : 0;

        return count;
    }

    @Override
    public Object getItem(int position) {
        Object object = null;

        int usersCount = users.size();
        // With no users the offset is 0, so position 0 falls through to the contacts header.
        int usersCountEffective = usersCount > 0
                ? usersCount + 1 /* USER separator */
                : usersCount;

        if (position < usersCountEffective) {

            object = position == 0
                    ? USERS_HEAD_OBJECT
                    : users.get(position - 1);
        }
        else {

            // Example: 2 users give an offset of 3, so position 3 is the contacts header and
            // position 5 is contacts.get(1).
            object = position == usersCountEffective
                    ? CONTACTS_HEAD_OBJECT
                    : contacts.get((position - usersCountEffective) - 1);
        }

        return object;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Each row is inflated fresh and convertView is not reused.
        View view = null;
        Object object = getItem(position);

        // Headers are matched by identity. Any object that is neither a header marker nor a User
        // is cast to Contact.
        if (object == USERS_HEAD_OBJECT) {
            view = getUsersTitleView(parent);
        }
        else if (object instanceof User) {
            view = getUserView((User)object, parent);
        }
        else if (object == CONTACTS_HEAD_OBJECT) {
            view = getContactsTitleView(parent);
        }
        else {
            view = getContactView((Contact)object, parent);
        }

        return view;
    }

    @Override
    public boolean isEnabled(int position) {

        boolean enabled = false;

        int usersCount = users.size();
        int usersCountEffective = usersCount > 0
                ? usersCount + 1 /* USER separator */
                : usersCount;

        // Every position at or past the user section, which includes the contacts header, is
        // enabled.
        if (position >= usersCountEffective) {

            enabled = true;
        }
        else {

            enabled = isUserClickable;
        }

        return enabled;
    }

    public void setListener(listener listener) {
        mListener = listener;
    }

    private View getUsersTitleView(ViewGroup parent) {

        View view = mInflater.inflate(R.layout.fragment_invite_item_separator, parent, false);

        TextView textTitle = (TextView)view.findViewById(R.id.text_title); {

            textTitle.setText(R.string.text_invite_friends_on_melt);
        }

        return view;
    }

    private View getContactsTitleView(ViewGroup parent) {

        View view = mInflater.inflate(R.layout.fragment_invite_item_separator, parent, false);

        TextView textTitle = (TextView)view.findViewById(R.id.text_title); {

            textTitle.setText(R.string.text_invite_your_contacts);
        }

        return view;
    }

    private View getUserView(final User user, ViewGroup parent) {

        View view = mInflater.inflate(R.layout.view_list_user_item, parent, false);
        ImageView icon = (ImageView)view.findViewById(R.id.icon);
        TextView username = (TextView)view.findViewById(R.id.username);
        TextView description = (TextView)view.findViewById(R.id.description);
        ImageView verified = (ImageView)view.findViewById(R.id.verified);
        ImageView gem = (ImageView)view.findViewById(R.id.gem);
        ImageButton buttonAction = (ImageButton)view.findViewById(R.id.button_action);

        String usernameText = user.username();
        String descriptionText;

        // The flags are found by the user's position through indexOf, which matches with equals
        // and returns the first match.
        int index = users.indexOf(user);
        boolean isAdded = usersAdded.get(index);
        boolean isInviter = usersIsInviter.get(index);

        if (user.hasName()) usernameText = user.name();
        // An inviter row shows the invited-you text as the description. Other rows show the
        // username.
        if (isInviter) descriptionText = mContext.getString(R.string.text_invite_invted_you);
        else descriptionText = user.username();

        // Added users get a check icon, and their button is disabled, so taps on it no longer
        // reach the listener.
        String buttonActionDrawable = isAdded
                ? "drawable/icon_check_green_thin"
                : "drawable/sl_button_add_grey";

        username.setText(usernameText);
        description.setText(descriptionText);
        verified.setVisibility(user.isVerified() ? View.VISIBLE : View.GONE);
        gem.setVisibility(user.hasGem() ? View.VISIBLE : View.GONE);

        buttonAction.setEnabled(!isAdded);
        // The drawable name is resolved at run time with getIdentifier in the app's own package.
        buttonAction.setImageResource(mContext.getResources().getIdentifier(buttonActionDrawable, null, mContext.getPackageName()));
        buttonAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // instanceof is false for null, so taps do nothing until setListener has been
                // called.
                if (mListener instanceof listener) mListener.onInviteAdapterAddUserClick(user);
            }
        });

        // Loads the avatar scaled to the icon's layout size, then hands the view to the hosting
        // activity. This requires the context to be an AnActivity.
        Picasso.with(mContext)
                .load(user.image().link())
                .resize(icon.getLayoutParams().width, icon.getLayoutParams().height)
                .into(icon);
        ((AnActivity)mContext).pushImageView(icon);

        return view;
    }

    private View getContactView(final Contact contact, ViewGroup parent) {

        View view = mInflater.inflate(R.layout.view_list_user_item, parent, false);
        ImageView icon = (ImageView)view.findViewById(R.id.icon);
        TextView username = (TextView)view.findViewById(R.id.username);
        TextView description = (TextView)view.findViewById(R.id.description);
        ImageView verified = (ImageView)view.findViewById(R.id.verified);
        ImageView gem = (ImageView)view.findViewById(R.id.gem);
        ImageButton buttonAction = (ImageButton)view.findViewById(R.id.button_action);

        String usernameText = contact.name;
        String descriptionText = contact.number;

        // Added state comes from membership in contactsAdded, checked with equals, rather than
        // from a parallel flag list as with users.
        boolean isAdded = contactsAdded.contains(contact);
        String buttonActionDrawable = isAdded
                ? "drawable/icon_check_green_thin"
                : "drawable/sl_button_add_grey";

        // Contact rows always show the default avatar drawable and hide the verified and gem
        // badges.
        icon.setImageResource(mContext.getResources().getIdentifier("drawable/picture_user_default_large", null, mContext.getPackageName()));
        username.setText(usernameText);
        description.setText(descriptionText);
        verified.setVisibility(View.GONE);
        gem.setVisibility(View.GONE);
        // Contact rows only swap the icon for the added state. The button's enabled state is not
        // changed here.
        buttonAction.setImageResource(mContext.getResources().getIdentifier(buttonActionDrawable, null, mContext.getPackageName()));
        buttonAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener instanceof listener) mListener.onInviteAdapterAddContactClick(contact);
            }
        });

        return view;
    }

    /**
     * Implemented by the host to react to add taps on user and contact rows, and registered with
     * setListener.
     */
    public interface listener {
        void onInviteAdapterAddUserClick(User user);
        void onInviteAdapterAddContactClick(Contact contact);
    }
}
