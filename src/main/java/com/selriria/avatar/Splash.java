/*
 * Startup screen: it shows a full-screen splash, loads the saved login settings and the phone's
 * contact groups into static Const fields, and then either opens MainMenu after a short delay or
 * logs in automatically. Auto-login runs an HTTP request on a worker thread, and ReadXmlByPull
 * turns the XML reply into plain string messages. Those messages are posted to a Handler created
 * in onCreate, which runs on the main thread and either moves on to MainMenu or shows a retry,
 * exit or upgrade dialog. The handler and Const must be set up in onCreate before any request
 * starts, because the worker thread and the parser both use them. getContactsByName is a separate
 * lookup that reads names and phone numbers from the contacts provider.
 */
package com.selriria.avatar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Xml;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.IxveLio.ContactTask;
import com.IxveLio.ContactsManagerDbAdater;
import com.syvirel.bean.Group;

import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xmlpull.v1.XmlPullParser;

public class Splash extends Activity {
	public static String aa;
	public static Vector v;
	/**
	 * Static label set in onCreate to the flash_tips view; the handler changes its text when it
	 * receives the "login" message.
	 */
	public static TextView tv = null;
	/**
	 * Year-month-day pattern that initConfig uses to store the current day in Const.currentday.
	 */
	public static SimpleDateFormat dateFormatShort = new SimpleDateFormat(
			"yyyy-MM-dd");
	/**
	 * Set by initConfig to the application context, so it stays null until initConfig reaches its
	 * last lines.
	 */
	public static Context context;
	/**
	 * Points to the Splash whose onCreate ran most recently.
	 */
	public static Splash instance;

	AlertDialog ad = null;
	/**
	 * Created without arguments inside onCreate, so it is bound to the main thread's Looper; the
	 * worker thread can post to it, and dialogs are then built on the UI thread.
	 */
	Handler handler = null;
	/**
	 * Filled from the UpdateUrl element of the login reply and opened when the user taps the
	 * upgrade button; it stays empty until a reply supplies it.
	 */
	String updateUrl = "";

	public static ContentValues values;
	public ContactsManagerDbAdater contactsManagerDbAdapter;
	/**
	 * Sorts by localized display name in ascending order; getContactsByName uses it for both of
	 * its queries.
	 */
	String sortOrder = ContactsContract.Contacts.DISPLAY_NAME
			+ " COLLATE LOCALIZED ASC";

	/**
	 * The order matters: the window feature is requested before setContentView, the handler exists
	 * before initConfig and startGetData, and preferences are read before the auto-login decision.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		// 无标题栏
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// The no-title feature above must be requested before setContentView, because Android
		// rejects it afterwards; the fullscreen flag also hides the status bar.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.splash);
		tv = (TextView) findViewById(R.id.flash_tips);

		// 取保存的用户名密码
		try {
			// Every value has a default (empty strings, false), so on a first run autologin is
			// false and startup goes straight to next().
			SharedPreferences settings = getSharedPreferences(
					Const.login_prefs, Context.MODE_PRIVATE);
			Const.user.account = settings.getString("user", "");
			Const.user.pw = settings.getString("password", "");
			Const.save = settings.getBoolean("save", false);
			Const.autologin = settings.getBoolean("autologin", false);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 立即向电话簿查询联系人信息
		ContactTask.getAllID(this);

		// The adapter is opened, read and closed in a single pass inside onCreate; the result of
		// getAllData is not kept here.
		contactsManagerDbAdapter = new ContactsManagerDbAdater(this);
		contactsManagerDbAdapter.open();
		contactsManagerDbAdapter.getAllData();
		contactsManagerDbAdapter.close();

		// 联系人管理
		try {
			// A new Group replaces Const.group on every onCreate, and the five fixed categories
			// are always added first with their Const ids, so the device groups below are checked
			// against them.
			Const.group = new Group();
			Const.group.addGroup("全部联系人", new Long(Const.CONTACTS_ALL));
			Const.group.addGroup("没有设置性别的联系人", new Long(
					Const.CONTACTS_NO_GENDER));
			Const.group.addGroup("没有头像的联系人", new Long(Const.CONTACTS_NO_P));
			Const.group.addGroup("男性", new Long(Const.CONTACTS_MALE));
			Const.group.addGroup("女性", new Long(Const.CONTACTS_FEMALE));
			// 分组信息
			Cursor c = getContentResolver().query(
					ContactsContract.Groups.CONTENT_URI, null, null, null,
					null);
			// Walks every row; on an empty cursor moveToFirst fails and isAfterLast is already
			// true, so the body never runs.
			for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
				String title = c.getString(c
						.getColumnIndex(ContactsContract.Groups.TITLE));
				long id = c.getLong(c
						.getColumnIndex(ContactsContract.Groups._ID));
				Log.d("", "title=" + title + ",id=" + id);
				// The three built-in system groups get local labels; blank titles, My Contacts and
				// Starred are skipped. The equals calls are safe before the null check because
				// equals(null) returns false.
				if ("System Group: Friends".equals(title)) {
					title = "朋友";
				} else if ("System Group: Family".equals(title)) {
					title = "家人";
				} else if ("System Group: Coworkers".equals(title)) {
					title = "同事";
				} else if (title == null || title.trim().length() == 0) {
					continue;
				} else if ("System Group: My Contacts".equals(title)) {
					continue;
				}else if("Starred in Android".equals(title)){
					continue;
				}
				// A group is added only if neither its name nor its id is reported as present. For
				// example, two accounts that each have a Friends system group both map to 朋友, so
				// the second one is dropped if containsName matches it.
				if (!Const.group.containsName(title)
						&& !Const.group.containsID("" + id)) {
					Const.group.addGroup(title, id);
				}
			}
			// Any exception in this block is swallowed, so Const.group then keeps only the groups
			// added before the failure.
			c.close();
		} catch (Exception e) {
		}

		// 处理结果的回调函数
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Every message carries a plain String in obj. Strings that match no branch, such
				// as "parser" or "connect_eror" sent by login(), leave the screen unchanged.
				String m = (String) msg.obj;
				// Only ReadXmlByPull sends this, after a Code of "1".
				if ("sucessfully".equals(m)) {
					Log.d("", "sucessfully");
					next();
				} else if ("connecting".equals(m)) {

				} else if ("login".equals(m)) {
					// Sent first by startGetData, before the network request starts.
					tv.setText("正在登录...");
				}
				// 重试
				else if ("parser_error".equals(m)) {
					AlertDialog m_d = new AlertDialog.Builder(Splash.this)
							.setTitle("提示:").setIcon(R.drawable.icon_tips)
							.setMessage("xml解析失败").setPositiveButton("重试登录",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {

										}
									})

							.setNegativeButton("退出",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Exit closes only this activity.
											Splash.this.finish();
										}
									}).create();
					m_d.show();
				}
				// 重试
				else if ("failure".equals(m)) {
					AlertDialog m_d = new AlertDialog.Builder(Splash.this)
							.setTitle("提示:").setIcon(R.drawable.icon_tips)
							.setMessage("登录失败").setPositiveButton("重试",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {

										}
									})

							.setNegativeButton("退出",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											Splash.this.finish();
										}
									}).create();
					m_d.show();
				}
				// 重试
				else if ("net_error".equals(m)) {
					AlertDialog m_d = new AlertDialog.Builder(Splash.this)
							.setTitle("提示:").setIcon(R.drawable.icon_tips)
							.setMessage("连网错误!").setPositiveButton("重试",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// 登录
											String url = Util
													.getUrlLoginAbsolute(
															Const.user.account,
															Const.user.pw);
											startGetData(url, "GET");
										}
									})

							.setNegativeButton("退出",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											Splash.this.finish();
										}
									}).create();
					m_d.show();
				}
				// 升级
				else if ("update".equals(m)) {
					AlertDialog m_d = new AlertDialog.Builder(Splash.this)
							.setTitle("升级提示:").setIcon(R.drawable.icon_tips)
							.setMessage("服务器发现新版本，请进行软件升级!")
							.setPositiveButton("升级",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// updateUrl comes from the most recent parsed reply;
											// the activity finishes after handing the URL to a
											// viewer.
											Uri uri = Uri.parse(updateUrl);
											Intent it = new Intent(
													Intent.ACTION_VIEW, uri);
											startActivity(it);
												Splash.this.finish();
										}
									})

							.setNegativeButton("退出",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											Splash.this.finish();
										}
									}).create();
					m_d.show();
				}
			}
		};
		try {
			// initConfig fills Const with the device ids, screen size and current day. An
			// exception part way through, such as a missing phone-state permission, is only
			// logged, so later fields stay unset while startup continues.
			initConfig();
		} catch (Exception e) {
			Log.e("Splash", e.toString());
			e.printStackTrace();
		}
		// autologin is not changed between this check and the one below, so exactly one path runs:
		// a delayed MainMenu, or a login request whose success leads to next().
		if(!Const.autologin){
			next();
		}
		Log.d("", "acount=" + Const.user.account
				+ ",Const.autologin=" + Const.autologin);
		// 自动登录
		if (Const.autologin) {
			startGetData(Util.getUrlLoginAbsolute(Const.user.account, Const.user.pw),
					"GET");
		}

	}

	/**
	 * Posts openMainMenu with a 1000 ms delay on a Handler bound to the calling thread; callers
	 * here are onCreate and handleMessage, both on the main thread. Exceptions are printed and
	 * then ignored.
	 */
	public void next() {
		// 进入主页面
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					openMainMenu();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 1000);
	}

	/**
	 * Finishing right after startActivity removes the splash from the back stack, so Back from
	 * MainMenu does not return here.
	 */
	public void openMainMenu() throws Exception {
		Intent myIntent = new Intent(this, MainMenu.class);
		startActivity(myIntent);
		Splash.this.finish();
	}

	public void onDestroy() {
		super.onDestroy();
	}

	private void updateUI() {

	}

	/**
	 * Builds a request URL by appending the Const device fields to Const.url_login, fetches it
	 * with a connection timeout of Const.timeoutSocket, and hands the body to ReadXmlByPull.
	 * Progress and errors are reported only as handler messages.
	 */
	private void login() throws Exception {
		InputStream is = null;
		InputStream in = null;
		// Connect to the internet
		try {
			Message msg = Message.obtain();
			msg.obj = "connecting";
			handler.sendMessage(msg);

			// 设置请求参数,超时时间
			int timeoutConnection = Const.timeoutSocket;
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams
					.setConnectionTimeout(httpParameters, timeoutConnection);
			// 请求客户端
			HttpClient httpClient = new DefaultHttpClient(httpParameters);
			// Const.imsi is appended directly after url_login, and the remaining fields follow as
			// query parameters whose values are concatenated without encoding.
			String url_tmp = Const.url_login + Const.imsi + "&platform="
					+ Const.platform + "&IMEI=" + Const.imei + "&channelname="
					+ Const.channel + "&version=" + Const.ver + "&UA="
					+ Const.ua + "&System=" + Const.sys_ver + "&phonetype="
					+ Const.phonetype;
			Log.d("login...", url_tmp);

			// 请求HttpGet
			HttpGet method = new HttpGet(new URI(url_tmp));
			// 得到返回的数据
			HttpEntity httpEntity = httpClient.execute(method).getEntity();
			// 打开输入流,获取网络数据
			is = httpEntity.getContent();

			Message msg1 = Message.obtain();
			msg1.obj = "parser";
			handler.sendMessage(msg1);
			this.ReadXmlByPull(is);
		} catch (Exception error) {
			Log.d("login()->Exception", error.toString());
			Message msg = Message.obtain();
			msg.obj = "connect_eror";
			handler.sendMessage(msg);
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Reads the subscriber and device ids from TelephonyManager; these can be null, for example
	 * with no SIM. Without phone-state permission Android throws a SecurityException, which
	 * onCreate catches.
	 */
	public void initConfig() throws Exception {
		// 取imsi和imei
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String imsi = tm.getSubscriberId();
		Const.imsi = imsi;
		String imei = tm.getDeviceId();
		Const.imei = imei;
		String system = Build.VERSION.RELEASE;
		Const.sys_ver = system;
		String phoneModel = Build.MODEL;
		Const.phonetype = phoneModel;
		// 取出userAgent信息
		WebView wb = new WebView(this);
		String userAgent = wb.getSettings().getUserAgentString();
		userAgent = "ua";
		Const.ua = userAgent;
		// 获取屏幕的象素
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		// Pixel size of the default display in its current orientation.
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();
		Const.screenWidth = screenWidth;
		Const.screenHeight = screenHeight;
		Splash.context = getApplicationContext();
		Const.currentday = dateFormatShort.format(new Date());
	}

	/**
	 * 在新线程中请求登录地址并解析返回的xml
	 * 
	 * @param url 请求地址
	 * @param httpMethod "GET"时用GET请求,否则用POST请求
	 */
	public void startGetData(final String url, final String httpMethod) {
		// 开线程处理
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Sent before the request so that the label shows the logging-in text while the
				// worker waits.
				Message msg = Message.obtain();
				msg.obj = "login";
				handler.sendMessage(msg);

				InputStream is = null;
				InputStream in = null;
				// Connect to the internet
				boolean debug = Const.debug;
				HttpResponse httpResponse = null;
				// 设置请求参数,超时时间
				int timeoutConnection = Const.timeoutSocket;
				// Only a connection timeout is configured; reading the response has no timeout.
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						timeoutConnection);
				// 请求客户端
				HttpClient httpClient = new DefaultHttpClient(
						httpParameters);
				try {
					Log.d("get................", "url=" + url);
					if ("GET".endsWith(httpMethod)) {
						Log.d("get................", "get");
						// 请求HttpGet
						HttpGet method = new HttpGet(new URI(url));
						// 得到返回的数据
						httpResponse = httpClient.execute(method);
					} else {
						// The POST branch sends one form field, keywords, set to an empty string
						// and URL-encoded as UTF-8. It uses a new DefaultHttpClient without the
						// params above, so the connection timeout applies only to GET.
						Log.d("post................", "post");
						// 生成一个请求对象
						HttpPost http_post = new HttpPost(new URI(url));
						// 设置传递的参数
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("keywords", ""));
						http_post
								.setEntity(new UrlEncodedFormEntity(params,
										"UTF-8"));
						httpResponse = new DefaultHttpClient()
								.execute(http_post);
					}

				} catch (SocketTimeoutException e) {
					// 对话框只能在UI线程中创建
					Splash.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Dialogs must be created on the UI thread, hence runOnUiThread. Both
							// buttons have empty listeners, so tapping either one only dismisses
							// the dialog, and the return below sends no handler message.
							AlertDialog m_d = new AlertDialog.Builder(Splash.this)
									.setTitle("\ufffd\ufffd\u02b1\ufffd\ufffd\u02be")
									.setIcon(R.drawable.icon)
									.setMessage("\ufffd\ufffd\ufffd\ufffd\u02b1\ufffd\u02e1\ufffd\ufffd\ufffd\ufffd\ufffd")
									.setPositiveButton("\u0237\ufffd\ufffd",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {

												}
											})

									.setNegativeButton("\u0221\ufffd\ufffd",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {

												}
											}).create();
							m_d.show();
						}
					});
					e.printStackTrace();
					return;
				} catch (Exception e) {
					// Any other failure while building or sending the request shows the net_error
					// dialog, whose retry repeats the login.
					Message msg5 = Message.obtain();
					msg5.obj = "net_error";
					handler.sendMessage(msg5);
					e.printStackTrace();
					return;
				}

				// This is reached only if execute returned, so httpResponse is non-null here.
				HttpEntity httpEntity = httpResponse.getEntity();
				try {
					Log.d("ReadXmlByPull................", "startGetData1");
					// 打开输入流,获取网络数据
					is = httpEntity.getContent();
					// ReadXmlByPull handles its own parse errors; only failures from setInput or
					// the first getEventType propagate here and become net_error.
					ReadXmlByPull(is);
				} catch (Exception ex) {
					Message msg6 = Message.obtain();
					msg6.obj = "net_error";
					handler.sendMessage(msg6);
					ex.printStackTrace();
				} finally {
					try {
						if (is != null) {
							is.close();
						}
						if (in != null) {
							in.close();
						}
					} catch (Exception ex) {

					}
				}
			}
		}).start();
	}

	/**
	 * 从输入流里读登录结果的xml
	 * 
	 * @param inputStream
	 */
	public void ReadXmlByPull(InputStream inputStream) throws Exception {
		Log.d("ReadXmlByPull................", "ReadXmlByPull");
		// The stream is decoded as UTF-8 no matter what the XML declaration says.
		XmlPullParser xmlpull = Xml.newPullParser();
		xmlpull.setInput(inputStream, "utf-8");
		int eventCode = xmlpull.getEventType();
		Log.d("ReadXmlByPull................", "ReadXmlByPull1");
		String result = null;
		try {
			while (eventCode != XmlPullParser.END_DOCUMENT) {
				switch (eventCode) {
				case XmlPullParser.START_TAG:
					if ("Login".equals(xmlpull.getName())) {
						xmlpull.getAttributeValue(null, "preUrl");
						xmlpull.getAttributeValue(null, "nextUrl");
					} else if ("Code".equals(xmlpull.getName())) {
						// nextText returns the element's text and leaves the parser on the Code
						// end tag; the value is kept until the Login end tag is reached.
						result = xmlpull.nextText();
					} else if ("UpdateUrl".equals(xmlpull.getName())) {
						updateUrl = xmlpull.nextText();
					} else if ("Description".equals(xmlpull.getName())) {
						// Description不处理
					} else if ("NickName".equals(xmlpull.getName())) {
						String nickyname = xmlpull.nextText();
						Const.user.nickyName = nickyname;
						Log.d("MainMenu", "nickyname=" + nickyname);
					} else if ("UserKey".equals(xmlpull.getName())) {
						String userkey = xmlpull.nextText();
						Log.d("MainMenu",
								"userkey=" + (Const.user == null) + "," + userkey);
						// The key is stored URL-encoded as UTF-8, so it can be appended to query
						// strings unchanged; for example, "a b+c" becomes "a+b%2Bc".
						Const.user.userkey = URLEncoder.encode(userkey,
								"utf-8");
					}
					break;
				case XmlPullParser.END_TAG:
					if ("Login".equals(xmlpull.getName())) {
						// The result is decided at the Login end tag: "1" sets isLogin and sends
						// "sucessfully", "2" asks for an upgrade, and anything else, including a
						// missing Code, sends "failure". For example,
						// <Login><Code>1</Code></Login> leads to MainMenu.
						if ("1".equals(result)) {
							Const.isLogin = true;
							// 登录成功
							Message msg = Message.obtain();
							msg.obj = "sucessfully";
							handler.sendMessage(msg);

						} else if ("2".equals(result)) {
							// 需要升级软件
							Message msg = Message.obtain();
							msg.obj = "update";
							handler.sendMessage(msg);
							break;
						} else {// 登录失败
							Message msg = Message.obtain();
							msg.obj = "failure";
							handler.sendMessage(msg);
						}
					}
					break;
				}
				eventCode = xmlpull.next();
			}
			// This check runs after the whole document has been read. A reply of <Login></Login>
			// therefore sends "failure" at the end tag and then "parser_error" here.
			if (result == null || result.trim().length() == 0) {
				Message msg = Message.obtain();
				msg.obj = "parser_error";
				handler.sendMessage(msg);
			}
		} catch (Exception ex) {
			// Malformed XML or a read error stops parsing and shows the parser_error dialog;
			// messages already sent still apply.
			Log.e("MainMenu", "error1=" + ex.toString());
			ex.printStackTrace();
			Message msg = Message.obtain();
			msg.obj = "parser_error";
			handler.sendMessage(msg);
		}
	}

	/** 查询联系人 */
	public List<HashMap<String, String>> getContactsByName(String uName) {
		// Makes a two-step query: first name rows in the Data table (optionally filtered), then,
		// for each name, the phone rows with the same raw_contact_id. One map is added per number,
		// so a contact with two numbers appears twice and a contact with no number is left out.
		// uName must be non-null because trim runs outside the try.
		long start = System.currentTimeMillis();
		List<HashMap<String, String>> map = new ArrayList<HashMap<String, String>>();
		// 提取输入信息
		String queryStr = uName.trim();
		boolean isQueryAll = queryStr.equals("");
		// 查询所有联系人
		String str = null;
		String[] args = null;
		if (isQueryAll) {
			str = "mimetype='vnd.android.cursor.item/name'";
		} else {
			str = "mimetype='vnd.android.cursor.item/name' AND " + "data1"
					+ " LIKE ?";
			// The filter matches anywhere in the name, so "li" becomes "%li%". It is passed as a
			// bound argument, so quotes in the input cannot alter the SQL.
			args = new String[] { "%" + queryStr + "%" };
		}
		Uri uri1 = ContactsContract.Data.CONTENT_URI;
		Uri uri2 = ContactsContract.Data.CONTENT_URI;
		try {
			Cursor c = getContentResolver().query(uri1,
					new String[] { "raw_contact_id", "data1" }, str, args,
					sortOrder);
			str = "mimetype='vnd.android.cursor.item/phone_v2' AND "
					+ "raw_contact_id" + "=?";
			while (c.moveToNext()) {
				// 取联系人信息
				String contactId = String.valueOf(c.getInt(0));
				Cursor c2 = getContentResolver().query(uri2,
						new String[] { "data1" }, str, new String[] { contactId },
						sortOrder);
				while (c2.moveToNext()) {
					HashMap<String, String> m = new HashMap<String, String>();
					String id = c.getString(0);
					String dname = c.getString(1);
					String number = c2.getString(0);
					m.put("display_name", dname);
					m.put("phone_number", number);
					Log.d("name_num", id + ":" + dname + "=" + number);
					map.add(m);
				}
				c2.close();
			}
			// Any provider error is swallowed, so the caller receives the entries collected up to
			// that point, possibly none.
			c.close();
		} catch (Exception e) {
		}

		long end = System.currentTimeMillis();
		long taken = end - start;
		// The elapsed milliseconds for the whole lookup are logged.
		Log.d("adf", "taken time=" + taken);
		return map;
	}
}
