/*
 * Shows one user's profile. The user comes either from a serialized user in the arguments or from
 * a username lookup made on the server. Once the user is known, the static views are filled and
 * several independent requests start. Each request's callback writes its own fields and redraws
 * its own part of the screen: likes, gems, the item grid, and the friend and block state. Clicks
 * and alert callbacks start further requests, whose results reach the host activity through the
 * listener interface and reach other screens through event-bus posts. The fragment also listens on
 * the bus for user and item changes, and it stays subscribed from onCreateView until
 * onDestroyView.
 */
package com.dalsaria.melt.fragments;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalsaria.melt.AnActivity;
import com.dalsaria.melt.R;
import com.dalsaria.melt.alerts.GemsInfoAlert;
import com.dalsaria.melt.alerts.ReportUserAlert;
import com.dalsaria.melt.alerts.SimpleAlert;
import com.dalsaria.melt.alerts.UnfriendAlert;
import com.dalsaria.melt.clients.Client;
import com.dalsaria.melt.clients.ClientHandler;
import com.dalsaria.melt.events.EventBus;
import com.dalsaria.melt.events.FriendAddedEvent;
import com.dalsaria.melt.events.FriendLikedEvent;
import com.dalsaria.melt.events.FriendNotificationChangedEvent;
import com.dalsaria.melt.events.FriendRequestSentEvent;
import com.dalsaria.melt.events.ItemAddedEvent;
import com.dalsaria.melt.events.ItemRemovedEvent;
import com.dalsaria.melt.events.UnfriendEvent;
import com.dalsaria.melt.events.UserUpdateEvent;
import com.dalsaria.melt.libs.LinkifyLib;
import com.dalsaria.melt.libs.LoadingLib;
import com.dalsaria.melt.models.Item;
import com.dalsaria.melt.models.Message;
import com.dalsaria.melt.models.User;
import com.dalsaria.melt.objects.AnJSONArray;
import com.dalsaria.melt.objects.AnJSONObject;
import com.dalsaria.melt.services.AuthService;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Each listener call casts getActivity() to listener, and image loading casts it to AnActivity, so
 * the host activity must implement both.
 */
public class UserProfileFragment extends AnFragment
    implements View.OnClickListener, UnfriendAlert.listener, ReportUserAlert.listener {
  /**
   * Callbacks to the host activity: clicks that lead to other screens, and friend and block state
   * as it loads or changes.
   */
  public interface listener {
    void onUserProfileFragmentUserImageClick(User user);

    void onUserProfileFragmentEditProfileClick();

    void onUserProfileFragmentFriendCountClick();

    void onUserProfileFragmentItemImageClick(ArrayList<Item> myItems, int position);

    void onUserProfileFragmentFriendInfoUpdated(boolean isFriend, boolean isActivityNotificationOn);

    void onUserProfileFragmentUserStatusLoaded(User user, Boolean hasBlocked);

    void onUserProfileFragmentBlockStatusChanged(Boolean status);
  }

  /**
   * Like icon shown after the current user has liked this profile; LIKE_ICON is shown before that.
   */
  private static int LIKE_ICON_SELECTED = R.drawable.icon_like_selected;
  private static int LIKE_ICON = R.drawable.icon_like;

  /**
   * Set only by the gem info response; zero leaves the gems container untouched.
   */
  private int mGemCount;
  private int mLikeCount;

  /**
   * These stay null until their request returns: friend info for mIsFriend, profile shares for
   * mHasLiked, block status for mHasBlocked.
   */
  private Boolean mIsFriend;
  private Boolean mHasLiked;
  private Boolean mHasBlocked;

  /**
   * Both are set once in onActivityCreated, by id when a user object was passed and by
   * case-insensitive username otherwise.
   */
  public Boolean isMe;
  public Boolean isMelt;
  private Boolean mSentRequest;
  private Boolean mGotRequest;
  /**
   * Starts false and is overwritten by the friend info and friend responses, and by
   * FriendNotificationChangedEvent for this user.
   */
  private Boolean mIsFriendActivityOn = false;

  private User mUser;
  private String mUsername;
  /**
   * A list of category objects, each holding an "items" array; addItem and removeItem edit it in
   * place before the grid is rebuilt.
   */
  private AnJSONArray mItems;

  private ImageView mImageUser;
  private LinearLayout mGemsContainer;

  private Button mButtonEdit;
  private Button mButtonFriend;
  private Button mButtonLikeCount;
  private Button mButtonFriendCount;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Registering here and unregistering in onDestroyView keeps the subscription tied to the
    // view's life, so bus events never arrive while there is no view to update.
    EventBus.getInstance().register(this);

    return inflater.inflate(R.layout.fragment_user_profile, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Views are looked up after onCreateView has returned, because getView() is null before that.
    mImageUser = (ImageView) getView().findViewById(R.id.image_user);
    mGemsContainer = (LinearLayout) getView().findViewById(R.id.gems_container);
    mButtonEdit = (Button) getView().findViewById(R.id.button_edit_profile);
    mButtonFriend = (Button) getView().findViewById(R.id.button_friend);
    mButtonLikeCount = (Button) getView().findViewById(R.id.button_like_count);
    mButtonFriendCount = (Button) getView().findViewById(R.id.button_friend_count);

    // With a "user" argument the profile shows at once; otherwise only "username" is read, and the
    // profile waits for the lookup request.
    if (getArguments().getString("user") != null) {
      mUser = new User(getArguments().getString("user"));
      // Ids are compared with ==, which compares values if id() returns a primitive int.
      isMe = mUser.id() == AuthService.user.id();
      isMelt =
          mUser.id() == getResources().getInteger(R.integer.staff_account_id) ? true : false;

      showProfileView();
    } else {
      mUsername = getArguments().getString("username");
      // The username check ignores case, so "Bob" and "bob" count as the same account.
      isMe = mUsername.toLowerCase().equals(AuthService.user.username().toLowerCase());
      isMelt = mUsername.toLowerCase()
          .equals(getResources().getString(R.string.staff_account_username).toLowerCase());

      handleGetUserApi();
    }

    // Listeners are set last, once every view field they use has been assigned.
    setListeners(this);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    EventBus.getInstance().unregister(this);
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.image_user:
        ((listener) getActivity()).onUserProfileFragmentUserImageClick(mUser);
        break;

      case R.id.gems_container:
        showGemsInfo();
        break;

      case R.id.button_friend_count:
        ((listener) getActivity()).onUserProfileFragmentFriendCountClick();
        break;

      case R.id.button_like_count:
        // Tapping the like count sends a share request rather than opening a list.
        handleSharedProfileApi();
        break;

      case R.id.button_edit_profile:
        ((listener) getActivity()).onUserProfileFragmentEditProfileClick();
        break;

      case R.id.button_friend:
        // When already friends, the tap opens a confirmation whose send callback runs the unfriend
        // request. In every other state, including a received request shown as "accept", the same
        // friend request is sent.
        if (mIsFriend) {
          new UnfriendAlert(this, mUser);
        } else {
          handleFriendApi();
        }
        break;

      default:
        break;
    }
  }

  /**
   * Only the avatar, username and info fields are redrawn; friend count and edit button keep their
   * first values.
   */
  @Subscribe public void onUserUpdated(UserUpdateEvent event) {
    mUser = event.user;

    setUserView();
    setInfoView();
  }

  @Subscribe public void onFriendNotificationChanged(FriendNotificationChangedEvent event) {
    // Events for other users are ignored. Events posted by this fragment's own show and hide
    // requests also arrive here and update the host.
    if (event.friendId == mUser.id()) {
      mIsFriendActivityOn = event.isNotificationOn;

      ((listener) getActivity()).onUserProfileFragmentFriendInfoUpdated(mIsFriend,
          mIsFriendActivityOn);
    }
  }

  @Subscribe public void onItemAdded(ItemAddedEvent event) {
    // The item events edit the cached category list and then rebuild the whole grid.
    addItem(event.category, event.item);
  }

  @Subscribe public void onItemRemoved(ItemRemovedEvent event) {
    removeItem(event.category, event.itemId);
  }

  //
  // OnAlertSend Delegate Methods
  //

  @Override public void onUnfriendAlertSend() {
    // Runs after the user confirms in the UnfriendAlert opened from onClick.
    handleUnFriendApi();
  }

  @Override public void onReportUserAlertSend(String body) {
    handleReportApi(body);
  }

  /**
   * The following public methods each start one request; the request's result is reported to the
   * host or posted on the bus.
   */
  public void onUnBlockClick() {
    handleUnBlockApi();
  }

  public void onBlockClick() {
    handleBlockApi();
  }

  public void onReportClick() {
    new ReportUserAlert(this);
  }

  public void onShowActivityClick() {
    handleShowActivityApi();
  }

  public void onHideActivityClick() {
    handleHideActivityApi();
  }

  //
  // API Calls Methods
  //

  private void handleGetUserApi() {
    // The spinner is shown only for the lookup. On failure the error is suppressed and neither the
    // profile nor the not-found text becomes visible.
    addLoadingSpinner();

    Client.public_searchUserWithUsername(mUsername, getActivity(), new ClientHandler(getActivity()) {
      @Override public void onSuccess(AnJSONObject response) {
        removeLoadingSpinner();

        // A null user in "data" means no account has that username.
        mUser = response.getUser("data");
        if (mUser == null) {
          showUsernameNotExistView();
        } else {
          showProfileView();
        }
      }

      @Override public HandlerType onFailure(int errorCode) {
        removeLoadingSpinner();

        return HandlerType.SUPPRESS_ERROR;
      }
    });
  }

  private void handleGetProfileSharesApi() {
    // Fills mHasLiked and mLikeCount and redraws the like button; failures use the handler's
    // default behaviour.
    Client.user_getProfileShares(mUser.id(), getActivity(), new ClientHandler(getActivity()) {
      @Override public void onSuccess(AnJSONObject response) {
        AnJSONObject profileSharesJSONObj = response.getJSONObject("data");
        mHasLiked = profileSharesJSONObj.getBoolean("has_shared");
        mLikeCount = profileSharesJSONObj.getInt("share_count");

        setLikeCountButton();
      }
    });
  }

  private void handleGetItemsApi() {
    Client.user_getItems(mUser.id(), getActivity(), new ClientHandler(getActivity()) {
      @Override public void onSuccess(AnJSONObject response) {
        mItems = response.getJSONArray("data");

        setItems();
      }

      @Override public HandlerType onFailure(int errorCode) {
        // A failed item load shows its own alert instead of the handler's error.
        new SimpleAlert(getActivity(), R.string.alert_failed_to_load_photos);

        return HandlerType.SUPPRESS_ERROR;
      }
    });
  }

  private void handleGetGemInfoApi() {
    Client.user_getGemInfo(mUser.id(), getActivity(), new ClientHandler(getActivity()) {
      @Override public void onSuccess(AnJSONObject response) {
        AnJSONObject gemJSONObj = response.getJSONObject("data");
        mGemCount = gemJSONObj.getInt("gem_count");

        setGemView();
      }
    });
  }

  private void handleGetFriendInfoApi() {
    // Sets all four friendship flags from one response, restyles the button, then passes the
    // friend and notification state to the host.
    Client.user_getFriendInfo(mUser.id(), getActivity(), new ClientHandler(getActivity()) {
      @Override public void onSuccess(AnJSONObject response) {
        AnJSONObject friendInfoJSONObj = response.getJSONObject("data");
        mIsFriend = friendInfoJSONObj.getBoolean("is_friend");
        mIsFriendActivityOn = friendInfoJSONObj.getBoolean("is_activity_notification_on");

        mSentRequest = friendInfoJSONObj.getBoolean("sent_request");
        mGotRequest = friendInfoJSONObj.getBoolean("got_request");

        setFriendButton();
        ((listener) getActivity()).onUserProfileFragmentFriendInfoUpdated(mIsFriend,
            mIsFriendActivityOn);
      }
    });
  }

  private void handleGetBlockedStatusApi() {
    // Reported to the host together with the user, so the host can show its options for this
    // profile.
    Client.user_getBlockStatus(mUser.id(), getActivity(), new ClientHandler(getActivity()) {
      @Override public void onSuccess(AnJSONObject response) {
        AnJSONObject blockedStatusJSONObj = response.getJSONObject("data");
        mHasBlocked = blockedStatusJSONObj.getBoolean("blocked");

        ((listener) getActivity()).onUserProfileFragmentUserStatusLoaded(mUser, mHasBlocked);
      }
    });
  }

  private void handleReportApi(String reason) {
    startLoading();

    // The report body comes from ReportUserAlert; success is shown only as a toast.
    Client.user_reportUser(mUser.id(), reason, getActivity(), new ClientHandler(getActivity()) {
      @Override public void onSuccess(AnJSONObject response) {
        stopLoading();

        Toast.makeText(getActivity(), R.string.toast_reported, Toast.LENGTH_SHORT).show();
      }

      @Override public HandlerType onFailure(int errorCode) {
        stopLoading();

        return HandlerType.SUPPRESS_ERROR;
      }
    });
  }

  private void handleBlockApi() {
    startLoading();

    Client.user_blockUser(mUser.id(), getActivity(), new ClientHandler(getActivity()) {
      @Override public void onSuccess(AnJSONObject response) {
        stopLoading();

        Toast.makeText(getActivity(), R.string.toast_blocked, Toast.LENGTH_SHORT).show();

        ((listener) getActivity()).onUserProfileFragmentBlockStatusChanged(true);
      }

      @Override public HandlerType onFailure(int errorCode) {
        stopLoading();

        return HandlerType.SUPPRESS_ERROR;
      }
    });
  }

  private void handleUnBlockApi() {
    startLoading();

    Client.user_unblockUser(mUser.id(), getActivity(), new ClientHandler(getActivity()) {
      @Override public void onSuccess(AnJSONObject response) {
        stopLoading();

        Toast.makeText(getActivity(), R.string.toast_unblocked, Toast.LENGTH_SHORT).show();

        ((listener) getActivity()).onUserProfileFragmentBlockStatusChanged(false);
      }

      @Override public HandlerType onFailure(int errorCode) {
        stopLoading();

        return HandlerType.SUPPRESS_ERROR;
      }
    });
  }

  private void handleSharedProfileApi() {
    startLoading();

    // A share with the fixed target "melt" counts as a like of this profile.
    Client.user_shareProfile(mUser.id(), "melt", getActivity(), new ClientHandler(getActivity()) {
      @Override public void onSuccess(AnJSONObject response) {
        stopLoading();

        AnJSONObject profileShareJSONObj = response.getJSONObject("data");
        Message message = profileShareJSONObj.getMessage("message");

        // The count rises only on the first like. For example, 4 likes with mHasLiked false become
        // 5 with mHasLiked true; setLikeCountButton then hides the button.
        if (!mHasLiked) {
          mLikeCount += 1;
          mHasLiked = true;
        }
        setLikeCountButton();

        // Other screens learn of the like, together with the message the server returned.
        EventBus.getInstance().post(new FriendLikedEvent(mUser, message));
      }

      @Override public HandlerType onFailure(int errorCode) {
        stopLoading();

        return HandlerType.SUPPRESS_ERROR;
      }
    });
  }

  private void handleFriendApi() {
    startLoading();

    Client.user_friend(mUser.id(), getActivity(), new ClientHandler(getActivity()) {
      @Override public void onSuccess(AnJSONObject response) {
        stopLoading();

        AnJSONObject friendInfoJSONObj = response.getJSONObject("data");
        // The response replaces the friendship flags. The event then depends on the new state:
        // FriendAddedEvent when now friends, FriendRequestSentEvent when only a request is
        // pending, and no event otherwise.
        mIsFriend = friendInfoJSONObj.getBoolean("is_friend");
        mIsFriendActivityOn = friendInfoJSONObj.getBoolean("is_activity_notification_on");

        mSentRequest = friendInfoJSONObj.getBoolean("sent_request");
        mGotRequest = friendInfoJSONObj.getBoolean("got_request");

        Message message = friendInfoJSONObj.getMessage("message");

        setFriendButton();

        if (mIsFriend) {
          EventBus.getInstance().post(new FriendAddedEvent(mUser, message));
        } else if (mSentRequest) {
          EventBus.getInstance().post(new FriendRequestSentEvent(mUser, message));
        }

        ((listener) getActivity()).onUserProfileFragmentFriendInfoUpdated(mIsFriend,
            mIsFriendActivityOn);
      }

      @Override public HandlerType onFailure(int errorCode) {
        stopLoading();

        return HandlerType.SUPPRESS_ERROR;
      }
    });
  }

  private void handleUnFriendApi() {
    startLoading();

    Client.user_unfriend(mUser.id(), getActivity(), new ClientHandler(getActivity()) {
      @Override public void onSuccess(AnJSONObject response) {
        stopLoading();

        AnJSONObject friendInfoJSONObj = response.getJSONObject("data");
        // The notification flag is not in this response, so the host receives its previous value
        // of mIsFriendActivityOn.
        mIsFriend = friendInfoJSONObj.getBoolean("is_friend");

        mSentRequest = friendInfoJSONObj.getBoolean("sent_request");
        mGotRequest = friendInfoJSONObj.getBoolean("got_request");

        EventBus.getInstance().post(new UnfriendEvent(mUser));

        setFriendButton();
        ((listener) getActivity()).onUserProfileFragmentFriendInfoUpdated(mIsFriend,
            mIsFriendActivityOn);
      }

      @Override public HandlerType onFailure(int errorCode) {
        stopLoading();

        return HandlerType.SUPPRESS_ERROR;
      }
    });
  }

  private void handleShowActivityApi() {
    // The id is read before the request, so the posted event names the user the request was sent
    // for.
    final int friendId = mUser.id();
    startLoading();

    Client.user_unhideActivityWithFriendId(friendId, getActivity(),
        new ClientHandler(getActivity()) {
          @Override public void onSuccess(AnJSONObject response) {
            stopLoading();

            EventBus.getInstance().post(new FriendNotificationChangedEvent(friendId, true));
          }

          @Override public HandlerType onFailure(int errorCode) {
            stopLoading();

            // Unlike most requests here, show and hide let the handler display its error.
            return HandlerType.SHOW_ERROR;
          }
        });
  }

  private void handleHideActivityApi() {
    final int friendId = mUser.id();
    startLoading();

    Client.user_hideActivityWithFriendId(friendId, getActivity(),
        new ClientHandler(getActivity()) {
          @Override public void onSuccess(AnJSONObject response) {
            stopLoading();

            EventBus.getInstance().post(new FriendNotificationChangedEvent(friendId, false));
          }

          @Override public HandlerType onFailure(int errorCode) {
            stopLoading();

            return HandlerType.SHOW_ERROR;
          }
        });
  }

  //
  // Views
  //

  private void showProfileView() {
    // Static views are filled first, then shares, gems and items are requested at once, with no
    // order between their replies.
    RelativeLayout profileContainer =
        (RelativeLayout) getView().findViewById(R.id.container_profile);
    profileContainer.setVisibility(View.VISIBLE);
    getActivity().setTitle(mUser.username());

    setUserView();
    setFriendsView();
    setEditProfileView();
    setInfoView();

    handleGetProfileSharesApi();
    handleGetGemInfoApi();
    handleGetItemsApi();

    // Friend and block state are fetched only for other users; on one's own profile the host is
    // told at once that nothing is blocked.
    if (!isMe) {
      handleGetFriendInfoApi();
      handleGetBlockedStatusApi();
    } else {
      ((listener) getActivity()).onUserProfileFragmentUserStatusLoaded(mUser, false);
    }
  }

  /**
   * Shown when the lookup returned no user; the typed username becomes the title.
   */
  private void showUsernameNotExistView() {
    TextView usernameNotExistTextView =
        (TextView) getView().findViewById(R.id.text_username_not_exist);
    usernameNotExistTextView.setVisibility(View.VISIBLE);
    getActivity().setTitle(mUsername);
  }

  private void showGemsInfo() {
    new GemsInfoAlert(getActivity());
  }

  private void setUserView() {
    // Username.
    TextView username = (TextView) getView().findViewById(R.id.text_username);
    // The username is shown with an "@" prefix.
    username.setText("@" + mUser.username());

    // The verified icon is only ever made visible here; an update to an unverified user leaves it
    // as it was.
    if (mUser.isVerified()) {
      ImageView verifiedImage = (ImageView) getView().findViewById(R.id.icon_verified);
      verifiedImage.setVisibility(View.VISIBLE);
    }

    // User image.
    Picasso.with(getActivity())
        .load(mUser.image().link())
        .resize(mImageUser.getLayoutParams().width, mImageUser.getLayoutParams().height)
        .into(mImageUser);
    ((AnActivity) getActivity()).pushImageView(mImageUser);
  }

  /**
   * Uses the friend count stored in the user object, not a separate request.
   */
  private void setFriendsView() {
    TextView friendCountTextView = (TextView) getView().findViewById(R.id.friends_count);
    TextView friendLabelTextView = (TextView) getView().findViewById(R.id.friends_count_label);

    int friendCount = mUser.friendCount();
    // The singular label is used only when the count is exactly 1, so 0 and 2 both take the
    // plural.
    int labelId = mUser.friendCount() == 1 ? R.string.text_single_friend : R.string.text_multi_friends;

    friendCountTextView.setText(Integer.toString(friendCount));
    friendLabelTextView.setText(labelId);

    // Friends.
    mButtonFriendCount.setVisibility(isMe ? View.VISIBLE : View.INVISIBLE);
  }

  private void setEditProfileView() {
    // Button edit profile.
    mButtonEdit.setVisibility(isMe ? View.VISIBLE : View.INVISIBLE);
  }

  /**
   * Bio, name and birth date hide their views with GONE when empty, so no blank gap is left;
   * gender and location are always set.
   */
  private void setInfoView() {
    // Bio.
    TextView bio = (TextView) getView().findViewById(R.id.text_bio);
    bio.setText(mUser.bio());
    bio.setVisibility(mUser.hasBio() ? View.VISIBLE : View.GONE);
    // Mentions and hashtags in the bio become links in link_color.
    addLinks(bio);

    // Name.
    TextView nameContainer = (TextView) getView().findViewById(R.id.title_name);
    TextView name = (TextView) getView().findViewById(R.id.text_name);
    name.setText(mUser.name());
    name.setVisibility(mUser.hasName() ? View.VISIBLE : View.GONE);
    nameContainer.setVisibility(mUser.hasName() ? View.VISIBLE : View.GONE);

    // Gender.
    TextView gender = (TextView) getView().findViewById(R.id.text_gender);
    gender.setText(User.genderResId(mUser.gender()));

    // Location.
    TextView location = (TextView) getView().findViewById(R.id.text_location);
    location.setText(mUser.location());

    // Birth date.
    TextView birthDateContainer = (TextView) getView().findViewById(R.id.title_birth_date);
    TextView birthDate = (TextView) getView().findViewById(R.id.text_birth_date);
    // formatBirthDate turns the stored date into display text.
    birthDate.setText(User.formatBirthDate(mUser.birthDate()));
    birthDate.setVisibility(mUser.hasBirthDate() ? View.VISIBLE : View.GONE);
    birthDateContainer.setVisibility(mUser.hasBirthDate() ? View.VISIBLE : View.GONE);
  }

  private void setLikeCountButton() {
    // With zero likes the count text is GONE and the icon is centred on its own.
    ImageView likeIcon = (ImageView) getView().findViewById(R.id.icon_like);
    if (mLikeCount == 0) {
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) likeIcon.getLayoutParams();
      params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
      likeIcon.setLayoutParams(params);
    }

    LinearLayout likeCountContainer =
        (LinearLayout) getView().findViewById(R.id.like_count_text_container);
    likeCountContainer.setVisibility(mLikeCount == 0 ? View.GONE : View.VISIBLE);

    TextView likeCountTextView = (TextView) getView().findViewById(R.id.like_count);
    TextView likeCountLabelTextView = (TextView) getView().findViewById(R.id.like_count_label);

    // With 1 like the singular label is used; 0 is never shown because the container is gone.
    int labelId = mLikeCount == 1 ? R.string.text_single_like : R.string.text_multi_likes;

    likeCountTextView.setText(Integer.toString(mLikeCount));
    likeCountLabelTextView.setText(labelId);

    // Once liked, the button that sends a like is hidden, so one like can be sent per screen.
    likeIcon.setImageResource(mHasLiked ? LIKE_ICON_SELECTED : LIKE_ICON);
    mButtonLikeCount.setVisibility(mHasLiked ? View.INVISIBLE : View.VISIBLE);
  }

  // Styles the friend button according to the current friendship state.
  private void setFriendButton() {
    // Priority order: friends, then request sent, then request received, then none. Only the
    // "request sent" state disables the button.
    Button friendButton = (Button) getView().findViewById(R.id.button_friend);
    friendButton.setVisibility(View.VISIBLE);

    if (mIsFriend) {
      friendButton.setText(R.string.button_are_friends);
      friendButton.setBackgroundResource(R.drawable.sl_button_gray_outline);
      friendButton.setTextColor(getResources().getColor(R.color.secondary_text_color));
      friendButton.setEnabled(true);
    } else if (mSentRequest) {
      friendButton.setText(R.string.button_friend_request_sent);
      friendButton.setBackgroundResource(R.drawable.sl_button_gray_outline);
      friendButton.setTextColor(getResources().getColor(R.color.secondary_text_color));
      friendButton.setEnabled(false);
    } else if (mGotRequest) {
      friendButton.setText(R.string.button_accept_friend);
      friendButton.setBackgroundResource(R.drawable.sl_button_blue_outline);
      friendButton.setTextColor(getResources().getColor(R.color.blue_color));
      friendButton.setEnabled(true);
    } else {
      friendButton.setText(R.string.button_add_friend);
      friendButton.setBackgroundResource(R.drawable.sl_button_green_outline);
      friendButton.setTextColor(getResources().getColor(R.color.green_color));
      friendButton.setEnabled(true);
    }
  }

  private void setGemView() {
    // Zero gems leaves the container as the layout defined it.
    if (mGemCount == 0) return;

    mGemsContainer.setVisibility(View.VISIBLE);

    TextView gemsCountTextView = (TextView) getView().findViewById(R.id.gems_count);
    gemsCountTextView.setText(Integer.toString(mGemCount));
  }

  /**
   * Clears and rebuilds every category on each call, including after a single item is added or
   * removed.
   */
  private void setItems() {
    final LinearLayout itemsContainer = (LinearLayout) getView().findViewById(R.id.items);
    itemsContainer.removeAllViews();

    AnJSONObject itemsJSONObj;
    for (int i = 0; i < mItems.mData.length(); i++) {
      itemsJSONObj = mItems.getJSONObject(i);

      setItemsCategory(itemsContainer, itemsJSONObj);
    }
  }

  /**
   * Adds one category block: a title row with an icon, then rows of one, two or three images.
   * Categories without items add nothing.
   */
  private void setItemsCategory(LinearLayout itemsContainer, AnJSONObject itemsJSONObj) {
    LayoutInflater inflater = LayoutInflater.from(getActivity());

    int category = itemsJSONObj.getInt("category_id");
    String categoryName = itemsJSONObj.getString("category_name");
    final ArrayList<Item> items = itemsJSONObj.getItems("items");

    if (items.size() == 0) {
      return;
    }

    // Show about divider.
    View aboutDivider = getView().findViewById(R.id.about_divider);
    aboutDivider.setVisibility(View.VISIBLE);

    final DisplayMetrics displaymetrics = new DisplayMetrics();
    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

    int screenWidth = displaymetrics.widthPixels;
    int numItems = items.size();

    // At most 30 items are drawn per category, but a click passes the full list with the tapped
    // position.
    final int MAX_ITEMS_TO_SHOW = 30;
    int itemsToShowCount = Math.min(MAX_ITEMS_TO_SHOW, numItems);
    // The remainder chooses the pattern. With remainder 0, 6 items give one full, two halves and
    // three thirds. With remainder 1, 7 items give one full and six thirds. With remainder 2, 5
    // items give two halves and three thirds.
    int countSuffix = itemsToShowCount % 3; // Number of items after all nicely sized rows.

    int itemMargin = getResources().getDimensionPixelSize(R.dimen.user_profile_item_margin);
    int itemContainerPadding = getResources().getDimensionPixelSize(R.dimen.user_profile_item_padding) * 2;

    // Example for a 1080 px screen, 16 px margin and 8 px padding (16 after doubling). Row width
    // is 1048, the full tile is 1048 by 516, the half tile 516 by 516, and the third tile (1048 −
    // 32) / 3 = 338. These are integer divisions, so the results are truncated before Math.round.
    int totalRowWidth = screenWidth - (itemMargin * 2);

    int fullRowWidth = totalRowWidth;
    int fullRowHeight = Math.round((totalRowWidth - itemContainerPadding) / 2);
    int doubleRowWidth = Math.round((totalRowWidth - itemContainerPadding) / 2);
    int doubleRowHeight = doubleRowWidth;
    int singleRowWidth = Math.round((totalRowWidth - itemContainerPadding * 2) / 3);
    int singleRowHeight = singleRowWidth;

    // Add title.
    View titleView = inflater.inflate(R.layout.fragment_user_profile_title_item, null);
    itemsContainer.addView(titleView);

    TextView title = (TextView) titleView.findViewById(R.id.title);
    title.setText(categoryName);

    ImageView icon = (ImageView) titleView.findViewById(R.id.icon);
    // Looks up the drawable named by getIconForCategory, for example "icon_books" for category 5.
    int resId = getResources().getIdentifier("drawable/" + getIconForCategory(category), null, getActivity().getPackageName());
    icon.setImageResource(resId);

    // Build items view.
    View imagesView = null;
    int imageViewWidth;
    int imageViewHeight;
    // Position of the next image inside the current row view; 0 means a new row view must be
    // inflated.
    int index = 0;

    for (int i = 0; i < itemsToShowCount; i++) {
      final int position = i;
      final Item item = items.get(i);
      imageViewWidth = 0;
      imageViewHeight = 0;

      // Pick the size of this item from the layout pattern.
      switch (countSuffix) {
        case 0: // Nothing extra.
          if (i == 0) {
            imageViewWidth = fullRowWidth;
            imageViewHeight = fullRowHeight;
          } else if (i == 1 || i == 2) {
            imageViewWidth = doubleRowWidth;
            imageViewHeight = doubleRowHeight;
          } else {
            imageViewWidth = singleRowWidth;
            imageViewHeight = singleRowHeight;
          }
          break;
        case 1: // One extra item.
          if (i == 0) {
            imageViewWidth = fullRowWidth;
            imageViewHeight = fullRowHeight;
          } else {
            imageViewWidth = singleRowWidth;
            imageViewHeight = singleRowHeight;
          }
          break;
        case 2: // Two extra items.
          if (i < 2) {
            imageViewWidth = doubleRowWidth;
            imageViewHeight = doubleRowHeight;
          } else {
            imageViewWidth = singleRowWidth;
            imageViewHeight = singleRowHeight;
          }
          break;
      }

      // New row.
      if (index == 0) {
        // The row layout is chosen by the width of the row's first item, matched against the three
        // tile widths.
        if (imageViewWidth == singleRowWidth) {
          imagesView = inflater.inflate(R.layout.fragment_user_profile_triple_item, null);
        } else if (imageViewWidth == doubleRowWidth) {
          imagesView = inflater.inflate(R.layout.fragment_user_profile_double_item, null);
        } else {
          imagesView = inflater.inflate(R.layout.fragment_user_profile_single_item, null);
        }

        itemsContainer.addView(imagesView);
      }

      // Row layouts hold image views with ids image_0, image_1 and so on, found by name from
      // index.
      final ImageView imageView = (ImageView) imagesView.findViewById(getResources().getIdentifier("image_" + Integer.toString(index), "id", getActivity().getPackageName()));

      // Resize.
      imageView.getLayoutParams().width = imageViewWidth;
      imageView.getLayoutParams().height = imageViewHeight;
      imageView.requestLayout();

      // position is a final copy of i, so each click handler keeps its own index.
      imageView.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          ((listener) getActivity()).onUserProfileFragmentItemImageClick(items, position);
        }
      });

      // Load new image.
      Picasso.with(getActivity())
          .load(item.image().link())
          .resize(imageViewWidth, imageViewHeight)
          .centerInside()
          .into(imageView);
      ((AnActivity) getActivity()).pushImageView(imageView);

      // Start a new row when no further item of this width fits.
      if (screenWidth - (index + 1) * imageViewWidth < singleRowWidth) {
        // With a 1080 px screen, thirds of 338 fit after index 0 (742 left) and index 1 (404
        // left), but not after index 2 (66 left), so the row closes at three. Halves of 516 close
        // after two, and a full tile closes at once.
        index = 0;
      } else {
        index++;
      }
    }
  }

  //
  // Listeners
  //

  @Override protected void setListeners(AnFragment listener) {
    // Every view here routes clicks to onClick, which tells them apart by view id.
    UserProfileFragment castListener = (UserProfileFragment) listener;

    mImageUser.setOnClickListener(castListener);
    mButtonEdit.setOnClickListener(castListener);
    mButtonFriend.setOnClickListener(castListener);
    mButtonLikeCount.setOnClickListener(castListener);
    mButtonFriendCount.setOnClickListener(castListener);
    mGemsContainer.setOnClickListener(castListener);
  }

  //
  // Helper Methods
  //

  private void addLoadingSpinner() {
    // The spinner is used only by the username lookup; the other requests use startLoading and
    // stopLoading.
    LoadingLib.showSpinner(this);
  }

  private void removeLoadingSpinner() {
    LoadingLib.hideSpinner(this);
  }

  /**
   * The new item goes first in the first category whose "category" value matches. With no match,
   * the list is unchanged but the grid is still rebuilt.
   */
  private void addItem(String category, Item item) {
    AnJSONObject jsonObj;
    ArrayList<Item> items;
    for (int i = 0; i < mItems.mData.length(); i++) {
      jsonObj = mItems.getJSONObject(i);
      if (!category.equals(jsonObj.getString("category"))) continue;

      items = jsonObj.getItems("items");
      items.add(0, item);

      jsonObj.put("items", items);
      mItems.put(i, jsonObj);

      break;
    }

    setItems();
  }

  /**
   * Removes the first item with this id from each matching category and then rebuilds the grid.
   */
  private void removeItem(String category, int id) {
    AnJSONObject jsonObj;
    ArrayList<Item> items;
    Item item;

    for (int i = 0; i < mItems.mData.length(); i++) {
      jsonObj = mItems.getJSONObject(i);
      if (!category.equals(jsonObj.getString("category"))) continue;

      items = jsonObj.getItems("items");
      for (int j = 0; j < items.size(); j++) {
        item = items.get(j);
        if (item.id() == id) {
          items.remove(j);

          jsonObj.put("items", items);
          mItems.put(i, jsonObj);

          break;
        }
      }
    }

    setItems();
  }

  private void addLinks(TextView textView) {
    LinkifyLib.addMentions(textView, getActivity());
    LinkifyLib.addHashtags(textView, getActivity());

    textView.setLinkTextColor(getResources().getColor(R.color.link_color));
  }

  //
  // Static Methods
  //

  private static String getIconForCategory(int category) {
    // Category ids start at 1, so category 2 gives "icon_music". An id outside 1 to 6 throws
    // ArrayIndexOutOfBoundsException.
    String[] categories = { "photos", "music", "movies", "tv", "books", "airplane" };

    return "icon_" + categories[category - 1];
  }
}
