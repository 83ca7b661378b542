/*
 * Builds and sends the app's REST requests to one configured server through a Retrofit interface.
 * init must run first: it creates the adapter and the Api proxy that every request helper calls
 * later. Each public method fills a map of string parameters and hands it to a private helper for
 * one endpoint family. That helper registers the ClientHandler under the caller's Context in a
 * shared static map, adds session_id when a user is logged in, and stores the Context on the
 * handler. It then gives the handler a Runnable that makes the asynchronous call with the
 * handler's callback. cancelRequests later uses the same map to cancel every handler a Context
 * started.
 */
package com.dalsaria.melt.clients;

import android.content.Context;

import com.dalsaria.melt.R;
import com.dalsaria.melt.services.AuthService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.QueryMap;
import retrofit.mime.TypedByteArray;

public class Client {
	/**
	 * Set by init and null until then.
	 */
	private static RestAdapter adapter;
	/**
	 * Retrofit proxy for Api, created in init. Each helper's Runnable reads this field only when
	 * it runs, so a request whose Runnable runs before init would throw a NullPointerException.
	 */
	private static Api api;

	/**
	 * Static and shared by all callers. It maps each Context that has issued a request to the
	 * handlers registered for it, and holds a reference to that Context until its entry is
	 * removed.
	 */
	private static Map<Context, List<ClientHandler>> sApis = new HashMap<Context, List<ClientHandler>>();

	/**
	 * Reads the base URL from the url_api_base string resource. Calling init again replaces both
	 * adapter and api, so any Runnable that runs afterwards uses the new endpoint.
	 */
	public static void init(Context context) {
        adapter = new RestAdapter.Builder()
                .setEndpoint(context.getString(R.string.url_api_base))
                .setClient(new retrofit.client.Client.Provider() {
					// Retrofit calls this provider whenever it needs an HTTP client, and each call
					// returns a fresh OkClient.
					@Override
					public retrofit.client.Client get() {
						return new OkClient();
					}
                })
                .build();

        api = adapter.create(Api.class);
	}

	interface Api {
		@GET("/auth/{path}")
		void auth_get(@Path(value = "path") String path, @QueryMap Map<String, String> params, Callback<Response> callback);

		@FormUrlEncoded
		@POST("/auth/{path}")
		void auth_post(@Path(value = "path") String path, @FieldMap Map<String, String> params, Callback<Response> callback);

		@GET("/post/{id}/{path}")
		void post_get(@Path(value = "id") int id, @Path(value = "path") String path, @QueryMap Map<String, String> params, Callback<Response> callback);

		@GET("/public/{path}")
		void public_get(@Path(value = "path") String path, @QueryMap Map<String, String> params, Callback<Response> callback);

		@GET("/tag/{path}")
		void tag_get(@Path(value = "path") String path, @QueryMap Map<String, String> params, Callback<Response> callback);

		/**
		 * Sends a POST, not an HTTP DELETE, with method=delete fixed in the query string and the
		 * fields in the form body. Every user_delete helper below goes through this declaration.
		 */
		@FormUrlEncoded
		@POST("/user/{id}/{path}?method=delete")
		void user_delete(@Path(value = "id") int id, @Path(value = "path") String path, @FieldMap Map<String, String> params, Callback<Response> callback);

		@GET("/user/{id}/{path}")
		void user_get(@Path(value = "id") int id, @Path(value = "path") String path, @QueryMap Map<String, String> params, Callback<Response> callback);

		/**
		 * The overloads without {path} address /user/{id} itself. The private helpers
		 * user_get(int, Map) and user_post(int, Map) reach them.
		 */
		@GET("/user/{id}")
		void user_get(@Path(value = "id") int id, @QueryMap Map<String, String> params, Callback<Response> callback);

		@FormUrlEncoded
		@POST("/user/{id}/{path}")
		void user_post(@Path(value = "id") int id, @Path(value = "path") String path, @FieldMap Map<String, String> params, Callback<Response> callback);

		@FormUrlEncoded
		@POST("/user/{id}")
		void user_post(@Path(value = "id") int id, @FieldMap Map<String, String> params, Callback<Response> callback);

		/**
		 * Multipart body with a single part named image. Unlike the other declarations it takes no
		 * parameter map and no user id.
		 */
		@Multipart
		@POST("/user/upload_image")
		void user_upload(@Part("image") TypedByteArray image, Callback<Response> callback);
	}

	/** Public APIs **/

	public static void public_getGlobalGems(Context context, ClientHandler h) {
		// user_id is the logged-in user's id, read from AuthService when this method runs; it is
		// not a parameter.
		final Map<String, String> params = new HashMap<String, String>();
		params.put("user_id", Integer.toString(AuthService.user.id()));
		public_get("gems_with_data", params, context, h);
	}

	public static void public_searchUserWithUsername(String username, Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("username", username);
		public_get("search_user", params, context, h);
	}

	public static void public_getPostReplyTutorial(Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("mode", "post_reply");
		public_get("tutorials", params, context, h);
	}

	/** Auth APIs **/

	public static void auth_checkPhone(String phone, Context context, ClientHandler h) {
		// Sent as a form field in a POST to /auth/check_phone. When nobody is logged in,
		// updateParams adds nothing, so phone is the only field.
		final Map<String, String> params = new HashMap<String, String>();
		params.put("phone", phone);
		auth_post("check_phone", params, context, h);
	}

	public static void auth_generatePasswordRecoveryToken(String phone, Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("phone", phone);
		auth_post("generate_password_recovery_token", params, context, h);
	}

	public static void auth_login(String username, String password, Context context, ClientHandler h) {
		// Username and password travel as form fields in the POST body, not in the URL.
		final Map<String, String> params = new HashMap<String, String>();
		params.put("username", username);
		params.put("password", password);
		auth_post("login", params, context, h);
	}

	public static void auth_method(Context context, ClientHandler h) {
		// The map starts empty, so the GET to /auth/method carries at most the session_id that
		// updateParams adds.
		final Map<String, String> params = new HashMap<String, String>();
		auth_get("method", params, context, h);
	}

	public static void auth_signup(String name, String phone, String username, String password, String gender, String location, String age, String imageFilename, Context context, ClientHandler h) {
		// Every argument becomes a form field. imageFilename keeps its camel-case key, while other
		// calls use snake_case keys such as image_filename.
		final Map<String, String> params = new HashMap<String, String>();
		params.put("name", name);
		params.put("phone", phone);
		params.put("username", username);
		params.put("password", password);
		params.put("gender", gender);
		params.put("location", location);
		params.put("age", age);
		params.put("imageFilename", imageFilename);
		auth_post("signup", params, context, h);
	}
	
	public static void auth_verifyPhone(String phone, Context context, ClientHandler h) {
		// This overload POSTs the phone to /auth/verify_phone. The two-argument overload below
		// sends a GET to the same path, with the code as phone_verification_token in the query
		// string.
		final Map<String, String> params = new HashMap<String, String>();
		params.put("phone", phone);
		auth_post("verify_phone", params, context, h);
	}

	public static void auth_verifyPhone(String phone, String verifyCode, Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("phone", phone);
		params.put("phone_verification_token", verifyCode);
		auth_get("verify_phone", params, context, h);
	}

	/** Tag APIs **/

	public static void tag_getUsers(String hashtag, String cursor, Context context, ClientHandler h) {
		// hash_get routes to the Api tag_get declaration, so this GETs /tag/users with tag and
		// cursor as query parameters.
		final Map<String, String> params = new HashMap<String, String>();
		params.put("tag", hashtag);
		params.put("cursor", cursor);
		hash_get("users", params, context, h);
	}

	/** Post APIS **/

	public static void post_getAncestors(int id, String cursor, Context context, ClientHandler h) {
		// The post id becomes a path segment: id 42 gives /post/42/ancestors with cursor in the
		// query.
		final Map<String, String> params = new HashMap<String, String>();
		params.put("cursor", cursor);
		post_get(id, "ancestors", params, context, h);
	}

	/** User APIs **/

	public static void user_getAdInfo(Context context, ClientHandler h) {
		// The String overload of user_get fills {id} with the logged-in user's id, so this GETs
		// /user/{that id}/ad_info.
		final Map<String, String> params = new HashMap<String, String>();
		user_get("ad_info", params, context, h);
	}

	public static void user_getUser(int id, Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		// An empty path selects the two-segment /user/{id}/{path} route with a blank last segment.
		// It does not reach the /user/{id} declaration that user_get(int, Map) uses.
		user_get(id, "", params, context, h);
	}

	public static void user_getMessageFeed(String cursor, Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("mode", "all");
		params.put("cursor", cursor);
		user_get("message_feed_with_unreplied", params, context, h);
	}
	
	public static void user_getFriendFeed(String cursor, Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("cursor", cursor);
		user_get("friends_with_paging", params, context, h);
	}
	
	public static void user_getFriendFeedWithoutSorting(String cursor, Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("cursor", cursor);
		// The fields value is a JSON array literal sent as one query parameter; Retrofit
		// URL-encodes its quotes and brackets.
		String fields = "[\"id\",\"has_gem\",\"username\",\"location\",\"is_verified\",\"image\"]";
		params.put("fields", fields);
		user_get("friends_without_sorting", params, context, h);
	}

	public static void user_getFriendRequests(String cursor, Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("cursor", cursor);
		user_get("friend_requests", params, context, h);
	}

	public static void user_getFriendRequestCount(Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		user_get("friend_request_count", params, context, h);
	}

	public static void user_getActivityFeed(String cursor, Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("mode", "all");
		params.put("cursor", cursor);
		user_get("activities", params, context, h);
	}

	public static void user_getLastPost(Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		user_get("last_post", params, context, h);
	}

	public static void user_getMessages(int id, String cursor, Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		// friend_id goes in the query, while the path still carries the logged-in user's id. The
		// other friend_id calls below follow the same pattern.
		params.put("friend_id", Integer.toString(id));
		params.put("cursor", cursor);
		user_get("friend_messages_images", params, context, h);
	}

	public static void user_getActivityNotificationInfo(int id, Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("friend_id", Integer.toString(id));
		user_get("friend_show_activity", params, context, h);
	}

	public static void user_getActivitiesNotificationInfo(Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		user_get("activities_notification_info", params, context, h);
	}

	public static void user_getBlockStatus(int id, Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("friend_id", Integer.toString(id));
		user_get("block_user", params, context, h);
	}

	public static void user_getFriendInfo(int id, Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("friend_id", Integer.toString(id));
		user_get("friend_info", params, context, h);
	}

	public static void user_getNotifications(Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		user_get("unread_messages_all_types", params, context, h);
	}

	public static void user_getItems(int id, Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		// Unlike most user calls, the id argument fills the path, so id 7 gives /user/7/items.
		user_get(id, "items", params, context, h);
	}

	public static void user_getInviteSendState(Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		user_get("invite_send_state", params, context, h);
	}

	public static void user_getGemInfo(int id, Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		user_get(id, "gem_info", params, context, h);
	}

	public static void user_getLiveInfo(Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		user_get("live_info", params, context, h);
	}

	public static void user_getLocalGems(Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		user_get("local_gems", params, context, h);
	}

	public static void user_getPhoneContacts(String mode, Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("mode", mode);
		user_get("phone_contacts", params, context, h);
	}

	public static void user_getProfileShares(int id, Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		// friend_id is the logged-in user's id, and the id argument fills the path. For viewer 3
		// looking at user 9, the request is /user/9/profile_shares?friend_id=3.
		params.put("friend_id", Integer.toString(AuthService.user.id()));
		user_get(id, "profile_shares", params, context, h);
	}

	public static void user_getUnreadFriendIds(Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		user_get("unread_friend_ids", params, context, h);
	}

	public static void user_getUnreadActivityCount(Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		user_get("unread_activity_count", params, context, h);
	}

	public static void user_addFriend(int id, Context context, ClientHandler h) {
		// Sends the same fields to the same path as user_friend.
		final Map<String, String> params = new HashMap<String, String>();
		params.put("friend_id", Integer.toString(id));
		user_post("friends", params, context, h);
	}

	public static void user_addItem(String caption, String itemImage, String category, Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("caption", caption);
		params.put("filename", itemImage);
		params.put("category", category);
		user_post("items", params, context, h);
	}

	public static void user_blockUser(int id, Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("friend_id", Integer.toString(id));
		user_post("block_user", params, context, h);
	}

	public static void user_verifyPassword(String password, Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("password", password);
		user_post("verify_password", params, context, h);
	}

	public static void user_shareProfile(int id, String source, Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		// Same split as user_getProfileShares: the path carries id, friend_id carries the
		// logged-in user's id, and share_source is added.
		params.put("friend_id", Integer.toString(AuthService.user.id()));
		params.put("share_source", source);
		user_post(id, "profile_shares", params, context, h);
	}

	public static void user_friend(int id, Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("friend_id", Integer.toString(id));
		user_post("friends", params, context, h);
	}

	public static void user_like(int id, String action, Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("post_id", Integer.toString(id));
		params.put("content", action);
		user_post("likes", params, context, h);
	}

	public static void user_logInviteSendAll(int action, Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("count", Integer.toString(action));
		user_post("log_invite_send_all", params, context, h);
	}

	public static void user_repost(int id, String action, Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		// Reposts use the posts_with_title endpoint, like the image and video posts below, and
		// differ by mode=repost; the text travels as caption.
		params.put("mode", "repost");
		params.put("parent_id", Integer.toString(id));
		params.put("caption", action);
		user_post("posts_with_title", params, context, h);
	}

	public static void user_post(int parentId, String tag, String title, String caption, String thumbFilename, int thumbWidth, int thumbHeight, String filename, int imageWidth, int imageHeight, Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		// The image and video overloads send the same fields apart from mode and video_filename.
		// Sizes become decimal strings, so a width of 640 is sent as "640".
		params.put("mode", "image");
		params.put("parent_id", Integer.toString(parentId));
		params.put("tag", tag);
		params.put("title", title);
		params.put("caption", caption);
		params.put("thumb_filename", thumbFilename);
		params.put("thumb_width", Integer.toString(thumbWidth));
		params.put("thumb_height", Integer.toString(thumbHeight));
		params.put("filename", filename);
		params.put("image_width", Integer.toString(imageWidth));
		params.put("image_height", Integer.toString(imageHeight));
		user_post("posts_with_title", params, context, h);
	}

	public static void user_post(int parentId, String tag, String title, String caption, String thumbFilename, int thumbWidth, int thumbHeight, String filename, int imageWidth, int imageHeight, String video, Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("mode", "video");
		params.put("parent_id", Integer.toString(parentId));
		params.put("tag", tag);
		params.put("title", title);
		params.put("caption", caption);
		params.put("thumb_filename", thumbFilename);
		params.put("thumb_width", Integer.toString(thumbWidth));
		params.put("thumb_height", Integer.toString(thumbHeight));
		params.put("filename", filename);
		params.put("image_width", Integer.toString(imageWidth));
		params.put("image_height", Integer.toString(imageHeight));
		// The only field the image overload does not send.
		params.put("video_filename", video);
		user_post("posts_with_title", params, context, h);
	}

	public static void user_reportPost(int id, Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("post_id", Integer.toString(id));
		user_post("report", params, context, h);
	}

	public static void user_reportUser(int id, String action, Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("friend_id", Integer.toString(id));
		params.put("content", action);
		user_post("report_user", params, context, h);
	}

	public static void user_hideActivityWithFriendId(int id, Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("friend_id", Integer.toString(id));
		user_post("friend_show_activity", params, context, h);
	}

	public static void user_updateLocation(double longitude, double latitude, Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		// Double.toString writes ordinary values such as 12.5 as "12.5". Magnitudes below 0.001
		// switch to exponent form, so 0.0001 is sent as "1.0E-4".
		params.put("longitude", Double.toString(longitude));
		params.put("latitude", Double.toString(latitude));
		user_post("location", params, context, h);
	}

	public static void user_uploadPhoneContacts(String action, Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("phones", action);
		user_post("phone_contacts", params, context, h);
	}

	public static void user_setAppVersion(int action, Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("app_version", Integer.toString(action));
		// os is fixed to android; only the version number varies.
		params.put("os", "android");
		user_post("log_app_version", params, context, h);
	}

	public static void setActivitiesNotificationInfo(boolean state, Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		// This call sends the boolean as "1" or "0", while user_setThreadNotification sends "true"
		// or "false". Keep each format when changing either call.
		params.put("state", state ? "1" : "0");
		user_post("activities_notification_info", params, context, h);
	}

	public static void user_setInviteSentState(String state, Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("invite_send_state", state);
		user_post("invite_send_state", params, context, h);
	}

	public static void user_setGcmId(String gcmId, Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("gcm_id", gcmId);
		user_post("android_gcm_ids", params, context, h);
	}

	public static void user_setThreadNotification(int id, boolean state, Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("thread_id", Integer.toString(id));
		// Boolean.toString gives "true" or "false".
		params.put("state", Boolean.toString(state));
		user_post("thread_notifications", params, context, h);
	}

	public static void user_inviteWithSms(String numbers, Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("phone_and_names", numbers);
		user_post("sms_invites_with_names", params, context, h);
	}

	public static void user_inviteWithFriendId(int id, Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("mode", "single");
		params.put("friend_id", Integer.toString(id));
		user_post("user_invites", params, context, h);
	}

	public static void user_liveMessage(int friendId, String caption, String image, String video, String mode, Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("friend_id", Integer.toString(friendId));
		params.put("caption", caption);
		params.put("image_filename", image);
		params.put("video_filename", video);
		params.put("mode", mode);
		user_post("live_messages", params, context, h);
	}

	public static void user_liveMessageViewed(int friendId, int messageId, Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("friend_id", Integer.toString(friendId));
		params.put("message_id", Integer.toString(messageId));
		user_post("live_message_viewed", params, context, h);
	}

	public static void user_match(Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		user_post("matches_with_strategy", params, context, h);
	}

	public static void user_messageText(int id, String message, Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("mode", "text");
		params.put("friend_id", Integer.toString(id));
		params.put("content", message);
		user_post("messages", params, context, h);
	}

	public static void user_messageImage(int id, String filename, Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("mode", "image");
		params.put("friend_id", Integer.toString(id));
		params.put("filename", filename);
		user_post("messages", params, context, h);
	}

	public static void user_update(int id, String name, String location, int dob, String age, String gender, String occupation, String bio, String username, String password, String imageFilename, Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("name", name);
		params.put("location", location);
		// dob is an int written in decimal and sent apart from the age string.
		params.put("birth_date", Integer.toString(dob));
		params.put("age", age);
		params.put("gender", gender);
		params.put("occupation", occupation);
		params.put("bio", bio);
		params.put("username", username);
		params.put("password", password);
		params.put("filename", imageFilename);
		// With no path segment this POSTs to /user/{id} itself, and id comes from the argument
		// rather than from AuthService.
		user_post(id, params, context, h);
	}

	public static void user_clearUnreadActivityCount(Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		// Every user_delete call is a POST to /user/{logged-in id}/{path}?method=delete, with
		// these fields in the body.
		user_delete("unread_activity_count", params, context, h);
	}

	public static void user_deleteAccount(Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		user_delete("delete_account", params, context, h);
	}

	public static void user_unhideActivityWithFriendId(int id, Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("friend_id", Integer.toString(id));
		user_delete("friend_show_activity", params, context, h);
	}

	public static void user_liveClearMissedMessage(int friendId, int date, Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("friend_id", Integer.toString(friendId));
		params.put("date", Integer.toString(date));
		params.put("mode", "friend");
		user_delete("live_missed_messages", params, context, h);
	}

	public static void user_markMessageThreadRead(int id, Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("friend_id", Integer.toString(id));
		user_delete("messages_mark_read", params, context, h);
	}

	public static void user_removeActivities(Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		user_delete("activities_mark_all_read", params, context, h);
	}

	public static void user_removeFriend(int id, Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("friend_id", Integer.toString(id));
		user_delete("friends", params, context, h);
	}

	public static void user_removeGcmId(String id, Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("gcm_id", id);
		user_delete("android_gcm_ids", params, context, h);
	}

	public static void user_removeMessageFeed(int id, Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("friend_id", Integer.toString(id));
		user_delete("message_feed", params, context, h);
	}

	public static void user_removeActivity(int id, Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("message_id", Integer.toString(id));
		user_delete("activities", params, context, h);
	}

	public static void user_removeItem(int id, Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("item_id", Integer.toString(id));
		user_delete("items", params, context, h);
	}

	public static void user_unblockUser(int id, Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("friend_id", Integer.toString(id));
		user_delete("block_user", params, context, h);
	}

	public static void user_unfriend(int id, Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("friend_id", Integer.toString(id));
		user_delete("friends", params, context, h);
	}

	public static void user_uploadImage(byte[] data, Context context, ClientHandler h) {
		final Map<String, String> params = new HashMap<String, String>();
		// The bytes are labelled image/jpeg whatever they contain. The params map is never sent,
		// and user_upload skips updateParams, so no session_id is added.
		user_upload(new TypedByteArray("image/jpeg", data), params, context, h);
	}

	/** Request helpers **/

	private static void public_get(final String path, final Map<String, String> params, Context context, final ClientHandler h) {
		// Registration comes first, so cancelRequests(context) can reach the handler as soon as
		// the request can start.
		updateApis(context, h);
		// Changes the caller's map in place before the Runnable captures it, so session_id is
		// present when the call is made.
		updateParams(params);

		// The handler receives the same Context that updateApis used as its key.
		h.requestContext = context;
		// The handler decides when the Runnable runs. The Api call inside it returns immediately
		// and delivers the result to h.getCallback().
		h.run(new Runnable() {
			@Override
			public void run() {
				api.public_get(path, params, h.getCallback());
			}
		});
	}

	private static void auth_get(final String path, final Map<String, String> params, Context context, final ClientHandler h) {
		updateApis(context, h);
		updateParams(params);

		h.requestContext = context;
		h.run(new Runnable() {
			@Override
			public void run() {
				api.auth_get(path, params, h.getCallback());
			}
		});
	}

	private static void auth_post(final String path, final Map<String, String> params, Context context, final ClientHandler h) {
		updateApis(context, h);
		updateParams(params);

		h.requestContext = context;
		h.run(new Runnable() {
			@Override
			public void run() {
				api.auth_post(path, params, h.getCallback());
			}
		});
	}

	private static void hash_get(final String path, final Map<String, String> params, Context context, final ClientHandler h) {
		// The name says hash, but the Runnable calls the /tag/{path} declaration.
		updateApis(context, h);
		updateParams(params);

		h.requestContext = context;
		h.run(new Runnable() {
			@Override
			public void run() {
				api.tag_get(path, params, h.getCallback());
			}
		});
	}

	private static void post_get(final int id, final String path, final Map<String, String> params, Context context, final ClientHandler h) {
		updateApis(context, h);
		updateParams(params);

		h.requestContext = context;
		h.run(new Runnable() {
			@Override
			public void run() {
				api.post_get(id, path, params, h.getCallback());
			}
		});
	}

	private static void user_get(final int id, final Map<String, String> params, Context context, final ClientHandler h) {
		// Reaches /user/{id} with no path segment. user_update is the only public caller.
		updateApis(context, h);
		updateParams(params);

		h.requestContext = context;
		h.run(new Runnable() {
			@Override
			public void run() {
				api.user_get(id, params, h.getCallback());
			}
		});
	}

	private static void user_post(final int id, final Map<String, String> params, Context context, final ClientHandler h) {
		updateApis(context, h);
		updateParams(params);

		h.requestContext = context;
		h.run(new Runnable() {
			@Override
			public void run() {
				api.user_post(id, params, h.getCallback());
			}
		});
	}

	private static void user_get(final String path, final Map<String, String> params, Context context, final ClientHandler h) {
		// AuthService.user.id() is evaluated here, so the String overloads use the user logged in
		// when the request is built, even if the Runnable runs later.
		user_get(AuthService.user.id(), path, params, context, h);
	}

	private static void user_post(final String path, final Map<String, String> params, Context context, final ClientHandler h) {
		user_post(AuthService.user.id(), path, params, context, h);
	}

	private static void user_delete(final String path, final Map<String, String> params, Context context, final ClientHandler h) {
		user_delete(AuthService.user.id(), path, params, context, h);
	}

	private static void user_get(final int id, final String path, final Map<String, String> params, Context context, final ClientHandler h) {
		// Most user reads end here. The id arrives from the String overload or from callers that
		// address another user, such as user_getItems.
		updateApis(context, h);
		updateParams(params);

		h.requestContext = context;
		h.run(new Runnable() {
			@Override
			public void run() {
				api.user_get(id, path, params, h.getCallback());
			}
		});
	}

	private static void user_post(final int id, final String path, final Map<String, String> params, Context context, final ClientHandler h) {
		updateApis(context, h);
		updateParams(params);

		h.requestContext = context;
		h.run(new Runnable() {
			@Override
			public void run() {
				api.user_post(id, path, params, h.getCallback());
			}
		});
	}

	private static void user_delete(final int id, final String path, final Map<String, String> params, Context context, final ClientHandler h) {
		// Like the GET and POST helpers, session_id goes into the form body, because the Api
		// declaration puts only method=delete in the query.
		updateApis(context, h);
		updateParams(params);

		h.requestContext = context;
		h.run(new Runnable() {
			@Override
			public void run() {
				api.user_delete(id, path, params, h.getCallback());
			}
		});
	}

	private static void user_upload(final TypedByteArray image, final Map<String, String> params, Context context, final ClientHandler h) {
		// The params argument is not passed to api.user_upload and is never read.
		updateApis(context, h);

		h.requestContext = context;
		h.run(new Runnable() {
			@Override
			public void run() {
				api.user_upload(image, h.getCallback());
			}
		});
	}

	private static void updateParams(Map<String, String> params) {
		// When logged out nothing is added, so requests carry only the caller's fields. When
		// logged in, any session_id the caller put is overwritten.
		if (AuthService.isLoggedIn()) {
			params.put("session_id", AuthService.session);
		}
	}

	/**
	 * Keeps one handler list per Context so cancelRequests can reach every request that Context
	 * started. A handler leaves its list once it has finished (removeApi), and an entry is
	 * dropped by cancelRequests or when its list is empty. A handler passed twice is added twice.
	 */
	private static void updateApis(Context context, ClientHandler h) {
		List<ClientHandler> rs = sApis.get(context);
		if (rs == null) {
			rs = new ArrayList<ClientHandler>();
			sApis.put(context, rs);
		}
		rs.add(h);
	}

	/**
	 * Drops a finished handler, and its Context's list once that is empty.
	 */
	static void removeApi(Context context, ClientHandler h) {
		List<ClientHandler> rs = sApis.get(context);
		// Null when the Context never registered a handler, or when cancelRequests or an earlier
		// removal already dropped its entry.
		if (rs != null) {
			// List.remove drops only the first equal entry, so a handler registered twice stays
			// listed once after one call.
			rs.remove(h);
			if (rs.isEmpty()) {
				sApis.remove(context);
			}
		}
	}

	public static void cancelRequests(Context context) {
		// A null Context returns at once, even though HashMap would accept null as a key.
		if (context == null) {
			return;
		}
		List<ClientHandler> rs = sApis.get(context);
		if (rs == null) {
			return;
		}
		// Cancels each handler registered for this Context, then drops the whole list. A removeApi
		// call for one of these handlers afterwards finds no entry and does nothing.
		for (ClientHandler h : rs) {
			h.cancel();
		}
		sApis.remove(context);
	}
}
