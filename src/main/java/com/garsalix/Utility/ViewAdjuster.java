/*
 * Rescales an inflated Android view tree for the current screen, and loads or clears drawables
 * named by view tags. The class holds no Java fields. The five-argument constructor passes the
 * original and screen sizes to the native setScreenWidthAndHeight. Every later conversion call
 * takes only the value to convert, so its result rests on what that call stored natively.
 * resetViewChild walks containers recursively to rescale margins, sizes, padding and text.
 * resetImageUnit and releaseImageUnit walk the tree to decode tagged drawables and to drop them
 * again.
 */
package com.garsalix.Utility;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.InputStream;

public class ViewAdjuster {
	static{
		// Runs once at class initialisation, so the native methods are bound before any instance
		// exists; a missing library makes this throw UnsatisfiedLinkError.
		System.loadLibrary("view-adjuster");
	}
	/**
	 * Skips setScreenWidthAndHeight, so no sizes reach the native side through this instance.
	 */
	public ViewAdjuster(){};
	
	public ViewAdjuster(
			int iOriginalWidth,
			int iOriginalHeight,
			int iScreenWidth,
			int iScreenHeight,
			boolean isFillAllScreen){
		setScreenWidthAndHeight(iOriginalWidth,
								iOriginalHeight,
								iScreenWidth,
								iScreenHeight,
								isFillAllScreen);
	}
	
	public float getScreenScaleRatio(){		
		return getRatio();
	}
	
	/**
	 * Handles each direct child whose tag holds a drawable name. It decodes that drawable at full
	 * size (sample ratio 1) into the ImageView bitmap or the ViewGroup background, then descends
	 * into every ViewGroup, tagged or not. A non-String tag throws ClassCastException. An unknown
	 * name gives id 0, so readBitmap returns null and the view is left without an image.
	 */
	public void resetImageUnit(Context context,ViewGroup viewGroup){
		int iChildCount = viewGroup.getChildCount();
		for(int index = 0; index < iChildCount;index++){
			View oj = viewGroup.getChildAt(index);
			if(oj instanceof View){
				if(oj instanceof ImageView)
				{
					ImageView ivOJ = (ImageView)oj;					
					String strImageName = (String)ivOJ.getTag();
					if(strImageName != null){
						int drawableResourceId = context.getResources().getIdentifier(strImageName, "drawable", context.getPackageName());
						ivOJ.setImageBitmap(readBitmap(context, drawableResourceId,1));						
					}					
				}else if(oj instanceof ViewGroup){
					ViewGroup vgOJ = (ViewGroup)oj;
					String strViewGroupName = (String)vgOJ.getTag();
					if(strViewGroupName != null){
						int drawableResourceId = context.getResources().getIdentifier(strViewGroupName, "drawable", context.getPackageName());
						vgOJ.setBackgroundDrawable(new BitmapDrawable(readBitmap(context, drawableResourceId,1)));						
					}	
					resetImageUnit(context,vgOJ);
				}
			}			
		}
	}
	/**
	 * Returns an ARGB_8888 bitmap sampled by SampleRatio along each axis: a 400x300 drawable with
	 * ratio 2 decodes to about 200x150, and 1 keeps full size. Any exception while opening or
	 * decoding is printed, and null is returned instead.
	 */
	public Bitmap readBitmap(Context context, int resId,int SampleRatio) { 
	    BitmapFactory.Options opt = new BitmapFactory.Options(); 
	    opt.inPreferredConfig = Bitmap.Config.ARGB_8888; 
	    // 获取资源图片 
	    opt.inPurgeable = true; 
	    opt.inInputShareable = true; 
	    opt.inSampleSize = SampleRatio;
	    Bitmap bitmap = null;
	    try{
	        InputStream is = context.getResources().openRawResource(resId); 
	        bitmap = BitmapFactory.decodeStream(is, null, opt);
	        is.close();
	    }catch(Exception e){
	    	e.printStackTrace();
	    }
	        
	    return bitmap; 
	} 
	/**
	 * Clears the bitmap, drawable and background of every ImageView, and the background of every
	 * ViewGroup before recursing into it. It also clears the background of any other view, so
	 * resetImageUnit can load them again later. A null viewGroup is a no-op. The SDK check calls
	 * setBackground only from API 16, where it exists.
	 */
	@SuppressLint("NewApi")
	public void releaseImageUnit(Context context,ViewGroup viewGroup){
		if(viewGroup != null)
		{
			int iChildCount = viewGroup.getChildCount();
			for(int index = 0; index < iChildCount;index++){
				View oj = viewGroup.getChildAt(index);
				if(oj instanceof View){
					if(oj instanceof ImageView)
					{
						ImageView ivOJ = (ImageView)oj;						
						ivOJ.setImageBitmap(null);
						ivOJ.setImageDrawable(null);
						if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
							ivOJ.setBackgroundDrawable(null);
						} else {
							ivOJ.setBackground(null);
						}
					}else if(oj instanceof ViewGroup){
						ViewGroup vgOJ = (ViewGroup)oj;
						if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
							vgOJ.setBackgroundDrawable(null);
						} else {
							vgOJ.setBackground(null);
						}						
						releaseImageUnit(context,vgOJ);
					}else{
						oj.setBackgroundDrawable(null);
					}
				}			
			}
		}
	}
	
	
	/**
	 * Applies the native conversions to the values each view already holds, so calling this twice
	 * on one tree converts twice. Only RelativeLayout, LinearLayout, TableLayout, ScrollView and
	 * HorizontalScrollView are descended into. Any other container, such as FrameLayout, falls to
	 * the last branch, which converts its own size and padding but never its children.
	 */
	public void resetViewChild(Context context,ViewGroup viewGroup){
	
		int iChildCount = viewGroup.getChildCount();
		for(int index = 0; index < iChildCount;index++){
			View oj = viewGroup.getChildAt(index);
			if(oj instanceof RelativeLayout){
				RelativeLayout rlOj = (RelativeLayout)oj;
				if(rlOj.getLayoutParams() instanceof RelativeLayout.LayoutParams)
				{
					RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams)rlOj.getLayoutParams();
					if(rllp.leftMargin > 0 || 
					   rllp.topMargin > 0 ||
					   rllp.rightMargin > 0 ||
					   rllp.bottomMargin > 0){
						rllp.setMargins(convertSampleRatio(rllp.leftMargin),
										convertSampleRatio(rllp.topMargin),
										convertSampleRatio(rllp.rightMargin),
										convertSampleRatio(rllp.bottomMargin));
					}
					// Only positive sizes are converted, so MATCH_PARENT (-1), WRAP_CONTENT (-2)
					// and 0 are kept. Containers use the separate width and height converters,
					// while leaf views below use convertSampleRatio for both.
					if(rllp.width > 0||rllp.height > 0)
					{
						if(rllp.width > 0)
							rllp.width = convertLayoutWidthToScreenWidth(rllp.width);
						if(rllp.height > 0)
							rllp.height = convertLayoutHeightToScreenHeight(rllp.height);
					}
					rlOj.setLayoutParams(rllp);
				}else{
					if(rlOj.getLayoutParams() instanceof LinearLayout.LayoutParams)
					{
						LinearLayout.LayoutParams lllp = (LinearLayout.LayoutParams)rlOj.getLayoutParams();
						if(lllp.width > 0||lllp.height > 0)
						{
							if(lllp.width > 0)							
								lllp.width = convertLayoutWidthToScreenWidth(lllp.width);
							if(lllp.height > 0)
								lllp.height = convertLayoutHeightToScreenHeight(lllp.height);
						}
					}
				}
				
				if(rlOj.getPaddingTop() > 0||rlOj.getPaddingLeft() > 0||rlOj.getPaddingRight() > 0||rlOj.getPaddingBottom() > 0)
				{
					rlOj.setPadding(convertSampleRatio(rlOj.getPaddingLeft()),
									convertSampleRatio(rlOj.getPaddingTop()),
									convertSampleRatio(rlOj.getPaddingRight()),
									convertSampleRatio(rlOj.getPaddingBottom()));					
				}				

				resetViewChild(context,(ViewGroup)oj);
			}else if(oj instanceof LinearLayout){			
				resetViewChild(context,(ViewGroup)oj);			
			}else if(oj instanceof TableLayout){			
				resetViewChild(context,(ViewGroup)oj);			
			}else if(oj instanceof ScrollView){			
				resetViewChild(context,(ViewGroup)oj);			
			}else if(oj instanceof HorizontalScrollView){			
				resetViewChild(context,(ViewGroup)oj);			
			}else{
				
				if(oj != null){
					if(oj instanceof TextView)
					{
						TextView tv = (TextView)oj;
						// getTextSize returns pixels, so the converted size is set back in
						// COMPLEX_UNIT_PX; the default sp unit would apply the font scale a second
						// time.
						tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,convertLayoutTextSizeToScreenTextSize(tv.getTextSize()));
						if(tv.getTypeface()!=null)
						{
							if(tv.getTypeface().isBold())
							{
								tv.getPaint().setFakeBoldText(true);
								
							}
						}							
						if(tv.getLayoutParams() instanceof RelativeLayout.LayoutParams)
						{
							RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams)tv.getLayoutParams();
							
							if(rllp.leftMargin > 0 || 
							   rllp.topMargin > 0 ||
							   rllp.rightMargin > 0 ||
							   rllp.bottomMargin > 0)
							{
								rllp.setMargins(convertSampleRatio(rllp.leftMargin),
												convertSampleRatio(rllp.topMargin),
												convertSampleRatio(rllp.rightMargin),
												convertSampleRatio(rllp.bottomMargin));
							}
						}
						else if(tv.getLayoutParams() instanceof LinearLayout.LayoutParams)
						{
							LinearLayout.LayoutParams lllp = (LinearLayout.LayoutParams)tv.getLayoutParams();
							if(lllp.leftMargin > 0 || 
							   lllp.topMargin > 0 ||
							   lllp.rightMargin > 0 ||
							   lllp.bottomMargin > 0)
							{
								lllp.setMargins(convertSampleRatio(lllp.leftMargin),
												convertSampleRatio(lllp.topMargin),
												convertSampleRatio(lllp.rightMargin),
												convertSampleRatio(lllp.bottomMargin));
							}			
						}								
					}
					// Every leaf view, TextView or not, then has its positive width and height
					// passed through convertSampleRatio and its padding converted.
					ViewGroup.LayoutParams lp = oj.getLayoutParams();
					if(lp.width > 0||lp.height > 0)
					{
						if(lp.width > 0)
						{
							lp.width = 	convertSampleRatio(lp.width);
						}
						if(lp.height > 0)
						{
							lp.height = convertSampleRatio(lp.height);
						}	
						oj.setLayoutParams(lp);
					}
					if(oj.getPaddingTop() > 0||oj.getPaddingLeft() > 0||oj.getPaddingRight() > 0||oj.getPaddingBottom() > 0)
					{
						oj.setPadding(
								convertSampleRatio(oj.getPaddingLeft()),
								convertSampleRatio(oj.getPaddingTop()),
								convertSampleRatio(oj.getPaddingRight()),
								convertSampleRatio(oj.getPaddingBottom())
						);
						
					}
				}
			}		
		}
	}
	private native void setScreenWidthAndHeight(int originalWidth,
			  int originalHeight,
			  int screenWidth,
			  int screenHeight,
			  boolean isFillAllScreen);
	private native float getRatio();
	private native int convertLayoutWidthToScreenWidth(int layoutWidth);
	private native int convertLayoutHeightToScreenHeight(int layoutHeight);
	private native int convertLayoutPointXToScreenPointX(int layoutPointX);	
	private native int convertLayoutPointYToScreenPointY(int layoutPointY);
	private native int convertSampleRatio(int sampleValue);
	private native float convertLayoutTextSizeToScreenTextSize(float layoutTextSize);
}
