/*
 * Shows a list of public portraits fetched from the server as XML, lets the user pick a new
 * picture from the camera, the gallery or the server, asks which accounts it applies to, and then
 * sends either a set-by-id request or a multipart upload; it also handles logout. All network and
 * XML work runs on new threads that only post string tags to the handler, which updates dialogs,
 * alerts and the list on the UI thread. The fields dialog, adapter, vApplyAcountsList, tips,
 * avartar and the saved requestCode, resultCode and data link these steps. The required order is
 * onActivityResult, then getAccountListDialog, then updatePortrait, then a request whose result
 * either reloads the list or calls updateAvartar.
 */
package com.selriria.avatar;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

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

public class PortraitPubList extends ListActivity {
	/**
	 * Values of state passed to startGetData. startGetData checks STATE_GET_PUB_PORTRAIT and
	 * STATE_LOGOUT directly; other values take the update parser.
	 */
	public final static int STATE_LOGOUT = 2;
	public final static int STATE_UPDATE_PORTRAIT = 1;
	public final static int PORTRAIT_CAMERA = 50;
	public final static int PORTRAIT_LOCAL = 51;
	public final static int PORTRAIT_SERVER = 52;
	public final static int STATE_GET_PUB_PORTRAIT = 0;
	/**
	 * requestCode, resultCode and data are saved by onActivityResult, so the account dialog's OK
	 * button can pass the same values to updatePortrait later.
	 */
	int requestCode ;
	int resultCode ;
	Intent data;
	ArrayList<PubPortrait> pubPortraitList = new ArrayList<PubPortrait>();
	Handler handler = null;
	int id=0;
	public ArrayList<ListElement> elements = new ArrayList<ListElement>();
	public int selected = 0;
	private boolean	isAppend = false;
	private boolean isconnecting;
	private String key;
	private boolean isSearch = false;
	public int pageSize = 40;
	public int pageIndex = 1;
	public String nextPage;
	public String total;
	public String urlImageDomain;//for image
	//download icon
	public int ICON_WIDTH=100;
	public int ICON_HEIGHT=100;

	int portrait_selected =-1;
	String project_id = "-1";
	ProgressDialog dialog;
	/**
	 * Target size of the second resized copy made in updatePortrait; the row layout in getView
	 * also uses 90 by 90.
	 */
	int w = 90 ;
	int h = 90 ;
	public String file_path = null;
	/**
	 * The parser fills these two vectors in parallel from pubPortraitList, so item i of the
	 * account dialog maps to project id i.
	 */
	Vector<String> vApplyAcountsDescList = new Vector<String>();	
	Vector<String> vApplyAcountsProjectIdList = new Vector<String>();	
	/**
	 * Account ids chosen in the dialog, joined with commas into the set-by-id and upload urls and
	 * read again by updateAvartar.
	 */
	Vector<String> vApplyAcountsList = new Vector<String>();
	/**
	 * Built by the portrait parser on the worker thread and attached to the list only by updateUI
	 * on the UI thread.
	 */
	public MyAdapter adapter;
	private AsyncImageLoader asyncImageLoader;
	ImageButton btn_portrait_config;
	/**
	 * Timestamped file on external storage that the camera crop intent reads as its data.
	 */
	Uri mImageCaptureUri;
	String mRootPath;
	Runnable mUpdateResults;
	/**
	 * Request codes of the camera capture and the following crop, matched in onActivityResult.
	 */
	final int PICK_FROM_CAMERA = 234;
	final int CROP_FROM_CAMERA = 333;
	/** Called when the activity is first created. */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window win = getWindow();   
		portrait_selected = -1;
		// requestFeature must run before setContentView, or the window feature can no longer be
		// changed.
		win.requestFeature(Window.FEATURE_NO_TITLE) ;
		setContentView(R.layout.portrait_pub_list);			
		// The loader is created once and kept for the activity's life, so every row draw shares
		// it.
		if(asyncImageLoader == null){
			asyncImageLoader = new AsyncImageLoader();
		}
		file_path = getClass().getName();
		ImageButton ib_back = (ImageButton)findViewById(R.id.back);
		ib_back.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// Acts on ACTION_UP and returns false, so the touch is not consumed and the button
				// still gets its normal press handling.
				if(arg1.getAction() == MotionEvent.ACTION_UP){
					PortraitPubList.this.finish();
				}
				return false;
			}   		
		});
		//logout
		ImageButton btn_logout = (ImageButton)findViewById(R.id.btn_logout);
		btn_logout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				if(arg1.getAction() == MotionEvent.ACTION_UP){
					startGetData(Util.getUrlLogoutAbsolute(), "GET",STATE_LOGOUT);

				}
				return false;
			}   		
		});

		// The handler is created on the UI thread, so handleMessage runs there; worker threads
		// only send a string tag in msg.obj. Every tag is tested by its own if, so a message acts
		// once per matching string.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				String m = (String)msg.obj;
				//update ui
				if("update_ok".equals(m)){
					// avartar and fromServerThemeMore were stored by updatePortrait before the
					// set-by-id request started.
					updateAvartar(avartar,fromServerThemeMore);
				}
				if("update_failure".equals(m)){
					if(dialog != null)dialog.dismiss();
					new AlertDialog.Builder(PortraitPubList.this)
					.setTitle("提示").setIcon(R.drawable.icon)
					.setMessage("同步服务器失败，请稍后再试。")
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create().show();
				}		
				if("complete".equals(m)){
					updateUI();					
				}
				if("connecting".equals(m)){			
					// ProgressDialog.show already displays the dialog (indeterminate, cancelable).
					// The field is overwritten so the later dismiss acts on the newest dialog.
					dialog = ProgressDialog.show(PortraitPubList.this, "提示", "正在下载头像...", true,true);
					dialog.setIcon(R.drawable.icon);
					dialog.show();
				}
				if("connecting_updating".equals(m)){			
					dialog = ProgressDialog.show(PortraitPubList.this, "提示", "正在处理...", true,true);
					dialog.setIcon(R.drawable.icon);
					dialog.show();
				}
				if("uploading".equals(m)){			
					dialog = ProgressDialog.show(PortraitPubList.this, "提示", "正在上传...", true,true);
					dialog.setIcon(R.drawable.icon);
					dialog.show();
				}
				if("isAppend".equals(m)){										
					adapter.notifyDataSetChanged();			
					// dialog is set before this runs because every worker sends its
					// "connecting..." or "uploading" tag before any result tag, and the handler
					// processes one thread's messages in order.
					dialog.dismiss();
				}	
				if("parser_error".equals(m)){		
					dialog.dismiss();
					new AlertDialog.Builder(PortraitPubList.this)
					.setTitle("提示").setIcon(R.drawable.icon)
					.setMessage("xml解析失败!")
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create().show();
				}		

				if("net_error".equals(m)){		
					dialog.dismiss();
					new AlertDialog.Builder(PortraitPubList.this)
					.setTitle("提示").setIcon(R.drawable.icon)
					.setMessage("网络错误,请重试!")
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create().show();
				}		
				//when true update ui and get pub portraits
				if("upload_sucessfully".equals(m)){									
					// After a successful upload the list is reloaded, so the rows show the
					// server's new icons.
					dialog.dismiss();					
					startGetData(Util.getUrlGetPubPortraitAbsolute(), "GET", STATE_GET_PUB_PORTRAIT,true);

				}	
				//when true show tip for update failure
				if("upload_failure".equals(m)){				
					dialog.dismiss();		
					new AlertDialog.Builder(PortraitPubList.this)
					.setTitle("提示").setIcon(R.drawable.icon)
					.setMessage(tips)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						
						}
					}).create().show();

				}

				//handle logout
				if("logout_sucessfully".equals(m)){
					// Logout keeps the account and password saved but turns auto-login off, both
					// in memory and in the stored preferences; a failure to write preferences is
					// ignored.
					Const.autologin = false;
					//logout
					try {
						SharedPreferences shp = getSharedPreferences(Const.login_prefs, MODE_PRIVATE);
						SharedPreferences.Editor editor = shp.edit();
						editor.putString("user",Const.user.account);
						editor.putBoolean("save", true);
						editor.putString("password", Const.user.pw);
						editor.putBoolean("autologin", false);	
						editor.commit();
					} catch (Exception e) {
					}
					Intent i = new Intent(PortraitPubList.this,MainMenu.class);
					// CLEAR_TOP brings an existing MainMenu forward and closes the activities
					// above it, including this one.
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP );
					PortraitPubList.this.startActivity(i);
					PortraitPubList.this.finish();	
					Const.isLogin = false;
					dialog.dismiss();			
				}
				if("logout_connecting".equals(m)){				
					dialog = ProgressDialog.show(PortraitPubList.this, "提示", "正在注销...", true,true);
					dialog.setIcon(R.drawable.icon); 
					dialog.show();		
				}
				if("logout_failure".equals(m)){			
					new AlertDialog.Builder(PortraitPubList.this)
					.setTitle("提示").setIcon(R.drawable.icon)
					.setMessage(tips)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create().show();
					// The failure alert is shown first, then the progress dialog is dismissed.
					dialog.dismiss();
				}					
			}
		};
		//config

		btn_portrait_config = (ImageButton)findViewById(R.id.btn_portrait_config);
		btn_portrait_config.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// Opens the picture source dialog on ACTION_DOWN, unlike back and logout, which
				// act on ACTION_UP.
				if(arg1.getAction() == MotionEvent.ACTION_DOWN){		
					showPortraitDialog(0);
				}
				return false;
			}   		
		});	
		//read portrait path
		startGetData(Util.getUrlGetPubPortraitAbsolute(), "GET",STATE_GET_PUB_PORTRAIT);
	}

	public void updateIcon(int index,Bitmap bm){
		boolean isPortraitElement = (adapter.getItem(index) instanceof PortraitListElement);
	}


	/**
	 * Runs on "complete", which the parser sends only after it has assigned adapter.
	 */
	private void updateUI(){
		dialog.dismiss();
		setListAdapter(adapter);	
	}

	String url;
	public void startGetData(final String url, final String m,final int state){
		// Always passes updating=true; the "connecting" text appears only when a caller uses the
		// four-argument form with false.
		startGetData(url,m,state,true);
	}
	/**
	 * Runs the request on a new thread and hands the body to a parser chosen by state.
	 * STATE_GET_PUB_PORTRAIT reads the portrait list, STATE_LOGOUT the logout result, and any other
	 * value the update result. Any exception reaching this catch, from the request or from parser
	 * setup, is reported as "net_error".
	 */
	public void startGetData(final String url, final String m,final int state,final boolean updating){	
		Thread t = new Thread(new Runnable(){
			@Override
			public void run() {
				Message msg = Message.obtain();
				if(updating){
					msg.obj = "connecting_updating";
				}else{
					msg.obj = "connecting";
				}
				handler.sendMessage(msg);
				InputStream stream = null;		
				InputStream is = null;
				InputStream stream_zip = null;			
				try {						
					boolean debug = Const.debug;
					isconnecting = true;		
					// Only the connect timeout is set, from Const.timeoutSocket in milliseconds.
					int timeoutSocket = Const.timeoutSocket;//毫秒
					HttpParams httpParameters = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutSocket);
					HttpClient httpClient = new DefaultHttpClient(httpParameters);
					HttpResponse response;     
					// True when m is "GET"; other values of m take the POST branch.
					if("GET".endsWith(m)){
						HttpGet method = new HttpGet(new URI(url));
						response = httpClient.execute(method);	
					}else {
						HttpPost http_post = new HttpPost(new URI(url)); 
						List <NameValuePair> params = new ArrayList<NameValuePair>();
						// The POST sends the search key as form field "keywords", UTF-8 encoded,
						// through a new client built without httpParameters.
						params.add(new BasicNameValuePair("keywords", key));
						http_post.setEntity(new UrlEncodedFormEntity(params,HTTP.UTF_8));    			
						response = new DefaultHttpClient().execute(http_post); 			
					}		
					is = response.getEntity().getContent();
					// The same body stream goes to one of three parsers chosen by state; it is
					// closed in finally whatever the parser did.
					if(state == STATE_GET_PUB_PORTRAIT){
						ReadXmlByPullPubPortrait(is);	
					}else if(state == STATE_LOGOUT){
						ReadXmlByPullLogout(is);	
					}
					else{
						ReadXmlByPullUpdatePub(is);		
					}
				} catch (Exception e) {
					Message msg2 = Message.obtain();
					msg2.obj = "net_error";
					handler.sendMessage(msg2);
					e.printStackTrace();
				}finally{
					try{
						if(stream != null)	stream.close();
						if(is != null)	is.close();
						if(stream_zip != null)	stream_zip.close();
					}catch(Exception e){
						
					}
				}				
			}

		});
		t.start();
	}

	/**
	 * Replaces elements and pubPortraitList on every call, so a reload builds a new list rather
	 * than appending. A PublicPortrait start tag creates a row, its child tags fill it, and its
	 * end tag adds it. A child tag seen before any PublicPortrait finds vh null; the exception is
	 * caught below and reported as parser_error.
	 */
	public void ReadXmlByPullPubPortrait(InputStream inputStream) throws Exception{
		XmlPullParser xmlpull = Xml.newPullParser();
		xmlpull.setInput(inputStream, "utf-8");
		int eventCode = xmlpull.getEventType();
		PubPortrait vh = null;		
		elements = new ArrayList<ListElement>();
		pubPortraitList = new ArrayList<PubPortrait>(); 
		while(eventCode != XmlPullParser.END_DOCUMENT){
			try {
				switch(eventCode){
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:					

					if("PublicPortrait".equals(xmlpull.getName())){
						vh = new PubPortrait();
					}
					if("Count".equals(xmlpull.getName())){
						total = xmlpull.nextText();
					}		
					// ImageDomain has to come before every PortraitPath, because the icon url is
					// built from urlImageDomain at the moment the path is read; if it has not been
					// seen, the text "null" is prepended.
					if("ImageDomain".equals(xmlpull.getName())){
						urlImageDomain = xmlpull.nextText();
					}		
					if("PortraitId".equals(xmlpull.getName())){
						vh.portrait_id = xmlpull.nextText();
					}
					if("ProjectId".equals(xmlpull.getName())){
						vh.project_id = xmlpull.nextText();
					}	
					// Description and desc both fill desc; whichever appears later in the row
					// wins.
					if("Description".equals(xmlpull.getName())){
						vh.desc = xmlpull.nextText();
					}				
					if("desc".equals(xmlpull.getName())){
						vh.desc = xmlpull.nextText();
					}
					if("PortraitPath".equals(xmlpull.getName())){
						String icon_url = xmlpull.nextText();
						// For example, domain D and path P give D + P + "_100X100.jpg", using
						// ICON_WIDTH and ICON_HEIGHT.
						vh.iconUrl = urlImageDomain+icon_url+"_"+ICON_WIDTH+"X"+
						ICON_HEIGHT+".jpg";
					}							

					break;
				case XmlPullParser.END_TAG:
					if("PublicPortrait".equals(xmlpull.getName())){
						pubPortraitList.add(vh);
					}	
					// The closing PublicPortraits tag ends the list: the vectors are rebuilt in
					// list order, the adapter is created, and "complete" tells the UI thread to
					// attach it.
					if("PublicPortraits".equals(xmlpull.getName())){
						vApplyAcountsDescList = new Vector<String>();
						vApplyAcountsProjectIdList = new Vector<String>();
						for(int i=0;i<pubPortraitList.size();i++){
							PubPortrait pp = pubPortraitList.get(i);
							vApplyAcountsDescList.add(pp.desc);
							vApplyAcountsProjectIdList.add(pp.project_id);
						}
						adapter = new MyAdapter(this, pubPortraitList);
					    Message msg = Message.obtain();
						msg.obj = "complete";
						handler.sendMessage(msg);
					}
					break;
				case XmlPullParser.TEXT:
					xmlpull.getText();
					break;
				}
				// next() is inside the try, so malformed XML stops the loop at the first error
				// with one parser_error message.
				eventCode = xmlpull.next();
			} catch (Exception e) {
				e.printStackTrace();
				Message msg2 = Message.obtain();
			    msg2.obj = "parser_error";
			    handler.sendMessage(msg2);
				break;
			}				
		}
		isSearch = false;
	}

	/**
	 * Reads the set-by-id reply. The Code text is kept until the closing Result tag, where "1"
	 * sends update_ok and any other value update_failure; only that end tag sends a message.
	 */
	public void ReadXmlByPullUpdatePub(InputStream inputStream) throws Exception{
		XmlPullParser xmlpull = Xml.newPullParser();
		xmlpull.setInput(inputStream, "utf-8");
		int eventCode = xmlpull.getEventType();
		String result = "";

		while(eventCode != XmlPullParser.END_DOCUMENT){
			try {
				switch(eventCode){
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					Log.d("", "xmlpull.getName()="+xmlpull.getName());
					if("Code".equals(xmlpull.getName())){
						result = xmlpull.nextText();
					}
					if("Description".equals(xmlpull.getName())){
						// Skips the Description text so the parser moves past it.
						xmlpull.nextText();
					} 
					break;

				case XmlPullParser.END_TAG:
					if("Result".equals(xmlpull.getName())){
						//1:true 2:false
						if("1".equals(result)){							
							Message msg = Message.obtain();
					        msg.obj = "update_ok";
					        handler.sendMessage(msg);							
						}else{
							Message msg = Message.obtain();
						    msg.obj = "update_failure";
						    handler.sendMessage(msg);
						}
					}
					break;
				case XmlPullParser.TEXT:
					xmlpull.getText();
					break;
				}
				eventCode = xmlpull.next();
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = Message.obtain();
			    msg.obj = "parser_error";
			    handler.sendMessage(msg);
				break;
			}				
		}
		isSearch = false;
	}
	/**
	 * Data for one row. Being an inner class, it loads the default big portrait through the
	 * activity's resources at construction, so every row starts with that image.
	 */
	public class PubPortrait{
		String desc;
		String iconUrl;
		String portrait_id;
		String project_id;
		boolean isPub = false;
		TextView change_portrait;
		TextView del_mobile;
		TextView mail;
		ImageButton portrait;
		Drawable cachedImage = getResources().getDrawable(R.drawable.portrait_default_big);
		/**
		 * Set by updateAvartar and cleared by getView after one draw.
		 */
		boolean isUpdateBM = false;
	}
	/**
	 * Wraps the list the parser built, without copying it; item ids are the positions.
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;	
		private List<PubPortrait> list = null; 

		public MyAdapter(Context context, List<PubPortrait> list) {
			this.mInflater = LayoutInflater.from(context);
			this.list = list;
		}

		@Override
		public final int getCount() {
			return list.size();
		}

		@Override
		public final Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, final View convertView, ViewGroup parent) {	

			final PubPortrait vh = list.get(position);
			final View view_holder ;
			// A new row is inflated on every call and convertView is ignored, so no view state
			// carries over from another row.
			view_holder = mInflater.inflate(R.layout.portrait_pub_list_item, null);
			TextView t = (TextView)view_holder.findViewById(R.id.mail);
			t.setText(vh.desc);		
			//load pub image	
			final ImageView imageView = (ImageView)view_holder.findViewById(R.id.image);
			// The stored drawable is shown first; it is the default image until a loaded icon or a
			// local picture replaces it.
			imageView.setBackgroundDrawable(vh.cachedImage);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(90,90);
			imageView.setLayoutParams(lp);
			if(vh.iconUrl != null && vh.iconUrl.length() > 7 && !vh.isUpdateBM){

				Drawable cachedImage = null;
				if (asyncImageLoader != null) {
					// A non-null return is shown at once; on a null return the default stays and
					// the callback's notifyDataSetChanged draws the list again.
					cachedImage = asyncImageLoader.loadDrawable(vh.iconUrl,new AsyncImageLoader.ImageCallback() {
						@Override
						public void imageLoaded(Drawable imageDrawable, String imageUrl) {
							notifyDataSetChanged();
						}
					});
				}
				if (cachedImage == null) {				
					imageView.setBackgroundDrawable(vh.cachedImage);
				} else {
					// Kept in the row so later draws show the icon even before the loader is asked
					// again.
					vh.cachedImage = cachedImage;
					imageView.setBackgroundDrawable(cachedImage);					
				}
			}
			// The flag holds for one draw only. A row that updateAvartar changed has no iconUrl
			// left, so later draws keep its local image as well.
			if(vh.isUpdateBM){
				vh.isUpdateBM = false;
			}
			return view_holder;
		}
	}

	@Override
	protected void onDestroy() {		
		super.onDestroy();
	}
	@Override
	protected void onListItemClick(ListView parent, View v, int position, long id) {	
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Starts a new account selection each time: the chosen list is emptied and every description
	 * starts unchecked. OK with nothing chosen only shows a warning, otherwise it continues with
	 * the values saved by onActivityResult.
	 */
	public void getAccountListDialog(){
		vApplyAcountsList = null;
		vApplyAcountsList = new Vector<String>();
		final String[] array = new String[vApplyAcountsDescList.size()];
		vApplyAcountsDescList.copyInto(array);
		boolean[] b = new boolean[vApplyAcountsDescList.size()];
		new AlertDialog.Builder(this)
		.setTitle("应用于哪些帐号?")
		.setMultiChoiceItems(array, b, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
				// whichButton is the item index, which lines up with the project id vector built
				// by the parser.
				String project_id = vApplyAcountsProjectIdList.get(whichButton);
				String acount_id;
				//mobile accounts use the plain project id, others get the "_1" suffix
				if(Util.isMobileNum(array[whichButton])){
					acount_id = project_id;
				}else{
					acount_id = project_id + "_1";
				}
				if(isChecked){
					vApplyAcountsList.add(acount_id);
				}else if(vApplyAcountsList.contains(acount_id)){
					vApplyAcountsList.remove(acount_id);
				}
			}
		})
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				if(vApplyAcountsList.size() == 0){
					new AlertDialog.Builder(PortraitPubList.this)
					.setTitle("提示").setIcon(R.drawable.icon)
					.setMessage("至少选择一个帐号!")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create().show();
				}else{
					updatePortrait(requestCode, resultCode, data);
				}
			}
		})
		.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		})
		.create().show();
	}

	Bitmap mPhoto;

	/**
	 * Asks the camera to write a full image to a timestamped file on external storage and reply to
	 * PICK_FROM_CAMERA.
	 */
	private void doTakePhotoAction() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);         

		// 指定调用相机拍照后照片的储存路径         
		mImageCaptureUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
				"tmp_contact_" + String.valueOf(System.currentTimeMillis()) + ".jpg")); 

		intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
		try {
			intent.putExtra("return-data", true);
			startActivityForResult(intent, PICK_FROM_CAMERA);
		} catch (ActivityNotFoundException e) {
		}
	}
	/**
	 * On an OK result from PICK_FROM_CAMERA, starts a square 96 by 96 crop of mImageCaptureUri
	 * that replies to CROP_FROM_CAMERA.
	 */
	protected void onActivityResult___(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK) return;

		switch (requestCode) {
		case PICK_FROM_CAMERA :
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setClassName("com.android.camera", "com.android.camera.CropImage");
			intent.setData(mImageCaptureUri);
			intent.putExtra("outputX", 96);
			intent.putExtra("outputY", 96);
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("scale", true);			
			intent.putExtra("return-data", true);

			startActivityForResult( intent, CROP_FROM_CAMERA);
			break;


		default:
			break;

		}
	}

	public void showPortraitDialog(final int tag){
		new AlertDialog.Builder(this)
		.setTitle("更换头像")
		.setItems(R.array.select_dialog_items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Resources res =getResources();  
				// Item positions follow R.array.select_dialog_items: 0 camera, 1 local, 2 server.
				final String[] arr_s = res.getStringArray(R.array.select_dialog_items);  	   
				switch(whichButton){
				case 0: //camera
					try {
						// The capture intent carries no EXTRA_OUTPUT, so the camera returns a
						// small bitmap in the "data" extra under request code 1.
						mImageCaptureUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
								"tmp_contact_" + String.valueOf(System.currentTimeMillis())+".jpg"));
						final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						startActivityForResult(intent, 1);		
					} catch (Exception e) {
						e.printStackTrace();
					}

					break;
				case 1: //local
					Intent intent = getPhotoPickIntent(); 
					intent.putExtra("isFromPubPortrait", true);
					// Request code 99 marks a local pick; the picker answers 11 with the copy to
					// upload in "bmp_upload".
					startActivityForResult(intent, 99);
					break;
				case 2: //server
					// The server picker gets the "pub" flag; it answers with result code 10 and a
					// "portraitId", which updatePortrait handles.
					Intent tabIntent = new Intent(PortraitPubList.this,MainMenuActivityTab.class);
					Bundle tabBundle = new Bundle();
					tabBundle.putString("name", "更换头像");	
					tabBundle.putBoolean("pub", true);					
					tabIntent.putExtras(tabBundle);
					startActivityForResult(tabIntent, 2);
					break;
				default:
					break;
				}
			}
		})
		.create().show();	

	}
	/**
	 * Bitmap from the last result's "data" extra; updatePortrait encodes it for request 99 when
	 * the result is not 11.
	 */
	Bitmap photo;

	/**
	 * A null data intent is ignored entirely. Without a "data" bitmap the pick counts as failed,
	 * unless resultCode is 10, the server choice handled by id, or 11, the local picture's bytes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(data != null){
			Bundle extras = data.getExtras();
			photo = data.getParcelableExtra("data");
			if(photo == null && resultCode != 10 && resultCode != 11){
				new AlertDialog.Builder(PortraitPubList.this)
				.setTitle("提示").setIcon(R.drawable.icon)
				.setMessage("截取图片失败!")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {	  

					}
				}).create().show();

			}else{
				// requestCode is tested before resultCode: a crop result only stores mPhoto, and a
				// camera result only starts the crop and returns.
				if(requestCode == CROP_FROM_CAMERA){

					Bundle extras_ = data.getExtras();
					if (extras_ != null) {
						mPhoto = extras_.getParcelable("data");
					}

				}
				else if(requestCode == PICK_FROM_CAMERA){
					Intent intent = new Intent("com.android.camera.action.CROP");
					intent.setClassName("com.android.camera", "com.android.camera.CropImage");
					intent.setData(mImageCaptureUri);
					intent.setType("image/*");
					intent.putExtra("crop", "true");
					intent.putExtra("aspectX", 1);
					intent.putExtra("aspectY", 1);
					intent.putExtra("outputX", 100);
					intent.putExtra("outputY", 100);
					intent.putExtra("return-data", true);
					startActivityForResult( intent, CROP_FROM_CAMERA);
					return;
				}
				else if(resultCode == 10 || resultCode == 11 ||requestCode == 1 || requestCode == 99) {		
					this.requestCode = requestCode;
					this.resultCode = resultCode;
					this.data = data;
					//show list
					getAccountListDialog(); 	
				}
			}
		}
	}



	/**
	 * Picks one of three paths. Result 10 sets a server portrait by id; otherwise request 99
	 * without result 11 uploads the stored photo; all other accepted cases upload the "bmp_upload"
	 * bytes or the "data" bitmap. Every path needs vApplyAcountsList from the account dialog.
	 */
	public void updatePortrait(int requestCode, int resultCode,Intent data){
		//get id
		if(resultCode == 10){
			if(data != null){
				Bundle b = data.getExtras();
				String portraitid = null;
				if(b != null && b.containsKey("portraitId"))
					portraitid = b.getString("portraitId");
				// avartar and fromServerThemeMore stay in fields because the handler reads them
				// only when update_ok arrives.
				if(b != null && b.containsKey("avartar")){
					avartar = b.getByteArray("avartar");
					fromServerThemeMore = b.getBoolean("fromServerThemeMore");
				}
				if(portraitid != null){
					int size = vApplyAcountsList.size();
					StringBuffer sb = new StringBuffer();
					// Joins the chosen ids with commas and no trailing comma; for example "7" and
					// "8_1" give "7,8_1".
					for(int i=0;i<size;i++){
						sb.append(vApplyAcountsList.elementAt(i));
						if(i < (size-1))sb.append(",");
					}


					String url = Util.getUrlMobileSetPublicPortraitByIds(sb.toString(), portraitid);
					// STATE_UPDATE_PORTRAIT takes the update parser, whose update_ok leads to
					// updateAvartar.
					startGetData(url, "GET", STATE_UPDATE_PORTRAIT);
				}
			}
		}else if(resultCode == 11  || requestCode == 1 || requestCode == 99){
			// upload 
			if(requestCode == 99 && resultCode != 11){
				if(data != null){	
					Bitmap bitmap = photo;
					try {
						int  w_ = bitmap.getWidth(), h_ = bitmap.getHeight();
						int max_size = 300;//default

						// Each side is clamped to 300 on its own, so 640 by 480 becomes 300 by 300
						// and 200 by 500 becomes 200 by 300.
						w_ = bitmap.getWidth() > max_size ? max_size : bitmap.getWidth();
						h_ = bitmap.getHeight() > max_size ? max_size : bitmap.getHeight();

						bitmap = Util.resizeBitmap(bitmap, w_, h_);	
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						// These quality-80 JPEG bytes are the ones passed to uploadBitmap.
						bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
						byte[] mContent_upload = baos.toByteArray();
						if (null != baos) {
							try {
								baos.close();
								baos = null;
							} catch (Exception e) {
							}

						}
						Bitmap bm = Util.resizeBitmap(bitmap, w, h);
						ByteArrayOutputStream baos_ = new ByteArrayOutputStream();
						bm.compress(Bitmap.CompressFormat.JPEG, 100, baos_);
						byte[] mContent = baos_.toByteArray();
						if (null != baos_) {
							try {
								baos_.close();
								baos_ = null;
							} catch (Exception e) {
							}
						}
						if(!bm.isRecycled()){
							bm.recycle();
						}
						// photo is recycled after encoding, so the same bitmap cannot be encoded
						// for a second pick.
						if(!photo.isRecycled()){
							photo.recycle();
						}
						uploadBitmap(mContent_upload);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}else{

				if(data != null){
					Bundle extras = data.getExtras(); 
					// Bytes supplied by the picker are uploaded as they are, with no resize or
					// re-encoding.
					if(extras != null && extras.containsKey("bmp_upload")){
						uploadBitmap(extras.getByteArray("bmp_upload"));
					}else if(extras != null && extras.containsKey("data")){
						Bitmap myBitmap = (Bitmap) extras.get("data");
						if( myBitmap != null){
							int  w = myBitmap.getWidth(), h= myBitmap.getHeight();
							int max_size = 300;//default

							// Same 300 clamp as above, but encoded at quality 100 before upload.
							w = myBitmap.getWidth() > max_size ? max_size : myBitmap.getWidth();
							h = myBitmap.getHeight() > max_size ? max_size : myBitmap.getHeight();
							Bitmap bmp_upload = Util.resizeBitmap(myBitmap, w, h);	
							ByteArrayOutputStream bytes = new ByteArrayOutputStream();
							bmp_upload.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
							uploadBitmap(bytes.toByteArray());
							try {
								bytes.close();
							} catch (IOException e) {
								e.printStackTrace();
							}	 			
						}
					}
				}
			}//end else

		}//end else
	}
	boolean fromServerThemeMore = false;
	byte[] avartar = null;
	/**
	 * Shows the new picture locally without reloading the list. Each chosen id loses any suffix
	 * after its first "_", for example "8_1" becomes "8", and the first row with that project_id
	 * gets the decoded bytes. avartar must be non-null when a row matches; it is set only when the
	 * server pick returned "avartar".
	 */
	public void updateAvartar(byte[] avartar,boolean fromServerThemeMore){
		//update id and list

		for(int i=0;i<vApplyAcountsList.size();i++){
			String id = vApplyAcountsList.get(i);
			if(id.indexOf("_") != -1)
				id = id.substring(0,id.indexOf("_"));
			//if id eques then update bm
			for(int j=0;j<adapter.getCount();j++){
				PubPortrait info = (PubPortrait)adapter.getItem(j);
				if(info.project_id.equals(id)){
					Bitmap b = BitmapFactory.decodeByteArray(avartar, 0,avartar.length);
					BitmapDrawable bmd = new  BitmapDrawable(b);
					// isUpdateBM makes the next getView show this local image instead of asking
					// the loader for the server icon. The old icon's url goes too, or a later
					// getView would take the loader's cached old thumbnail again.
					info.isUpdateBM = true;
					info.cachedImage = bmd;
					info.iconUrl = null;
					adapter.notifyDataSetChanged();
					// The break stops after the first matching row for each account.
					break;
				}
			}
		}
		if(dialog != null) dialog.dismiss();
		String tips;
		if(fromServerThemeMore == false){
			tips = "头像设置成功!";
		}else{
			tips = "头像设置成功!";
		}
		Toast.makeText(PortraitPubList.this, tips, Toast.LENGTH_LONG).show();
	}

	//upload imagebitmaps

public void uploadBitmap(final byte[] imageBytes){
		
		// Runs the upload on a new thread: it posts "uploading", sends a multipart POST with one
		// part named file1, then parses the XML reply.
		Thread t = new Thread(new Runnable(){
			public void run ( ) {
				Message msg = Message.obtain();
				msg.obj = "uploading";
				handler.sendMessage(msg);

				// 换行符
				final String newLine = "\r\n"; 
				final String PREFIX = "--" ;
				final String boundary = "*****";
				final String quoteNewLine ="\"\r\n";
				InputStream isInputStream = null;
				HttpURLConnection con = null;
				DataOutputStream ds = null;
				try { 
					// Same comma-joined account list as the set-by-id request, placed in the
					// upload url.
					int size = vApplyAcountsList.size();
					StringBuffer sb = new StringBuffer();
					for(int i=0;i<size;i++){
						sb.append(vApplyAcountsList.elementAt(i));
						if(i < (size-1))sb.append(",");
					}
					String _url = Util.getUrlMobilSetPublicPortraitByUpload(sb.toString());
					URL url = new URL(_url);	
					
					con = (HttpURLConnection) url
							.openConnection();  
					
					con.setDoInput(true);// 允许输入流
					con.setDoOutput(true);// 允许输出流
					con.setUseCaches(false);// 不允许使用缓存
					con.setRequestMethod("POST");// 请求方式
					con.setRequestProperty("Connection", "Keep-Alive");// 维持长连接
					con.setRequestProperty("Charset", "UTF-8");
					// The header boundary "*****" must match the body lines: "--*****" opens the
					// part and "--*****--" closes the body.
					con.setRequestProperty("Content-Type",
							"multipart/form-data;boundary="
							+ boundary);	                    
                    
					// Both connect and read wait up to 50 seconds.
					con.setReadTimeout(50000);
					con.setConnectTimeout(50000);// 超时、
                    
					ds = new DataOutputStream(con
							.getOutputStream());
					ds.writeBytes(PREFIX + boundary
							+ newLine);
					
					
					// The part sends a fixed file name and no Content-Type of its own; a blank
					// line separates its header from the raw JPEG bytes.
					ds.writeBytes("Content-Disposition:form-data;name=\"file1\";filename=\""
		                    + ("11.jpg")+ quoteNewLine);
		            ds.writeBytes(newLine);
		            ds.write(imageBytes, 0, imageBytes.length);
		            // 写上结尾标识
		            ds.writeBytes(newLine);
					
		          //write the last --boundary--\r\n 
					ds.writeBytes(PREFIX + boundary + PREFIX
							+ newLine);
					//flush
					ds.flush(); 
					
					// Closing the output finishes the body; getInputStream then waits for the
					// server's reply.
					ds.close();  
					isInputStream = con.getInputStream();
               	 	ReadXmlParseUploadBitmap(isInputStream);
				} catch (Exception e) {
					e.printStackTrace();
					// tips is not reset here, so the failure alert shows the last Description
					// parsed, or an empty text if none has been parsed yet.
					Message msg1 = Message.obtain();
			    	msg1.obj = "upload_failure";
			    	handler.sendMessage(msg1);
					Log.e("", "return:false1");
				}finally{
					// The stream and the connection are released on both success and failure.
					if(con != null)
					{
						try {
							if(ds != null) ds.close();
							if(isInputStream != null){
								isInputStream.close();
							}
							if(con != null)
							{
								con.disconnect();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				

			}		
		});
		t.start();
	}

	
	/**
	 * Shared by the upload and logout parsers and read by the handler for the upload_failure and
	 * logout_failure alerts.
	 */
	String tips ="";
	/**
	 * Reads the upload reply: Code "1" at the closing Result tag sends upload_sucessfully, which
	 * reloads the list; any other code sends upload_failure with Description in tips.
	 */
	public void ReadXmlParseUploadBitmap(InputStream inputStream) throws Exception {
		String result = null;
		XmlPullParser xmlpull = Xml.newPullParser();
		xmlpull.setInput(inputStream, "utf-8");
		int eventCode = xmlpull.getEventType();
		try {  			
			while (eventCode != XmlPullParser.END_DOCUMENT) {			
				switch (eventCode) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if("Code".equals(xmlpull.getName())){
						result = xmlpull.nextText();
					}
					if("Description".equals(xmlpull.getName())){
						tips = xmlpull.nextText();
					}
					break;

				case XmlPullParser.END_TAG:
					if("Result".equals(xmlpull.getName())){
						//1:true 2:false
						if("1".equals(result)){
							Message msg = Message.obtain();
					    	msg.obj = "upload_sucessfully";
					    	handler.sendMessage(msg);
						}else{
							Message msg = Message.obtain();
					    	msg.obj = "upload_failure";
					    	handler.sendMessage(msg);		
						}
					}
					break;
				case XmlPullParser.TEXT:
					break;
				}

				eventCode =xmlpull.next();
			}
			// A missing or blank Code also sends parser_error, after any message that the Result
			// tag already sent.
			if(result == null || result.trim().length() == 0){
				Message msg2 = Message.obtain();
			    msg2.obj = "parser_error";
			    handler.sendMessage(msg2);
			}

		} catch (Exception e) {
			e.printStackTrace();
			Message msg2 = Message.obtain();
		    msg2.obj = "parser_error";
		    handler.sendMessage(msg2);
		}
	}
	/**
	 * Reads the logout reply, where ErrorResult wraps Code and Description; Code "1" at its
	 * closing tag sends logout_sucessfully and any other value logout_failure.
	 */
	public void ReadXmlByPullLogout(InputStream inputStream) throws Exception{
		String result = null;
		XmlPullParser xmlpull = Xml.newPullParser();
		xmlpull.setInput(inputStream, "utf-8");
		int eventCode = xmlpull.getEventType();
		try {			
			while(eventCode != XmlPullParser.END_DOCUMENT){				
				switch(eventCode){
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if("ErrorResult".equals(xmlpull.getName())){
						
					}else if("Code".equals(xmlpull.getName())){
						result = xmlpull.nextText();
					}else if("Description".equals(xmlpull.getName())){
						tips = xmlpull.nextText();
					}
					break;

				case XmlPullParser.END_TAG:
					if("ErrorResult".equals(xmlpull.getName())){
						if("1".equals(result)){
							Message msg = Message.obtain();
					    	msg.obj = "logout_sucessfully";
					    	handler.sendMessage(msg);
						}else{	
							Message msg = Message.obtain();
					    	msg.obj = "logout_failure";
					    	handler.sendMessage(msg);							
						}						
					}
					break;
				case XmlPullParser.TEXT:
					break;
				}
				eventCode = xmlpull.next();
			}
			// A reply without a usable Code sends parser_error as well.
			if(result == null || result.trim().length() == 0){
				Message msg2 = Message.obtain();
			    msg2.obj = "parser_error";
			    handler.sendMessage(msg2);
			}
		}catch (Exception e) {
			e.printStackTrace();
			Message msg2 = Message.obtain();
		    msg2.obj = "parser_error";
		    handler.sendMessage(msg2);
		}
	}


	/**
	 * Builds a gallery request for any image type; its extras ask for a square 100 by 100 crop
	 * returned inline in "data". Being static, it can be used without an instance of this
	 * activity.
	 */
	public  static Intent getPhotoPickIntent() { 
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*"); 
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 100);
		intent.putExtra("outputY", 100); 
		intent.putExtra("return-data", true);
		return intent;
	}

}
