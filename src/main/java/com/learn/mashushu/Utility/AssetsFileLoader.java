/*
 * Reads only the first line of an assets file, so text after the first line break is never
 * returned, and an empty file gives null just like a failed read.
 */
package com.learn.mashushu.Utility;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class AssetsFileLoader {

	/**
	 *  由檔名讀入 assets 檔案的第一行
	 *  
	 * @param fileName 檔案名稱
	 * @return String data，讀取失敗時為 null
	 */
	public String loadAssetJsonStringData(Context context, String fileName) {
		String items = null;
		
		try {
			BufferedReader r = new BufferedReader(new InputStreamReader(context.getAssets().open(fileName)));
			items = r.readLine();
			
			r.close();
		} catch (Exception e) {
			items = null;
		}
		
		return items;
	}
}
