/*
 * Records which video ids the user has shared, liked or favourited, one preferences file per kind,
 * where the value "ADD" marks membership. Each save method checks its matching is*Stored method
 * first and returns true only when the id was newly added. A separate help file holds a one-time
 * flag for showing help.
 */
package com.learn.mashushu.Utility;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class LikeShareHelper {
	private SharedPreferences	mSPHelp;
	private SharedPreferences	mSPShare;
	private SharedPreferences	mSPLike;
	private SharedPreferences	mSPFavorite;
	
	private Context context; 

	public LikeShareHelper(Context context) {
		this.context = context;

		try {
			mSPHelp = context.getSharedPreferences("StoreHelp", Activity.MODE_PRIVATE);
			mSPShare = context.getSharedPreferences("StoreShare", Activity.MODE_PRIVATE);
			mSPLike = context.getSharedPreferences("StoreLike", Activity.MODE_PRIVATE);
			mSPFavorite = context.getSharedPreferences("StoreFavorite", Activity.MODE_PRIVATE);
		}catch(Exception e) { 
			// If opening the preferences fails, the fields stay null. The is*Stored checks then
			// report false.
			Log.e("LikeShareHelper", e.getMessage()+""); 
		} 
	}

	public boolean saveShareData(String videoId){
		if(!isShareDataStored(videoId)){
			SharedPreferences.Editor spe  = mSPShare.edit();
			spe.putString(videoId, "ADD");
			// commit writes synchronously, so the new id can be seen right after this returns.
			spe.commit();
			
			return true;
		}
		else{
			return false;
		}
	}
	
	public boolean saveLikeData(String videoId){
		if(!isLikeDataStored(videoId)){
			SharedPreferences.Editor spe  = mSPLike.edit();
			spe.putString(videoId, "ADD");
			spe.commit();

			return true;
		}
		else{
			return false;
		}
	}
	
	public boolean saveFavoriteData(String videoId){
		if(!isFavoriteDataStored(videoId)){
			SharedPreferences.Editor spe  = mSPFavorite.edit();
			spe.putString(videoId, "ADD");
			spe.commit();

			return true;
		}
		else{
			return false;
		}
	}
	
	public boolean deleteFavoriteData(String videoId){
		if(isFavoriteDataStored(videoId)){
			SharedPreferences.Editor spe  = mSPFavorite.edit();
			spe.remove(videoId);
			spe.commit();

			return true;
		}
		else{
			return false;
		}
	}
	
	/**
	 * Returns false on the very first call and sets the flag at the same time, so every later call
	 * returns true. Callers can use false to mean "show help now".
	 */
	public boolean isHelpDataStored(){
		
		boolean isShowHelp = mSPHelp.getBoolean("isShowHelp", false);
	
		if(!isShowHelp){
			SharedPreferences.Editor spe = mSPHelp.edit();
			spe.putBoolean("isShowHelp", true);
			spe.commit();
			
			return false;
		}
		else{
			return true;
		}
	}

	/**
	 * True only when the stored value is exactly "ADD". A missing key gives false.
	 */
	public boolean isShareDataStored(String videoId){
		if(mSPShare != null && mSPShare.getString(videoId, null) != null)
			if(mSPShare.getString(videoId, null).equals("ADD"))
				return true;

		return false;
	}
	
	public boolean isLikeDataStored(String videoId){
		if(mSPLike != null && mSPLike.getString(videoId, null) != null)
			if(mSPLike.getString(videoId, null).equals("ADD"))
				return true;

		return false;
	}
	
	public boolean isFavoriteDataStored(String videoId){
		if(mSPFavorite != null && mSPFavorite.getString(videoId, null) != null)
			if(mSPFavorite.getString(videoId, null).equals("ADD"))
				return true;

		return false;
	}
}
