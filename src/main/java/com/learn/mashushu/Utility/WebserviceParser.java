/*
 * Turns JSON replies from the video web services into WebServiceDO.VideoCategory objects. For each
 * category object it reads categoryString and backgroundColorString, and Gson deserializes every
 * element of contentsArray into a VideoDO that is appended to the category's lstFreeVideoDO. Every
 * parse also writes the category's colour into the shared GlobalParams.hmPagerTitleColor map,
 * keyed by category name, so later readers of that map see the colours from the latest parse. The
 * four methods differ only in the reply shape: an array of categories, a single object, or an
 * array of which only the first element is used.
 */
package com.learn.mashushu.Utility;

import android.graphics.Color;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.learn.mashushu.GlobalParams;
import com.learn.mashushu.Utility.WebServiceDO.VideoCategory;
import com.learn.mashushu.Utility.WebServiceDO.VideoDO;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebserviceParser {
	
	/**
	 * Keys are category names, so two categories with the same name leave only the later one in
	 * both the result and the colour map. The HashMap also loses the array's order.
	 */
	public HashMap<String, VideoCategory> parserGetVideo(String value) throws JSONException {
		JSONArray ja =  new JSONArray(value);
		HashMap<String, VideoCategory> hmFreeVideoCategory = new HashMap<String, VideoCategory>();
		for (int i = 0; i < ja.length(); i++) {
			JSONObject joCategory = ja.getJSONObject(i);
			VideoCategory wsdoCategory = new WebServiceDO().new VideoCategory();
			wsdoCategory.categoryString = joCategory.optString("categoryString");
			wsdoCategory.backgroundColorString = joCategory.optString("backgroundColorString");
			
			JSONArray jaContent = joCategory.optJSONArray("contentsArray");
			for (int j = 0; j < jaContent.length(); j++) {
				JSONObject joContent = jaContent.getJSONObject(j);
				GsonBuilder gsonb = new GsonBuilder();
				Gson gson = gsonb.create();				
				VideoDO wsdo = new WebServiceDO().new VideoDO();
				// The new VideoDO only supplies its class to Gson and is then replaced by the
				// deserialized object.
				wsdo = gson.fromJson(joContent.toString(), wsdo.getClass());
				wsdoCategory.lstFreeVideoDO.add(wsdo);
			}
			// Color.parseColor throws IllegalArgumentException on a colour it cannot parse, and
			// that exception is not covered by the declared JSONException.
			GlobalParams.hmPagerTitleColor.put(wsdoCategory.categoryString, Color.parseColor(wsdoCategory.backgroundColorString));
			hmFreeVideoCategory.put(wsdoCategory.categoryString, wsdoCategory);
		}
		return hmFreeVideoCategory;
	}
	
	/**
	 * Expects one category object rather than an array, and returns it directly without wrapping
	 * it in a map.
	 */
	public VideoCategory parserInAppVideo(String value) throws JSONException {
		JSONObject joCategory = new JSONObject(value);
		VideoCategory wsdoCategory = new WebServiceDO().new VideoCategory();
		wsdoCategory.categoryString = joCategory.optString("categoryString");
		wsdoCategory.backgroundColorString = joCategory.optString("backgroundColorString");
		
		JSONArray jaContent = joCategory.optJSONArray("contentsArray");
		for (int j = 0; j < jaContent.length(); j++) {
			JSONObject joContent = jaContent.getJSONObject(j);
			GsonBuilder gsonb = new GsonBuilder();
			Gson gson = gsonb.create();				
			VideoDO wsdo = new WebServiceDO().new VideoDO();
			wsdo = gson.fromJson(joContent.toString(), wsdo.getClass());
			wsdoCategory.lstFreeVideoDO.add(wsdo);
		}
		GlobalParams.hmPagerTitleColor.put(wsdoCategory.categoryString, Color.parseColor(wsdoCategory.backgroundColorString));
		return wsdoCategory;
	}
	
	public VideoCategory parserBuyVideo(String value) throws JSONException {
		// Reads only the first category: an empty array makes getJSONObject(0) throw
		// JSONException, and any further elements are ignored.
		JSONObject joCategory = new JSONArray(value).getJSONObject(0);
		VideoCategory wsdoCategory = new WebServiceDO().new VideoCategory();
		wsdoCategory.categoryString = joCategory.optString("categoryString");
		wsdoCategory.backgroundColorString = joCategory.optString("backgroundColorString");
		
		JSONArray jaContent = joCategory.optJSONArray("contentsArray");
		for (int j = 0; j < jaContent.length(); j++) {
			JSONObject joContent = jaContent.getJSONObject(j);
			GsonBuilder gsonb = new GsonBuilder();
			Gson gson = gsonb.create();				
			VideoDO wsdo = new WebServiceDO().new VideoDO();
			wsdo = gson.fromJson(joContent.toString(), wsdo.getClass());
			wsdoCategory.lstFreeVideoDO.add(wsdo);
		}
		GlobalParams.hmPagerTitleColor.put(wsdoCategory.categoryString, Color.parseColor(wsdoCategory.backgroundColorString));
		return wsdoCategory;
	}
	
	/**
	 * Parses the same way as parserGetVideo because the search reply has the same shape; its
	 * colours also overwrite entries in hmPagerTitleColor.
	 */
	public HashMap<String, VideoCategory>  parserSearchVideo(String value) throws JSONException {
		JSONArray ja =  new JSONArray(value);
		HashMap<String, VideoCategory> hmSearchVideoCategory = new HashMap<String, VideoCategory>();
		for (int i = 0; i < ja.length(); i++) {
			JSONObject joCategory = ja.getJSONObject(i);
			VideoCategory wsdoCategory = new WebServiceDO().new VideoCategory();
			wsdoCategory.categoryString = joCategory.optString("categoryString");
			wsdoCategory.backgroundColorString = joCategory.optString("backgroundColorString");
			
			JSONArray jaContent = joCategory.optJSONArray("contentsArray");
			for (int j = 0; j < jaContent.length(); j++) {
				JSONObject joContent = jaContent.getJSONObject(j);
				GsonBuilder gsonb = new GsonBuilder();
				Gson gson = gsonb.create();				
				VideoDO wsdo = new WebServiceDO().new VideoDO();
				wsdo = gson.fromJson(joContent.toString(), wsdo.getClass());
				wsdoCategory.lstFreeVideoDO.add(wsdo);
			}
			GlobalParams.hmPagerTitleColor.put(wsdoCategory.categoryString, Color.parseColor(wsdoCategory.backgroundColorString));
			hmSearchVideoCategory.put(wsdoCategory.categoryString, wsdoCategory);
		}
		return hmSearchVideoCategory;
	}
	
}
