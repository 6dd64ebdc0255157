/*
 * Lists the locked videos cached under PAGER_LOCK and marks which ones the signed-in Facebook user
 * has bought. Each onResume rebuilds the adapter, fetches the user's profile through
 * FaceBookAdapter, then asks WebServiceFunc for that email's bought videos; handlerGetBuyLockVideo
 * turns the reply into a list of YouTube IDs that decides which rows show a lock. Tapping a bought
 * row opens PagePlay, while tapping a locked row leads through Facebook login or a star-cost
 * confirmation to addBuyLockVideo, whose reply in handlerAddBuyLockVideo triggers a fresh fetch
 * and a result dialog. Scrolling tells PageMain whether to go full screen.
 */
package com.learn.mashushu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.XListView;
import com.facebook.android.BaseRequestListener;
import com.facebook.android.FaceBookAdapter;
import com.garsalix.Utility.ViewAdjuster;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.learn.mashushu.Utility.BaseFragment;
import com.learn.mashushu.Utility.DialogUnit;
import com.learn.mashushu.Utility.WebServiceDO;
import com.learn.mashushu.Utility.WebServiceFunc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressLint("HandlerLeak")
public class FragmentLock extends BaseFragment {

	private XListView xlv;
	private int mListColor;
	/**
	 * Latest parsed Facebook profile; its email keys both web calls, and handlerAddBuyLockVideo
	 * reads it, which a purchase reaches only after getMe has set it.
	 */
	private FaceBookAdapter.FacebookMeDO fbmdo;
	/**
	 * Replaced on every initData; the buy-list handler updates whichever adapter is current when
	 * the reply arrives.
	 */
	private VideoListAdapter vla;
	private PageMain mPageMain;
	/**
	 * First visible position from the previous onScroll call, starting at 0.
	 */
	private int mLastScrollPos;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_hot, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initView();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		mPageMain = (PageMain) activity;
	}

	/**
	 * Data is loaded on each resume rather than in onViewCreated, so coming back from the Facebook
	 * login page or PagePlay fetches the bought list again.
	 */
	@Override
	public void onResume() {
		xlv.setHeaderColor(mListColor);
		initData();
		super.onResume();
	}

	public void setListViewHeaderColor(int Color) {
		mListColor = Color;
		if (xlv != null) {
			xlv.setHeaderColor(Color);
		}
	}

	@Override
	public void initView() {
		xlv = (XListView) getView().findViewById(R.id.xListView);
		xlv.setPullLoadEnable(false);
		xlv.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {

				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						initData();

						onLoaded();
					}
				}, 2000);
			}

			@Override
			public void onLoadMore() {

				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						initData();

						onLoaded();
					}
				}, 2000);
			}
		});
		// The scroll listener is set on the list view itself, once, so it stays in place when
		// initData swaps adapters. With last 4, a new 6 asks for full screen and a new 1 leaves
		// it; the position is saved on every call.
		xlv.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				int currentFirstVisPos = view.getFirstVisiblePosition();
				if (mLastScrollPos != currentFirstVisPos) {
					if (currentFirstVisPos > mLastScrollPos) {
						// listview scroll down
						mPageMain.showFullScreen(true);
					}
					if (currentFirstVisPos < mLastScrollPos) {
						// listview scroll up
						mPageMain.showFullScreen(false);
					}
				}
				mLastScrollPos = currentFirstVisPos;
			}
		});

		mHandler = new Handler();
	}

	private void onLoaded() {
		xlv.stopRefresh();
		xlv.stopLoadMore();

		xlv.setRefreshTime("剛剛");
	}

	/**
	 * Needs xlv, so it must run after initView; with no cached map or no PAGER_LOCK category it
	 * changes nothing. The adapter is set at once with every row locked, because its bought list
	 * is still null, and rows unlock when handlerGetBuyLockVideo gets its reply. The getMe
	 * callback swallows any exception, so a failed profile parse leaves every row locked.
	 */
	public void initData() {

		HashMap<String, WebServiceDO.VideoCategory> hmFreeVideCategory =
				(HashMap<String, WebServiceDO.VideoCategory>) GlobalParams.hmTempWSDO.get("GET_VIDEO");

		if (hmFreeVideCategory != null) {
			WebServiceDO.VideoCategory wsdoCategory = hmFreeVideCategory.get(GlobalParams.PAGER_LOCK);
			if (wsdoCategory != null) {

				vla = new VideoListAdapter(wsdoCategory.lstFreeVideoDO);
				xlv.setAdapter(vla);

				final FaceBookAdapter fba = new FaceBookAdapter(getActivity());
				fba.getMe(new BaseRequestListener() {

					@Override
					public void onComplete(String response, Object state) {
						try {
							fbmdo = fba.parserFBMe(response);
							WebServiceFunc.getBuyLockVideo(getActivity(), handlerGetBuyLockVideo, fbmdo.email);
						} catch (Exception e) {
						}
					}
				}, false);
			}
		}
	}

	/**
	 * Receives the bought-video reply; msg.obj is cast to a VideoCategory and a null one changes
	 * nothing. Its video IDs replace the adapter's bought list, and notifyDataSetChanged redraws
	 * the lock icons.
	 */
	private Handler handlerGetBuyLockVideo = new Handler() {

		public void dispatchMessage(Message msg) {
			WebServiceDO.VideoCategory wsdoDO = (WebServiceDO.VideoCategory) msg.obj;
			if (wsdoDO != null) {
				List<String> lstVideoId = new ArrayList<String>();
				for (WebServiceDO.VideoDO vdo : wsdoDO.lstFreeVideoDO) {
					lstVideoId.add(vdo.youtubeIDString);
				}
				vla.setBuyVideo(lstVideoId);

				vla.notifyDataSetChanged();

				// unLock is set only by handlerAddBuyLockVideo, so this dialog appears once after
				// a purchase and not after ordinary refreshes; it reports success only when
				// lockVideoId is among the returned IDs, otherwise it shows the not-enough-stars
				// message.
				if (unLock) {
					unLock = false;
					AlertDialog.Builder builder =
							DialogUnit.showDefaultDialog(getActivity(), 0, null,
									getString(lstVideoId.contains(lockVideoId) ? R.string.alert_lock_video_successful_message
											: R.string.alert_lock_video_star_short_message), getString(R.string.button_ok),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}, "", null);
					builder.show();
				}
			}
		};
	};

	/**
	 * Set when an add-purchase reply with what 3 or 4 arrives, and cleared when the following
	 * buy-list reply shows its dialog.
	 */
	private boolean unLock = false;
	/** The video the user last agreed to pay for: a purchase counts only if the bought list then holds it. */
	private String lockVideoId;

	/**
	 * Reply to addBuyLockVideo: what 3 and 4 are handled alike, by fetching the bought list again
	 * with unLock set, so the result dialog is decided by the list the server returns. Any other
	 * value is treated as a network failure and only logs and shows a toast.
	 */
	private Handler handlerAddBuyLockVideo = new Handler() {

		public void dispatchMessage(Message msg) {
			switch (msg.what) {
				case 4: {
					unLock = true;
					WebServiceFunc.getBuyLockVideo(getActivity(), handlerGetBuyLockVideo, fbmdo.email);
				}
					break;
				case 3: {
					unLock = true;
					WebServiceFunc.getBuyLockVideo(getActivity(), handlerGetBuyLockVideo, fbmdo.email);
				}
					break;
				default:
					Log.e("handlerSearchVideo", getString(R.string.non_network) + ", msg.what = " + msg.what);
					Toast.makeText(getActivity(), getString(R.string.non_network), Toast.LENGTH_LONG).show();
					break;
			}
		};
	};

	/**
	 * Row adapter over the cached video list; lstBuyVideoId decides for each row between a
	 * playable row and a locked one, and stays null, locking every row, until setBuyVideo is
	 * called.
	 */
	private class VideoListAdapter extends BaseAdapter {
		private List<WebServiceDO.VideoDO> lstFVDO = null;
		private List<String> lstBuyVideoId = null;

		public VideoListAdapter(List<WebServiceDO.VideoDO> lstFVDO) {
			this.lstFVDO = lstFVDO;
		}

		/**
		 * Stores the list reference only; rows change after notifyDataSetChanged, as
		 * handlerGetBuyLockVideo calls.
		 */
		public void setBuyVideo(List<String> lstBuyVideoId) {
			this.lstBuyVideoId = lstBuyVideoId;
		}

		@Override
		public int getCount() {
			return lstFVDO.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			final View view;
			VideoListHolder vlh = null;
			final WebServiceDO.VideoDO fvdo = lstFVDO.get(position);

			// New rows are inflated, scaled once by ViewAdjuster from a 640 by 1136 layout to the
			// screen size, and given a holder; recycled rows reuse their holder and are not scaled
			// again.
			if (convertView == null) {
				view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_video_lock_item, null);
				vlh = new VideoListHolder();
				vlh.ivImg = (ImageView) view.findViewById(R.id.ivImage);
				vlh.tvVideoTitle = (TextView) view.findViewById(R.id.tvVideoTitle);
				vlh.ivVideoIcon = (ImageView) view.findViewById(R.id.ivVideoIcon);
				vlh.ivLock = (ImageView) view.findViewById(R.id.ivLock);

				ViewAdjuster va =
						new ViewAdjuster(640, 1136, GlobalParams.SCREEN_WIDTH, GlobalParams.SCREEN_HEIGHT, false);
				va.resetViewChild(getActivity(), (RelativeLayout) view);

				view.setTag(vlh);
			} else {
				view = convertView;
				vlh = (VideoListHolder) view.getTag();
			}

			// Clears the picture left by a recycled row before the URL load starts, so the old
			// image does not show while the new one loads.
			vlh.ivImg.setImageBitmap(null);
			vlh.tvVideoTitle.setText(fvdo.titleString);

			UrlImageViewHelper.setUrlDrawable(vlh.ivImg, fvdo.imgURL);
			if (fvdo.category.equals(GlobalParams.VIDEO_CATEGORY_TYPE_GITER)) {
				vlh.ivVideoIcon.setImageResource(R.drawable.icon_guitar);
			} else if (fvdo.category.equals(GlobalParams.VIDEO_CATEGORY_TYPE_ST)) {
				vlh.ivVideoIcon.setImageResource(R.drawable.icon_st);
			} else if (fvdo.category.equals(GlobalParams.VIDEO_CATEGORY_TYPE_ULELELE)) {
				vlh.ivVideoIcon.setImageResource(R.drawable.icon_ukelele);
			}

			// A row counts as bought when its YouTube ID is in the list. Click listeners are set
			// again on every bind, because a recycled row may switch between bought and locked.
			if (lstBuyVideoId != null && lstBuyVideoId.indexOf(fvdo.youtubeIDString) > -1) {
				vlh.ivLock.setVisibility(View.GONE);
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// PagePlay receives the ID, category, description and title, with sharing
						// turned off for these rows.
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("VideoId", fvdo.youtubeIDString);
						bundle.putString("VideoType", fvdo.category);
						bundle.putString("VideoDesc", fvdo.descriptionString);
						bundle.putString("VideoTitle", fvdo.titleString);
						bundle.putBoolean("ShowShare", false);
						intent.putExtras(bundle);
						startActivity(intent.setClass(getActivity(), PagePlay.class));
					}
				});
			} else {
				vlh.ivLock.setVisibility(View.VISIBLE);
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						final FaceBookAdapter fba = new FaceBookAdapter(getActivity());

						// With no Facebook token the user is asked to log in. The token is checked
						// again when the button is pressed: if there is still none,
						// PageFacebookLogin opens; otherwise the profile and bought list are
						// fetched without buying.
						if (fba.getAccessToken() == null) {
							AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
							alertDialog.setTitle(null);
							alertDialog.setMessage(getString(R.string.alert_facebook_login_message));
							alertDialog.setPositiveButton(getString(R.string.alert_facebook_button_login),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											final FaceBookAdapter fba = new FaceBookAdapter(getActivity());
											if (fba.getAccessToken() == null) {
												Intent intent = new Intent(getActivity(), PageFacebookLogin.class);
												startActivity(intent);
											} else {
												fba.getMe(new BaseRequestListener() {
													@Override
													public void onComplete(String response, Object state) {
														try {
															fbmdo = fba.parserFBMe(response);
															WebServiceFunc.getBuyLockVideo(getActivity(), handlerGetBuyLockVideo,
																	fbmdo.email);
														} catch (Exception e) {
															// The toast is posted with runOnUiThread so it shows
															// from whichever thread runs the callback.
															getActivity().runOnUiThread(new Runnable() {
																@Override
																public void run() {
																	Toast.makeText(getActivity(),
																			getString(R.string.facebook_login_failed), Toast.LENGTH_SHORT)
																			.show();
																}
															});
														}
													}
												}, true);
											}
											dialog.dismiss();
										}
									});
							alertDialog.setNegativeButton(getString(R.string.alert_facebook_button_cancel),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											// Canceled.
											dialog.dismiss();
										}
									});
							alertDialog.show();
						} else {
							// stars that fail to parse, for example null or "abc", leave needStar
							// at 0, and the dialog then shows 0.
							int needStar = 0;
							try {
								needStar = Integer.parseInt(fvdo.stars);
							} catch (Exception e) {
								e.printStackTrace();
							}

							AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
							alertDialog.setTitle(getString(R.string.alert_lock_video_title));
							alertDialog.setMessage(String.format(getString(R.string.alert_lock_video_message), needStar));
							alertDialog.setPositiveButton(getString(R.string.button_ok),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											// Records the chosen video before the request so that
											// handlerGetBuyLockVideo can look for it in the list
											// fetched after the purchase.
											lockVideoId = fvdo.youtubeIDString;
											fba.getMe(new BaseRequestListener() {
												@Override
												public void onComplete(String response, Object state) {
													try {
														fbmdo = fba.parserFBMe(response);
														WebServiceFunc.addBuyLockVideo(getActivity(), handlerAddBuyLockVideo,
																fbmdo.email, fvdo.youtubeIDString);
													} catch (Exception e) {
														getActivity().runOnUiThread(new Runnable() {
															@Override
															public void run() {
																Toast.makeText(getActivity(),
																		getString(R.string.facebook_login_failed), Toast.LENGTH_SHORT)
																		.show();
															}
														});
													}
												}
											}, true);
											dialog.dismiss();
										}
									});
							alertDialog.setNegativeButton(getString(R.string.button_cancel),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											// Canceled.
											dialog.dismiss();
										}
									});
							alertDialog.show();
						}
					}
				});
			}

			return view;
		}
	}

	/**
	 * Views found once per inflated row and kept in that row's tag.
	 */
	private class VideoListHolder {
		public ImageView ivImg;
		public TextView tvVideoTitle;
		public ImageView ivVideoIcon;
		public ImageView ivLock;
	}
}
