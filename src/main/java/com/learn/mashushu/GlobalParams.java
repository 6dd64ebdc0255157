/*
 * Static, process-wide state and constants shared by the app: the screen size once measured, two
 * maps filled at run time, and the URLs, keys, product ids and folder names that the rest of the
 * code builds requests and file paths from. All web-service URLs are built from one base when the
 * class loads, so the app.service property must be set before the class is first used. The maps
 * are plain HashMaps that live as long as the process.
 */
package com.learn.mashushu;

import java.util.HashMap;

/**
 * App-wide values: the screen size, the colour of each page, the web-service cache and URLs, the
 * category keys of the web service's data and the product ids and folders of the lessons.
 */
public class GlobalParams {

	/**
	 * 0 until the app stores the measured screen size; code that reads it earlier gets 0.
	 */
	public static int SCREEN_WIDTH = 0;
	public static int SCREEN_HEIGHT = 0;

	/** Category key to title colour; WebserviceParser puts the colour of each category it reads. */
	public static HashMap<String, Integer> hmPagerTitleColor = new HashMap<String, Integer>();
	/** Web-service results kept in memory, by function name and parameter values. */
	public static HashMap<String, Object> hmTempWSDO = new HashMap<String, Object>();

	/**
	 * Kinds of web-service response a parser can be asked to read.
	 */
	public enum Parser_TYPE {
		parser_GET_VIDEO, parser_GET_BUY_LOCK, parser_GET_SEARCH
	}

	/** The web service's base URL, read from the system property app.service. */
	private static final String WEB_SERVICE = System.getProperty("app.service", "http://app.example/api/");

	public static final String GET_HOT_VIDEO = WEB_SERVICE + "hotVideo";
	public static final String GET_VIDEO = WEB_SERVICE + "video";
	public static final String BUYED_LIST_VIDEO = WEB_SERVICE + "buyedLockVideo/";
	public static final String ADD_LIKE = WEB_SERVICE + "addLike/";
	public static final String ADD_WATCH = WEB_SERVICE + "addWatch/";
	public static final String GCM_REG_URL = WEB_SERVICE + "gcmRegister/";
	public static final String ADD_START = WEB_SERVICE + "addStar/";
	public static final String SEARCH_STAR_URL = WEB_SERVICE + "star/";
	public static final String GET_MOVIE_LIKE = WEB_SERVICE + "movieLike/";
	public static final String SEARCH_URL = WEB_SERVICE + "search/";
	public static final String BUY_LOCK_VIDEO = WEB_SERVICE + "buyLockVideo/";

	/** Facebook's Graph base URL (the user's picture), read from the system property facebook.graph. */
	public static final String FACEBOOK_GRAPH = System.getProperty("facebook.graph", "http://graph.facebook.com");

	public static final String URL_FB = "https://www.facebook.com/app.example";
	public static final String URL_WEIBO = "http://weibo.com/app.example";
	public static final String URL_OFFICE_WEB = "http://app.example/shop";

	/**
	 * Passed by YouTubeFailureRecoveryActivity when it starts the player again.
	 */
	public static final String YOUTUBE_DEVELOPER_KEY = "YOUTUBE_DEVELOPER_KEY";

	/** Category keys (categoryString) of the web service's data. */
	public static final String PAGER_HOTS = "hot";
	public static final String PAGER_UKULELE = "ukulele";
	/**
	 * The category keys for guitar and ukulele are the same strings as VIDEO_CATEGORY_TYPE_GITER
	 * and VIDEO_CATEGORY_TYPE_ULELELE.
	 */
	public static final String PAGER_GITER = "guitar";
	public static final String PAGER_E_GITER = "eguitar";
	public static final String PAGER_FAVORITE = "favorite";
	public static final String PAGER_NEWS = "new";
	public static final String PAGER_LOCK = "lock";
	public static final String SEARCH_VIDEO = "search";

	/** Values of a video's category. */
	public static final String VIDEO_CATEGORY_TYPE_GITER = "guitar";
	public static final String VIDEO_CATEGORY_TYPE_ST = "st";
	public static final String VIDEO_CATEGORY_TYPE_ULELELE = "ukulele";

	/** Play product ids: all lessons of a kind, and the prefix of lesson n (prefix + n). */
	public static final String BILLING_GUITAR_ALL = "lesson.guitar.all";
	public static final String BILLING_UKELELE_ALL = "lesson.ukulele.all";
	public static final String BILLING_ELECTRIC_GUITAR_ALL = "lesson.eguitar.all";
	/**
	 * Example: ukulele lesson 3 has the product id BILLING_UKELELE_BY_ID_PATTERN + 3, that is
	 * lesson.ukulele.3.
	 */
	public static final String BILLING_GUITAR_BY_ID_PATTERN = "lesson.guitar.";
	public static final String BILLING_UKELELE_BY_ID_PATTERN = "lesson.ukulele.";
	public static final String BILLING_ELECTRIC_GUITAR_BY_ID_PATTERN = "lesson.eguitar.";
	/**
	 * Each title ends with a space so that a lesson number can follow, e.g. BILLING_GUITAR_TITLE +
	 * 3.
	 */
	public static final String BILLING_GUITAR_TITLE = "吉他課程 ";
	public static final String BILLING_UKELELE_TITLE = "烏克麗麗課程 ";
	public static final String BILLING_ELECTRIC_GUITAR_TITLE = "電吉他課程 ";

	/** Lessons are stored under dataDir/VIDEO_FOLDER/VIDEO_FOLDER_x as RES_NAME + "L01" + VIDEO_FORMAT. */
	public static final String VIDEO_FOLDER = "video";
	/**
	 * Example: the first guitar lesson is stored as dataDir/video/guitar/guitar_L01.mp4.
	 */
	public static final String VIDEO_FOLDER_GUITAR = "guitar";
	public static final String VIDEO_FOLDER_UKELELE = "ukulele";
	public static final String VIDEO_FOLDER_EGUITAR = "eguitar";
	public static final String VIDEO_FORMAT = ".mp4";
	public static final String VIDEO_RES_NAME_GUITAR = "guitar_";
	public static final String VIDEO_RES_NAME_UKELELE = "ukulele_";
	public static final String VIDEO_RES_NAME_EGUITAR = "eguitar_";
}
