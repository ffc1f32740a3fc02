/*
 * Holds application-wide state in public static fields that any class can read and reassign: the
 * logged-in User with login and autologin flags, screen size, server URLs, request settings,
 * contact lists and group maps. Only breif_length and CONTENT_MONTH_TIPS are final. When logout
 * succeeds, Config reads user.account, user.pw and login_prefs, then clears autologin and isLogin.
 * Static values last only as long as the process, so anything that must survive it has to be
 * written elsewhere too, as Config does with SharedPreferences.
 */
package com.selriria.avatar;

import android.content.ContentValues;

import com.IxveLio.ContactInfo;
import com.syvirel.bean.Group;
import com.syvirel.bean.User;

import java.util.ArrayList;
import java.util.HashMap;

public class Const {

	public static String APP_ID = "com.selriria.avatar";

	/**
	 * Config writes its account and pw into preferences on logout; all four User fields start as
	 * empty strings, not null.
	 */
	public static User user = new User();
	public static boolean isLogin = false;

	public static String password = "";

	public static String name_test = "tester@mail.example";
	public static String pw_test = "YOUR_TEST_PASSWORD";

	public static boolean save = false;

	/**
	 * Config sets this to false on successful logout and stores the same false under the autologin
	 * preference.
	 */
	public static boolean autologin = false;

	public static boolean debug = true;

	/**
	 * Both stay zero until some code assigns them.
	 */
	public static int screenWidth = 0;
	public static int screenHeight = 0;

	public static boolean delay = true;

	public static int ICON_WIDTH = 120;
	public static int ICON_HEIGHT = 120;

	public static Group group;
	public static String currentDate;
	public static String currentday;
	public static String preday;
	public static String nextday;

	public static AsyncImageLoader asyncImageLoader;

	public static String logStr;

	public static final int breif_length = 19;
	public static final int CONTENT_MONTH_TIPS = 100;

	public static String time_start;
	public static String time_end;
	public static String time_left;

	public static String paytype;
	public static String period;
	public static boolean hasDate;
	public static String update_url;
	public static ContentValues values;

	// url
	public static String url_login = "http://203.0.113.10/pay/init?phonenum=";
	public static String url_broadcast = "rtsp://203.0.113.20/rtpencoder/nba.sdp";
	public static String url_live = "http://203.0.113.10/nbaandroid/show!epg";
	public static String url_vod = "http://203.0.113.10/nbaandroid/video!video";
	public static String url_vod_more = "http://203.0.113.10/nbaandroid/video!content?channelid=";
	public static String url_news = "http://203.0.113.10/nbaandroid/info!list";
	public static String url_search = "http://203.0.113.10/nbaandroid/search!search";;
	public static String url_search_by_key = "http://203.0.113.10/nbaandroid/search!searchresult";
	public static String url_games = "http://203.0.113.10/nbaandroid/schedule?date=";
	public static String url_pay_init = "http://203.0.113.10/pay/pay!init";
	public static String url_pay_pay = "http://203.0.113.10/pay/pay!pay";
	public static String url_authentication = "http://203.0.113.10/pay/pay!check";
	/**
	 * Starts null, unlike the empty-string defaults around it.
	 */
	public static String phonenum = null;
	public static String fee = "";

	public static int MAX_SIZE = 30;

	public static String platform = "android";
	public static String phonetype = "";
	public static String imei = "android";
	public static String ver = "2.0";
	public static String ua = "user-agent";
	public static String sys_ver = "sys_ver";
	/**
	 * Used as the SharedPreferences file name in Config when logout credentials are saved.
	 * Changing the value loses what is already stored under the old name.
	 */
	public static String login_prefs = "date1";

	public static String host = "http://www.avatar-app.example";

	public static String phoneId = "phoneId";
	public static String imsi = "imsi";

	public static int timeoutSocket = 10000;
	public static String channel = "001";
	public static String url_fee_download = "";

	/**
	 * Starts empty; like the other collections here, it is a single instance shared by every
	 * reader.
	 */
	public static ArrayList<String> ver_list = new ArrayList<String>();
	public static String IMAGE_URL_TEST = "http://www.hao123.com/images/logo_193.png";
 
	public static long CONTACTS_ALL = -19999;
	public static long CONTACTS_NO_GENDER = -19998;
	public static long CONTACTS_FEMALE = -19995;
	public static long CONTACTS_MALE = -19994;
	public static long CONTACTS_NO_P = -19997;//无头像

	public static ArrayList<ContactInfo> contactList = new ArrayList<ContactInfo>();

	public static HashMap<String, String> mapSex = new HashMap<String, String>();
	public static HashMap<String, String> mapUsed = new HashMap<String, String>();

	public static String url_portrait_list = "http://www.gravatar.cn/api/mobilegettopicpagelist?pagesize=20&pageindex=1&topicid=1&userkey=YOUR_USER_KEY";

	/**
	 * Both maps use String keys; the second maps each key to an Integer value.
	 */
	public static HashMap<String, String> mapGroupID_TITLE = new HashMap<String, String>();
	public static HashMap<String, Integer> mapGroupTITLE_NUMS = new HashMap<String, Integer>();

	public static int STATE_CONTACT_INIT = 0;
}
