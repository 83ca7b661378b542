/*
 * Tracks short-lived live photo and video messages exchanged with each friend, and derives a
 * per-friend Mode from them. All state is static: three index-aligned lists per friend id
 * (messages, read flags, media-loaded flags), a FIFO queue of outgoing sends, and missed-message
 * bookkeeping for both directions. init registers on the EventBus and starts once logged in; start
 * fetches the server snapshot and begins a one-second expiry loop. Notifications, sends and views
 * change the lists and then call updateMode, which posts LiveDidChangeModeEvent only when a
 * friend's mode actually changes. Sends run one at a time: upload the media, create the live
 * message, then take the next request.
 */
package com.dalsaria.melt.services;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import com.dalsaria.melt.R;
import com.dalsaria.melt.alerts.SimpleAlert;
import com.dalsaria.melt.clients.Client;
import com.dalsaria.melt.clients.ClientHandler;
import com.dalsaria.melt.events.EventBus;
import com.dalsaria.melt.events.LiveDidChangeModeEvent;
import com.dalsaria.melt.events.LiveDidLoadEvent;
import com.dalsaria.melt.events.LiveDidLoadFailureEvent;
import com.dalsaria.melt.events.LiveDidMissReceivedMessageEvent;
import com.dalsaria.melt.events.LiveDidMissSentMessageEvent;
import com.dalsaria.melt.events.LiveDidPostEvent;
import com.dalsaria.melt.events.LiveDidUpdateMissedCountEvent;
import com.dalsaria.melt.events.LiveMessageNotificationEvent;
import com.dalsaria.melt.events.LiveMessageViewedNotificationEvent;
import com.dalsaria.melt.events.LoginEvent;
import com.dalsaria.melt.events.LogoutEvent;
import com.dalsaria.melt.events.MessageThreadRemovedEvent;
import com.dalsaria.melt.events.SignupEvent;
import com.dalsaria.melt.libs.DateLib;
import com.dalsaria.melt.libs.ImageLib;
import com.dalsaria.melt.libs.VideoLib;
import com.dalsaria.melt.models.Message;
import com.dalsaria.melt.models.User;
import com.dalsaria.melt.objects.AnJSONObject;
import com.crashlytics.android.Crashlytics;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

public class LiveService {

	/**
	 * JPEG quality passed to ImageLib.bitmapToBytes when an image bitmap is encoded for upload.
	 */
	private static final int JPEG_QUALITY = 50;
	private static final int EXPIRE_CUSHION = 10; // allow receipt to stick around 10  seconds after expire hits 0
	/**
	 * Set false by start or reload, and set true again when the live-info request returns, whether
	 * it succeeds or fails.
	 */
	public static boolean isLoaded = false;
	/**
	 * Per-friend display state computed by updateMode; a friend with no entry reads as OFF.
	 */
	public static enum Mode {
		SENDING, SENT, VIEWED, NEW, NEW_RECEIVING, OFF
	}
	
	private static LiveService sInstance;
	private static Context sContext;
	/**
	 * Set by start and cleared by stop; checkExpiry keeps rescheduling itself only while this is
	 * true.
	 */
	private static boolean sIsStarted;
	/**
	 * True while the head of sRequests is being sent, so process never starts a second send at the
	 * same time.
	 */
	private static boolean sIsProcessing;
	/**
	 * Maps friend id to current mode; getMode turns a missing entry into OFF.
	 */
	private static HashMap<Integer, Mode> sModesByFi = new HashMap<Integer, Mode>();
	/**
	 * Messages per friend id, keyed by whichever party is not the current user. Index i here
	 * matches index i in sIsReadsByFi and sIsLoadedByFi, so every insert and remove must touch all
	 * three lists.
	 */
	private static HashMap<Integer, ArrayList<Message>> sMessagesByFi = new HashMap<Integer, ArrayList<Message>>();
	private static HashMap<Integer, ArrayList<Boolean>> sIsReadsByFi = new HashMap<Integer, ArrayList<Boolean>>();
	private static HashMap<Integer, ArrayList<Boolean>> sIsLoadedByFi = new HashMap<Integer, ArrayList<Boolean>>();
	/**
	 * Pending sends in FIFO order; while sIsProcessing is true, the first entry is the one in
	 * flight.
	 */
	private static ArrayList<LiveServiceRequest> sRequests = new ArrayList<LiveServiceRequest>();
	/**
	 * Friend ids with at least one received message that expired unread; the live-info snapshot
	 * replaces the whole set.
	 */
	private static HashSet<Integer> sMissedFisForRecipient = new HashSet<Integer>();
	/**
	 * Missed message ids per friend, with the newest missed date kept in the matching dates map;
	 * the Sender pair tracks messages this user sent that expired unread.
	 */
	private static HashMap<Integer, ArrayList<Integer>> sMissedMisByFiForRecipient = new HashMap<Integer, ArrayList<Integer>>();
	private static HashMap<Integer, Integer> sMissedDatesByFiForRecipient = new HashMap<Integer, Integer>();
	private static HashMap<Integer, ArrayList<Integer>> sMissedMisByFiForSender = new HashMap<Integer, ArrayList<Integer>>();
	private static HashMap<Integer, Integer> sMissedDatesByFiForSender = new HashMap<Integer, Integer>();
	
	// *******************************************************************************************************************************************
	// basics
	// *******************************************************************************************************************************************
	
	public static void init(Context context) {
		// Only the first call creates the instance and keeps the context later used for media
		// preloading; later calls change nothing.
		if (sInstance == null) {
			sInstance = new LiveService();
			sContext = context;
			EventBus.getInstance().register(sInstance);
			
			// Otherwise the signup or login handlers start the service.
			if (AuthService.isLoggedIn()) {
				start();
			}
		}
	}
	
	// *******************************************************************************************************************************************
	// events
	// *******************************************************************************************************************************************
	
	@Subscribe
	public static void onSignup(SignupEvent event) {
		start();
	}
	
	@Subscribe
	public static void onLogin(LoginEvent event) {
		start();
	}
	
	@Subscribe
	public static void onLogout(LogoutEvent event) {
		stop();
	}
	
	@Subscribe
	public static void onLiveMessageNotification(LiveMessageNotificationEvent event) {
		Message message = event.message;
		// An incoming live message is keyed by its sender.
		int fid = message.userId();
		
		// A message that expired before it arrived goes straight into the missed counts instead of
		// the live lists.
		if (message.isExpired()) {
			addMissedMessage(message);
		} else {
			addMessage(fid, message, false);
			updateMode(fid);
		}
	}
	
	@Subscribe
	public static void onLiveMessageViewedNotification(LiveMessageViewedNotificationEvent event) {
		Message message = event.message;
		
		// Marks the message read under its userId, then recomputes that friend's mode.
		setIsRead(message.userId(), message.messageId());
		updateMode(message.userId());
	}
	
	@Subscribe
	public static void onMessageThreadRemoved(MessageThreadRemovedEvent event) {
		int fid = event.userId;
		
		// Clears the missed state locally first, so counts update at once, then tells the server.
		removeMissedFriendId(fid);
		handleLiveClearMissedMessagesApi(fid);
	}
	
	// *******************************************************************************************************************************************
	// api
	// *******************************************************************************************************************************************
	
	public static void reload() {
		// Marks the data stale; the live-info callback sets it back to true.
		isLoaded = false;
		
		handleGetLiveInfoApi();
	}
	
	// *******************************************************************************************************************************************
	// access
	// *******************************************************************************************************************************************
	
	public static boolean isLiveModeOn(int fid) {
		return getMode(fid) != Mode.OFF;
	}
	
	public static boolean hasMessages(int fid) {
		// True only if the friend has sent a message that is still unread.
		return getNextMessage(fid) != null;
	}
	
	public static boolean hasMissedForRecipient(int fid) {
		return sMissedFisForRecipient.contains(fid);
	}
	
	/**
	 * True if any friend's mode is anything but OFF, SENDING included.
	 */
	public static boolean hasActiveLive() {
		for (Mode mode : sModesByFi.values()) {
			if (mode != Mode.OFF) {
				return true;
			}
		}
		
		return false;
	}
	
	public static Mode getMode(int fid) {
		Mode mode = sModesByFi.get(fid);
		
		if (mode == null) {
			mode = Mode.OFF;
		}
		
		return mode;
	}
	
	/**
	 * Returns the first unread message received from this friend (its friendId is the current
	 * user), scanning in insertion order and skipping messages this user sent. Returns null when
	 * there is none or the friend has no list.
	 */
	public static Message getNextMessage(int fid) {
		ArrayList<Message> messages = sMessagesByFi.get(fid);
		ArrayList<Boolean> isReads = sIsReadsByFi.get(fid);
		
		if (messages != null) {
			for (Message message : messages) {
				// Position of the message, used to read its flag from the parallel isReads list.
				int i = messages.indexOf(message);
				boolean isRead = isReads.get(i);
				
				if (message.friendId() == AuthService.user.id()) {
					if (!isRead) {
						return message;
					}
				}
			}
		}
		
		return null;
	}
	
	public static HashSet<Integer> getUnreadFriendIds() {
		// Starts from a copy of the friends with missed received messages and adds each friend
		// with an unread received live message, so changing the result leaves the service's state
		// alone.
		HashSet<Integer> ids = new HashSet<Integer>(sMissedFisForRecipient);
		
		for (int fid : sModesByFi.keySet()) {
			if (hasMessages(fid)) {
				ids.add(fid);
			}
		}
		
		return ids;
	}
	
	/**
	 * Queues the send, shows SENDING for the friend at once through updateMode, then starts
	 * processing if no other send is in flight.
	 */
	public static void sendImage(Bitmap bitmap, String caption, User friend) {
		LiveServiceRequest request = new LiveServiceRequest();
		request.mode = "image";
		request.caption = caption;
		request.imageBitmap = bitmap;
		request.friend = friend;
		sRequests.add(request);
		updateMode(friend.id());
		
		process();		
	}
	
	/**
	 * Same queueing as sendImage; the bitmap is uploaded first and the video file second, see
	 * handleUploadApi.
	 */
	public static void sendVideo(File file, Bitmap bitmap, String caption, User friend) {
		LiveServiceRequest request = new LiveServiceRequest();
		request.mode = "video";
		request.caption = caption;
		request.imageBitmap = bitmap;
		request.videoFile = file;
		request.friend = friend;
		sRequests.add(request);
		updateMode(friend.id());
		
		process();
	}
	
	/**
	 * Updates the local read flag and mode before the server call; the server's answer is ignored.
	 */
	public static void viewed(int fid, int mid) {
		setIsRead(fid, mid);
		updateMode(fid);
		handleLiveMessageViewedApi(fid, mid);
	}
	
	public static void clearMissed(int fid) {
		removeMissedFriendId(fid);
		handleLiveClearMissedMessagesApi(fid);
	}
	
	// *******************************************************************************************************************************************
	// accessors
	// *******************************************************************************************************************************************
	
	public static int getMissedCountForRecipient(int fid) {
		ArrayList<Integer> ids = sMissedMisByFiForRecipient.get(fid);
		if (ids == null) {
			return 0;
		} else {
			return ids.size();
		}
	}
	
	public static int getMissedCountForSender(int fid) {
		ArrayList<Integer> ids = sMissedMisByFiForSender.get(fid);
		if (ids == null) {
			return 0;
		} else {
			return ids.size();
		} 
	}
	
	/**
	 * Newest date among the friend's missed received messages, or zero when none are recorded.
	 */
	public static int getMissedDateForRecipient(int fid) {
		Integer date = sMissedDatesByFiForRecipient.get(fid);
		if (date == null) {
			return 0;
		} else {
			return date;
		} 
	}
	
	public static int getMissedDateForSender(int fid) {
		Integer date = sMissedDatesByFiForSender.get(fid);
		if (date == null) {
			return 0;
		} else {
			return date;
		} 
	}
	
	/**
	 * Replaces both the id list and the date for the friend; the list is stored as given, and
	 * addMissedMessage may later append to it.
	 */
	public static void setMissedMisDateForRecipient(int fid, ArrayList<Integer> ids, int date) {
		sMissedMisByFiForRecipient.put(fid, ids);
		sMissedDatesByFiForRecipient.put(fid, date);
	}
	
	public static void setMissedMisDateForSender(int fid, ArrayList<Integer> ids, int date) {
		sMissedMisByFiForSender.put(fid, ids);
		sMissedDatesByFiForSender.put(fid, date);
	}
	
	// *******************************************************************************************************************************************
	// process
	// *******************************************************************************************************************************************
	
	private static void start() {
		// Resets the flags, requests a fresh snapshot and starts the expiry loop, which begins on
		// the current lists without waiting for the snapshot.
		isLoaded = false;
		sIsStarted = true;
		sIsProcessing = false;
		
		handleGetLiveInfoApi();
		checkExpiry();
	}
	
	private static void stop() {
		// Drops queued sends. An expiry tick that is already posted runs once more and then stops
		// rescheduling; messages and modes stay as they are until the next start reloads them.
		sIsStarted = false;
		sIsProcessing = false;
		sRequests.clear();
	}

	private static void process() {
		// Only the head request is started; processDone removes it and calls back here, so
		// requests go out strictly one after another.
		if (!sIsProcessing) {
			if (!sRequests.isEmpty()) {
				LiveServiceRequest request = sRequests.get(0);
				sIsProcessing = true;
				
				handleUploadApi(request);
			}
		}
	}
	
	private static void processDone(LiveServiceRequest request) {
		// Removes this request object and clears the busy flag before starting the next queued
		// send.
		sRequests.remove(request);
		sIsProcessing = false;
		
		process();
	}
	
	// *******************************************************************************************************************************************
	// api
	// *******************************************************************************************************************************************
	
	private static void handleGetLiveInfoApi() {
		Client.user_getLiveInfo(null, new ClientHandler() {
			@Override
			public void onSuccess(AnJSONObject object) {
				// Replaces all per-friend lists and modes with the server snapshot; pending sends
				// in sRequests are kept.
				isLoaded = true;
				sModesByFi.clear();
				sMessagesByFi.clear();
				sIsReadsByFi.clear();
				sIsLoadedByFi.clear();
				
				AnJSONObject data = object.getJSONObject("data");
				ArrayList<Message> messages = data.getMessages("messages");
				// is_reads lines up with messages by index, so each message's read flag comes from
				// the same position.
				ArrayList<Boolean> isReads = data.getBooleans("is_reads");
				
				for (Message message : messages) {
					int i = messages.indexOf(message);
					boolean isRead = isReads.get(i);
					// Keys by the other party: a message this user sent is filed under its
					// friendId, a received one under its userId.
					int fid = message.userId() == AuthService.user.id() ? message.friendId() : message.userId();
					
					addMessage(fid, message, isRead);
				}
			
				sMissedFisForRecipient = new HashSet<Integer>(data.getInts("missed_fis_for_recipient"));
				EventBus.getInstance().post(new LiveDidUpdateMissedCountEvent());
				
				// Only friends that have messages get their mode recomputed; modes were cleared
				// above, so every other friend now reads as OFF.
				for (int fid : sMessagesByFi.keySet()) {
					updateMode(fid);
				}
				
				EventBus.getInstance().post(new LiveDidLoadEvent());
			}
			
			@Override
			public HandlerType onFailure(int statusCode) {
				// Loading counts as finished on failure too; the error is suppressed and
				// LiveDidLoadFailureEvent is posted instead.
				isLoaded = true;
				EventBus.getInstance().post(new LiveDidLoadFailureEvent());
				return HandlerType.SUPPRESS_ERROR;
			}
		});
	}
	
	/**
	 * Runs in up to two passes per request. On the first pass imageFilename is null, so the bitmap
	 * is encoded and uploaded. A video request then comes back in with imageFilename set, uploads
	 * the video file bytes and stores videoFilename. Both paths end in handleLiveMessageApi.
	 */
	private static void handleUploadApi(final LiveServiceRequest request) {
		final User friend = request.friend;
		// Example: a "video" request enters with imageFilename null, so uploadingImage is true;
		// after the first success imageFilename is set, and the second call sees false.
		final boolean uploadingImage = request.imageFilename == null;
		
		byte[] bytes = null;
		
		try {
			if (uploadingImage) {
				bytes = ImageLib.bitmapToBytes(request.imageBitmap, JPEG_QUALITY);
			} else {
				bytes = VideoLib.videoToBytes(request.videoFile);
			}
		} catch (FileNotFoundException e) {
			Crashlytics.logException(e);
		} catch (IOException e) {
			Crashlytics.logException(e);
		}
		
		Client.user_uploadImage(bytes, null, new ClientHandler() {
			@Override
			public void onSuccess(AnJSONObject object) {
				if (uploadingImage) {
					request.imageFilename = object.getJSONObject("data").getString("filename");	
					
					if (request.mode.equals("video")) {
						handleUploadApi(request);
					} else {
						handleLiveMessageApi(request);
					}
				} else {
					request.videoFilename = object.getJSONObject("data").getString("filename");	
					
					handleLiveMessageApi(request);
				}
				
			}
			
			@Override
			public HandlerType onFailure(int statusCode) {
				// Takes the request off the queue before updateMode, so the friend's mode no
				// longer counts it as SENDING.
				processDone(request);
				updateMode(friend.id());
				showSendFailureAlert();
				
				return HandlerType.SUPPRESS_ERROR;
			}
		});
	}
	
	private static void handleLiveMessageApi(final LiveServiceRequest request) {
		final User friend = request.friend;
		String caption = request.caption;
		String imageFilename = request.imageFilename;
		String videoFilename = request.videoFilename;
		String mode = request.mode;

		Client.user_liveMessage(friend.id(), caption, imageFilename, videoFilename, mode, null, new ClientHandler() {
			@Override
			public void onSuccess(AnJSONObject object) {
				// The server returns the created message, which is added as unread under the
				// friend, so once the request is off the queue updateMode can report SENT.
				Message message = object.getJSONObject("data").getMessage("live_message");

				addMessage(friend.id(), message, false);
				processDone(request);
				updateMode(friend.id());
				EventBus.getInstance().post(new LiveDidPostEvent(friend, message));
			}
			
			@Override
			public HandlerType onFailure(int statusCode) {
				processDone(request);
				updateMode(friend.id());
				showSendFailureAlert();
				
				return HandlerType.SUPPRESS_ERROR;
			}
		});
	}
	
	private static void handleLiveMessageViewedApi(int fid, int mid) {
		Client.user_liveMessageViewed(fid, mid, null, new ClientHandler() {
			@Override
			public void onSuccess(AnJSONObject object) {}
			
			@Override
			public HandlerType onFailure(int statusCode) {
				return HandlerType.SUPPRESS_ERROR;
			}
		});
	}
	
	private static void handleLiveClearMissedMessagesApi(int fid) {
		// Sends the current timestamp with the friend id; success and failure are both ignored.
		Client.user_liveClearMissedMessage(fid, DateLib.timestamp(), null, new ClientHandler() {
			@Override
			public void onSuccess(AnJSONObject object) {}
			
			@Override
			public HandlerType onFailure(int statusCode) {
				return HandlerType.SUPPRESS_ERROR;
			}
		});
	}
	
	// *******************************************************************************************************************************************
	// process
	// *******************************************************************************************************************************************

	private static void checkExpiry() {
		// Runs about once per second while started, through a Handler bound to the calling
		// thread's looper.
		if (sIsStarted) {
			int now = DateLib.timestamp();
			
			for (int fid : sMessagesByFi.keySet()) {
				ArrayList<Message> messages = sMessagesByFi.get(fid);
				ArrayList<Boolean> isReads = sIsReadsByFi.get(fid);
				ArrayList<Boolean> isLoadeds = sIsLoadedByFi.get(fid);
				ArrayList<Integer> indexesToRemove = new ArrayList<Integer>();
				
				// Collects the indexes of expired messages; messages this user sent stay
				// EXPIRE_CUSHION seconds longer. Example: with expire 100 at now 105, a received
				// message is removed but a sent one stays until now passes 110.
				for (Message message : messages) {
					int expire = message.expire();
					
					if (message.userId() == AuthService.user.id()) {
						expire += EXPIRE_CUSHION;
					}
					
					if (expire < now) {
						int i = messages.indexOf(message);
						indexesToRemove.add(i);
					}
				}
				
				// Removing from the highest index down keeps the lower indexes valid: for [0, 2],
				// removing 2 first leaves index 0 unchanged.
				Collections.reverse(indexesToRemove);
				
				for (int i : indexesToRemove) {
					boolean isRead = isReads.get(i);
					Message message = messages.get(i);
					
					// Only unread messages count as missed, and their pending media download is
					// cancelled.
					if (!isRead) {
						addMissedMessage(message);
						cancelPreload(message);
					}
					
					// The same index is removed from all three lists to keep them aligned.
					messages.remove(i);
					isReads.remove(i);
					isLoadeds.remove(i);
				}
				
				sMessagesByFi.put(fid, messages);
				sIsReadsByFi.put(fid, isReads);
				sIsLoadedByFi.put(fid, isLoadeds);
				
				// Mode is recomputed only for friends that lost messages on this tick.
				if (indexesToRemove.size() > 0) {
					updateMode(fid);
				}
			}
			
			// Reschedules itself one second later; the chain ends on the first tick that finds
			// sIsStarted false.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					checkExpiry();
				}
			}, 1000);
		}
	}
	
	/**
	 * Derives a friend's mode in this order. Any queued send for the friend gives SENDING.
	 * Otherwise the messages are walked in order, each one overwriting the mode, except that an
	 * unread received message stops the walk with NEW when its media is loaded or NEW_RECEIVING
	 * when it is not. With no messages the mode stays OFF.
	 */
	private static void updateMode(int fid) {
		Mode mode = Mode.OFF;
		
		for (LiveServiceRequest request : sRequests) {
			if (request.friend.id() == fid) {
				mode = Mode.SENDING;
			}
		}
		
		ArrayList<Message> messages = sMessagesByFi.get(fid);
		ArrayList<Boolean> isReads = sIsReadsByFi.get(fid);
		ArrayList<Boolean> isLoadeds = sIsLoadedByFi.get(fid);
		
		// A friend with no list is treated as empty, which leaves the mode at OFF or SENDING.
		if (messages == null) {
			messages = new ArrayList<Message>();
			isReads = new ArrayList<Boolean>();
		}

		// Example: [sent and read, received unread and not loaded] gives VIEWED, then
		// NEW_RECEIVING and stops; [received and read, sent unread] ends on SENT.
		if (mode == Mode.OFF && !messages.isEmpty()) {
			for (Message message : messages) {
				int i = messages.indexOf(message);
				boolean isRead = isReads.get(i);
				boolean isLoaded = isLoadeds.get(i);
				
				if (message.userId() == AuthService.user.id()) {
					if (isRead) {
						mode = Mode.VIEWED;
					} else {
						mode = Mode.SENT;
					}
				} else {
					if (isRead) {
						mode = Mode.VIEWED;
					} else if (isLoaded) {
						mode = Mode.NEW;
					} else {
						mode = Mode.NEW_RECEIVING;
					}
				}
				
				if (mode == Mode.NEW || mode == Mode.NEW_RECEIVING) {
					break;
				}
			}
		}
		
		// Posts the event only on a real change, comparing against the stored mode with a missing
		// entry counted as OFF.
		if (getMode(fid) != mode) {
			sModesByFi.put(fid, mode);
			
			EventBus.getInstance().post(new LiveDidChangeModeEvent(fid));
		}
	}
	
	/**
	 * Matches on message id; addMessage uses this to drop duplicates.
	 */
	private static boolean hasMessage(int fid, int mid) {
		ArrayList<Message> messages = sMessagesByFi.get(fid);

		if (messages != null) {
			for (Message message : messages) {
				if (message.id() == mid) {
					return true;
				}
			}
		}

		return false;
	}
	
	/**
	 * Appends the message with its read flag and a false loaded flag, creating all three lists for
	 * a new friend. An id already present for that friend is ignored, so repeated notifications or
	 * snapshots add nothing. Received unread messages start a media preload, whose callback sets
	 * the loaded flag.
	 */
	private static void addMessage(int fid, Message message, boolean isRead) {
		if (!hasMessage(fid, message.id())) {
			ArrayList<Message> messages = sMessagesByFi.get(fid);
			ArrayList<Boolean> isReads = sIsReadsByFi.get(fid);
			ArrayList<Boolean> isLoadeds = sIsLoadedByFi.get(fid);
			
			if (messages == null) {
				messages = new ArrayList<Message>();
				isReads = new ArrayList<Boolean>();
				isLoadeds = new ArrayList<Boolean>();
			}
			
			messages.add(message);
			isReads.add(isRead);
			isLoadeds.add(false);
			sMessagesByFi.put(fid, messages);
			sIsReadsByFi.put(fid, isReads);
			sIsLoadedByFi.put(fid, isLoadeds);
			
			if (message.userId() != AuthService.user.id() && !isRead) {
				preload(message);
			}
		}
	}
	
	/**
	 * Records an expired unread message. A sent one goes under its friendId in the sender maps; a
	 * received one goes under its userId in the recipient maps and flags that friend. Each side
	 * keeps the newest date: a stored 50 and a message dated 80 give 80.
	 */
	private static void addMissedMessage(Message message) {
		int mid = message.id();
		
		if (message.userId() == AuthService.user.id()) {
			int fid = message.friendId();
			ArrayList<Integer> mids = sMissedMisByFiForSender.get(fid);
			Integer date = sMissedDatesByFiForSender.get(fid);
			
			if (mids == null) {
				mids = new ArrayList<Integer>();
				date = 0;
			}

			if (!mids.contains(mid)) {
				mids.add(mid);
				date = Math.max(message.date(), date);

				sMissedMisByFiForSender.put(fid, mids);
				sMissedDatesByFiForSender.put(fid, date);
				
				EventBus.getInstance().post(new LiveDidMissSentMessageEvent(message));
			}
		} else {
			int fid = message.userId();
			ArrayList<Integer> mids = sMissedMisByFiForRecipient.get(fid);
			Integer date = sMissedDatesByFiForRecipient.get(fid);
			
			if (mids == null) {
				mids = new ArrayList<Integer>();
				date = 0;
			}
			
			// The friend is flagged and the count event posted even when this id was already
			// recorded; only the per-message event needs the id to be new.
			sMissedFisForRecipient.add(fid);
			EventBus.getInstance().post(new LiveDidUpdateMissedCountEvent());
			
			if (!mids.contains(mid)) {
				mids.add(mid);
				date = Math.max(message.date(), date);

				sMissedMisByFiForRecipient.put(fid, mids);
				sMissedDatesByFiForRecipient.put(fid, date);
				
				EventBus.getInstance().post(new LiveDidMissReceivedMessageEvent(message));
			}
		}
	}
	
	/**
	 * Forgets all missed state for the friend in both directions, then announces the new count.
	 */
	private static void removeMissedFriendId(int fid) {
		sMissedMisByFiForSender.remove(fid);
		sMissedMisByFiForRecipient.remove(fid);
		sMissedDatesByFiForSender.remove(fid);
		sMissedDatesByFiForRecipient.remove(fid);
		sMissedFisForRecipient.remove(fid);
		
		EventBus.getInstance().post(new LiveDidUpdateMissedCountEvent());
	}
	
	/**
	 * Sets the read flag of the first message with this id for the friend; an unknown friend or id
	 * changes nothing.
	 */
	private static void setIsRead(int fid, int mid) {
		ArrayList<Message> messages = sMessagesByFi.get(fid);
		ArrayList<Boolean> isReads = sIsReadsByFi.get(fid);
		
		if (messages != null) {
			for (Message message : messages) {
				int i = messages.indexOf(message);

				if (message.id() == mid) {
					isReads.set(i, true);
					sIsReadsByFi.put(fid, isReads);
					break;
				}
			}
		}
	}
	
	/**
	 * Same lookup as setIsRead, but for the loaded flag. A preload callback that arrives after its
	 * message expired and was removed finds no match and changes nothing.
	 */
	private static void setIsLoaded(int fid, int mid) {
		ArrayList<Message> messages = sMessagesByFi.get(fid);
		ArrayList<Boolean> isLoadeds = sIsLoadedByFi.get(fid);
		
		if (messages != null) {
			for (Message message : messages) {
				int i = messages.indexOf(message);

				if (message.id() == mid) {
					isLoadeds.set(i, true);
					sIsLoadedByFi.put(fid, isLoadeds);
					break;
				}
			}
		}
	}
	
	// *******************************************************************************************************************************************
	// media loader service integration
	// *******************************************************************************************************************************************
	
	private static void preload(final Message message) {
		if (message.image().hasVideo()) {
			MediaLoaderService.loadVideo(sContext, message.image(), new MediaLoaderServiceProcess.CallbackHandler() {
				@Override
				public void onVideoSuccess(File file) {
					setIsLoaded(message.userId(), message.id());
					updateMode(message.userId());
				}
				
				@Override
				public void onFailure() {
					setIsLoaded(message.userId(), message.id());
					updateMode(message.userId());
				}
			});
			
			MediaLoaderService.loadImage(sContext, message.image(), new MediaLoaderServiceProcess.CallbackHandler());
		} else {
			MediaLoaderService.loadImage(sContext, message.image(), new MediaLoaderServiceProcess.CallbackHandler() {
				@Override
				public void onImageSuccess(Bitmap bitmap) {
					setIsLoaded(message.userId(), message.id());
					updateMode(message.userId());
				}
				
				@Override
				public void onFailure() {
					setIsLoaded(message.userId(), message.id());
					updateMode(message.userId());
				}
			});
		}
	}
	
	/**
	 * Cancels the same downloads that preload starts for the message.
	 */
	private static void cancelPreload(Message message){
		if (message.image().hasVideo()) {
			MediaLoaderService.cancelVideo(sContext, message.image());
			MediaLoaderService.cancelImage(message.image());
		} else {
			MediaLoaderService.cancelImage(message.image());
		}
	}
	
	// *******************************************************************************************************************************************
	// alerts
	// *******************************************************************************************************************************************
	
	private static void showSendFailureAlert() {
		// Shows the alert only when ActiveActivityService returns an activity; otherwise the
		// failure passes without notice.
		Activity activity = ActiveActivityService.getActive();
		
		if (activity != null) {
			new SimpleAlert(activity, R.string.alert_live_send_failure);
		}
	}
}
