/*
 * Lets the user pick groups and contacts from a list, downloads a topic's portrait images for
 * them, and writes the images into the contacts when asked. onCreate builds the list from
 * Const.contactList, first loading contacts through ContactTask when that list is empty. The ok
 * button checks the selection and calls startGetData, which fetches an XML portrait list on a
 * worker thread and passes it to ReadXmlByPull. The parser fills vPorUrlListInfo and posts a
 * message, and the handler then runs updatePortraitByIDs to load images into each element's
 * temporary bitmap. A later press saves those bitmaps through saveTmpAvartar, and every background
 * step reports to the main thread through handler using string tokens in msg.obj.
 */
package com.selriria.avatar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.IxveLio.ContactInfo;
import com.IxveLio.ContactTask;
import com.huawei.cfp.namepredict.Predictor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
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
 * Implements the contact-loading listener so ContactTask can report completion or error back to
 * this activity.
 */
public class SpecifyContactForPortrait extends Activity implements
		ContactTask.GetContactListner {

	private static final int DIALOG_KEY = 0;
	Handler handler = null;
	protected ListAdapter adapter_has_groups;

	protected CursorAdapter mCursorAdapter;

	protected Cursor mCursor = null;
	protected String numberStr = "";// 号码
	protected String[] autoContact = null;
	protected String[] wNumStr = null;
	/**
	 * Prefix of every portrait URL built in ReadXmlByPull; replaced by the text of an ImageDomain
	 * element when the response contains one.
	 */
	String urlImageDomain = "http://203.0.113.23:8021//files/";
	/**
	 * Width and height form the size suffix of each portrait URL, e.g. path "p/x" becomes domain +
	 * "p/x_100X100.jpg".
	 */
	public int ICON_WIDTH=100;
	public int ICON_HEIGHT=100; 
	ImageButton btn_ok;
	TextView txt_ok;
	TextView txt_save;
	/**
	 * Portrait entries in the order they appear in the response; that order decides which contact
	 * gets which portrait. Written by the parser thread and read on the main thread.
	 */
	public Vector<PListInfo> vPorUrlListInfo = new Vector<PListInfo>();
	ProgressDialog dialog;
	int size;
	protected String useRange;
	protected String topic_id;
	TextView emptytextView;
	/**
	 * Contact IDs that should receive a portrait; both updatePortraitByIDs and saveTmpAvartar act
	 * only on elements whose ID is in here.
	 */
	protected Vector<String> need_update_ids = new Vector<String>();
	ArrayList<ListElement> elements;
	PopupWindow pop;
	ListView listView;
	Predictor predictor;
	ContactTask getTask;
	/**
	 * True only when contacts were loaded by this activity, so onGetContactComplete dismisses the
	 * loading dialog only in that case.
	 */
	boolean beUpdate = false;
	/**
	 * When true, portraits are cycled so every listed contact gets one even if there are fewer
	 * portraits than contacts.
	 */
	boolean cb_repeat;
	protected boolean cb_apply_no_portrait;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.specifycontactforportrait_list);

		listView = (ListView) findViewById(R.id.list);

		emptytextView = (TextView) findViewById(R.id.empty);
		if (asyncImageLoader == null)
			asyncImageLoader = new AsyncImageLoader();

		txt_ok = (TextView) findViewById(R.id.txt_ok);
		txt_save = (TextView) findViewById(R.id.txt_save);

		Intent intent = getIntent();
		Bundle b = intent.getExtras();

		// Each extra is read only when present; otherwise the field keeps its default of null or
		// false.
		if (b != null && b.containsKey("range"))// 查询的内容
			useRange = b.getString("range");

		if (b != null && b.containsKey("topic_id"))
			topic_id = b.getString("topic_id");

		if (b != null && b.containsKey("cb_repeat"))
			cb_repeat = b.getBoolean("cb_repeat");

		if (b != null && b.containsKey("cb_apply_no_portrait"))
			cb_apply_no_portrait = b.getBoolean("cb_apply_no_portrait");

		emptytextView.setVisibility(View.GONE);

		// Runs on the main thread and owns all dialogs and toasts. Each show replaces the dialog
		// field, so a later dismiss closes only the most recently shown dialog.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String m = (String) msg.obj;
				if ("complete".equals(m))// 通讯录获取完毕
				{
					dialog.dismiss();
				} else if ("p_complete".equals(m))// 通讯录预测完毕
				{
					dialog.dismiss();
					Toast
							.makeText(SpecifyContactForPortrait.this,
									"性别判断完成!", 1000).show();
				} else if ("connecting".equals(m)
						|| "portrait_updating".equals(m)) {
					dialog = ProgressDialog.show(SpecifyContactForPortrait.this,
							"提示", "正在查询...", true, true);
					dialog.setIcon(R.drawable.icon);
					dialog.show();
				} else if ("error".equals(m)) {
					dialog.dismiss();
					new AlertDialog.Builder(SpecifyContactForPortrait.this)
							.setTitle("提示").setIcon(R.drawable.icon).setMessage(
									"获取迅录出错,请稍后再试!").setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialogInterface,
												int i) {

										}
									}).create().show();
				} else if ("parser_error".equals(m)) {
					if (dialog != null) {
						dialog.dismiss();
					}
					new AlertDialog.Builder(SpecifyContactForPortrait.this)
							.setTitle("提示").setIcon(R.drawable.icon).setMessage(
									"解析错误，请重试!").setPositiveButton(
									android.R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
										}
									}).create().show();

				} else if ("net_error".equals(m)) {
					if (dialog != null) {
						dialog.dismiss();
					}
					new AlertDialog.Builder(SpecifyContactForPortrait.this)
							.setTitle("提示").setIcon(R.drawable.icon).setMessage(
									"连网失败!").setPositiveButton(
									android.R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
										}
									}).create().show();

				} else if ("connecting_getplist".equals(m)) {
					dialog = ProgressDialog.show(SpecifyContactForPortrait.this,
							"提示", "获取主题头像地址...", true, true);
					dialog.setIcon(R.drawable.icon);
					dialog.show();
				} else if ("update_portrait_ok".equals(m)) {
					if (dialog != null) {
						dialog.dismiss();
					}
					txt_ok.setVisibility(View.GONE);
					txt_save.setVisibility(View.VISIBLE);
					Toast
							.makeText(SpecifyContactForPortrait.this,
									"更新完毕，请点右上角的“保存”以存储头像.", 1000)
							.show();
				} else if ("getAllPor_complete_and_update_p".equals(m)) {
					int len = vPorUrlListInfo.size();
					for (int i = 0; i < len; i++) {
					}
					String tips = "正在设置头像主题...";
					dialog.setMessage(tips);

					int len_size = adapter_has_groups.resultList.size();

					 boolean useMale = "male".equals(useRange);
					 boolean useFemale =
					 "female".equals(useRange);
					 boolean useAll = "all".equals(useRange);
					boolean useSpecify = "specify".equals(useRange);
					len = need_update_ids.size();
					for (int i = 0; i < len; i++) {
					}

					if (useSpecify) {
						updatePortraitByIDs(true);
					} else if (need_update_ids.size() > 0) {
						updatePortraitByIDs(cb_repeat);
					} else {
						dialog.dismiss();
						Toast.makeText(SpecifyContactForPortrait.this,
								"没有需要更新的头像", 1000).show();
					}
				} else if ("saving_avartar".equals(m)) {
					dialog = ProgressDialog.show(SpecifyContactForPortrait.this,
							"提示", "正在保存头像...", true, true);
					dialog.setIcon(R.drawable.icon);
					dialog.show();
				} else if ("saving_avartar_ok".equals(m)) {
					adapter_has_groups.notifyDataSetChanged();
					txt_ok.setVisibility(View.GONE);
					btn_ok.setVisibility(View.GONE);
					txt_save.setVisibility(View.GONE);
					if (dialog != null) {
						dialog.dismiss();
					}
					Toast
							.makeText(SpecifyContactForPortrait.this,
									msg.arg1 == 0 ? "保存完成！" : "头像保存失败！", 1000).show();
				}
			}
		};

		ImageButton ib_back = (ImageButton) findViewById(R.id.back);
		// Finishes on release; returning false leaves the touch unconsumed.
		ib_back.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					finish();
				}
				return false;
			}
		});
		btn_ok = (ImageButton) findViewById(R.id.btn_ok);
		// Acts on ACTION_DOWN, and which label is visible chooses between fetching portraits and
		// saving them.
		btn_ok.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (txt_ok.getVisibility() == View.VISIBLE) {
						// Counts selected group and contact rows, skipping section headers; with
						// none selected an alert is shown and nothing is fetched.
						int len = adapter_has_groups.resultList.size();
						int count = 0;
						for (int i = 0; i < len; i++) {

							if (adapter_has_groups.resultList.get(i) instanceof SectionListElement)
								continue;
							SpecifyContactListElement elment = (SpecifyContactListElement) adapter_has_groups.resultList
									.get(i);
							boolean isgroup = elment.isGroup();
							boolean selected = elment.getSelected();
							if (selected)
								count++;
						}
						if (count == 0) {
							new AlertDialog.Builder(SpecifyContactForPortrait.this)
									.setTitle("提示").setIcon(R.drawable.icon)
									.setMessage("请至少选择一个联系人或一个组!")
									.setPositiveButton("确定",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialogInterface,
														int i) {

												}
											}).create().show();
							return false;
						}
						String s = Util.getUrlAllIconByTopicID(topic_id);
						startGetData(s, "GET");
					} else if (txt_save.getVisibility() == View.VISIBLE) {
						// Saving runs off the main thread, and saveTmpAvartar reports progress
						// back through handler.
						new Thread(new Runnable() {
							public void run() {
								saveTmpAvartar();
							}
						}).start();
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
				}

				return false;
			}
		});

		// The adapter exists before any rows are added; rows come from onGetContactComplete,
		// called now if contacts are cached or later by ContactTask after updateContact.
		adapter_has_groups = new ListAdapter(this);
		/* 获取联系人 */
		int size = Const.contactList.size();
		if (size == 0) {
			updateContact();
			beUpdate = true;
		} else {
			beUpdate = false;
			onGetContactComplete();
		}
	}

	/**
	 * Posting with a 1 ms delay runs the work after onCreate returns; it shows the loading dialog
	 * and then starts ContactTask with this activity as listener.
	 */
	public void updateContact() {
		new Handler().postDelayed(new Runnable() {
			public void run() {
				try {
					Message msg = Message.obtain();
					msg.obj = "connecting";
					handler.sendMessage(msg);
					getTask = new ContactTask(SpecifyContactForPortrait.this,
							Const.CONTACTS_ALL);
					getTask.setListner(SpecifyContactForPortrait.this);
					getTask.execute("");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 1);
	}

	/**
	 * Created in onCreate only when still null.
	 */
	private AsyncImageLoader asyncImageLoader;
	/**
	 * Number of finished portrait loads, shared with the load callbacks and reset by each
	 * updatePortraitByIDs call.
	 */
	int count = 0;

	/**
	 * 如果有被转为SectionListElement的，保存比较困难，需排除所有SectionListElement
	 */
	public void saveTmpAvartar() {
		// Every element whose ID is in need_update_ids and whose image loaded is compressed to
		// JPEG at quality 100 and written with ContactTask.setAvatarByContactID. A failure only
		// clears saved, so the remaining contacts are still written.
		Message msg = Message.obtain();
		msg.obj = "saving_avartar";
		handler.sendMessage(msg);
		int len = adapter_has_groups.resultList.size();
		boolean saved = true;
		for (int i = 0; i < len; i++) {
			Bitmap bm = null;
			String id = null;
			SpecifyContactListElement elment = null;
			// Section headers hold no contact and are skipped.
			if (adapter_has_groups.resultList.get(i) instanceof SectionListElement)
				continue;
			elment = (SpecifyContactListElement) adapter_has_groups.resultList
					.get(i);
			boolean isgroup = elment.isGroup();
			// a downloaded portrait is waiting to be saved
			if (need_update_ids.contains(elment.getContactID()) && elment.state == elment.STATE_ICON_UPDATE_SUCCESSFULLY) {
				bm = elment.getBitmapTmp();
				id = elment.getContactID();
				ByteArrayOutputStream baos = null;
				try {
					baos = new ByteArrayOutputStream();
					bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
					byte[] byte_avartar = baos.toByteArray();
					// A false return is turned into an exception so it shares the failure path and
					// marks the save as failed.
					if (!ContactTask.setAvatarByContactID(this.getApplicationContext(),
							id, byte_avartar))
						throw new IOException("avatar not written");
					// After a successful write the bitmap is copied into the element and into the
					// first matching entry of Const.contactList, so the cached list shows the new
					// portrait.
					elment.setBitmap(bm);
					int len_ci = Const.contactList.size();
					for (int m = 0; m < len_ci; m++) {
						ContactInfo cit = Const.contactList.get(m);
						if (cit.getID().equals(id)) {
							cit.bitmap = bm;
							break;
						}
					}
					elment.state = elment.STATE_ICON_DEFAULT;
					baos.close();
				} catch (Exception e) {
					saved = false;
					if (baos != null)
						try {
							baos.close();
						} catch (IOException ioe) {
							ioe.printStackTrace();
						}
				}
			} else {
				// Elements not written still return to the default state, so pending marks are
				// cleared after a save.
				elment.state = elment.STATE_ICON_DEFAULT;
			}
		}
		Message msg1 = Message.obtain();
		msg1.obj = "saving_avartar_ok";
		msg1.arg1 = saved ? 0 : 1;
		handler.sendMessage(msg1);
	}

	/**
	 * Builds the rows as an optional group section followed by a contacts section, then attaches
	 * the adapter to the list view.
	 */
	public void onGetContactComplete() {
		if (beUpdate) {
			Message msg = Message.obtain();
			msg.obj = "complete";
			handler.sendMessage(msg);
		}

		elements = new ArrayList<ListElement>();

		List names = Const.group.getGroupNamesAbbre();
		for (int i = 0; i < names.size(); i++) {
			long _id = Const.group.findIdByName(names.get(i).toString());
			// Only names whose ID lookup gives a positive value become group rows.
			if (_id > 0) {
				SpecifyContactListElement element = new SpecifyContactListElement(
						this);
				// The title comes from Const.mapGroupID_TITLE, keyed by the decimal string of the
				// ID.
				String title = Const.mapGroupID_TITLE.get("" + _id);
				element.setIsGroup(true, _id);

				// The position is the index in the name list, so it can skip values when some
				// names are left out.
				element.setPosition(i);
				element.setTitle(title);

				elements.add(element);
			}
		}

		// The group header is added only when at least one group row exists; the contacts header
		// is always added.
		if (elements.size() > 0) {
			adapter_has_groups.addSectionHeaderItem("群组列表", 0,
					this);
			adapter_has_groups.addList(elements);
		}

		adapter_has_groups.addSectionHeaderItem("联系人列表", 0,
				this);
		elements = new ArrayList<ListElement>();

		// Cleared so a later call does not dismiss the dialog again.
		beUpdate = false;
		int size = Const.contactList.size();
		for (int i = 0; i < size; i++) {
			ContactInfo ci = Const.contactList.get(i);
			SpecifyContactListElement element = new SpecifyContactListElement(
					this);
			element.setContactInfo(ci);
			element.setTitle(ci.contactName);
			element.setBitmap(ci.bitmap);
			element.setContctID(ci.getID());

			elements.add(element);
		}

		adapter_has_groups.addList(elements);
		listView.setAdapter(adapter_has_groups);

	}

	/**
	 * Routed through handler, which closes the loading dialog and shows an alert.
	 */
	public void onGetContactError() {
		Message msg = Message.obtain();
		msg.obj = "error";
		handler.sendMessage(msg);
	}

	public void onGetContactStart() {

	}

	// 根据输入的条件查询返回的URL
	public void startGetData(final String url, final String method) {

		new Thread(new Runnable() {
			public void run() {
				Message msg = Message.obtain();
				msg.obj = "connecting_getplist";
				handler.sendMessage(msg);
				InputStream is = null;
				InputStream in = null;
				boolean hasIn = false;
				try {
					boolean isDebug = Const.debug;
					int TIMEOUT = Const.timeoutSocket;

					HttpParams httpParameters = new BasicHttpParams();
					// Only the connection timeout is set, and only on this client; the POST branch
					// builds its own client without these parameters.
					HttpConnectionParams
							.setConnectionTimeout(httpParameters, TIMEOUT);

					HttpClient httpClient = new DefaultHttpClient(httpParameters);
					HttpResponse response = null;

					Log.d("get................", method + "-url=" + url);

					HttpEntity httpEntity;
					if ("GET".endsWith(method)) {
						HttpGet httpGet = new HttpGet(new URI(url));

						// 发送http get请求
						response = httpClient.execute(httpGet);

					} else {
						HttpPost http_post = new HttpPost(new URI(url));
						// 发送post请求
						List params = new ArrayList();

						// The POST body carries a single form field with an empty value.
						params.add(new BasicNameValuePair("nameStrings", ""));

						http_post.setEntity(new UrlEncodedFormEntity(params,
								"UTF-8"));

						DefaultHttpClient http_client = new DefaultHttpClient();
						response = http_client.execute(http_post);
					}
					httpEntity = response.getEntity();
					is = httpEntity.getContent();
					ReadXmlByPull(is);
				} catch (Exception e) {
					msg = Message.obtain();
					msg.obj = "net_error";
					handler.sendMessage(msg);
					e.printStackTrace();
				} finally {
					// Closes the response stream whether parsing succeeded or failed.
					try {
						if (is != null)
							is.close();
						if (hasIn)
							in.close();
					} catch (Exception e) {
					}
				}
			}
		}).start();
	}

	// 解析XML文档
	public void ReadXmlByPull(InputStream inputStream) throws Exception {
		XmlPullParser xmlpull = Xml.newPullParser();
		xmlpull.setInput(inputStream, "utf-8");

		int eventCode = xmlpull.getEventType();
		PListInfo pi = null;

		while (eventCode != XmlPullParser.END_DOCUMENT) {
			try {
				switch (eventCode) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG: {
					if ("MobileGetTopicPortraitListResult".equals(xmlpull.getName())) {
						break;
					} else if ("ImageDomain".equals(xmlpull.getName())) {
						urlImageDomain = xmlpull.nextText();
					} else if ("PortraitItem".equals(xmlpull.getName())) {
						pi = new PListInfo();
						break;
					} else if ("Id".equals(xmlpull.getName())) {
						String Id = xmlpull.nextText();
						// A missing or blank Id is stored as "0".
						if (Id == null || Id.trim().length() == 0)
							Id = "0";
						pi.id = Id;
					} else if ("TopicId".equals(xmlpull.getName())) {
						String TopicId = xmlpull.nextText();
						pi.topic_id = TopicId;
					} else if ("PortraitPath".equals(xmlpull.getName())) {
						String icon_url = xmlpull.nextText();
						// Combines domain, path and size suffix, e.g. domain "d/" and path "a"
						// give "d/a_100X100.jpg".
						String ab_url=urlImageDomain + icon_url+"_"+ICON_WIDTH+"X"+ICON_HEIGHT+".jpg";
						pi.PortraitPath = ab_url;
					}

					break;
				}
				case XmlPullParser.END_TAG:
					if ("PortraitItem".equals(xmlpull.getName())) {
						vPorUrlListInfo.add(pi);
						break;
					} else if ("MobileGetTopicPortraitListResult"
							.equals(xmlpull.getName())) {
						// The end of the result element tells handler that the list is complete,
						// which triggers portrait assignment.
						Message msg = Message.obtain();
						msg.obj = "getAllPor_complete_and_update_p";
						handler.sendMessage(msg);

					}
					break;
				case XmlPullParser.TEXT:
					String var = xmlpull.getText();

					if (var != null && !"".equals(var)) {
					}
					break;
				default:
					break;
				}
				// Advancing inside the try means a parse error in next() is also caught, posting
				// "parser_error" and ending the loop.
				eventCode = xmlpull.next();
			} catch (Exception ex) {
				ex.printStackTrace();
				Message msg = Message.obtain();
				msg.obj = "parser_error";
				handler.sendMessage(msg);
				break;
			}
		}

	}

	/**
	 * Called on the main thread from handler. Each selected contact row gets a path, and its image
	 * arrives either at once as cachedImage or later through the callback; both routes mark the
	 * element and raise count.
	 */
	public void updatePortraitByIDs(boolean cb_repeat) {
		// kept across iterations: an element without a usable path reuses the last loaded image
		Drawable cachedImage = null;
		// count is shared with the load callbacks. "update_portrait_ok" is posted once count
		// equals the number of contacts given a portrait: all of them, or as many as there are
		// portraits when they are not repeated.
		count = 0;
		// For example, with 5 IDs and 3 portraits total is 5 when repeating and 3 otherwise.
		final int total = cb_repeat ? need_update_ids.size() : Math.min(need_update_ids.size(), vPorUrlListInfo.size());
		size = adapter_has_groups.resultList.size();
		int applyPortraitCount = 0;
		for (int i = 0; i < size; i++) {
			if (adapter_has_groups.resultList.get(i) instanceof SectionListElement)
				continue;
			final SpecifyContactListElement element = (SpecifyContactListElement) adapter_has_groups.resultList
					.get(i);
			boolean isgroup = element.isGroup();
			if (!need_update_ids.contains(element.getContactID()))
				continue;

			String path;
			if (cb_repeat && vPorUrlListInfo.size() > 0) {
				// Portraits are cycled in order, e.g. with 3 paths and 5 contacts the indices are
				// 0,1,2,0,1. Without any portrait the loop ends below, as when they run out.
				int mod = applyPortraitCount % vPorUrlListInfo.size();
				path = vPorUrlListInfo.get(mod).PortraitPath;
			} else {
				// Without repeating, assignment stops when the portraits run out.
				if (applyPortraitCount > vPorUrlListInfo.size() - 1) {
					break;
				}
				path = vPorUrlListInfo.get(applyPortraitCount).PortraitPath;
			}

			// The path is null when an item had no PortraitPath element, and then no load is
			// started for that row.
			if (asyncImageLoader != null && path != null) {

				cachedImage = asyncImageLoader.loadDrawable(path,
						new AsyncImageLoader.ImageCallback() {
							public void imageLoaded(Drawable imageDrawable,
									String imageUrl) {
								// A null drawable marks the row as failed but still counts toward
								// total, so the finish message is still posted.
								if (imageDrawable != null) {
									BitmapDrawable bd = (BitmapDrawable) imageDrawable;
									Bitmap bm = bd.getBitmap();

									element.state = element.STATE_ICON_UPDATE_SUCCESSFULLY;
									element.setBitmapTmp(bm);
									count++;
									if (total == count) {
										Message msg = Message.obtain();
										msg.obj = "update_portrait_ok";
										handler.sendMessage(msg);
									}
								} else {
									count++;
									element.state = element.STATE_ICON_UPDATE_FAILURE;
									if (total == count) {
										Message msg = Message.obtain();
										msg.obj = "update_portrait_ok";
										handler.sendMessage(msg);
									}
								}
							}
						}, i);
			}
			// Handles an image that is returned at once instead of through the callback.
			if (cachedImage != null) {
				BitmapDrawable bd = (BitmapDrawable) cachedImage;
				Bitmap bm = bd.getBitmap(); // bm==null说明加载失败
				element.state = element.STATE_ICON_UPDATE_SUCCESSFULLY;
				element.setBitmapTmp(bm);
				count++;
				if (total == count) {
					Message msg = Message.obtain();
					msg.obj = "update_portrait_ok";
					handler.sendMessage(msg);
				}
			}
			applyPortraitCount++;

			// Refreshes the list after each row so its state is redrawn.
			adapter_has_groups.notifyDataSetChanged();

		}

	}

}
