/*
 * Lets the signed-in user edit their profile (name, location, birth day, gender, bio, photo) and
 * manage items grouped by category. When the view is set up, it fills the fields from the user
 * held by AuthService and fetches the item categories, drawing each one as a grid of three tiles
 * per row with an add tile first. A save goes through handleValidate. If a new photo was picked,
 * its bytes are uploaded first and the returned filename is passed to the update call; otherwise
 * the update is sent with an empty filename. Picked images and added items arrive as bus events,
 * and successful updates and removals are posted back on the bus. The host activity must implement
 * listener, because the fragment casts it for image picking and item adding.
 */
package com.dalsaria.melt.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalsaria.melt.AnActivity;
import com.dalsaria.melt.R;
import com.dalsaria.melt.alerts.SimpleAlert;
import com.dalsaria.melt.clients.Client;
import com.dalsaria.melt.clients.ClientHandler;
import com.dalsaria.melt.dialogs.BirthDatePickerDialog;
import com.dalsaria.melt.dialogs.GenderPickerDialog;
import com.dalsaria.melt.events.EventBus;
import com.dalsaria.melt.events.ItemAddedEvent;
import com.dalsaria.melt.events.ItemRemovedEvent;
import com.dalsaria.melt.events.UserProfileImageSelectedEvent;
import com.dalsaria.melt.events.UserUpdateEvent;
import com.dalsaria.melt.libs.ImageLib;
import com.dalsaria.melt.models.Item;
import com.dalsaria.melt.models.User;
import com.dalsaria.melt.objects.AnJSONArray;
import com.dalsaria.melt.objects.AnJSONObject;
import com.dalsaria.melt.services.AuthService;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class UserProfileEditFragment extends AnFragment implements
	View.OnClickListener,
	BirthDatePickerDialog.listener,
	GenderPickerDialog.listener
{

	/**
	 * Both width and height bounds passed to resizeDownToFit, after ImageLib.crop, for a picked
	 * profile photo.
	 */
	private final static int IMAGE_MIN_WIDTH = 320;
	private final static int IMAGE_QUALITY = 100;

	/**
	 * Read once when the fragment is created; the initializers of mBirthDate and mGender below
	 * dereference it, so AuthService.user must be set by then.
	 */
	private User mUser = AuthService.user;
	private AnJSONArray mItems;

	private Button mButtonUserImage;
	private Button mButtonBirthDate;
	private Button mButtonGender;

	private EditText mEditName;
	private EditText mEditLocation;
	private EditText mEditBirthDate;
	private EditText mEditGender;
	private EditText mEditBio;

	private String mName;
	private String mLocation;
	private String mBio;
	/**
	 * Null means no new photo is waiting; set by onUserProfileImageSelected and cleared only after
	 * a successful update.
	 */
	private byte[] mBytes = null;
	/**
	 * Encoded as month * 100 + day, so month 3, day 14 is 314; showDatePickerDialog splits it back
	 * with / 100 and % 100.
	 */
	private int mBirthDate = mUser.birthDate();
	/**
	 * Gender code; onGenderPickerDialogDone only ever stores "m" or "f".
	 */
	private String mGender = mUser.gender();

	/**
	 * Null when a profile image is being picked, or the category name when an item is being added;
	 * set just before the host activity is asked to pick.
	 */
	public String mUploadCategory;

	/*
	 * Interfaces
	 */
	public interface listener
	{
		public void onUserProfileEditFragmentPickImage();
		public void onUserProfileEditFragmentAddItem(String category);
	}

	/*
	 * Events
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Registered here and unregistered in onDestroyView, so the @Subscribe handlers, which
		// call getView(), run only while the view exists.
		EventBus.getInstance().register(this);
		return inflater.inflate(R.layout.fragment_user_profile_edit, container, false);
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		EventBus.getInstance().unregister(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		// The views must be looked up before setListeners and setInfoView, which dereference them.
		super.onActivityCreated(savedInstanceState);
		// Find elements
		mButtonUserImage = (Button) getView().findViewById(R.id.button_user_image);
		mButtonBirthDate = (Button) getView().findViewById(R.id.button_birth_date);
		mButtonGender = (Button) getView().findViewById(R.id.button_gender);
		mEditName = (EditText) getView().findViewById(R.id.edit_name);
		mEditLocation = (EditText) getView().findViewById(R.id.edit_location);
		mEditBirthDate = (EditText) getView().findViewById(R.id.edit_birth_date);
		mEditGender = (EditText) getView().findViewById(R.id.edit_gender);
		mEditBio = (EditText) getView().findViewById(R.id.edit_bio);
		// Set listeners
		setListeners(this);
		// Get view info
		setInfoView();
		// Get items
		handleGetItemsApi();
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
		case R.id.button_user_image:
			handleUserImageButtonClick();
			break;
		case R.id.button_birth_date:
			showDatePickerDialog();
			break;
		case R.id.button_gender:
			showGenderPickerDialog();
			break;
		}
	}

	@Override
	public void onGenderPickerDialogDone(String gender)
	{
		// The picker returns a localized label, not a code; a label equal to the text for "m" maps
		// to "m", and any other label maps to "f".
		mGender = gender.equals(getString(User.genderResId("m"))) ? "m" : "f";
		mEditGender.setText(gender);	
	}

	@Override
	public void onDatePickerDialogDone(int month, int day)
	{
		// For example, month 12 and day 5 are stored as 1205.
		mBirthDate = (month * 100) + day;
		mEditBirthDate.setText(User.formatBirthDate(mBirthDate));
	}

	@Subscribe
	public void onUserProfileImageSelected(UserProfileImageSelectedEvent event)
	{
		// Format the Bitmap
		Bitmap bitmap = event.bitmap;
		// The same cropped, resized bitmap is both encoded for upload and shown, so the preview
		// matches what will be sent.
		bitmap = ImageLib.crop(bitmap);
		bitmap = ImageLib.resizeDownToFit(bitmap, IMAGE_MIN_WIDTH, IMAGE_MIN_WIDTH);
		mBytes = ImageLib.bitmapToBytes(bitmap, IMAGE_QUALITY);

		// Show the cropped image
		ImageView imageView = (ImageView) getView().findViewById(R.id.user_image);
		imageView.setImageBitmap(bitmap);
	}

	@Subscribe
	public void onItemAdded(ItemAddedEvent event)
	{
		// addItem rebuilds the whole item list, not just one tile.
		addItem(event.category, event.item);
		showItemAddedToast();
	}

	public void onUserProfileEditActivityUpdateClick()
	{
		handleValidate();
	}

	/*
	 * Networks
	 */
	private void handleGetItemsApi()
	{
		Client.user_getItems(mUser.id(), getActivity(), new ClientHandler(getActivity())
		{
			@Override
			public void onSuccess(AnJSONObject data)
			{
				// Replaces the whole array; each element is a category object with category,
				// category_name, category_description and items keys, which setItemsCategory and
				// addItem read.
				mItems = data.getJSONArray("data");
				setItems();
			}
		});
	}

	private void handleUploadImageApi()
	{
		startLoading();
		Client.user_uploadImage(mBytes, getActivity(), new ClientHandler()
		{
			@Override
			public void onSuccess(AnJSONObject data)
			{
				// The server's filename for the uploaded bytes links the new photo to the profile
				// in the update call.
				String filename = data.getJSONObject("data").getString("filename");
				handleUpdateApi(filename);
			}

			@Override
			public HandlerType onFailure(int errorCode)
			{
				// When the upload fails, no update is sent and mBytes is kept, so the next save
				// tries the upload again. The user is told the save failed.
				stopLoading();
				new SimpleAlert(getActivity(), R.string.alert_settings_general);
				return HandlerType.SUPPRESS_ERROR;
			}
		});
	}

	private void handleUpdateApi(String imageFilename)
	{
		startLoading();
		// Only name, location, birth day, gender, bio and image filename come from this screen;
		// age, occupation and username are resent unchanged from AuthService.user.
		Client.user_update(
			AuthService.user.id(),
			mName,
			mLocation,
			mBirthDate,
			Integer.toString(AuthService.user.age()),
			mGender,
			AuthService.user.occupation(),
			mBio,
			AuthService.user.username(),
			"",
			imageFilename,
			getActivity(),
			new ClientHandler(getActivity())
			{
				@Override
				public void onSuccess(AnJSONObject data)
				{
					stopLoading();
					// Cleared only on success, so the next save does not upload the same photo
					// again.
					mBytes = null;
					showUpdatedToast();
					// Post event
					User user = data.getUser("data");
					EventBus.getInstance().post(new UserUpdateEvent(user));
				}

				@Override
				public HandlerType onFailure(int errorCode)
				{
					stopLoading();
					// Each known error code gets its own alert, and every branch returns
					// SUPPRESS_ERROR after showing it.
					switch (errorCode)
					{
					case 1013:
					case 2002:
						new SimpleAlert(getActivity(), R.string.alert_invalid_username);
						return HandlerType.SUPPRESS_ERROR;
					case 1014:
						new SimpleAlert(getActivity(), R.string.alert_invalid_password);
						return HandlerType.SUPPRESS_ERROR;
					case 2006:
						new SimpleAlert(getActivity(), R.string.alert_short_password);
						return HandlerType.SUPPRESS_ERROR;
					case 2003:
						new SimpleAlert(getActivity(), R.string.alert_thrash_username);
						return HandlerType.SUPPRESS_ERROR;
					case 2008:
						new SimpleAlert(getActivity(), R.string.alert_settings_user_banned);
						return HandlerType.SUPPRESS_ERROR;
					default:
						new SimpleAlert(getActivity(), R.string.alert_settings_general);
						return HandlerType.SUPPRESS_ERROR;
					}
				}
			});
	}

	private void handleRemoveItemApi(final String category, final int itemId)
	{
		startLoading();
		Client.user_removeItem(itemId, getActivity(), new ClientHandler(getActivity())
		{

			@Override
			public void onSuccess(AnJSONObject data)
			{
				stopLoading();
				// The local list changes only after the server confirms; ItemRemovedEvent tells
				// other subscribers about the removal.
				removeItem(category, itemId);
				showItemRemovedToast();
				EventBus.getInstance().post(new ItemRemovedEvent(category, itemId));
			}

			@Override
			public HandlerType onFailure(int errorCode)
			{
				stopLoading();
				// No custom alert here; the handler's own error display is requested.
				return HandlerType.SHOW_ERROR;
			}
		});
	}

	/*
	 * Handlers
	 */
	private void handleValidate()
	{
		mName = mEditName.getText().toString();
		// Only location is trimmed, and a location that is blank after trimming blocks the save;
		// name and bio are sent as typed.
		mLocation = mEditLocation.getText().toString().trim();
		mBio = mEditBio.getText().toString();
		if (mLocation.equals(""))
			new SimpleAlert(getActivity(), R.string.alert_validate_miss_location);
		else if (mBytes != null)
			handleUploadImageApi();
		else
			handleUpdateApi("");
	}

	private void handleUserImageButtonClick()
	{
		// Null marks this pick as a profile image rather than an item for a category.
		mUploadCategory = null;
		((listener)getActivity()).onUserProfileEditFragmentPickImage();
	}

	private void handleAddItemButtonClick(String category)
	{
		mUploadCategory = category;
		((listener)getActivity()).onUserProfileEditFragmentAddItem(category);
	}

	private void handleRemoveItemButtonClick(String category, int itemId)
	{
		handleRemoveItemApi(category, itemId);
	}

	@Override
	protected void setListeners(AnFragment listener)
	{
		// The cast means this override only accepts a UserProfileEditFragment.
		UserProfileEditFragment l = (UserProfileEditFragment) listener;
		mButtonUserImage.setOnClickListener(l);
		mButtonBirthDate.setOnClickListener(l);
		mButtonGender.setOnClickListener(l);
	}

	/*
	 * Views
	 */
	private void setInfoView()
	{
		// Show user image
		ImageView userImage = (ImageView) getView().findViewById(R.id.user_image);
		// The sizes declared in the ImageView's layout params are passed to Picasso as the resize
		// target.
		int width = userImage.getLayoutParams().width;
		int height = userImage.getLayoutParams().height;
		Picasso
			.with(getActivity())
			.load(mUser.image().link())
			.resize(width, height)
			.into(userImage);
		((AnActivity)getActivity()).pushImageView(userImage);
		// Show user info
		mEditName.setText(mUser.name());
		mEditLocation.setText(mUser.location());
		mEditBirthDate.setText(User.formatBirthDate(mBirthDate));
		mEditGender.setText(User.genderResId(mGender));
		mEditBio.setText(mUser.bio());
	}

	private void setItems()
	{
		LinearLayout layout = (LinearLayout) getView().findViewById(R.id.items);
		// Clearing first lets addItem and removeItem redraw the list instead of appending
		// duplicate categories.
		layout.removeAllViews();
		for (int i = 0; i < mItems.mData.length(); i++)
		{
			AnJSONObject category = mItems.getJSONObject(i);
			setItemsCategory(layout, category);
		}
	}

	private void setItemsCategory(LinearLayout layout, AnJSONObject categoryObj)
	{
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		// Declared final so the click listeners below can capture it.
		final String category = categoryObj.getString("category");
		String name = categoryObj.getString("category_name");
		String description = categoryObj.getString("category_description");
		ArrayList<Item> items = categoryObj.getItems("items");

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

		// Category field
		View categoryView = inflater.inflate(R.layout.fragment_user_profile_edit_category, null);
		layout.addView(categoryView);
		((TextView) categoryView.findViewById(R.id.text_title)).setText(name);
		((TextView) categoryView.findViewById(R.id.text_description)).setText(description);

		// Items
		View rowView = null;
		int screenWidth = displaymetrics.widthPixels;
		int margin = getResources().getDimensionPixelSize(R.dimen.user_profile_edit_margin);
		// Integer division truncates before Math.round; for example, a 720 px screen with a 16 px
		// margin gives (720 - 32) / 3 = 229.
		final int size = Math.round((screenWidth - (margin * 2)) / 3);
		// The loop runs items.size() + 1 times: slot 0 is the add button and slot i shows items[i
		// - 1], so an empty category still shows the add button.
		for (int i = 0, l = items.size() + 1; i < l; i++)
		{
			// New row
			if (i == 0 || i % 3 == 0)
			{
				// A row starts at slots 0, 3, 6 and so on, so each row holds three tiles.
				rowView = inflater.inflate(R.layout.fragment_user_profile_edit_category_row, null);
				((LinearLayout) categoryView.findViewById(R.id.items)).addView(rowView);
			}

			// Add button
			if (i == 0)
			{
				// The add button always occupies column item_1 of the first row.
				View buttonView = inflater.inflate(R.layout.fragment_user_profile_edit_category_button, null);
				ImageButton imageButton = (ImageButton) buttonView.findViewById(R.id.button_add);
				imageButton.getLayoutParams().width = size;
				imageButton.getLayoutParams().height = size;
				imageButton.requestLayout();
				imageButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						handleAddItemButtonClick(category);
					}
				});
				((LinearLayout) rowView.findViewById(R.id.item_1)).addView(buttonView);
			}
			// Item
			else
			{
				final Item item = items.get(i - 1);
				// The column is (i % 3) + 1, so slot 1 goes to item_2, slot 2 to item_3, and slot
				// 3 to item_1 of the next row.
				View itemView = inflater.inflate(R.layout.fragment_user_profile_edit_category_item, null);
				((LinearLayout) rowView.findViewById(getResources().getIdentifier("item_" + Integer.toString((i % 3) + 1), "id", getActivity().getPackageName()))).addView(itemView);
				// Image
				ImageView imageView = (ImageView) itemView.findViewById(R.id.image);
				imageView.getLayoutParams().width = size;
				imageView.getLayoutParams().height = size;
				imageView.requestLayout();
				Picasso
					.with(getActivity())
					.load(item.image().link())
					.resize(size, size)
					.centerInside()
					.into(imageView);
				((AnActivity)getActivity()).pushImageView(imageView);
				// Remove button
				ImageButton imageRemove = (ImageButton) itemView.findViewById(R.id.button_remove);
				imageRemove.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// Uses the final item captured for this tile, so each remove button sends
						// its own item id.
						handleRemoveItemButtonClick(category, item.id());
					}
				});
			}
		}
	}

	/*
	 * Util
	 */
	private void addItem(String category, Item item)
	{
		// Only the first category with a matching name gets the item; if none matches, mItems is
		// unchanged but the list is still redrawn.
		for (int i = 0; i < mItems.mData.length(); i++)
		{
			AnJSONObject itemObj = mItems.getJSONObject(i);
			String itemCategory = itemObj.getString("category");
			if (category.equals(itemCategory))
			{
				ArrayList<Item> items = itemObj.getItems("items");
				// Inserting at index 0 places the new item right after the add button.
				items.add(0, item);
				// The list is written back to the category object, and the object back to mItems,
				// before setItems redraws from mItems.
				itemObj.put("items", items);
				mItems.put(i, itemObj);
				break;
			}
		}
		setItems();
	}

	/**
	 * In each matching category, only the first item with itemId is removed; the break leaves the
	 * inner loop, not the outer one.
	 */
	private void removeItem(String category, int itemId)
	{
		for (int i = 0; i < mItems.mData.length(); i++)
		{
			AnJSONObject itemObj = mItems.getJSONObject(i);
			String itemCategory = itemObj.getString("category");
			if (category.equals(itemCategory))
			{
				ArrayList<Item> items = itemObj.getItems("items");
				for (int j = 0; j < items.size(); j++)
				{
					Item item = items.get(j);
					if (item.id() == itemId)
					{
						items.remove(j);
						itemObj.put("items", items);
						mItems.put(i, itemObj);
						break;
					}
				}
			}
		}
		setItems();
	}

	private void showDatePickerDialog()
	{
		// Splits the month * 100 + day encoding to preselect the dialog.
		int month = mBirthDate / 100;
		int day = mBirthDate % 100;

		BirthDatePickerDialog dialog = new BirthDatePickerDialog(this);
		dialog.setValue(month, day);
	}

	private void showGenderPickerDialog()
	{
		GenderPickerDialog dialog = new GenderPickerDialog(this);
		// The dialog is given the localized label, matching what onGenderPickerDialogDone compares
		// against.
		dialog.setValue(getString(User.genderResId(mGender)));
	}

	private void showUpdatedToast()
	{
		Toast.makeText(getActivity(), R.string.toast_updated, Toast.LENGTH_SHORT).show();
	}

	private void showItemAddedToast()
	{
		Toast.makeText(getActivity(), R.string.toast_added, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shown only after the server confirms a removal.
	 */
	private void showItemRemovedToast()
	{
		Toast.makeText(getActivity(), R.string.toast_removed, Toast.LENGTH_SHORT).show();
	}
}
