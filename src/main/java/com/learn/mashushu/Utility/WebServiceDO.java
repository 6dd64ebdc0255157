/*
 * Groups the plain data holders passed between the web-service task, its parsers and the list
 * adapter. They are non-static inner classes, so each instance has to be created through an
 * enclosing WebServiceDO.
 */
package com.learn.mashushu.Utility;

import com.learn.mashushu.GlobalParams;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class WebServiceDO implements Serializable {

	public class WebServiceFuncDO {
		public String WebServiceUrl;
		public String FuncName;
		public List<BasicNameValuePair> lstParams = new ArrayList<BasicNameValuePair>();
		public GlobalParams.Parser_TYPE ParserType;
		/**
		 * Defaults to true, so a request uses the memory and preference caches unless this is
		 * cleared.
		 */
		public boolean IsNeedStore = true;
	}

	public class VideoCategory {
		public String backgroundColorString;
		public String categoryString;
		public List<VideoDO> lstFreeVideoDO = new ArrayList<VideoDO>();
	}

	public class VideoDO implements Serializable {

		private static final long serialVersionUID = 76779233202443337L;
		public int ImageIndex = -1;
		public String titleString;
		public String imgURL;
		public String category;
		public String youtubeIDString;
		public String filenameString;
		public String descriptionString;
		public String views; //影片觀看次數
		public String likes;
		public String stars;	
		/**
		 * Picks the ad row type in VideoListAdapter; the other fields are not read for such rows.
		 */
		public boolean isAd = false;
	}
}
