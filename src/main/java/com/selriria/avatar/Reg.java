/*
 * Shows a registration form, checks the mobile, nickname and password entries, and sends them to a
 * server on a background thread. The worker thread in startGetData fetches the reply and hands the
 * stream to ReadXmlByPull, which reads the Code and Description elements and reports the outcome
 * as a string in Message.obj. The handler built in onCreate runs on the UI thread, owns the
 * progress dialog and every alert, and on success saves the static entries to the "reg"
 * preferences. A separate button opens RegVerify, whose result code 10 is passed back to this
 * activity's caller.
 */
package com.selriria.avatar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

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

public class Reg extends Activity {

	/**
	 * Created only by the "connecting" message; every other handler branch and updateUI dismiss
	 * it, so they rely on that message being handled first.
	 */
	ProgressDialog dialog;
	Intent intent;
	ImageButton btn_portrait_config;
	Handler handler = null;
	int id = 0;

	public ArrayList<ListElement> elements = new ArrayList<ListElement>();
	public int selected = 0;
	
	String url;
	public String total;
	public String nextPage;
	private boolean isconnecting;
	
	/**
	 * Static copies of the trimmed entries, set by the register button before the request and read
	 * by the handler when saving on success.
	 */
	public static String _mobile;
	public static String _password;
	public static String _nickyname;
	
	Runnable mUpdateResults;
	
	/**
	 * Sent as the "keywords" form field, and only in startGetData's POST branch.
	 */
	private String key;
	/**
	 * When true, a closing vod tag sends "isAppend" instead of "complete" and resets this to
	 * false.
	 */
	private boolean isAppend = false;
	private boolean isSearch = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// requestFeature has to run before setContentView, or Android throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.reg);
		
		intent = getIntent();   
		ImageButton btn_mainmenu = (ImageButton)findViewById(R.id.btn_mainmenu);       
		btn_mainmenu.setOnTouchListener(new OnTouchListener() {
		
			@Override
			public boolean onTouch(View view, MotionEvent event) {
			
				// Acts only on ACTION_UP; returning false leaves the event unconsumed.
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					
				}
				else if(event.getAction()==MotionEvent.ACTION_UP){
					finish();
				}
				return false;
			}
		});
		
		
		final EditText mobile = (EditText)findViewById(R.id.mobile);
		final EditText nickyname = (EditText)findViewById(R.id.nickyname);
		final EditText password = (EditText)findViewById(R.id.password);
			
	    // Dispatches on the string in msg.obj; messages from one worker thread arrive in the order
	    // sent, so "connecting" creates the dialog before a result branch dismisses it.
	    handler = new Handler() {
			public void handleMessage(Message msg) {
				String what = (String) msg.obj;
				if ("complete".equals(what)) {
					dialog.dismiss();

					// Shows Description, which the parser took from the reply's Description
					// element, or the default text if the reply had none.
					new AlertDialog.Builder(Reg.this)
					.setTitle("提示")
					.setIcon(R.drawable.icon).setMessage(Description)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
								}
							}).create().show();
					
					// Remember the registration data
					try {
						// Stored under the keys mobile, password and nickyname in private mode;
						// any exception is swallowed so the alert already shown still stands.
						SharedPreferences shp = getSharedPreferences("reg", Context.MODE_PRIVATE);
						Editor editor = shp.edit();
						editor.putString("mobile", _mobile); 
						editor.putString("password", _password); 
						editor.putString("nickyname", _nickyname);
						editor.commit(); 
					} catch (Exception e) {
					
					}
					
				} else if ("reg_failure".equals(what)) {
					dialog.dismiss();
					
					new AlertDialog.Builder(Reg.this)
					.setTitle("提示")
					.setIcon(R.drawable.icon).setMessage(Description)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
									
								}
					}).create().show();
					
				} else if ("connecting".equals(what)) {
					// The two true flags make the wait indeterminate and let the user cancel it.
					dialog = ProgressDialog.show(Reg.this, "提示", "正在连网...", true,true);					
					dialog.setIcon(R.drawable.icon);
					dialog.show();
					
				} else if ("isAppend".equals(what)) {
					// Only closes the progress dialog, with no alert.
					dialog.dismiss();
					
				}else if ("parser_error".equals(what)) {
					dialog.dismiss(); 
					new AlertDialog.Builder(Reg.this).setTitle("提示")
					.setIcon(R.drawable.icon).setMessage("xml解析失败!")
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {			

								}
							}).create().show();
					
				} else if ("net_error".equals(what)) {
					dialog.dismiss(); 
					new AlertDialog.Builder(Reg.this).setTitle("提示")
					.setIcon(R.drawable.icon).setMessage("连网失败!")
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {		
								}
					}).create().show();	
				}
			}
		};		
		
		ImageButton btn_reg = (ImageButton)findViewById(R.id.btn_reg);     
		btn_reg.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
			
				if(event.getAction()==MotionEvent.ACTION_DOWN){	
				
				}
				else if(event.getAction()==MotionEvent.ACTION_UP){
					
					String tips = null;
										
					// Trimmed so entries made only of spaces count as empty.
					_mobile = mobile.getText().toString().trim();
					_nickyname = nickyname.getText().toString().trim();
					_password = password.getText().toString().trim();
				
					// Checks run in order and only the first failing one sets tips, so one prompt
					// shows per tap.
					if (_mobile.length() == 0)
					{ 
						tips = "请输入手机号码!";
	
					}
					else if (!_mobile.matches("^(13|15|18)\\d{9}$"))
					{ 
						tips = "请正确输入手机号码!";
	
					}	
					else if (_nickyname.length() == 0)
					{ 
						tips = "请输入呢称!";
	
					}
					else if (_password.length() == 0)
					{ 
						tips = "请输入密码!";
	
					}
					
					
					if ( tips != null )
					{ 
					    new AlertDialog.Builder(Reg.this).setTitle("提示")
						.setIcon(R.drawable.icon).setMessage(tips)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,int which) {
									}
						}).create().show();
					}
					else
					{ 
						// The register request always goes out as GET.
						final String url = Util.getUrlRegister(_mobile,_password,_nickyname); 
						startGetData(url, "GET");
					}

				}
				return false;
			}
		});
		
    	ImageButton btn_verify = (ImageButton) findViewById(R.id.btn_verify);     
		btn_verify.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){	
				
				}
				else if(event.getAction()==MotionEvent.ACTION_UP){
				
				    Intent myIntent = new Intent(Reg.this, RegVerify.class);
	    			// Request code 1; onActivityResult looks only at the result code.
	    			startActivityForResult(myIntent, 1);  
					
				}
				return false;
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A result of 10 from the child is forwarded to this activity's caller with the intent
		// this activity was started with, and this screen closes.
		if (resultCode == 10) {
			
			setResult(10, intent);
			finish();
		}
	}
	
	private void updateUI() {
		
		dialog.dismiss();	
	}
	
	
	public void startGetData(final String url, final String httpMethod) {
		
		new Thread(new Runnable() {
			public void run() {

				// Sent before any network work so the handler shows the progress dialog first.
				Message msg = Message.obtain();
				msg.obj = "connecting";
				handler.sendMessage(msg);

				InputStream is = null;
				InputStream in = null;
				boolean isGzip = false;
				
				
				try {
					isconnecting = true;

					HttpResponse response = null;
					// Const.timeoutSocket is applied only as the connection timeout, in
					// milliseconds; no read timeout is set.
					int timeoutSocket = Const.timeoutSocket;
					HttpParams httpParameters = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutSocket);
					HttpClient httpClient = new DefaultHttpClient(httpParameters); 
					try {
						
						if ("GET".endsWith(httpMethod))
						{
							HttpGet method = new HttpGet(new URI(url));
							response = httpClient.execute(method);
						}
						else
						{
						    // Sends key URL-encoded as UTF-8 in the keywords form field, through a
						    // separately created client.
						    HttpPost http_post = new HttpPost(new URI(url));
						    List<NameValuePair> params = new ArrayList<NameValuePair>();  
						    params.add(new BasicNameValuePair("keywords", key));  
						    http_post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
						    response = new DefaultHttpClient().execute(http_post); 
						}
						
						
					}
					catch (SocketTimeoutException e) {

					} 
					catch (Exception e) {
						e.printStackTrace();
					}			
					

					is = response.getEntity().getContent(); 
					// Parsing runs on this worker thread; results reach the UI only through
					// handler messages.
					ReadXmlByPull(is); 

				} catch (Exception e) {
					// Any failure outside the parser's own loop, including opening the stream or
					// setting up the parser, reports "net_error".
					Message msgNet = Message.obtain();
					msgNet.obj = "net_error";
					handler.sendMessage(msgNet);
					
					e.printStackTrace();
					
					
				} finally {

					try {
						if (is != null)
							is.close();
						if (isGzip)
							in.close();
					} catch (Exception e) {
					}
				}
			}
		}).start();   
	}
	
	/**
	 * Default alert text for both outcomes; ReadXmlByPull replaces it when the reply has a
	 * Description element, and the handler reads it on the UI thread.
	 */
	String Description = "注册失败!";
	
    /**
     * Walks the pull events once; Code and Description are read with nextText, which also moves
     * the parser to their end tag. The outcome is decided at the closing Result tag: code "1"
     * sends "complete", "0" sends "reg_failure", and any other or missing code sends nothing.
     */
    public void ReadXmlByPull(InputStream inputStream) throws Exception {
		
		XmlPullParser xmlpull = Xml.newPullParser();
		xmlpull.setInput(inputStream, "utf-8");
		int eventCode = xmlpull.getEventType();
		
		ViewHolder vh = null;
		String code = null;
		List<ViewHolder> elements = new ArrayList<ViewHolder>();
		
        while (eventCode != XmlPullParser.END_DOCUMENT) {
        	try {
			
	        	switch (eventCode) {
	        	
	        	case XmlPullParser.START_DOCUMENT:
	    			
	        		break;  
					
	        	case XmlPullParser.START_TAG:
				  
				   if ("Result".equals(xmlpull.getName())) {
						
				   }
				   else if ("Code".equals(xmlpull.getName())) {
						
					code = xmlpull.nextText();
										
				   }
				   else if ("Description".equals(xmlpull.getName())) {
					
				   	Description = xmlpull.nextText();
			
				   }
				   
				   break;					
		   			    
				case XmlPullParser.TEXT:
					
					xmlpull.getText();
											
					break;

				case XmlPullParser.END_TAG:
					
					if ("portrait".equals(xmlpull.getName())) {
					
					    elements.add(vh);									  
					}
					else if ("Result".equals(xmlpull.getName())) {
						
						
						if ("1".equals(code) )
						{
							Message msg = Message.obtain();
							msg.obj = "complete";
							handler.sendMessage(msg);
						}
						else if ("0".equals(code))
						{
						    Message msg = Message.obtain();
						    msg.obj = "reg_failure";
						    handler.sendMessage(msg);							
						}
						
						
					}		
					else if ("vod".equals(xmlpull.getName())) {
						
					    // isAppend picks which message closes the dialog; after an append it is
					    // cleared so the next reply reports "complete".
					    if (!isAppend)
					    {
						    Message msg = Message.obtain();
							msg.obj = "complete";
							handler.sendMessage(msg);
					    }
					    else
					    {
						    Message msg = Message.obtain();
							msg.obj = "isAppend";
							handler.sendMessage(msg);
							isAppend = false;
					    }
					    
					    
					}	
					else if ("nexturl".equals(xmlpull.getName())) {
											               
					}

					break;
					
				default:
					
					break;
				}
				
				// Kept inside the try so a malformed reply caught while advancing sends
				// "parser_error" and stops the loop instead of throwing to the caller.
				eventCode = xmlpull.next(); 
				
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = Message.obtain();
				msg.obj = "parser_error";
				handler.sendMessage(msg);	
				break;
			}
        }
        // Cleared whether parsing finished or broke off.
        isSearch = false;   		
	}
	


	/**
	 * Plain data holder with no behavior; the parser keeps its instances only in a local list.
	 */
	class ViewHolder {
		
		ImageButton portrait;
	    TextView mail;
	    TextView change_portrait;  
	    TextView del_mobile;
		String desc;        
		String iconUrl;
	}
	
	/**
	 * Delegates unchanged to Activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Delegates unchanged, so keys keep their default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {	
		return super.onKeyDown(keyCode, event);
	}
	
	
}
