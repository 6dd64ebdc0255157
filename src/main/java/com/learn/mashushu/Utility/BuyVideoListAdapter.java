/*
 * Feeds a ListView of lesson videos for one instrument category and gates each lesson behind
 * in-app billing through BillingProcessor. The constructor picks the category's product ids,
 * folders and resource names, then refreshes owned purchases. getCount, getItemViewType and
 * getView re-query that owned list and add a leading buy-all row until the bundle is owned. A row
 * click goes through getVideo to play a stored file, download it, start a purchase or open the
 * purchase dialog. Downloads run in S3DownloadTask, which ends by sending MESSAGE_INIT_DATA to
 * callbackHandler so the owner can rebuild the list.
 */
package com.learn.mashushu.Utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.demo.s3.S3;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.garsalix.Utility.ViewAdjuster;
import com.learn.mashushu.GlobalParams;
import com.learn.mashushu.PageLocalPlay;
import com.learn.mashushu.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

public class BuyVideoListAdapter extends BaseAdapter {
	/**
	 * Lessons in display order; item i is lesson number i+1 unless its ImageIndex is nonzero, in
	 * which case ImageIndex is the number used for files, products and images.
	 */
	private List<WebServiceDO.VideoDO> lstFVDO = null;
	/**
	 * Lesson numbers that play without purchase; they are searched with Arrays.binarySearch, so
	 * the array must be sorted ascending or lookups can miss.
	 */
	private int[] freeVideoList = null;
	private Context context = null;
	/**
	 * Used for the existence checks in getView; the click paths build their own helper on
	 * VIDEO_FOLDER instead.
	 */
	private StoreVideoFileHelper svfh = null;
	private BillingProcessor mBillingProcessor = null;
	/**
	 * Receives MESSAGE_INIT_DATA when a download finishes, fails or is cancelled.
	 */
	private Handler callbackHandler = null;
	private String videoCategory = null;
	
	/**
	 * Per-category values set only by initType; they stay null or 0 when videoCategory matches
	 * none of the three category constants.
	 */
	private String TYPE_BILLING_ALL = null;
	private String BILLING_TITLE = null;
	private String BILLING_ID_PATTERN = null;
	private int VIDEO_ICON_ID = 0;
	private String RES_NAME = null;
	private String VIDEO_FOLDER = null;
	private String billTitle = null;
	
	/**
	 * Holds the latest download started; starting another replaces the reference and leaves the
	 * earlier task running.
	 */
	private S3DownloadTask downloadTask = null;
	
	public BuyVideoListAdapter(Context context, List<WebServiceDO.VideoDO> lstFVDO,
			int[] freeVideoList, BillingProcessor bp, StoreVideoFileHelper svfh,
			Handler callbackHandler, String videoCategory) {
		this.context = context;
		this.lstFVDO = lstFVDO;
		this.freeVideoList = freeVideoList;
		this.mBillingProcessor = bp;
		this.svfh = svfh;
		this.callbackHandler = callbackHandler;
		this.videoCategory = videoCategory;
		// initType reads context and videoCategory, so it must run after both are assigned.
		this.initType();
		
		// Refreshes the owned-product list that every later listOwnedProducts check in this
		// adapter reads.
		mBillingProcessor.loadOwnedPurchasesFromGoogle();
	}
	
	private void initType() {
		if(videoCategory.equals(GlobalParams.VIDEO_CATEGORY_TYPE_GITER)) {
			TYPE_BILLING_ALL = GlobalParams.BILLING_GUITAR_ALL;
			BILLING_TITLE = GlobalParams.BILLING_GUITAR_TITLE;
			BILLING_ID_PATTERN = GlobalParams.BILLING_GUITAR_BY_ID_PATTERN;
			VIDEO_FOLDER = GlobalParams.VIDEO_FOLDER_GUITAR;
			VIDEO_ICON_ID = R.drawable.icon_lesson_guitar;
			RES_NAME = GlobalParams.VIDEO_RES_NAME_GUITAR;
			billTitle = context.getString(R.string.alert_buy_guitar_all);
		} else if(videoCategory.equals(GlobalParams.VIDEO_CATEGORY_TYPE_ST)) {
			TYPE_BILLING_ALL = GlobalParams.BILLING_ELECTRIC_GUITAR_ALL;
			BILLING_TITLE = GlobalParams.BILLING_ELECTRIC_GUITAR_TITLE;
			BILLING_ID_PATTERN = GlobalParams.BILLING_ELECTRIC_GUITAR_BY_ID_PATTERN;
			VIDEO_FOLDER = GlobalParams.VIDEO_FOLDER_EGUITAR;
			VIDEO_ICON_ID = R.drawable.icon_lesson_st;
			RES_NAME = GlobalParams.VIDEO_RES_NAME_EGUITAR;
			billTitle = context.getString(R.string.alert_buy_electric_guitar_all);
		} else if(videoCategory.equals(GlobalParams.VIDEO_CATEGORY_TYPE_ULELELE)) {
			TYPE_BILLING_ALL = GlobalParams.BILLING_UKELELE_ALL;
			BILLING_TITLE = GlobalParams.BILLING_UKELELE_TITLE;
			BILLING_ID_PATTERN = GlobalParams.BILLING_UKELELE_BY_ID_PATTERN;
			VIDEO_FOLDER = GlobalParams.VIDEO_FOLDER_UKELELE;
			VIDEO_ICON_ID = R.drawable.icon_lesson_ukelele;
			RES_NAME = GlobalParams.VIDEO_RES_NAME_UKELELE;
			billTitle = context.getString(R.string.alert_buy_ukelele_all);
		}
	}
	
	@Override
	public int getCount() {
		// Until the bundle product is owned, one extra row sits at position 0 for buying
		// everything: 12 lessons give 13 rows, and 12 once the bundle is bought.
		return (mBillingProcessor.listOwnedProducts().indexOf(TYPE_BILLING_ALL) > -1) ? lstFVDO.size() : lstFVDO.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		// Rows are built from lstFVDO by position in getView, so no item object is exposed.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Value sent to callbackHandler when a download task completes or is cancelled.
	 */
	public static final int MESSAGE_INIT_DATA = 2;

	@Override
    public int getItemViewType(int position) {
        // The buy-all row has its own view type, so getView's tag casts only see recycled views
        // of the matching layout.
        return (position ==  0 && mBillingProcessor.listOwnedProducts().indexOf(TYPE_BILLING_ALL) == -1) ? 0 : 1;    
    }
    @Override
    public int getViewTypeCount() {
        return 2;
    }
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		try {
			ListFirstHolder lfh;
			VideoListHolder vlh;
			final WebServiceDO.VideoDO fvdo;
			ViewAdjuster va;
			final String strFileName;
			String strProductId;
			
			// Same test as getItemViewType, so the branch taken matches the kind of view the list
			// recycles for this position.
			if(position == 0 && mBillingProcessor.listOwnedProducts().indexOf(TYPE_BILLING_ALL) == -1) {
				if (convertView == null) {
					LayoutInflater lf = LayoutInflater.from(context);
					
					if(videoCategory.equals(GlobalParams.VIDEO_CATEGORY_TYPE_GITER)) {
						convertView = lf.inflate(R.layout.layout_guitar_first_item, null);
					} else if(videoCategory.equals(GlobalParams.VIDEO_CATEGORY_TYPE_ST))  {
						convertView = lf.inflate(R.layout.layout_eguitar_first_item, null);
					} else if(videoCategory.equals(GlobalParams.VIDEO_CATEGORY_TYPE_ULELELE))  {
						convertView = lf.inflate(R.layout.layout_ukelele_first_item, null);
					}
					
					// The buy-all layouts are adjusted against a 480 by 800 reference and the
					// screen size from GlobalParams, only when first inflated; recycled views are
					// reused as they are.
					va = new ViewAdjuster(480, 800, GlobalParams.SCREEN_WIDTH, GlobalParams.SCREEN_HEIGHT, false);
					va.resetViewChild(context, (RelativeLayout)convertView);
					
					lfh = new ListFirstHolder();
					convertView.setTag(lfh);
					
				} else {
					lfh = (ListFirstHolder) convertView.getTag();
				}
				
				// The listener is reset on every bind because it captures position; the click
				// rechecks ownership because a purchase may complete after the row was drawn.
				// Passing null for fvdo makes the dialog use billTitle and a confirmed choice buy
				// the bundle.
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(mBillingProcessor.listOwnedProducts().indexOf(TYPE_BILLING_ALL) > -1) {
							Toast.makeText(context, context.getString(R.string.already_buy), Toast.LENGTH_SHORT).show();
						} else {
							showInBillingSelectDialog(null, context.getString(R.string.alert_buy_ukelele_all), position);
						}
					}
				});
			} else {
				// pos is the 1-based lesson number. With the buy-all row shown, position 3 is
				// lesson 3 (item 2). Once the bundle is owned there is no header, so position 3
				// becomes pos 4, which is still item 3.
				int pos = (mBillingProcessor.listOwnedProducts().indexOf(TYPE_BILLING_ALL) > -1) ? position + 1 : position;
				
				fvdo = lstFVDO.get(pos - 1);
				
				if(convertView==null) {
					convertView = LayoutInflater.from(context).inflate(R.layout.layout_video_buy_item, null);
					
					vlh =  new VideoListHolder();
					vlh.ivImg = (ImageView) convertView.findViewById(R.id.ivImage);
					vlh.tvVideoTitle = (TextView) convertView.findViewById(R.id.tvVideoTitle);
					vlh.ivVideoIcon = (ImageView) convertView.findViewById(R.id.ivVideoIcon);
					vlh.ivLesson = (ImageView) convertView.findViewById(R.id.ivLesson);
					vlh.ivImageMask = (ImageView) convertView.findViewById(R.id.ivImageMask);
					
					//Convert all sizes to current resolution
					va = new ViewAdjuster(640, 1136, GlobalParams.SCREEN_WIDTH, GlobalParams.SCREEN_HEIGHT, false);
					va.resetViewChild(context, (RelativeLayout)convertView);
					
					convertView.setTag(vlh);
				}else{
					vlh = (VideoListHolder) convertView.getTag();
				}
				
				// Clears the previous lesson image of a recycled row before the new one is set.
				vlh.ivImg.setImageBitmap(null);
				
				vlh.tvVideoTitle.setText(fvdo.titleString);
				
				// Stored file name from the lesson number, e.g. lesson 3 gives RES_NAME + "L03" +
				// VIDEO_FORMAT; ImageIndex 0 means pos is used.
				if(fvdo.ImageIndex == 0)
					strFileName = RES_NAME + String.format("L%1$02d", pos) + GlobalParams.VIDEO_FORMAT;
				else 
					strFileName = RES_NAME + String.format("L%1$02d", fvdo.ImageIndex) + GlobalParams.VIDEO_FORMAT;
				
				// A stored file hides both the lesson badge and the mask, whether the lesson was
				// bought or is free.
				if(svfh.isVideoExists(strFileName) != null) {
					vlh.ivLesson.setVisibility(View.GONE);
					vlh.ivImageMask.setVisibility(View.GONE);
				} else {
					// Product id is the pattern followed by the unpadded lesson number, e.g.
					// pattern + "3" for lesson 3.
					if(fvdo.ImageIndex == 0)
						strProductId = BILLING_ID_PATTERN + String.valueOf(pos);
					else 
						strProductId = BILLING_ID_PATTERN + String.valueOf(fvdo.ImageIndex);
					
					// Owning the single lesson or the bundle hides the badge, but the mask below
					// stays visible because the file is not stored yet.
					if (mBillingProcessor.listOwnedProducts().indexOf(strProductId) > -1 || mBillingProcessor.listOwnedProducts().indexOf(TYPE_BILLING_ALL) > -1) {
						vlh.ivLesson.setVisibility(View.GONE);
					} else {
						if(fvdo.ImageIndex == 0) {
							// Free lessons get a free_lessonN badge and the others get lessonN,
							// both looked up by resource name at run time; getIdentifier returns 0
							// when the name does not exist.
							if(Arrays.binarySearch(freeVideoList, pos) > -1) {
								vlh.ivLesson.setImageResource(context.getResources().getIdentifier("free_lesson" + String.valueOf(pos),
										"drawable",
										context.getPackageName()));
							} else {
								vlh.ivLesson.setImageResource(context.getResources().getIdentifier("lesson" + String.valueOf(pos),
										"drawable",
										context.getPackageName()));
							}
						} else {
							if(Arrays.binarySearch(freeVideoList, pos) > -1) {
								vlh.ivLesson.setImageResource(context.getResources().getIdentifier("free_lesson" + String.valueOf(fvdo.ImageIndex),
										"drawable",
										context.getPackageName()));
							} else {
								vlh.ivLesson.setImageResource(context.getResources().getIdentifier("lesson" + String.valueOf(fvdo.ImageIndex),
										"drawable",
										context.getPackageName()));
							}
						}
						
						vlh.ivLesson.setVisibility(View.VISIBLE);
					}
					
					vlh.ivImageMask.setVisibility(View.VISIBLE);
				}
				
				// Thumbnail name is RES_NAME plus the two-digit number without the L, e.g.
				// RES_NAME + "03" for lesson 3.
				if(fvdo.ImageIndex == 0) {
					vlh.ivImg.setImageResource(context.getResources().getIdentifier(RES_NAME + String.format("%1$02d", pos),
							"drawable",
							context.getPackageName()));
				} else {
					vlh.ivImg.setImageResource(context.getResources().getIdentifier(RES_NAME + String.format("%1$02d", fvdo.ImageIndex),
							"drawable",
							context.getPackageName()));
				}
				
				vlh.ivVideoIcon.setImageResource(VIDEO_ICON_ID);
				
				// Copied into a final local so the click handler keeps this bind's file name even
				// after the row is recycled.
				final String fstrFileName = strFileName;
				// The listener's product id and free check use the lesson this row shows.
				final int videoIndex = (fvdo.ImageIndex == 0) ? pos : fvdo.ImageIndex;
				convertView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						getVideo(fvdo, fstrFileName, videoIndex);
					}
				});
			}
		} catch(Exception e) {
			// Any failure while binding is only logged, and the view is returned as it stands,
			// which can be null if nothing was inflated.
			Log.e("BuyVideoListAdapter", "" + e.getMessage());
		}
		
		return convertView;
	}
	
	/**
	 * Decides what a row click does: an owned lesson or bundle goes through
	 * decideGuitarVideoInBilling, a free lesson plays if stored and otherwise downloads, and
	 * anything else opens the purchase dialog.
	 */
	private void getVideo(WebServiceDO.VideoDO fvdo, String strFileName, int index) {
		String strProductId = BILLING_ID_PATTERN + String.valueOf(index);
			
		if (mBillingProcessor.listOwnedProducts().indexOf(strProductId) > -1 || mBillingProcessor.listOwnedProducts().indexOf(TYPE_BILLING_ALL) > -1) {
			this.decideGuitarVideoInBilling(fvdo, strFileName, index);
		} else {
			if(Arrays.binarySearch(freeVideoList, index) > -1) {
				StoreVideoFileHelper svfh = new StoreVideoFileHelper(context, VIDEO_FOLDER);
				if (fvdo != null && svfh.isVideoExists(strFileName) != null) {
					playVideo(fvdo, strFileName);
				} else if (fvdo != null) {
					downloadVideoFromS3(strFileName);
				}
			} else {
				showInBillingSelectDialog(fvdo, strFileName, index);
			}
		}
	}
	
	/**
	 * Rechecks ownership at call time, so it serves both the owned path from getVideo and the
	 * dialog's buy choice. When owned it plays or downloads; when not owned it buys the single
	 * lesson if fvdo is given and the bundle otherwise, which is how the header row's null fvdo
	 * reaches TYPE_BILLING_ALL.
	 */
	private void decideGuitarVideoInBilling(final WebServiceDO.VideoDO fvdo, final String VideoName, int InBillingIndex) {
		String strProductId = BILLING_ID_PATTERN + String.valueOf(InBillingIndex);
		if (mBillingProcessor.listOwnedProducts().indexOf(strProductId) > -1 || mBillingProcessor.listOwnedProducts().indexOf(TYPE_BILLING_ALL) > -1) {
			StoreVideoFileHelper svfh = new StoreVideoFileHelper(context, VIDEO_FOLDER);
			
			// A null fvdo with ownership does nothing, since there is no lesson to play or fetch.
			if (fvdo != null && svfh.isVideoExists(VideoName) != null) {
				playVideo(fvdo, VideoName);
			} else if (fvdo != null) {
				downloadVideoFromS3(VideoName);
			}
			
		} else {
			if(fvdo != null) {
				mBillingProcessor.purchase(strProductId);
			} else {
				mBillingProcessor.purchase(TYPE_BILLING_ALL);
			}
		}
	}
	
	/**
	 * Looks the full path up again and hands it to PageLocalPlay, with the lesson's title,
	 * description and category, as extras under VideoDesc, VideoTitle, VideoType and VideoPath.
	 */
	private void playVideo(WebServiceDO.VideoDO fvdo, String strFileName) {
		StoreVideoFileHelper svfh = new StoreVideoFileHelper(context, VIDEO_FOLDER);
		String fullPath = svfh.isVideoExists(strFileName);
		// 切換到撥放影片的頁面
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("VideoDesc", fvdo.descriptionString);
		bundle.putString("VideoTitle", fvdo.titleString);
		bundle.putString("VideoType", videoCategory);
		bundle.putString("VideoPath", fullPath);
		intent.putExtras(bundle);
		context.startActivity(intent.setClass(context, PageLocalPlay.class));
	}
	
	// 從 S3 載入影片
	private void downloadVideoFromS3(String FileName) {
		// The user cannot dismiss the progress dialog; only onPostExecute does.
		Dialog dialogProgress = DialogUnit.showCustomDialog(context, R.layout.layout_downloading);
		dialogProgress.setCancelable(false);
		dialogProgress.show();
		
		downloadTask = new S3DownloadTask(dialogProgress, FileName);
		// The object key is the file name under videos/, so the same name serves both remotely and
		// locally.
		downloadTask.execute(new GetObjectRequest[] { new GetObjectRequest("example-video-bucket", "videos/" + FileName) });
	}
	
	private class S3DownloadTask extends AsyncTask<GetObjectRequest, Long, Long> {
	    private Dialog DialogProgress = null;
	    private String FileName = null;
	    
	    /**
	     * Content length from the S3 metadata, read by onProgressUpdate to turn byte counts into
	     * percentages.
	     */
	    private long lengthOfFile;
	    
	    public S3DownloadTask(Dialog DialogProgress, String FileName) {
	    	this.DialogProgress = DialogProgress;
	    	this.FileName = FileName;
	    }
	    
		@Override
	    protected void onPreExecute(){
	    }
	         
		@Override
	    protected Long doInBackground(GetObjectRequest ... reqs) {
	        // Running byte count passed to publishProgress and returned when the download
	        // succeeds.
	        long totalLen = 0;
	        
	        OutputStream out = null;
	        byte[] buf = new byte[1024];            
	        File outDir = null;
	        File outTemp = null;
	        
	        try {
	        	// 影片存放在 /data/data/<packageName> 之下：
	        	// File.separator/VIDEO_FOLDER/tempVideo + GlobalParams.VIDEO_FORMAT
	        	PackageManager packageManager = context.getPackageManager();
	            String strPackagePath = context.getPackageName();        // 获取当前packageName
	            PackageInfo packageInfo = packageManager.getPackageInfo(strPackagePath, 0);
	            strPackagePath = packageInfo.applicationInfo.dataDir;    // data/data/<package name>
	            
	        	// Final file path: app data dir, then GlobalParams.VIDEO_FOLDER, then the
	        	// category's VIDEO_FOLDER, then FileName.
	        	outDir = new File(strPackagePath + File.separator + GlobalParams.VIDEO_FOLDER + File.separator +
						VIDEO_FOLDER + File.separator + this.FileName);
	            
	        	// Bytes stream into one fixed temp name per category folder, so the final file is
	        	// produced only after the copy loop ends.
	        	outTemp = new File(strPackagePath + File.separator + GlobalParams.VIDEO_FOLDER + File.separator +
						VIDEO_FOLDER + File.separator +
						"tempVideo" + GlobalParams.VIDEO_FORMAT);
	        	
	        	// Creates the folder chain before FileOutputStream opens the temp file, since the
	        	// stream does not create missing directories.
	        	if(outTemp.getParentFile() != null) {
	        		outTemp.getParentFile().mkdirs();
	        	}
	        	
	        	S3ObjectInputStream is = S3.getInstance().getObject(reqs[0]).getObjectContent();
	        	lengthOfFile = S3.getInstance().getObject(reqs[0]).getObjectMetadata().getContentLength();
	        	
	        	int len = 1;
	            
	            out = new FileOutputStream(outTemp);
                
                // The loop stops at end of stream, when read returns -1, or on cancel; each
                // chunk's running total is published before the chunk is written.
                while (len > 0 && !isCancelled()) {
                    len = is.read(buf);
                    totalLen += len;
                    this.publishProgress(totalLen);
                    if (len < 0)
                        break;
                    
                    out.write(buf, 0, len);
                }
                
                // On cancel the stream is aborted instead of being read to its end before close.
                if (isCancelled()) is.abort();
                is.close();
                
                // FileUtil.encodeFile turns the finished temp file into the final file at outDir.
                FileUtil.encodeFile(outTemp, outDir);
                
	        } catch(Exception e) {
	            Log.e("S3DownloadTask", "" + e.getMessage());
	            
	            outDir.deleteOnExit();
	            outTemp.deleteOnExit();
	            
	            // doInBackground runs off the UI thread, so the alert is posted to it; the cast
	            // requires the adapter's context to be an Activity.
	            Activity activity = (Activity) context;
	            activity.runOnUiThread(new Runnable() {
	                public void run() {
	                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
	                    alertDialog.setTitle(null);
	                    alertDialog.setMessage(context.getString(R.string.download_failed));
	                    alertDialog.setCancelable(false);
	                    alertDialog.setPositiveButton(context.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
	                         public void onClick(DialogInterface dialog, int which) {
	                             dialog.dismiss();
	                         }
	                    });

	                    alertDialog.show();
	                }
	            });
	            
	            // A failure returns 0, but onPostExecute still runs, dismissing the progress
	            // dialog and signalling the owner.
	            return (long)0;
	            
            } finally { 
                // The output stream is closed on both the success and the failure path.
                if(out != null) {
                	try {
	                	out.close();
                	} catch(IOException ioe) {
                		Log.e("S3DownloadTask", "" + ioe.getMessage());
                	}
                }
	        }
    
	        return totalLen;
	    }
	         
	    @Override
	    protected void onProgressUpdate(Long ... progress){
	    	// The progress text is found through the view held by DialogUnit, not through
	    	// DialogProgress.
	    	TextView tvProgress = (TextView) DialogUnit.mVerifyView.findViewById(R.id.tvProgress);
	    	
	    	// For example, 512,000 of 2,048,000 bytes shows 25%; the update is skipped when the
	    	// length is 0.
	    	if(lengthOfFile != 0)
	    		tvProgress.setText((int) ((progress[0] / (float) lengthOfFile) * 100) + "%");
	    }
	    
	    @Override
	    protected void onPostExecute(Long result) {
	    	// Dismisses the progress dialog and asks the owner to rebuild the list, whatever the
	    	// result was.
	    	DialogProgress.dismiss();
	    	
	    	callbackHandler.sendEmptyMessage(MESSAGE_INIT_DATA);
	    }
	    
	    @Override
        protected void onCancelled() {
	    	// Cancelling also asks the owner to rebuild the list.
	    	callbackHandler.sendEmptyMessage(MESSAGE_INIT_DATA);
	    }
	}
	
	/**
	 * Caches a lesson row's child views so a recycled row skips the findViewById lookups.
	 */
	public class VideoListHolder {
		public ImageView ivImg;
		public TextView tvVideoTitle;
		public ImageView ivVideoIcon;
		public ImageView ivLesson;
		public ImageView ivImageMask;
	}
	
	/**
	 * Tag type set on the buy-all row's view, so getView can tell it apart from a lesson row's
	 * VideoListHolder.
	 */
	public class ListFirstHolder {
		public RelativeLayout rlFirstList;
	}
	
	/**
	 * The title shows BILLING_TITLE plus the lesson number for a lesson, or billTitle for the
	 * bundle when fvdo is null.
	 */
	private void showInBillingSelectDialog(final WebServiceDO.VideoDO fvdo, final String VideoName, final int InBillingIndex) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if(fvdo != null) {
			builder.setTitle(BILLING_TITLE + String.valueOf(InBillingIndex));
		} else {
			builder.setTitle(billTitle);
		}
		
		final CharSequence[] choiceList =
		{"\u8cfc\u8cb7", "\u56de\u5fa9\u8cfc\u8cb7", "\u4e0b\u6b21\u518d\u8cb7"};
	
		// -1 shows the list with no choice preselected.
		int selected = -1; 
	
		DialogInterface.OnClickListener listener =
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(
					DialogInterface dialog, int which)
				{
					// Only choice 0 acts, through decideGuitarVideoInBilling; choices 1 and 2 just
					// close the dialog.
					switch (which)
					{
				  		case 0:
				  			decideGuitarVideoInBilling(fvdo, VideoName, InBillingIndex);
				  			break;
				 	}
				 
					// Single-choice items do not close the dialog by themselves, so it is
					// dismissed after every pick.
					dialog.dismiss();
				}
			}; 
	
			 builder.setSingleChoiceItems(
				choiceList, selected, listener);
	
			 AlertDialog alert = builder.create();
			 alert.show();
	}
}
