/*
 * Builds an invite list from the device's phone contacts and the app users the server matches to
 * them. Contacts are read and deduplicated locally, their raw numbers uploaded, then matched users
 * are fetched and merged. A number that belongs to a user leaves the contact list, and friends and
 * the signed-in account leave the user list. The adapter shares the fragment's lists, so marking a
 * user or a sent contact only needs a refresh; the host activity handles navigation and SMS
 * sending.
 */
package com.dalsaria.melt.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dalsaria.melt.R;
import com.dalsaria.melt.adapters.InviteAdapter;
import com.dalsaria.melt.clients.Client;
import com.dalsaria.melt.clients.ClientHandler;
import com.dalsaria.melt.libs.ContactLib;
import com.dalsaria.melt.models.Contact;
import com.dalsaria.melt.models.User;
import com.dalsaria.melt.objects.AnJSONObject;
import com.dalsaria.melt.services.AuthService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class InviteFragment extends AnFragment implements View.OnClickListener, AdapterView.OnItemClickListener, InviteAdapter.listener {
	private ArrayList<User> mUsers = new ArrayList<>();
	private ArrayList<Contact> mContacts = new ArrayList<>();
	/**
	 * mUsers, mUsersPhones, mUsersAdded and mUsersIsInviter are parallel: index i in each
	 * describes the same user, and every filter rebuilds all four together.
	 */
	private ArrayList<String> mUsersPhones = new ArrayList<>();
	private ArrayList<Boolean> mUsersAdded = new ArrayList<>();
	private ArrayList<Contact> mContactsAdded = new ArrayList<>();
	private ArrayList<Boolean> mUsersIsInviter = new ArrayList<>();

	private ListView mList;
	private InviteAdapter mAdapter;
	private Button mButtonNext;

	/**
	 * Holds the contact handed to the activity for sending, so smsSent knows which one to mark.
	 */
	private Contact mContactSending;

	/**
	 * When true, the next button is shown and user rows are not clickable.
	 */
	private boolean mFromSignup;

	public interface listener {
		void onInviteFragmentDone();
		void onInviteFragmentShowUser(User user);
		void onInviteFragmentSend(Contact contact);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_invite, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mFromSignup = getArguments().getBoolean("from_signup");

		mButtonNext = (Button) getView().findViewById(R.id.next_button);
		initNextButton();

		loadContacts();
		handleUploadContactsApi();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.next_button:
				((listener) getActivity()).onInviteFragmentDone();
				break;
			default:
				// do nothing on all other cases
				break;
		}
	}

	/**
	 * The adapter mixes User and Contact rows: a user opens its profile through the activity, a
	 * contact starts an invite as if its add button were pressed.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = mAdapter.getItem(position);

		if (item instanceof User) {
			User user = (User)item;

			((listener)getActivity()).onInviteFragmentShowUser(user);
		}

		else if (item instanceof Contact) {
			Contact contact = (Contact)item;

			onInviteAdapterAddContactClick(contact);
		}
	}

	public void onInviteAdapterAddUserClick(User user) {
		// The user's position in mUsers indexes the parallel mUsersAdded; the adapter holds this
		// same list, so the refresh shows the new state. The invite reply is not acted on.
		mUsersAdded.set(mUsers.indexOf(user), true);
		handleInviteUserApi(user);
		mAdapter.notifyDataSetChanged();
	}

	public void onInviteAdapterAddContactClick(Contact contact) {
		mContactSending = contact;
		((listener) getActivity()).onInviteFragmentSend(contact);
	}

	public void smsSent() {
		// Appends to the list the adapter also holds as contactsAdded, marking the contact last
		// passed to onInviteFragmentSend as invited.
		mContactsAdded.add(mContactSending);
		mAdapter.notifyDataSetChanged();
	}

	private void handleUploadContactsApi() {
		showSpinner();

		ArrayList<String> numbers = new ArrayList<>();
		for (Contact contact : mContacts) {
			numbers.add(contact.rawNumber);
		}

		JSONArray jsonArray = new JSONArray(numbers);
		// Success and failure both go on to fetch matched users, so the list appears even when the
		// upload fails; that fetch hides the spinner shown above.
		Client.user_uploadPhoneContacts(jsonArray.toString(), getActivity(), new ClientHandler() {
			public void onSuccess(AnJSONObject data) {
				handleGetPhoneContactsApi();
			}

			@Override
			public HandlerType onFailure(int errorCode) {
				handleGetPhoneContactsApi();
				return HandlerType.SUPPRESS_ERROR;
			}
		});
	}

	private void handleGetPhoneContactsApi() {

		Client.user_getPhoneContacts("android", getActivity(), new ClientHandler() {
			public void onSuccess(AnJSONObject data) {
				hideSpinner();

				AnJSONObject jsonObject = data.getJSONObject("data");
				mUsers = jsonObject.getUsers("users");
				mUsersPhones = jsonObject.getStrings("phones");
				mUsersIsInviter = jsonObject.getBooleans("is_inviter");
				mUsersAdded = jsonObject.getBooleans("sent_request");

				// Contacts are filtered against the full user list before friends are dropped, so
				// a contact whose number belongs to a friend vanishes from both lists instead of
				// staying invitable.
				updateContactsFilterUsers();
				updateUsersFilterFriends();
				setView();
				showView();
			}

			@Override
			public HandlerType onFailure(int errorCode) {
				// On failure no merging runs, so every local contact is listed and the user lists
				// stay empty.
				hideSpinner();

				setView();
				showView();
				return HandlerType.SUPPRESS_ERROR;
			}
		});
	}

	private void handleInviteUserApi(User user) {
		Client.user_inviteWithFriendId(user.id(), getActivity(), new ClientHandler() {
		});
	}

	private void initNextButton() {
		LinearLayout layout = (LinearLayout) getView().findViewById(R.id.next_container);

		if (mFromSignup) {
			layout.setVisibility(View.VISIBLE);
		}

		else {
			layout.setVisibility(View.GONE);
		}
	}

	private void setView() {
		setContactsList();
		setListeners(this);
	}

	private void setContactsList() {
		mAdapter = new InviteAdapter(getActivity());
		mAdapter.contacts = mContacts;
		mAdapter.contactsAdded = mContactsAdded;
		mAdapter.users = mUsers;
		mAdapter.usersIsInviter = mUsersIsInviter;
		mAdapter.usersAdded = mUsersAdded;
		// The fragment's own list objects are assigned, so later set and add calls on them reach
		// the adapter.
		mAdapter.isUserClickable = !mFromSignup;

		mList = (ListView)getView().findViewById(R.id.contacts);
		mList.setAdapter(mAdapter);
	}

	protected void setListeners(AnFragment listener) {
		InviteFragment l = (InviteFragment)listener;

		mAdapter.setListener(l);
		mList.setOnItemClickListener(l);
		mButtonNext.setOnClickListener(l);
	}

	private void showView() {
		getView().setVisibility(View.VISIBLE);
	}

	private void loadContacts() {
		Cursor phones = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY);
		HashMap<String, Boolean> existingNumbers = new HashMap<>();
		ArrayList<Contact> noNameContacts = new ArrayList<>();
		while (phones.moveToNext()) {
			String number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			String rawNumber = ContactLib.numberToRawNumber(number);
			// Rows arrive in sort-key order and are deduplicated by raw number, so of two rows
			// with the same raw number only the first is kept.
			if (existingNumbers.get(rawNumber) == null) {
				existingNumbers.put(rawNumber, true);
				String name = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
				Contact contact = new Contact(name, number, rawNumber);
				// A contact whose display name equals its number has no real name; such contacts
				// are appended after all named ones.
				if (name.equals(number)) {
					noNameContacts.add(contact);
				} else {
					mContacts.add(contact);
				}
			}
		}
		phones.close();
		mContacts.addAll(noNameContacts);
	}

	private void updateContactsFilterUsers() {
		ArrayList<String> phones = new ArrayList<>();
		for (int i = 0; i < mUsersPhones.size(); i++) {
			phones.add(ContactLib.numberToRawNumber(mUsersPhones.get(i)));
		}

		ArrayList<Contact> contacts = new ArrayList<>();
		for (Contact contact : mContacts) {
			// phones follows mUsersPhones order, so a hit at index i refers to mUsers.get(i). A
			// matched contact leaves the contact list and lends its name to the user; lacking a
			// name, its number is used only if the user has no name either.
			int i = phones.indexOf(contact.rawNumber);
			if (i > -1) {
				User user = mUsers.get(i);

				if (contact.hasName()) {
					user.setName(contact.name);
				} else {
					if (!user.hasName()) {
						user.setName(contact.number);
					}
				}
			} else {
				contacts.add(contact);
			}
		}

		mContacts = contacts;
	}

	private void updateUsersFilterFriends() {
		ArrayList<User> users = new ArrayList<>();
		ArrayList<String> usersPhones = new ArrayList<>();
		ArrayList<Boolean> usersIsInviter = new ArrayList<>();
		ArrayList<Boolean> usersAdded = new ArrayList<>();

		for (User user : mUsers) {
			// Keeps users who are neither friends nor the signed-in account, copying the entries
			// at the same index from the other three lists so all four stay aligned.
			if (!user.isFriend() && user.id() != AuthService.user.id()) {
				int i = mUsers.indexOf(user);
				users.add(user);
				usersPhones.add(mUsersPhones.get(i));
				usersIsInviter.add(mUsersIsInviter.get(i));
				usersAdded.add(mUsersAdded.get(i));
			}
		}

		mUsers = users;
		mUsersPhones = usersPhones;
		mUsersIsInviter = usersIsInviter;
		mUsersAdded = usersAdded;
	}
}
