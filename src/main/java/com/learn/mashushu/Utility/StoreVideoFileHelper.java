/*
 * Snapshot of the files in dataDir/VIDEO_FOLDER/videoDir, keyed by bare file name and built once
 * in the constructor. isVideoExists answers from that map, so files added or deleted later are not
 * seen by this instance.
 */
package com.learn.mashushu.Utility;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.learn.mashushu.GlobalParams;

import java.io.File;
import java.util.HashMap;

public class StoreVideoFileHelper {
	private HashMap<String,File> hmVideoFolderFiles;
	
	public StoreVideoFileHelper(Context context,String videoDir){
		if(hmVideoFolderFiles == null)
			hmVideoFolderFiles = getStoreVideoData(context,videoDir);
	}
	
	public String isVideoExists(String fileName){
		// Returns the absolute path for a matching file name, or null when the name was not in the
		// folder at construction time.
		return (hmVideoFolderFiles.get(fileName) != null) ? hmVideoFolderFiles.get(fileName).getAbsolutePath() : null;
	}
	
	private HashMap<String,File> getStoreVideoData(Context context,String videoDir){
		
		hmVideoFolderFiles = new HashMap<String,File>();

		try {
			PackageManager packageManager = context.getPackageManager();
			String strPackagePath = context.getPackageName();
			PackageInfo packageInfo = packageManager.getPackageInfo(strPackagePath, 0);
			strPackagePath = packageInfo.applicationInfo.dataDir;

			File outDir = new File(strPackagePath+File.separator+GlobalParams.VIDEO_FOLDER+File.separator+videoDir);
			// Creates only the parent folder. If videoDir itself does not exist, listFiles below
			// returns null and the map stays empty.
			outDir.getParentFile().mkdirs();

			File[] files = outDir.listFiles();
			if(files != null){
				for(File f : files){
					hmVideoFolderFiles.put(f.getName(), f);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return hmVideoFolderFiles;
	}

}
