/*
 * Main launcher screen: at startup it stores screen size and device details in shared Const
 * fields, reloads saved login preferences, loads contact data, and builds Const.group from five
 * fixed filters plus the device's contact groups. Four image buttons open other screens, and the
 * published-portrait button needs a login: it either shows the login dialog or, with autologin
 * saved, sends the stored credentials at once. Login runs startGetData on a worker thread, which
 * sends string-tagged Messages to handler, and ReadXmlByPull parses the XML reply and sends the
 * outcome. handler turns each tag into a progress or alert dialog on the UI thread and opens
 * PortraitPubList on success.
 */
package com.selriria.avatar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Xml;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.IxveLio.ContactListView;
import com.IxveLio.ContactTask;
import com.IxveLio.ContactsManagerDbAdater;
import com.syvirel.bean.Group;

import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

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

/**
 * The activity implements ContactTask.GetContactListner, but all three callbacks are empty, so
 * contact-loading events are only received and ignored.
 */
public class MainMenu extends Activity implements ContactTask.GetContactListner {
	CheckBox cb_autologin;
	ProgressDialog dialog;
	public ContactsManagerDbAdater contactsManagerDbAdapter;
	/**
	 * Both static fields are set during onCreate, instance directly and context through
	 * initConfig, so they refer to the most recently created MainMenu and its application context.
	 */
	public static MainMenu instance;
	public static Context context;
	Handler handler = null;
	/**
	 * Starts with a login-error text and is overwritten with the reply's Description element in
	 * ReadXmlByPull; the login button uses its own local tips, which shadows this field.
	 */
	String tips = "登录错误!";
	String updateUrl = "";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window win = getWindow();
		WindowManager wm = this.getWindowManager();
		Display d = wm.getDefaultDisplay();
		Const.screenWidth = d.getWidth();
		Const.screenHeight = d.getHeight();
		// requestFeature must come before setContentView, because the framework rejects window
		// features requested after content is added.
		win.requestFeature(Window.FEATURE_NO_TITLE);
		MainMenu.instance = this;
		setContentView(R.layout.mainmenu);
		// Any failure in initConfig, for instance reading phone identifiers, is caught here so the
		// screen still opens.
		try {
			initConfig();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (Const.asyncImageLoader == null)
			Const.asyncImageLoader = new AsyncImageLoader();
		try {
			// On first run the keys are absent, so the account and password become empty strings
			// and both flags false.
			SharedPreferences acc_pw = this.getSharedPreferences(Const.login_prefs, Activity.MODE_PRIVATE);
			Const.user.account = acc_pw.getString("user", "");
			Const.user.pw = acc_pw.getString("password", "");
			Const.save = acc_pw.getBoolean("save", false);
			Const.autologin = acc_pw.getBoolean("autologin", false);
		} catch (Exception e) {
			e.printStackTrace();
		}

		ContactTask.getAllID(this);
		// open() must precede getAllData(), and close() follows at once, so no database handle
		// stays open past onCreate.
		contactsManagerDbAdapter = new ContactsManagerDbAdater(this);
		contactsManagerDbAdapter.open();
		contactsManagerDbAdapter.getAllData();
		contactsManagerDbAdapter.close();
		try {
			// The five fixed filters, keyed by Const ids, always come first, and device groups are
			// appended after them in cursor order.
			Const.group = new Group();
			Const.group.addGroup("全部联系人", new Long(Const.CONTACTS_ALL));
			Const.group.addGroup("没有设置性别的联系人", new Long(Const.CONTACTS_NO_GENDER));
			Const.group.addGroup("没有头像的联系人", new Long(Const.CONTACTS_NO_P));
			Const.group.addGroup("男性", new Long(Const.CONTACTS_MALE));
			Const.group.addGroup("女性", new Long(Const.CONTACTS_FEMALE));
			String[] projection = new String[]{ContactsContract.Groups._ID, ContactsContract.Groups.TITLE};

			// Only groups whose DELETED column is 0 are returned.
			String selection = ContactsContract.Groups.DELETED + " = '0'";
			Cursor cursor = this.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, projection, selection,
					null, null);
			String group;
			String title;
			long groupID;
			// If the query returns null or a column is missing, the exception is swallowed by the
			// empty catch, and Const.group keeps whatever entries were added before the failure.
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				group = cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.TITLE));
				groupID = cursor.getLong(cursor.getColumnIndex(ContactsContract.Groups._ID));
				title = group;
				// Three system group names are shown under local titles. Groups with a null or
				// blank title, "My Contacts" and "Starred in Android" hit continue, so they reach
				// neither Const.group nor the two maps.
				if ("System Group: Friends".equals(group)) {
					title = "朋友";
				} else if ("System Group: Family".equals(group)) {
					title = "家人";
				} else if ("System Group: Coworkers".equals(group)) {
					title = "同事";
				} else if (group == null || group.trim().length() == 0 || "System Group: My Contacts".equals(group)
						|| "Starred in Android".equals(group))
					continue;
				Const.group.addGroup(title, groupID);
				// The id map is keyed by the id as text, for example 5 becomes "5". The count map
				// is keyed by title, so two groups with the same title share one entry, which is
				// reset to 0.
				Const.mapGroupID_TITLE.put(groupID + "", title);
				Const.mapGroupTITLE_NUMS.put(title, new Integer(0));
			}
			cursor.close();

		} catch (Exception e) {

		}

		List<String> items = new ArrayList<String>();
		items.add("1");
		items.add("1");
		items.add("1");
		items.add("1");
		items.add("2");

		final ImageButton btn_portrait = (ImageButton) findViewById(R.id.btn_portrait);
		// Each touch listener acts only on ACTION_UP and returns false, so the button still
		// handles the touch in its default way.
		btn_portrait.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					Intent myIntent = new Intent(MainMenu.this, PortraitList.class);
					MainMenu.this.startActivity(myIntent);
				}
				return false;
			}
		});

		final ImageButton btn_contacts = (ImageButton) findViewById(R.id.btn_contacts);
		btn_contacts.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					Intent intent = new Intent();

					intent.setClass(MainMenu.this, ContactListView.class);
					Bundle data = new Bundle();
					intent.putExtras(data);
					// Request code 1 is not checked later: onActivityResult switches only on
					// resultCode.
					startActivityForResult(intent, 1);
				}
				return false;
			}
		});

		final ImageButton btn_p_portrait = (ImageButton) findViewById(R.id.btn_p_portrait);
		btn_p_portrait.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {

					// Logged in means go straight to the list. Otherwise, without autologin the
					// dialog is shown, and with autologin the saved credentials are sent with no
					// dialog.
					if (Const.isLogin) {
						Intent myIntent = new Intent(MainMenu.this, PortraitPubList.class);
						MainMenu.this.startActivity(myIntent);
					} else {
						if (!Const.autologin) {
							if (!Const.isLogin) {
								showLogin();
							}
						} else {
							String user = Const.user.account;
							String pw = Const.user.pw;
							String url = Util.getUrlLoginAbsolute(user, pw);
							startGetData(url, "GET");
						}
					}

				}
				return false;
			}
		});

		final ImageButton btn_config = (ImageButton) findViewById(R.id.btn_config);
		btn_config.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					Intent myIntent = new Intent(MainMenu.this, Config.class);
					MainMenu.this.startActivity(myIntent);
				}
				return false;
			}
		});

		// The handler is created on the UI thread, so handleMessage runs there even though the
		// messages come from the network thread. Each msg.obj is one of five string tags.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String m = (String) msg.obj;
				if ("login_sucessfully".equals(m)) {
					// This dismisses the progress dialog that the "connecting" message created
					// earlier in the same request.
					dialog.dismiss();
					Intent myIntent = new Intent(MainMenu.this, PortraitPubList.class);
					MainMenu.this.startActivity(myIntent);
				} else if ("connecting".equals(m)) {
					// ProgressDialog.show already displays the dialog, and its last argument makes
					// it cancelable. The key listener returns false, so every key keeps its
					// default handling.
					dialog = ProgressDialog.show(MainMenu.this, "提示", "正在登录...", true, true);
					dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {

							return false;
						}
					});
					dialog.setIcon(R.drawable.icon);
					dialog.show();
				} else if ("parser_error".equals(m)) {
					// Every failure alert offers a retry button that reopens the login dialog
					// through showLogin, then hides the progress dialog.
					new AlertDialog.Builder(MainMenu.this).setTitle("提示").setIcon(R.drawable.icon)
							.setMessage("xml解析失败").setPositiveButton("重试登录", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									showLogin();
								}
							}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

								}
							}).create().show();
					MainMenu.this.dialog.dismiss();
				} else if ("login_failure".equals(m)) {
					new AlertDialog.Builder(MainMenu.this).setTitle("提示").setIcon(R.drawable.icon)
							.setMessage("登录失败").setPositiveButton("重试", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									showLogin();
								}
							}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

								}
							}).create().show();
					MainMenu.this.dialog.dismiss();
				} else if ("net_error".equals(m)) {
					new AlertDialog.Builder(MainMenu.this).setTitle("提示").setIcon(R.drawable.icon)
							.setMessage("连网错误!").setPositiveButton("重试", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									showLogin();
								}
							}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

								}
							}).create().show();
					MainMenu.this.dialog.dismiss();
				}

			}
		};

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	EditText user;
	EditText pw;
	Dialog dialogLogin;

	/**
	 * Needs user, pw and cb_autologin from showLogin; it re-reads the saved preferences and writes
	 * them into those fields and Const.user.
	 */
	public void initLoginUser() {
		try {
			SharedPreferences acc_pw = this.getSharedPreferences(Const.login_prefs, Activity.MODE_PRIVATE);
			Const.user.account = acc_pw.getString("user", "");
			Const.user.pw = acc_pw.getString("password", "");
			Const.save = acc_pw.getBoolean("save", false);
			Const.autologin = acc_pw.getBoolean("autologin", false);

		} catch (Exception e) {
			e.printStackTrace();
		}

		user.setText(Const.user.account);
		pw.setText(Const.user.pw);
		cb_autologin.setChecked(Const.autologin);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Result code 10 reloads the stored credentials into the open login dialog, as when the
		// Reg screen started from that dialog returns.
		switch (resultCode) {
		case 10:
			initLoginUser();

			break;
		}
	}

	/**
	 * Does nothing once Const.isLogin is true. Otherwise it builds a fresh dialog each call and
	 * replaces the user, pw and cb_autologin references.
	 */
	public void showLogin() {
		if (!Const.isLogin) {
			LayoutInflater factory = LayoutInflater.from(this);
			View view = factory.inflate(R.layout.dialog_login, null);
			dialogLogin = new Dialog(this);
			dialogLogin.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			dialogLogin.show();
			final CheckBox cb_save_pw = (CheckBox) view.findViewById(R.id.cb_save_pw);
			cb_save_pw.setVisibility(View.GONE);

			cb_autologin = (CheckBox) view.findViewById(R.id.cb_autologin);
			cb_autologin.setChecked(Const.autologin);
			// Autologin implies saving the password. The two listeners below keep that rule:
			// checking autologin checks save, and unchecking save unchecks autologin.
			if (Const.autologin)
				Const.save = true;
			cb_save_pw.setChecked(Const.save);

			cb_autologin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						cb_save_pw.setChecked(true);
					}
				}
			});
			cb_save_pw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (!isChecked) {
						cb_autologin.setChecked(false);
					}
				}
			});

			user = (EditText) view.findViewById(R.id.login_name);
			user.setText(Const.user.account);
			// The cursor is placed after the prefilled name; for an 8-character account the
			// selection index is 8.
			user.setSelection(Const.user.account.length());

			pw = (EditText) view.findViewById(R.id.login_pw);
			// This prefill is temporary: initLoginUser at the end of this method replaces both
			// fields with the saved preferences.
			pw.setText(Const.password);
			pw.setSelection(Const.password.length());

			final ImageButton btn_login = (ImageButton) view.findViewById(R.id.btn_login);
			btn_login.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						String tips = null;
						Const.user.account = user.getText().toString().trim();
						Const.user.pw = pw.getText().toString().trim();
						// Name is checked before password, so with both empty only the name prompt
						// appears; input is trimmed first, so spaces alone count as empty.
						if (Const.user.account.length() == 0) {
							tips = "请输入用户名!";
						} else if (Const.user.pw.length() == 0) {
							tips = "请输入密码!";
						}

						if (tips != null) {
							new AlertDialog.Builder(MainMenu.this).setTitle("提示").setIcon(R.drawable.icon)
									.setMessage(tips)
									.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {

										}
									}).create().show();
						} else {
							// The dialog closes before the request starts. The preferences are
							// written right after, before any reply arrives, so the typed
							// credentials are stored whatever the login outcome, with save forced
							// true.
							dialogLogin.dismiss();

							String user = Const.user.account;
							String pw = Const.user.pw;

							String url = Util.getUrlLoginAbsolute(user, pw);
							startGetData(url, "GET");

							try {
								SharedPreferences acc_pw = MainMenu.this.getSharedPreferences(Const.login_prefs,
										Activity.MODE_PRIVATE);
								SharedPreferences.Editor editor = acc_pw.edit();
								editor.putString("user", Const.user.account);
								editor.putBoolean("save", true);
								editor.putString("password", Const.user.pw);

								if (cb_autologin.isChecked()) {
									editor.putBoolean("autologin", true);
								} else {
									editor.putBoolean("autologin", false);
								}
								editor.commit();
							} catch (Exception e) {
							}
						}
					}
					return false;
				}
			});

			final ImageButton btn_reg = (ImageButton) view.findViewById(R.id.btn_reg);
			btn_reg.setVisibility(View.VISIBLE);
			btn_reg.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						Intent myIntent = new Intent(MainMenu.this, Reg.class);
						MainMenu.this.startActivityForResult(myIntent, 1);
					}
					return false;
				}
			});

			dialogLogin.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialogInterface, int keycode, KeyEvent event) {
					// Back, menu and search are consumed on both key down and key up, but the
					// dialog is dismissed only on ACTION_UP, so one press closes it once.
					boolean ret = false;
					switch (keycode) {
					case KeyEvent.KEYCODE_BACK:
					case KeyEvent.KEYCODE_MENU:
					case KeyEvent.KEYCODE_SEARCH:
						ret = true;
						if (event.getAction() == KeyEvent.ACTION_UP) {
							dialogLogin.dismiss();
						}
						break;
					}
					return ret;
				}
			});
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// The content view is attached after show(), with wrap-content width and height.
			dialogLogin.setContentView(view, layoutParams);

			initLoginUser();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			exit();
			result = true;
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	public void exit() {
		new AlertDialog.Builder(this).setTitle("提示").setIcon(R.drawable.icon).setMessage("是否要退出应用?")
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Ends the whole process, not only this activity.
						System.exit(0);
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).create().show();
	}

	/**
	 * Runs the request on a new thread. The handler first gets "connecting", then "net_error" or
	 * whatever ReadXmlByPull sends. A socket timeout bypasses the handler and shows its alert
	 * through runOnUiThread. Const.timeoutSocket becomes the connection timeout in milliseconds.
	 */
	public void startGetData(final String url, final String httpMethod) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				msg.obj = "connecting";
				handler.sendMessage(msg);

				int connectionTimeoutNumber = Const.timeoutSocket;

				HttpResponse httpResponse = null;
				HttpParams parms = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(parms, connectionTimeoutNumber);
				HttpClient client = new DefaultHttpClient(parms);
				try {
					// A method string that is a suffix of "GET", such as "GET", takes the GET
					// branch. Anything else posts a UTF-8 form with one empty "keywords" field.
					if ("GET".endsWith(httpMethod)) {
						HttpGet request = new HttpGet(new URI(url));
						httpResponse = client.execute(request);
					} else {
						HttpPost http_post = new HttpPost(new URI(url));
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("keywords", ""));
						// 发出http请求
						http_post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
						HttpClient hc = new DefaultHttpClient();
						httpResponse = hc.execute(http_post);
					}
				} catch (SocketTimeoutException e) {
					// dialogs can only be created on the UI thread
					MainMenu.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							new AlertDialog.Builder(MainMenu.this).setTitle("\ufffd\ufffd\u02b1\ufffd\ufffd\u02be")
									.setIcon(R.drawable.icon)
									.setMessage("\ufffd\ufffd\ufffd\ufffd\u02b1\ufffd\u02e1\ufffd\ufffd\ufffd\ufffd\ufffd")
									.setPositiveButton("\u0237\ufffd\ufffd", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {

										}
									}).setNegativeButton("\u0221\ufffd\ufffd", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {

										}
									}).create().show();
							MainMenu.this.dialog.dismiss();
						}
					});
					e.printStackTrace();
					return;
				} catch (Exception e) {
					Message errorMsg = Message.obtain();
					errorMsg.obj = "net_error";
					MainMenu.this.handler.sendMessage(errorMsg);
					e.printStackTrace();
					return;
				}

				// Only inputStream is ever assigned, so the finally block closes the response
				// stream; close errors are ignored.
				InputStream in = null;
				InputStream inputStream = null;
				try {
					HttpEntity httpEntity = httpResponse.getEntity();
					inputStream = httpEntity.getContent();
					// Parse errors are handled inside ReadXmlByPull. An exception here comes from
					// reading the entity or from setInput, and it is reported as "net_error".
					ReadXmlByPull(inputStream);
				} catch (Exception e) {
					Message errorMsg = Message.obtain();
					errorMsg.obj = "net_error";
					MainMenu.this.handler.sendMessage(errorMsg);
					e.printStackTrace();
				} finally {
					try {
						if (inputStream != null)
							inputStream.close();
						if (in != null)
							in.close();
					} catch (Exception e1) {
					}
				}
			}
		}).start();
	}

	/**
	 * Expects a Login element holding Code, Description, NickName and UserKey. The result is
	 * decided at the closing Login tag: "<Code>1</Code>" sends "login_sucessfully" and sets
	 * Const.isLogin, and any other code sends "login_failure". A reply with no Code, or a blank
	 * one, also sends "parser_error" after the loop.
	 */
	public void ReadXmlByPull(InputStream inputStream) throws Exception {
		// 生成解析器
		XmlPullParser xmlpull = Xml.newPullParser();
		String code = null;
		xmlpull.setInput(inputStream, "utf-8");
		// 获取xml文件解析事件
		int eventCode = xmlpull.getEventType();
		try {
			while (eventCode != XmlPullParser.END_DOCUMENT) {
				switch (eventCode) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.END_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if ("Login".equals(xmlpull.getName())) {
						xmlpull.getAttributeValue(null, "preUrl");
						xmlpull.getAttributeValue(null, "nextUrl");
					} else if ("Code".equals(xmlpull.getName())) {
						// nextText returns the element's text and moves the parser onto that
						// element's end tag, so its closing tag never reaches the END_TAG case.
						code = xmlpull.nextText();
					} else if ("Description".equals(xmlpull.getName())) {
						tips = xmlpull.nextText();
					} else if ("NickName".equals(xmlpull.getName())) {
						String nickyname = xmlpull.nextText();
						Const.user.nickyName = nickyname;
					} else if ("UserKey".equals(xmlpull.getName())) {
						String UserKey = xmlpull.nextText();
						// The key is stored URL-encoded in UTF-8; for example a space becomes "+"
						// and "/" becomes "%2F".
						Const.user.userkey = URLEncoder.encode(UserKey, "utf-8");
					}
					break;
				case XmlPullParser.END_TAG:
					if ("Login".equals(xmlpull.getName())) {

						if ("1".equals(code)) {
							Message msg = Message.obtain();
							msg.obj = "login_sucessfully";
							// The message is queued before isLogin is set, but the handler runs
							// later on the UI thread, so the flag is already true when
							// PortraitPubList opens.
							handler.sendMessage(msg);
							Const.isLogin = true;
						} else {
							Message msg = Message.obtain();
							msg.obj = "login_failure";
							handler.sendMessage(msg);
						}
					}
					break;
				}
				eventCode = xmlpull.next();// 循环获取下个事件
			}
			if (code == null || code.trim().length() == 0) {
				Message msg = Message.obtain();
				msg.obj = "parser_error";
				handler.sendMessage(msg);
				return;
			}
		} catch (Exception e) {
			// Errors during the event loop become "parser_error"; an exception from setInput above
			// escapes to startGetData instead.
			e.printStackTrace();
			Message msg = Message.obtain();
			msg.obj = "parser_error";
			handler.sendMessage(msg);
		}

	}

	/**
	 * Stores device and display details in Const fields. Reading the subscriber and device ids
	 * needs the phone-state permission, and any exception thrown here is caught in onCreate.
	 */
	public void initConfig() {
		// imsi, imei
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		Const.imsi = telephonyManager.getSubscriberId();
		Const.imei = telephonyManager.getDeviceId();

		// 系统版本
		Const.sys_ver = Build.VERSION.RELEASE;
		Const.phonetype = Build.MODEL;

		// 浏览器类型
		WebView wb = new WebView(MainMenu.this);
		Const.ua = wb.getSettings().getUserAgentString();
		Const.ua = "ua";
		// 屏幕宽高
		WindowManager wm = this.getWindowManager();
		Display d = wm.getDefaultDisplay();
		Const.screenWidth = d.getWidth();
		Const.screenHeight = d.getHeight();

		// Stores the application context, which lives as long as the process, unlike the activity
		// held in instance.
		context = getApplicationContext();
	}

	@Override
	public void onGetContactComplete() {
	}

	@Override
	public void onGetContactError() {
	}

	@Override
	public void onGetContactStart() {
	}

}
