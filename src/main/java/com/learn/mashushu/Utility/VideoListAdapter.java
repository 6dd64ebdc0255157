/*
 * Binds a list of video records to list rows, drawing entries flagged as ads as banner ad views
 * and the rest as video rows with a title, thumbnail, category icon and a hidden set of like,
 * share and favorite buttons. The open button set is tracked by one index, and each bind applies
 * that index to the row. Like and favorite actions go through LikeShareHelper. A like that saves
 * locally also starts a web call, and the reply reaches CallbackHandler, which dismisses the
 * progress dialog shown in the meantime. Tapping a row starts PagePlay with the video's fields in
 * the intent extras.
 */
package com.learn.mashushu.Utility;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.garsalix.Utility.ViewAdjuster;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.learn.mashushu.GlobalParams;
import com.learn.mashushu.PagePlay;
import com.learn.mashushu.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class VideoListAdapter extends BaseAdapter {
	private Context context;
	private List<WebServiceDO.VideoDO> lstFVDO = null;
	/**
	 * Position whose like, share and favorite buttons are shown, or -1 for none; getView reapplies
	 * it on every bind so a recycled view does not keep another row's open state.
	 */
	private int showShareIndex = -1;
	/**
	 * Passed unchanged to PagePlay as the "ShowShare" extra.
	 */
	public boolean isShowShare = false;
	/**
	 * When true, the favorite button shows the cancel background and a click deletes the favorite
	 * instead of saving it.
	 */
	public boolean isFavorite = false;
	/**
	 * Receives message 1 after a favorite is removed; only the second constructor sets it.
	 */
	private Handler updateHandler;
	/**
	 * Shown while a like is being sent; CallbackHandler dismisses it and sets it back to null.
	 */
	private ProgressDialog mProgressDialog;
	private CallbackHandler mCallbackHandler = new CallbackHandler(this);
	/**
	 * Set only by the third constructor.
	 */
	public String mADId = null;

	public VideoListAdapter(Context context, List<WebServiceDO.VideoDO> lstFVDO) {
		this.context = context;
		this.lstFVDO = lstFVDO;
	}

	public VideoListAdapter(Context context, List<WebServiceDO.VideoDO> lstFVDO, Handler updateHandler) {
		this.context = context;
		this.lstFVDO = lstFVDO;
		this.updateHandler = updateHandler;
	}
	
	public VideoListAdapter(Context context, List<WebServiceDO.VideoDO> lstFVDO, String ADId) {
		this.context = context;
		this.lstFVDO = lstFVDO;
		mADId = ADId;
	}	
	
	@Override
	public int getItemViewType(int position) {
		// Ads are type 0 and videos type 1, both within getViewTypeCount's 2, so the list only
		// hands back a convertView built for the same type and the getTag casts to each holder
		// match.
		return lstFVDO.get(position).isAd ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	public int getCount() {
		return lstFVDO.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("deprecation")
	public View getView(final int position, View convertView, ViewGroup parent) {

		VideoListHolder vlh;
		AdHolder holder;
		
		if (this.getItemViewType(position) == 1) {
			final WebServiceDO.VideoDO fvdo = lstFVDO.get(position);

			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.layout_video_item, null);

				vlh = new VideoListHolder();
				vlh.ivImg 			= (ImageView) convertView.findViewById(R.id.ivImage);
				vlh.tvVideoTitle 	= (TextView) convertView.findViewById(R.id.tvVideoTitle);	
				vlh.ivVideoIcon 	= (ImageView) convertView.findViewById(R.id.ivVideoIcon);
				vlh.btnFuncMore 	= (Button) convertView.findViewById(R.id.btnFuncMore);
				vlh.btnLike 		= (Button) convertView.findViewById(R.id.btnLike);
				vlh.btnShare 		= (Button) convertView.findViewById(R.id.btnShare);		
				vlh.btnFavorite 	= (Button) convertView.findViewById(R.id.btnFavorite);

				// Runs only on a freshly inflated row, so a recycled row is not passed through the
				// adjuster a second time.
				ViewAdjuster va = new ViewAdjuster(480, 800,
						GlobalParams.SCREEN_WIDTH, GlobalParams.SCREEN_HEIGHT,
						false);
				va.resetViewChild(context, (RelativeLayout) convertView);

				convertView.setTag(vlh);
			} else {
				vlh = (VideoListHolder) convertView.getTag();
			}

			// Clears the old thumbnail so a recycled row does not show the previous video's image
			// while the new URL loads.
			vlh.ivImg.setImageBitmap(null);
			vlh.tvVideoTitle.setText(fvdo.titleString);

			if (showShareIndex == position) {
				vlh.btnLike.setVisibility(View.VISIBLE);
				vlh.btnShare.setVisibility(View.VISIBLE);
				vlh.btnFavorite.setVisibility(View.VISIBLE);
			} else {
				vlh.btnLike.setVisibility(View.INVISIBLE);
				vlh.btnShare.setVisibility(View.INVISIBLE);
				vlh.btnFavorite.setVisibility(View.INVISIBLE);
			}

			UrlImageViewHelper.setUrlDrawable(vlh.ivImg, fvdo.imgURL);

			// equals is called on fvdo.category, so every video record needs a non-null category.
			if (fvdo.category.equals(GlobalParams.VIDEO_CATEGORY_TYPE_GITER)) {
				vlh.ivVideoIcon.setImageResource(R.drawable.icon_guitar);
			} else if (fvdo.category.equals(GlobalParams.VIDEO_CATEGORY_TYPE_ST)) {
				vlh.ivVideoIcon.setImageResource(R.drawable.icon_st);
			} else if(fvdo.category.equals(GlobalParams.VIDEO_CATEGORY_TYPE_ULELELE)) {
				vlh.ivVideoIcon.setImageResource(R.drawable.icon_ukelele);
			}

			// Final copy so the anonymous listeners below can capture this row's holder.
			final VideoListHolder finalVLH = vlh;
			// Listeners are replaced on every bind, so each one captures the current position and
			// record rather than those of the row the view first showed.
			vlh.btnFuncMore.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					
					// Only like and share are toggled directly; notifyDataSetChanged then rebinds
					// the rows and applies showShareIndex to all three buttons. For example, with
					// nothing open, tapping on row 3 sets the index to 3; tapping again sets it
					// back to -1.
					if (finalVLH.btnLike.getVisibility() == View.VISIBLE) {
						finalVLH.btnLike.setVisibility(View.INVISIBLE);
					} else {
						finalVLH.btnLike.setVisibility(View.VISIBLE);
					}

					if (finalVLH.btnShare.getVisibility() == View.VISIBLE) {
						finalVLH.btnShare.setVisibility(View.INVISIBLE);
						showShareIndex = -1;
					} else {
						finalVLH.btnShare.setVisibility(View.VISIBLE);
						showShareIndex = position;
					}

					notifyDataSetChanged();
				}
			});

			finalVLH.btnLike.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					// 添加喜歡數量
					LikeShareHelper lsh = new LikeShareHelper(context);
					// saveLikeData returning false sends the user to the already-liked dialog, so
					// only the first like of a video reaches the web service.
					if (lsh.saveLikeData(fvdo.youtubeIDString)) {
						// The dialog stays up until CallbackHandler receives the addLike reply
						// through mCallbackHandler.
						mProgressDialog = ProgressDialog.show(context, null, context.getString(R.string.liking), false);
						WebServiceFunc.addLike(context, mCallbackHandler, fvdo.youtubeIDString);
					} else {
						WebServiceFunc.showDefaultDialog(context, 0, "", "你已按過讚！", "確定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}, "", null).show();
					}
					
					// Hides the buttons on this holder directly and resets the index without a
					// rebind, so the tapped row closes at once.
					finalVLH.btnShare.setVisibility(View.INVISIBLE);
					finalVLH.btnLike.setVisibility(View.INVISIBLE);
					finalVLH.btnFavorite.setVisibility(View.INVISIBLE);
					showShareIndex = -1;
				}
			});

			finalVLH.btnShare.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					// 分享影片
					WebServiceFunc.shareVideo(context, fvdo.youtubeIDString, fvdo.filenameString);
					
					finalVLH.btnShare.setVisibility(View.INVISIBLE);
					finalVLH.btnLike.setVisibility(View.INVISIBLE);
					finalVLH.btnFavorite.setVisibility(View.INVISIBLE);
					showShareIndex = -1;
				}
			});

			// 切換顯示收藏或取消收藏
			if (isFavorite) {
				finalVLH.btnFavorite.setBackgroundResource(R.drawable.btn_cancel_fav);
			}

			finalVLH.btnFavorite.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					// 收藏與更新狀態
					LikeShareHelper lsh = new LikeShareHelper(context);

					if (isFavorite) {
						// Only a successful delete sends message 1, which lets the owner of
						// updateHandler reload the list without the removed video.
						if (lsh.deleteFavoriteData(fvdo.youtubeIDString)) {
							// 通知更新列表
							updateHandler.sendEmptyMessage(1);
						}
					} else {
						if(lsh.saveFavoriteData(fvdo.youtubeIDString)) {
							Toast.makeText(context, "影片已加入收藏！",Toast.LENGTH_LONG).show();
						} else {
							WebServiceFunc.showDefaultDialog(context, 0, "", "影片已加入收藏！", "確定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}, "", null).show();
						}
					}

					finalVLH.btnShare.setVisibility(View.INVISIBLE);
					finalVLH.btnLike.setVisibility(View.INVISIBLE);
					finalVLH.btnFavorite.setVisibility(View.INVISIBLE);
					showShareIndex = -1;
				}				
			});

			// The whole row starts playback, passing the video's id, category, description, title,
			// like count and isShowShare as string or boolean extras.
			convertView.setOnClickListener(new Button.OnClickListener() {

				@Override
				public void onClick(View v) {
					// screen play
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("VideoId", fvdo.youtubeIDString);
					bundle.putString("VideoType", fvdo.category);
					bundle.putString("VideoDesc", fvdo.descriptionString);
					bundle.putString("VideoTitle", fvdo.titleString);
					bundle.putBoolean("ShowShare", isShowShare);
					bundle.putString("GoodNum", fvdo.likes);
					intent.putExtras(bundle);

					context.startActivity(intent.setClass(context, PagePlay.class));
				}
			});
		} else {
			if (convertView == null) {
				holder = new AdHolder();
				
				// The cast requires the adapter's context to be an Activity whenever the list
				// contains an ad row.
				AdView avAd = new AdView((Activity) context);
				
				avAd.setAdSize(AdSize.SMART_BANNER);
				avAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
				holder.advAd = avAd;
				
				convertView = avAd;
				convertView.setTag(holder);
			} else {
				holder = (AdHolder) convertView.getTag();
			}
			
			// Runs on every bind, including recycled views, so each time an ad row is shown it
			// requests a new ad.
			holder.advAd.loadAd(new AdRequest.Builder().build());
		}

		return convertView;
	}

	public class VideoListHolder {
		public ImageView ivImg;
		public TextView tvVideoTitle;
		public ImageView ivVideoIcon;
		public Button btnFuncMore;
		public Button btnShare;
		public Button btnLike;
		public Button btnFavorite;
	}
	
	private class AdHolder {
		public AdView advAd;
	}
	
	/**
	 * Static, holding the adapter only weakly, so a pending reply does not keep the adapter and
	 * its context alive; any message it gets dismisses the dialog whatever its contents.
	 */
	private static class CallbackHandler extends Handler {
		private final WeakReference<VideoListAdapter> mVideoListAdapter; 
		
		CallbackHandler(VideoListAdapter videoListAdapter) {
			mVideoListAdapter = new WeakReference<VideoListAdapter>(videoListAdapter);
		}
		
		@Override
		public void handleMessage(Message msg) {
			VideoListAdapter videoListAdapter = mVideoListAdapter.get();
			if (videoListAdapter != null && videoListAdapter.mProgressDialog != null) {
				videoListAdapter.mProgressDialog.dismiss();
				videoListAdapter.mProgressDialog = null;
			}
		}
	}
}
