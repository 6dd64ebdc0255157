/*
 * Wraps one Facebook SDK session so a screen can log in, post, query the Graph API and upload
 * photos. The constructor restores a saved session. Most actions first check isSessionValid; if it
 * is false they run authorize, save the session through SessionStore on success, and then retry or
 * continue the action. Results and failures go to the caller's BaseRequestListener. Most requests
 * run through AsyncFacebookRunner, one post is synchronous, and two use dialogs. The two parser
 * methods turn the JSON text returned for "me" and "me/likes" into the small data classes declared
 * here.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.facebook.android.Facebook.DialogListener;

public class FaceBookAdapter {
	/**
	 * Shared session object: restored in the constructor, saved after every successful authorize,
	 * and used by every request, so all actions see the same login state.
	 */
	private Facebook facebook;
	/**
	 * Used for dialogs and SessionStore, and cast to Activity in authorize, so login-requiring
	 * actions need an Activity here.
	 */
	private Context context;
	/**
	 * Filled by parserFBMe; being a non-static inner class, code outside the adapter needs an
	 * adapter instance to create one.
	 */
	public class FacebookMeDO{
		public String id;
		public String email;
		public String name;
	}
	/**
	 * One instance per element of the "data" array, built by parserlstFBUserLike; field names
	 * match the JSON keys they are read from.
	 */
	public class FBUserLikeDO{
		public String category;
		public String name;
		public String id;
		public String created_time;
	}

	public FaceBookAdapter(final Context context) {
		this.context = context;
		facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		// Restoring here lets isSessionValid return true on a fresh adapter, so a previously saved
		// login skips the authorize dialog.
		SessionStore.restore(facebook, context);
	}

	public String getAccessToken() {
		return facebook.getAccessToken();
	}

	/**
	 * Shows the page at strUrl in an FbDialog whose listener ignores every outcome, so the caller
	 * learns nothing about the result.
	 */
	public void openFans(String strUrl) {
		FbDialog dialog = new FbDialog(context, strUrl,
				new DialogListener() {

					@Override
					public void onFacebookError(FacebookError e) {
					}

					@Override
					public void onError(DialogError e) {
					}

					@Override
					public void onComplete(Bundle values) {
					}

					@Override
					public void onCancel() {
					}
				});
		dialog.show();
	}

	/**
	 * Asks for the whole permission list at once, so a login started by any action grants what all
	 * the other actions use; a non-Activity context fails at the cast.
	 */
	private void authorize(DialogListener dialogListener) {
		facebook.authorize((Activity) context, new String[] {
				"publish_stream", "read_stream", "publish_checkins",
				"user_status", "user_likes", "email", "user_checkins",
				"user_birthday" }, dialogListener);
	}

	/**
	 * With a valid session this completes at once; otherwise it either shows the login dialog or,
	 * when isShowLoginDialog is false, reports onCancel without any network call.
	 */
	public void loginFacebook(final BaseRequestListener brl,
			final boolean isShowLoginDialog) {
		if (!facebook.isSessionValid()) {
			if (isShowLoginDialog) {
				authorize(new DialogListener() {
					public void onComplete(Bundle values) {
						SessionStore.save(facebook, context);
						// Calling itself again after saving makes the valid-session branch report
						// completion, so success is signalled in one place.
						loginFacebook(brl, isShowLoginDialog);
					}

					@Override
					public void onFacebookError(FacebookError e) {
						brl.onFacebookError(e, null);
					}

					@Override
					public void onError(DialogError e) {
						// Dialog errors are reported as a cancel, so the listener cannot tell a
						// failed dialog from a user who backed out.
						brl.onCancel();
					}

					@Override
					public void onCancel() {
						brl.onCancel();
					}
				});
			} else {
				brl.onCancel();
			}
		} else {
			// No request is made, so the listener receives an empty response string.
			brl.onComplete("", null);

		}
	}

	public void postToWall(final BaseRequestListener brl,
			final String message, final String videoId) {
		try {
			if (!facebook.isSessionValid()) {
				authorize(new DialogListener() {
					public void onComplete(Bundle values) {
						SessionStore.save(facebook, context);
						// This callback runs on the main thread, so the post goes through
						// AsyncFacebookRunner, which reports to brl.
						Bundle params = new Bundle();
						params.putString("message", message);
						params.putString("link", "https://www.youtube.com/watch?v=" + videoId);
						params.putString("source", "http://www.youtube.com/v/" + videoId);
						params.putString("picture", "http://img.youtube.com/vi/" + videoId + "/0.jpg");
						new AsyncFacebookRunner(facebook).request("/me/feed", params, "POST", brl, null);
					}

					@Override
					public void onFacebookError(FacebookError e) {
						brl.onFacebookError(e, null);
					}

					@Override
					public void onError(DialogError e) {
						brl.onCancel();
					}

					@Override
					public void onCancel() {
						brl.onCancel();
					}
				});
			} else {
				Bundle params = new Bundle();
				params.putString("message", message);
				params.putString("link", "https://www.youtube.com/watch?v=" + videoId);
				params.putString("source", "http://www.youtube.com/v/" + videoId);
				params.putString("picture", "http://img.youtube.com/vi/" + videoId + "/0.jpg");
				// This request is synchronous and runs on the calling thread. The result is logged
				// and passed to brl, as is an error.
				String result = facebook.request("/me/feed", params, "POST");
				Log.i("postToWall", "result = " + result);
				brl.onComplete(result, null);
			}
		} catch (FileNotFoundException e) {
			brl.onFileNotFoundException(e, null);
		} catch (MalformedURLException e) {
			brl.onMalformedURLException(e, null);
		} catch (IOException e) {
			brl.onIOException(e, null);
		}
	}
	/**
	 * Unlike the other actions, a successful login opens the post dialog directly instead of
	 * calling this method again.
	 */
	public void postMessage(final BaseRequestListener brl,
			final String link, final String name,final String pictureUrl, final String strCaption) {
		if (!facebook.isSessionValid()) {
			authorize(new DialogListener() {
				public void onComplete(Bundle values) {
					SessionStore.save(facebook, context);
					openPostDialog(brl, link, name, pictureUrl, strCaption);
				}

				@Override
				public void onFacebookError(FacebookError e) {
					brl.onFacebookError(e, null);
				}

				@Override
				public void onError(DialogError e) {
					brl.onCancel();
				}

				@Override
				public void onCancel() {
					brl.onCancel();
				}
			});
		} else {
			openPostDialog(brl, link, name, pictureUrl, strCaption);
		}
	}

	/**
	 * Opens the stream.publish dialog, so the user confirms the post on screen rather than the app
	 * posting on its own.
	 */
	public void openPostDialog(final BaseRequestListener brl,
			final String link,final String name,final String pictureUrl, final String strCaption) {
		Bundle parameters = new Bundle();
		// A null link or picture is left out of the bundle, while name and caption are put even
		// when null.
		if (link != null) {
			parameters.putString("link", link);
		}
		parameters.putString("name", name);
		// Description is always a single space, never taken from the caller.
		parameters.putString("description", " ");
		parameters.putString("caption", strCaption);
		if (pictureUrl != null) {
			parameters.putString("picture", pictureUrl);
		}
		facebook.dialog(context, "stream.publish", parameters,
				new DialogListener() {

					@Override
					public void onFacebookError(FacebookError e) {
						brl.onFacebookError(e, null);
					}

					@Override
					public void onError(DialogError e) {
						brl.onCancel();
					}

					@Override
					public void onComplete(Bundle values) {
						// A post_id key absent from the result bundle makes Bundle.getString hand
						// null to the listener.
						brl.onComplete(values.getString("post_id"), null);
					}

					@Override
					public void onCancel() {
						brl.onCancel();
					}
				});

	}

	/**
	 * Same login flow as loginFacebook, then an asynchronous request for "me", whose response text
	 * can be passed to parserFBMe.
	 */
	public void getMe(final BaseRequestListener brl,
			final boolean isShowLoginDialog) {
		try {
			if (!facebook.isSessionValid()) {
				if (isShowLoginDialog) {
					authorize(new DialogListener() {
						@Override
						public void onComplete(Bundle values) {
							SessionStore.save(facebook, context);
							getMe(brl, isShowLoginDialog);
						}

						@Override
						public void onFacebookError(FacebookError e) {
							brl.onFacebookError(e, null);
						}

						@Override
						public void onError(DialogError e) {
							brl.onCancel();
						}

						@Override
						public void onCancel() {
							brl.onCancel();
						}
					});
				} else {
					brl.onCancel();
				}
			} else {
				new AsyncFacebookRunner(facebook).request("me", brl);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * There is no flag here: an invalid session always shows the login dialog, then the method
	 * repeats the request for "me/likes" (parse with parserlstFBUserLike).
	 */
	public void getUserLikes(final BaseRequestListener brl) {
		try {
			if (!facebook.isSessionValid()) {
				authorize(new DialogListener() {
					@Override
					public void onComplete(Bundle values) {
						SessionStore.save(facebook, context);
						getUserLikes(brl);
					}

					@Override
					public void onFacebookError(FacebookError e) {
						brl.onFacebookError(e, null);
					}

					@Override
					public void onError(DialogError e) {
						brl.onCancel();
					}

					@Override
					public void onCancel() {
						brl.onCancel();
					}
				});
			} else {
				new AsyncFacebookRunner(facebook).request("me/likes", brl);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Searches objects of type place around strCenter within strDistance; both are passed as
	 * given, so the caller supplies the string format the Graph API expects.
	 */
	public void getRecentLocationObject(final BaseRequestListener brl,
			final String strCenter, final String strDistance) {
		if (!facebook.isSessionValid()) {
			authorize(new DialogListener() {
				@Override
				public void onComplete(Bundle values) {
					SessionStore.save(facebook, context);
					getRecentLocationObject(brl, strCenter, strDistance);
				}

				@Override
				public void onFacebookError(FacebookError e) {
					brl.onFacebookError(e, null);
				}

				@Override
				public void onError(DialogError e) {
					brl.onCancel();
				}

				@Override
				public void onCancel() {
					brl.onCancel();
				}
			});
		} else {
			try {
				Bundle params = new Bundle();
				params.putString("type", "place");
				params.putString("center", strCenter);
				params.putString("distance", strDistance);
				new AsyncFacebookRunner(facebook).request("search", params,
						brl);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Posts a check-in to me/checkins with a place id, a message and the coordinates as a JSON
	 * string.
	 */
	public void runCheckin(final BaseRequestListener brl,
			final String desc, final double lat,
			final double lon, final String placeId) {

		if (!facebook.isSessionValid()) {
			authorize(new DialogListener() {
				@Override
				public void onComplete(Bundle values) {
					SessionStore.save(facebook, context);
					runCheckin(brl, desc, lat, lon, placeId);
				}

				@Override
				public void onFacebookError(FacebookError e) {
					brl.onFacebookError(e, null);
				}

				@Override
				public void onError(DialogError e) {
					brl.onCancel();
				}

				@Override
				public void onCancel() {
					brl.onCancel();
				}
			});
		} else {
			try {
				Bundle params = new Bundle();
				params.putString("place", placeId);
				params.putString("message", desc);
				// Get JSON representation of geolocation
				JSONObject coordinates = new JSONObject();
				coordinates.put("latitude", lat);
				coordinates.put("longitude", lon);

				// For lat 1.5 and lon -0.25 this puts the string
				// {"latitude":1.5,"longitude":-0.25} under "coordinates".
				params.putString("coordinates", coordinates.toString());

				// Post the check-in to the /checkins Graph API endpoint
				AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(
						facebook);
				mAsyncRunner.request("me/checkins", params, "POST", brl, null);

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Same login flow as runCheckin, then an upload to me/photos that carries the message, place,
	 * coordinates and the image bytes together.
	 */
	public void uploadPhotoAttachLocation(final BaseRequestListener brl, final Bitmap img, final String desc,
			final double lat, final double lon, final String placeId) {
		if (!facebook.isSessionValid()) {
			authorize(new DialogListener() {
				@Override
				public void onComplete(Bundle values) {
					SessionStore.save(facebook, context);
					uploadPhotoAttachLocation(brl, img, desc, lat,
							lon, placeId);
				}

				@Override
				public void onFacebookError(FacebookError e) {
					brl.onFacebookError(e, null);
				}

				@Override
				public void onError(DialogError e) {
					brl.onCancel();
				}

				@Override
				public void onCancel() {
					brl.onCancel();
				}
			});
		} else {
			try {
				Bundle params = new Bundle();

				// Upload image with message
				params.putString("message", desc);

				// Get JSON representation of geolocation
				JSONObject coordinates = new JSONObject();
				params.putString("place", placeId);
				coordinates.put("latitude", lat);
				coordinates.put("longitude", lon);

				params.putString("coordinates", coordinates.toString());

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Quality 100 is the highest JPEG setting; the whole encoded image is held in
				// memory as one byte array before sending.
				img.compress(Bitmap.CompressFormat.JPEG, 100, baos);

				// Image is sent as a byte array
				byte[] imgData = baos.toByteArray();
				params.putByteArray("picture", imgData);

				// Upload the image to the /photos Graph API
				// endpoint
				AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(
						facebook);
				mAsyncRunner.request("me/photos", params, "POST", brl, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Uploads a bitmap with a caption to me/photos; here a Facebook error during login is reported
	 * as onCancel, not onFacebookError.
	 */
	public void uploadPhotoAttachMessage(final BaseRequestListener brl,
			final Bitmap img, final String desc) {
		if (!facebook.isSessionValid()) {
			authorize(new DialogListener() {
				@Override
				public void onComplete(Bundle values) {
					SessionStore.save(facebook, context);
					uploadPhotoAttachMessage(brl, img, desc);
				}

				@Override
				public void onFacebookError(FacebookError e) {
					brl.onCancel();
				}

				@Override
				public void onError(DialogError e) {
					brl.onCancel();
				}

				@Override
				public void onCancel() {
					brl.onCancel();
				}
			});
		} else {
			try {
				Bundle params = new Bundle();
				// Upload image with message
				params.putString("message", desc);

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				img.compress(Bitmap.CompressFormat.JPEG, 100, baos);

				// Image is sent as a byte array
				byte[] imgData = baos.toByteArray();
				params.putByteArray("picture", imgData);

				// Upload the image to the /photos Graph API
				// endpoint
				AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(
						facebook);
				mAsyncRunner.request("me/photos", params, "POST", brl, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds the same photo request as uploadPhotoAttachMessage; after a successful login it hands
	 * off to that method.
	 */
	public void uploadVideoAttachMessage(final BaseRequestListener brl,
			final Bitmap img, final String desc) {
		if (!facebook.isSessionValid()) {
			authorize(new DialogListener() {
				@Override
				public void onComplete(Bundle values) {
					SessionStore.save(facebook, context);
					uploadPhotoAttachMessage(brl, img, desc);
				}

				@Override
				public void onFacebookError(FacebookError e) {
					brl.onCancel();
				}

				@Override
				public void onError(DialogError e) {
					brl.onCancel();
				}

				@Override
				public void onCancel() {
					brl.onCancel();
				}
			});
		} else {
			try {
				Bundle params = new Bundle();

				// Upload image with message
				params.putString("message", desc);

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				img.compress(Bitmap.CompressFormat.JPEG, 100, baos);

				// Image is sent as a byte array
				byte[] imgData = baos.toByteArray();
				params.putByteArray("picture", imgData);

				// Upload the image to the /photos Graph API
				// endpoint
				AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(
						facebook);
				mAsyncRunner.request("me/photos", params, "POST", brl, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Clearing the stored session first means a new adapter restores nothing, whatever the outcome
	 * of the asynchronous logout reported to brl.
	 */
	public void logoutFacebook(final BaseRequestListener brl) {
		SessionStore.clear(context);
		AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(facebook);
		mAsyncRunner.logout(context, brl);
	}
	
	/**
	 * Reads the "data" array of a likes response into one FBUserLikeDO per element, in array
	 * order; an empty array gives an empty list.
	 */
	public List<FBUserLikeDO> parserlstFBUserLike(String strUserLikesData) throws Exception{
		List<FBUserLikeDO> lstFBLDO = new ArrayList<FBUserLikeDO>();
		JSONArray jaLikes = new JSONObject(strUserLikesData).optJSONArray(
				"data");
		FBUserLikeDO fbuldo;
		for (int i = 0; i < jaLikes.length(); i++) {
			fbuldo = new FBUserLikeDO();
			JSONObject joLike = jaLikes.getJSONObject(i);
			// optString yields an empty string for a missing key, so absent fields never stop the
			// loop.
			fbuldo.category = joLike.optString("category");
			fbuldo.name = joLike.optString("name");
			fbuldo.id = joLike.optString("id");
			fbuldo.created_time = joLike.optString("created_time");

			lstFBLDO.add(fbuldo);
		}
		return lstFBLDO;
	}

	public FacebookMeDO parserFBMe(String FbResponse)throws Exception{
		FacebookMeDO fmdo = new FacebookMeDO();
		// Malformed JSON throws here, and the exception propagates to the caller through the
		// throws clause.
		JSONObject jo = new JSONObject(FbResponse);
		fmdo.id = jo.optString("id");
		// getString throws JSONException when email or name is missing, while a missing id just
		// becomes an empty string.
		fmdo.email = jo.getString("email");
		fmdo.name = jo.getString("name");
		
		return fmdo;
	}
}
