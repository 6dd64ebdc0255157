/*
 * Static entry points that turn app actions into web-service requests and build the app's standard
 * alert dialogs. Each request method fills a fresh WebServiceDO.WebServiceFuncDO with a function
 * name, a URL made by appending its arguments to a GlobalParams base, an empty parameter list and,
 * for list-returning calls, a parser type. It then passes that object to a new WebServiceConnect
 * bound to the caller's Handler. shareVideo chains the FaceBookAdapter profile lookup into addStar
 * and a wall post, and reports the outcome through dialogs from showDefaultDialog, so its Context
 * must be an Activity.
 */
package com.learn.mashushu.Utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import com.facebook.android.BaseRequestListener;
import com.facebook.android.FaceBookAdapter;
import com.learn.mashushu.GlobalParams;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class WebServiceFunc {

	/**
	 * Leaves IsNeedStore at its default, while most other requests here set it to false, and
	 * shares parser_GET_VIDEO with getHotVideo; only FuncName and the URL differ between the two.
	 */
	public static void getFreeVideo(Context context, Handler handlerGetVideo) {
		WebServiceConnect wsc = new WebServiceConnect(context, handlerGetVideo);
		WebServiceDO.WebServiceFuncDO wscWSFuncDO =  new WebServiceDO().new WebServiceFuncDO();
		wscWSFuncDO.FuncName = "GET_FREE_VIDEO";
		wscWSFuncDO.ParserType = GlobalParams.Parser_TYPE.parser_GET_VIDEO;
		wscWSFuncDO.WebServiceUrl = GlobalParams.GET_VIDEO;
		// Every request sends an empty parameter list; all arguments travel in the URL path
		// instead.
		wscWSFuncDO.lstParams = new ArrayList<BasicNameValuePair>();
		wsc.execute(wscWSFuncDO);
	}
	
	public static void getHotVideo(Context context, Handler handlerGetVideo) {
		WebServiceConnect wsc = new WebServiceConnect(context, handlerGetVideo);
		WebServiceDO.WebServiceFuncDO wscWSFuncDO =  new WebServiceDO().new WebServiceFuncDO();
		wscWSFuncDO.FuncName = "GET_VIDEO";
		wscWSFuncDO.ParserType = GlobalParams.Parser_TYPE.parser_GET_VIDEO;
		wscWSFuncDO.WebServiceUrl = GlobalParams.GET_HOT_VIDEO;
		wscWSFuncDO.lstParams = new ArrayList<BasicNameValuePair>();
		wsc.execute(wscWSFuncDO);
	}
	
	public static void getBuyLockVideo(Context context, Handler handlerGetBuyLockVideo, String FBAccount) {
		WebServiceConnect wsc = new WebServiceConnect(context, handlerGetBuyLockVideo);
		WebServiceDO.WebServiceFuncDO wscWSFuncDO =  new WebServiceDO().new WebServiceFuncDO();
		wscWSFuncDO.FuncName = "GET_BUY_LOCK";
		wscWSFuncDO.IsNeedStore = false;
		wscWSFuncDO.ParserType = GlobalParams.Parser_TYPE.parser_GET_BUY_LOCK;
		// FBAccount is appended as is; only searchVideo encodes its argument.
		wscWSFuncDO.WebServiceUrl = GlobalParams.BUYED_LIST_VIDEO + FBAccount;
		wscWSFuncDO.lstParams = new ArrayList<BasicNameValuePair>();
		wsc.execute(wscWSFuncDO);
	}
	
	public static void addLike(Context context, Handler handlerAddLike, String VideoId) {
		WebServiceConnect wsc = new WebServiceConnect(context, handlerAddLike);
		WebServiceDO.WebServiceFuncDO wscWSFuncDO =  new WebServiceDO().new WebServiceFuncDO();
		wscWSFuncDO.FuncName = "ADD_LIKE";
		// Sets no ParserType, unlike the video-list requests.
		wscWSFuncDO.IsNeedStore = false;
		wscWSFuncDO.WebServiceUrl = GlobalParams.ADD_LIKE + VideoId;
		wscWSFuncDO.lstParams = new ArrayList<BasicNameValuePair>();
		wsc.execute(wscWSFuncDO);
	}
	
	public static void addWatch(Context context, String VideoId) {
		// The connection gets a null Handler, since this method takes none from its caller.
		WebServiceConnect wsc = new WebServiceConnect(context, null);
		WebServiceDO.WebServiceFuncDO wscWSFuncDO =  new WebServiceDO().new WebServiceFuncDO();
		wscWSFuncDO.FuncName = "ADD_WATCH";
		wscWSFuncDO.IsNeedStore = false;
		wscWSFuncDO.WebServiceUrl = GlobalParams.ADD_WATCH + VideoId;
		wscWSFuncDO.lstParams = new ArrayList<BasicNameValuePair>();
		wsc.execute(wscWSFuncDO);
	}
	
	public static void sendGCMRegister(Context context, Handler handlerGCM, String udid, String regId) {
		WebServiceConnect wsc = new WebServiceConnect(context, handlerGCM);
		WebServiceDO.WebServiceFuncDO wscWSFuncDO =  new WebServiceDO().new WebServiceFuncDO();
		wscWSFuncDO.FuncName = "GCM_REG";
		wscWSFuncDO.IsNeedStore = false;
		// The path gets two segments: with udid "abc" and regId "xyz" the URL is GCM_REG_URL +
		// "abc/xyz".
		wscWSFuncDO.WebServiceUrl = GlobalParams.GCM_REG_URL + udid + "/" + regId;
		wscWSFuncDO.lstParams = new ArrayList<BasicNameValuePair>();
		wsc.execute(wscWSFuncDO);
	}
	
	/**
	 * Shares only when LikeShareHelper.saveShareData accepts VideoId; otherwise it shows the
	 * already-shared notice. VideoName is not used. context must be an Activity because every
	 * dialog is posted through a cast to Activity.
	 */
	public static void shareVideo(final Context context, final String VideoId, String VideoName) {
		LikeShareHelper lsh = new LikeShareHelper(context);
		if(lsh.saveShareData(VideoId)) {
			final FaceBookAdapter fba = new FaceBookAdapter(context);
			// getMe fetches the logged-in profile, and every later step runs inside its completion
			// callback.
			fba.getMe(new BaseRequestListener() {
	
				@Override
				public void onComplete(String response, Object state) {
					try {
						// The star request is sent before the wall post and does not wait for it;
						// if parserFBMe throws, control jumps to the catch block before either is
						// made.
						WebServiceFunc.addStar(context, fba.parserFBMe(response));
						BaseRequestListener postToWallEvent = new BaseRequestListener() {
	
							@Override
							public void onComplete(String response, Object state) {
							}
							
						};
						
						// postToWall gets an empty listener, so the success dialog does not depend
						// on the post's reply.
						fba.postToWall(postToWallEvent, "快下載App跟著馬叔叔 Rock'n Roll http://app.example/download\n", VideoId);
						
						((Activity) context).runOnUiThread(new Runnable() {
		
							public void run() {
								WebServiceFunc.showDefaultDialog(context, 0, "分享成功",  
										"獲得星星囉！", 
										"確定", new DialogInterface.OnClickListener() {

											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										}, 
										"", null).show();
							}
						});
					} catch (Exception e) {
						((Activity) context).runOnUiThread(new Runnable() {
	
							public void run() {
								WebServiceFunc.showDefaultDialog(context, 0, "", 
										"分享失敗",  
										"確定", new DialogInterface.OnClickListener() {

											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										}, 
										"", null).show();
							}
						});
						// After the failure dialog is queued, the session is logged out with an
						// empty listener, and nothing waits for the logout to finish.
						fba.logoutFacebook(new BaseRequestListener() {

							@Override
							public void onComplete(String response, Object state) {
								
							}
							
						});
					}
				}
				
			}, true);
		} else {
			((Activity) context).runOnUiThread(new Runnable() {

				public void run() {
					WebServiceFunc.showDefaultDialog(context, 0, "", 
							"你已分享此影片",  
							"確定", new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}, 
							"", null).show();
				}
			});
		}
	}
	
	public static void addStar(Context context, FaceBookAdapter.FacebookMeDO FbMeDO) {
		WebServiceConnect wsc = new WebServiceConnect(context, null);
		WebServiceDO.WebServiceFuncDO wscWSFuncDO =  new WebServiceDO().new WebServiceFuncDO();
		wscWSFuncDO.FuncName = "ADD_STAR";
		wscWSFuncDO.IsNeedStore = false;
		wscWSFuncDO.WebServiceUrl = GlobalParams.ADD_START + FbMeDO.email + "/1";
		wscWSFuncDO.lstParams = new ArrayList<BasicNameValuePair>();
		wsc.execute(wscWSFuncDO);
	}
	
	public static void getUsrStar(Context context, Handler handlerUserData, String FBEmail) {
		WebServiceConnect wsc = new WebServiceConnect(context, handlerUserData);
		WebServiceDO.WebServiceFuncDO wscWSFuncDO =  new WebServiceDO().new WebServiceFuncDO();
		wscWSFuncDO.FuncName = "GET_STAR";
		wscWSFuncDO.IsNeedStore = false;
		wscWSFuncDO.WebServiceUrl = GlobalParams.SEARCH_STAR_URL + FBEmail;
		wscWSFuncDO.lstParams = new ArrayList<BasicNameValuePair>();
		wsc.execute(wscWSFuncDO);
	}
	
	public static void getVideoLikes(Context context, Handler handlerUserData, String videoId) {
		WebServiceConnect wsc = new WebServiceConnect(context, handlerUserData);
		WebServiceDO.WebServiceFuncDO wscWSFuncDO =  new WebServiceDO().new WebServiceFuncDO();
		wscWSFuncDO.FuncName = "GET_VIDEO_LIKE";
		wscWSFuncDO.IsNeedStore = false;
		wscWSFuncDO.WebServiceUrl = GlobalParams.GET_MOVIE_LIKE + videoId;
		wscWSFuncDO.lstParams = new ArrayList<BasicNameValuePair>();
		wsc.execute(wscWSFuncDO);
	}
	
	public static void searchVideo(Context context, Handler handlerSearchVideo, String keyword) {
		WebServiceConnect wsc = new WebServiceConnect(context, handlerSearchVideo);
		WebServiceDO.WebServiceFuncDO wscWSFuncDO =  new WebServiceDO().new WebServiceFuncDO();
		wscWSFuncDO.FuncName = "SEARCH_VIDEO";
		wscWSFuncDO.IsNeedStore = false;
		wscWSFuncDO.ParserType = GlobalParams.Parser_TYPE.parser_GET_SEARCH;
		// This is the only request that encodes its argument: Uri.encode turns "rock roll" into
		// "rock%20roll" before it is appended.
		wscWSFuncDO.WebServiceUrl = GlobalParams.SEARCH_URL + android.net.Uri.encode(keyword);
		wscWSFuncDO.lstParams = new ArrayList<BasicNameValuePair>();
		wsc.execute(wscWSFuncDO);
	}
	
	public static void addBuyLockVideo(Context context, Handler handlerAddBuyLockVideo, String FBEmail, String VideoId) {
		WebServiceConnect wsc = new WebServiceConnect(context, handlerAddBuyLockVideo);
		WebServiceDO.WebServiceFuncDO wscWSFuncDO =  new WebServiceDO().new WebServiceFuncDO();
		wscWSFuncDO.FuncName = "ADD_BUY_LOCK";
		wscWSFuncDO.IsNeedStore = false;
		wscWSFuncDO.WebServiceUrl = GlobalParams.BUY_LOCK_VIDEO + FBEmail + "/" + VideoId;
		wscWSFuncDO.lstParams = new ArrayList<BasicNameValuePair>();
		wsc.execute(wscWSFuncDO);
	}
	
	/**
	 * Returns the builder without showing it, so callers must call show(). A button is added only
	 * when its listener is non-null, which is how the share dialogs get a single button by passing
	 * "" and null for cancel. The icon is set only for a positive resource id, so 0 means no icon.
	 */
	public static AlertDialog.Builder showDefaultDialog(Context context, int iconResId, String title, String message, String charOK, DialogInterface.OnClickListener btnOK, String charCancel, DialogInterface.OnClickListener btnCancel) {
		AlertDialog.Builder defaultDailog = new AlertDialog.Builder(context).setTitle(title)
				.setMessage(message);
		if(iconResId > 0) {
			defaultDailog.setIcon(iconResId);
		}
		
		if(btnOK != null) {
			defaultDailog.setPositiveButton(charOK, btnOK);
		}
		
		if(btnCancel != null) {
			defaultDailog.setNegativeButton(charCancel, btnCancel);
		}
		return defaultDailog;
	}

}
