/*
 * Browses external storage so the user can pick a picture, returns the chosen bytes to the caller,
 * and offers two background network helpers. onCreate reads the caller's extras, connects the list
 * to FileListAdapter and starts a FileLoadTask for path. A tap on a folder row or the parent row
 * changes path and starts a fresh task. The adapter's apply button calls back into returnPortrait,
 * which puts the bytes on the launching intent and finishes. startGetData and uploadBitmap run on
 * their own threads and reach the UI only by posting String messages to handler, which creates and
 * dismisses the shared progress dialog.
 */
package net.solradex.android.filemanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.selriria.avatar.Const;
import com.selriria.avatar.R;
import com.selriria.avatar.Util;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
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
import org.apache.http.protocol.HTTP;
import org.xmlpull.v1.XmlPullParser;

/**
 * Lists folders and images starting at the card's root. Picking an image returns its JPEG bytes to the
 * caller with result code 11. Network helpers report progress to the handler as plain string
 * messages.
 */
public class FileListActivity extends Activity implements
		android.widget.AdapterView.OnItemClickListener {

	/**
	 * The launching intent. Both returnPortrait overloads add their extras to it and hand it to
	 * setResult.
	 */
	private Intent intent;
	/**
	 * Created by the "connecting" message and dismissed by later result messages. Each helper
	 * posts "connecting" before any result on the same handler, so the dialog exists by the time a
	 * result arrives.
	 */
	ProgressDialog dialog;
	private final String TAG = FileListActivity.class.getSimpleName();

	/**
	 * The latest directory listing. Every listFile call replaces it, and onItemClick,
	 * returnPortrait and onDestroy cancel it while it is running.
	 */
	private FileLoadTask task;
	private ListView fileList;
	private FileListAdapter adapter;
	/**
	 * Current directory. onItemClick appends a folder name or trims the last segment before each
	 * listing.
	 */
	private String path = Environment.getExternalStorageDirectory().getPath();
	/**
	 * Assigned only at the end of onCreate, so neither network helper may run before onCreate
	 * returns.
	 */
	Handler handler = null;// 用消息来传递动态'正在加载ing'
	/**
	 * Passed with isEmail to Util.getUrlUploadImage when building the upload URL. It stays null
	 * when the extra is absent.
	 */
	String project_id;
	Boolean isEmail = false;
	/**
	 * Read by FileListAdapter to choose between the two-array and one-array returnPortrait.
	 */
	boolean isFromPubPortrait = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestFeature has to come before setContentView, which comes further down.
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		intent = getIntent();
		if (intent != null) {
			Bundle b = intent.getExtras();
			// An extra is read only when its key is present, so missing keys leave the defaults
			// null, false and false.
			if (b != null && b.containsKey("project_id")) {
				project_id = b.getString("project_id");
			}
			if (b != null && b.containsKey("isEmail")) {
				isEmail = b.getBoolean("isEmail");
			}
			if (b != null && b.containsKey("isFromPubPortrait")) {
				isFromPubPortrait = b.getBoolean("isFromPubPortrait");
			}
		}
		
		setContentView(R.layout.file_list);
		// lv and fileList below look up the same R.id.fileList view; this reference is used only
		// to set the background.
		ListView lv = (ListView) findViewById(R.id.fileList);
		lv.setBackgroundResource(R.drawable.search_bg);
		ImageButton ib_back = (ImageButton) findViewById(R.id.back);
		ib_back.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// Acts on finger lift rather than press. Returning false lets the button's normal
				// touch handling continue.
				if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
					
				}else if (arg1.getAction() == MotionEvent.ACTION_UP) {
					finish();
				}
				return false;
			}
		});
		// The adapter must exist before listFile, because FileLoadTask clears and fills it.
		adapter = new FileListAdapter(this);
		fileList = (ListView) findViewById(R.id.fileList);
		fileList.setOnItemClickListener(this);
		fileList.setAdapter(adapter);
		// Lists the storage root first. Nothing is listed if the card is not mounted.
		listFile(path);

		// Created on the main thread and reached from worker threads. It acts on "connecting",
		// "sucessfully", "failure" and "timeout" only; "net_error" and "parser_error" are ignored.
		// "sucessfully", "failure" and "timeout" dismiss the dialog that an earlier "connecting"
		// message created.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Every sender in this class puts a String in obj.
				String m = (String) msg.obj;
				if ("sucessfully".equals(m)) {
					dialog.dismiss();
				}else if ("connecting".equals(m)) {
					// Indeterminate and cancelable, so the user can close the progress with back
					// while the request runs.
					dialog = ProgressDialog.show(FileListActivity.this, "提示",
							"正在上传...", true, true);
					dialog.setIcon(R.drawable.icon);
					dialog.show();
				}else if ("failure".equals(m)) {
					// The positive button only closes the alert, leaving the list open. The
					// negative button finishes the activity.
					new AlertDialog.Builder(FileListActivity.this)
							.setTitle("提示:")
							.setIcon(R.drawable.icon_tips)
							.setMessage("上传失败")
							.setPositiveButton("重试",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {

										}
									})
							.setNegativeButton("放弃",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											finish();
										}
									}).create().show();
					// Removes the progress dialog from "connecting"; the alert above stays shown.
					dialog.dismiss();
				}else if ("timeout".equals(m)) {
					// Laid out like the failure alert, but both buttons only close it.
					new AlertDialog.Builder(FileListActivity.this)
							.setTitle("\ufffd\ufffd\u02b1\ufffd\ufffd\u02be")
							.setIcon(R.drawable.icon)
							.setMessage("\ufffd\ufffd\ufffd\ufffd\u02b1\ufffd\u02e1\ufffd\ufffd\ufffd\ufffd\ufffd")
							.setPositiveButton(
									"\u0237\ufffd\ufffd",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface arg0, int arg1) {
										}
									})
							.setNegativeButton(
									"\u0221\ufffd\ufffd",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface arg0, int arg1) {
										}
									}).create().show();
					dialog.dismiss();
				}
			}
		};

	}
	/**
	 * Used when isFromPubPortrait is set. It returns the upload JPEG, capped at 300 pixels a side,
	 * as "bmp_upload" and the 90x90 JPEG as "avartar", both under result code 11.
	 */
	public void returnPortrait(byte[] tmp_upload,byte[] avartar){
		Bundle bundle = new Bundle();
		bundle.putByteArray("bmp_upload", tmp_upload);
		bundle.putByteArray("avartar", avartar);	
		intent.putExtras(bundle);
		setResult(11, intent);
		finish();
		// finish() only schedules destruction, so a listing still running is cancelled here
		// straight away.
		if ((task != null) && (task.getStatus() == AsyncTask.Status.RUNNING)) {
			task.cancel(true);
		}
	}
	/**
	 * Adds only "avartar", so no "bmp_upload" extra is added on this path. uploadBitmap also ends
	 * here with bytes_upload.
	 */
	public void returnPortrait(byte[] data){
		Bundle bundle = new Bundle();
		bundle.putByteArray("avartar", data);
		/**
		 * 跳转回来传递的参数
		 */						
		intent.putExtras(bundle);
		setResult(11, intent);
		finish();
		if ((task != null) && (task.getStatus() == AsyncTask.Status.RUNNING)) {
			task.cancel(true);
		}
	}
	@Override
	public void onDestroy() {
		// Stops both background stages. The listing is cancelled through AsyncTask, and the
		// thumbnail loader is stopped through its cancel field and then released.
		if ((task != null) && (task.getStatus() == AsyncTask.Status.RUNNING)) {
			task.cancel(true);
		}
		if (task != null && task.task != null) {
			task.task.cancel = true;
			task.task = null;
		}
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int position,
			long id) {
		Log.i(TAG, "onItemClick()");		
		// 点击某项时获取bean
		FileItem bean = (FileItem) adapter.getItemAtPosition(position);// 对应的FileItem对象
		if (bean != null) {
			// Any tap on a row cancels a running listing, including a tap on a plain image row,
			// which does nothing else.
			if ((task != null) && (task.getStatus() == AsyncTask.Status.RUNNING)) {
				task.cancel(true);
			}
			int fileType = bean.getFileType();
			if (fileType != 0) {// 0为文件，点击时不处理
				if (fileType == 1) {// 文件夹
					// A folder row adds its name, e.g. "<card>/DCIM" plus "Camera" gives
					// "<card>/DCIM/Camera".
					path += "/" + bean.getName();
				} else {// 返回上级目录
					// Trims the last segment, e.g. "<card>/DCIM/Camera" becomes "<card>/DCIM".
					// No parent entry is listed at the card's root, so the path never goes above it.
					int index = path.lastIndexOf("/");
					path = path.substring(0, index);// 生成新的路径
				}
				listFile(path);
			}
		}
	}

	/**
	 * 遍历指定路径下的文件
	 * 
	 * @param path
	 */
	private void listFile(String path) {
		Log.i(TAG, "listFile()");
		String stat = Environment.getExternalStorageState();
		if (stat.equals(Environment.MEDIA_MOUNTED)) {
			// A new task is created each time because an AsyncTask can be executed only once.
			task = new FileLoadTask(this, adapter);
			task.execute(path);
		}
	}

	/**
	 * 请求服务器并解析返回的XML
	 * 
	 * @param url
	 * @param m
	 */
	public void startGetData(final String url, final String m) {
		// Posts "connecting", then one or more outcome messages: "timeout", "net_error",
		// "failure", "sucessfully" or "parser_error".
		new Thread(new Runnable() {

			@Override
			public void run() {
				Message msg = Message.obtain();
				msg.obj = "connecting";
				handler.sendMessage(msg);

				InputStream in = null;
				HttpResponse response = null;
				boolean debug = Const.debug;
				int timeoutSocket = Const.timeoutSocket;
				HttpParams httpParameters = new BasicHttpParams();
				// Only the connect timeout is set, from Const.timeoutSocket; no socket read
				// timeout is set here.
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						timeoutSocket);
				HttpClient httpClient = new DefaultHttpClient(httpParameters);

				try {
					if ("GET".endsWith(m)) {
						HttpGet method = new HttpGet(new URI(url));
						response = httpClient.execute(method);
					} else {
						HttpPost http_post = new HttpPost(new URI(url));
						// 添加提交参数
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						// The POST form carries a single empty "keywords" field, encoded as UTF-8.
						params.add(new BasicNameValuePair("keywords", ""));
						http_post.setEntity(new UrlEncodedFormEntity(params,
								HTTP.UTF_8));
						// 获取服务器端的响应
						response = httpClient.execute(http_post);
					}
				} catch (SocketTimeoutException e) {
					Message msg1 = Message.obtain();
					msg1.obj = "timeout";
					handler.sendMessage(msg1);
					e.printStackTrace();
					return;
				} catch (Exception e1) {
					Message msg1 = Message.obtain();
					msg1.obj = "net_error";
					handler.sendMessage(msg1);
					e1.printStackTrace();
					return;
				}

				// Reached only when execute returned, so response is set.
				HttpEntity entity = response.getEntity();

				InputStream is = null;
				boolean isUnzip = false;
				try {
					is = entity.getContent();
					// Errors from getContent, and from setInput or getEventType inside
					// ReadXmlByPull, post "failure". Errors inside its event loop become
					// "parser_error" instead.
					ReadXmlByPull(is);
				} catch (Exception e) {
					e.printStackTrace();
					Message msg1 = Message.obtain();
					msg1.obj = "failure";
					handler.sendMessage(msg1);
				} finally {
					try {
						if (is != null)
							is.close();
						if (isUnzip)
							in.close();
					} catch (Exception e) {
					}
				}

			}
		}).start();
	}

	/**
	 * Keeps the text of the last <Code> element. At each </Login> it posts "sucessfully" and sets
	 * Const.isLogin if that text is "1", otherwise "failure". Example:
	 * "<Login><Code>1</Code></Login>" posts "sucessfully".
	 */
	public void ReadXmlByPull(InputStream inputStream) throws Exception {
		XmlPullParser xmlpull = Xml.newPullParser();
		xmlpull.setInput(inputStream, "utf-8");
		
		String result = null;
		
		int eventCode = xmlpull.getEventType();

		try {
			while (eventCode != XmlPullParser.END_DOCUMENT) {
				switch (eventCode) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if ("Login".equals(xmlpull.getName())) {
						String preUrl = xmlpull.getAttributeValue(null,
								"preUrl");
						String nextUrl = xmlpull.getAttributeValue(null,
								"nextUrl");
					} else if ("Code".equals(xmlpull.getName())) {
						// nextText leaves the parser on </Code>, so the following next() moves
						// past it and the END_TAG case never sees Code.
						result = xmlpull.nextText();
						Log.d("MainMenu", "result=" + result);
					}

					break;
				case XmlPullParser.TEXT:
					break;
				case XmlPullParser.END_TAG:
					if ("Login".equals(xmlpull.getName())) {
						if ("1".equals(result)) {
							Message msg = Message.obtain();
							msg.obj = "sucessfully";
							handler.sendMessage(msg);
							Const.isLogin = true;
						}else{
							Message msg = Message.obtain();
							msg.obj = "failure";
							handler.sendMessage(msg);
						}
					}

					break;

				}
				eventCode = xmlpull.next();

			}
			// A missing or blank Code also posts "parser_error" after the loop, even when
			// "failure" was already posted at </Login>.
			if (result == null||"".equals(result.trim())) {
				Message msg = Message.obtain();
				msg.obj = "parser_error";
				handler.sendMessage(msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Message msg = Message.obtain();
			msg.obj = "parser_error";
			handler.sendMessage(msg);
		}
	}
	/**
	 * Posts bitmapImage as multipart field "file1" to the URL built from project_id and isEmail.
	 * bytes_upload is not sent; on HTTP 200 it is handed back through returnPortrait(byte[]). Any
	 * other code or any exception posts "failure".
	 */
	public void uploadBitmap(final byte[] bitmapImage, final byte[] bytes_upload) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				Message msg = Message.obtain();
				msg.obj = "connecting";
				handler.sendMessage(msg);
				String end = "\r\n";
				String twoHyphens = "--";
				HttpURLConnection con=null;
				InputStream isInputStream = null;
				// The header declares "boundary=*****". Each part opens with "--*****", and the
				// body closes with "--*****--".
				String boundary = "*****";
				try {
					String _url = Util.getUrlUploadImage(project_id, isEmail);
					URL url = new URL(_url);
					HttpURLConnection urlConnection = (HttpURLConnection) url
							.openConnection();
					con=urlConnection;
					urlConnection.setDoInput(true);
					urlConnection.setDoOutput(true);
					urlConnection.setUseCaches(false);
					urlConnection.setRequestMethod("POST");
					urlConnection.setRequestProperty("Connection", "Keep-Alive");// 维持长连接
					urlConnection.setRequestProperty("Charset", "UTF-8");
					urlConnection.setRequestProperty("Content-Type",
							"multipart/form-data;boundary=" + boundary);

					// 50000 ms for both connect and read. Exceeding either throws into the catch
					// below, which posts "failure".
					urlConnection.setReadTimeout(50000);
					urlConnection.setConnectTimeout(50000);

					DataOutputStream ds = new DataOutputStream(
							urlConnection.getOutputStream());
					// For an image of n bytes the body is "--*****\r\n", the disposition line, an
					// empty line, the n bytes, "\r\n", then "--*****--\r\n".
					ds.writeBytes(twoHyphens + boundary + end); // 必须要加
					ds.writeBytes("Content-Disposition:form-data;name=\"file1\";filename=\"11.jpg\""
							+ end);
					ds.writeBytes(end); // 必须要加
					ds.write(bitmapImage, 0, bitmapImage.length);
					ds.writeBytes(end); // 两次终止符,必须要加
					ds.writeBytes(twoHyphens + boundary + twoHyphens + end); // 最后的终止符，表结束
					ds.close(); // 关闭请求流

					// getResponseCode completes the request and reads the status line.
					int code = urlConnection.getResponseCode();
					if (code == HttpURLConnection.HTTP_OK) {
						isInputStream = urlConnection.getInputStream();
						StringBuffer sb = new StringBuffer();
						int ss;
						// Each byte read becomes one char of sb. The text is only logged.
						while ((ss = isInputStream.read()) != -1) {
							// 读到了文件末尾就退出循环
							sb.append((char) ss);
						}
						Log.d("", "return:" + sb.toString());
						Message msg1 = Message.obtain();
						msg1.obj = "sucessfully";
						handler.sendMessage(msg1);
						// Runs on this worker thread right after "sucessfully" is posted, and
						// finishes the activity with result 11.
						returnPortrait(bytes_upload);
					} else {
						Log.e("", "return:false2");
						Message msg1 = Message.obtain();
						msg1.obj = "failure";
						handler.sendMessage(msg1);
					}
					if (isInputStream != null) {
						isInputStream.close();
					}
					ds.close();
					if (isInputStream != null) {
						isInputStream.close();
					}
					con.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
					if (con != null)
						con.disconnect();
					Message msg1 = Message.obtain();
					msg1.obj = "failure";
					handler.sendMessage(msg1);
					Log.e("", "return:false1");
				}
			}
		}).start();
		
	}

}
