/*
 * Lets the user pick a contact group from a list and returns the chosen group's id to the calling
 * activity. onCreate fills the shared elements list with abbreviated group names from Const.group
 * and binds it through a FiltersListAdapter, and a row click maps the name back to an id and
 * finishes. startGetData runs a background fetch of an XML list and hands the stream to
 * ReadXmlByPull; the stream comes from a bundled asset when Const.debug is set and over HTTP
 * otherwise. The worker thread and the parser reach the UI only through string messages posted to
 * handler, which opens and closes the progress dialog.
 */
package com.selriria.avatar;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.io.InputStream;
import java.net.URI;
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

public class FilterConditionList extends ListActivity {
    public List<String> elements = new ArrayList<String>();
    String url;
    /**
     * When the parser meets a closing vod tag, a value longer than 12 characters replaces the last
     * path segment of url and is then cleared, so each value is used once.
     */
    public String nextPage;// 下页地址
    public String total;
    ProgressDialog dialog;
    Handler handler = null;
    ProgressBar pb = null;
    int id = 0;
    Runnable mUpdateResults;
    public int selected = 0;//被选择的
    private boolean isconnecting;
    /**
     * When true, the next closing vod tag posts "isAppend" instead of "complete" and resets this
     * flag to false.
     */
    private boolean isAppend = false;
    private boolean isSearch = false;
    /**
     * Sent as the "keywords" form field when startGetData takes the POST branch.
     */
    private String key;
    /**
     * Built on the same list object as elements, so a clicked position indexes both in the same
     * way.
     */
    public FiltersListAdapter adapter;
    String[] filters = {"全部联系人","未设置性别的联系人", "没有头像的联系人", "男性", "女性", "亲人", "同学","同事","朋友","其它"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        isAppend = false;
        setContentView(R.layout.filter_condition_list);
        elements.clear();
        // Replaces the list reference outright; the clear above only empties the previous list
        // object.
        elements=Const.group.getGroupNamesAbbre();
        adapter=new FiltersListAdapter(
                getApplicationContext(), elements);

        ImageButton ib_back = (ImageButton) this.findViewById(R.id.back);
        // Finishes on finger release; returning false leaves the event unconsumed, so the button's
        // normal touch handling still runs.
        ib_back.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    finish();
                }
                return false;
            }
        });



        // Created on the main thread during onCreate. Worker threads post string commands to it:
        // "complete" re-binds the list, "connecting" opens the progress dialog, "isAppend"
        // refreshes the rows and dismisses that dialog, and "error" closes it with an error notice.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                // Every message carries its command as a String in obj, and a string matching none
                // of the branches is ignored.
                String m = (String) msg.obj;
                if ("complete".equals(m))
                    updateUI();
                else if ("connecting".equals(m)) {
                    dialog = ProgressDialog.show(FilterConditionList.this, "提示",
                            "正在查询...", true,true);
                    dialog.setIcon(R.drawable.icon);
                    dialog.show();

                } else if("isAppend".equals(m)) {
                        adapter.notifyDataSetChanged();
                        dialog.dismiss();
                } else if ("error".equals(m)) {
                    dialog.dismiss();
                    new AlertDialog.Builder(FilterConditionList.this).setTitle("错误")
                            .setIcon(R.drawable.icon).setMessage("发生错误:")
                            .setPositiveButton("确定",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int whichButton) {
                                        }
                                    })
                            .setNegativeButton("取消",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int whichButton) {
                                        }
                                    }).create().show();
                }
            }
        };
        setListAdapter(adapter);
    }
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent i=new Intent();
        Bundle b= new Bundle();
        // The name is read from the same list the adapter shows, then turned back into an id by
        // Const.group and returned under "groupid" with result code 1.
        String name=elements.get(position);
        b.putLong("groupid",Const.group.findIdByName(name));
        i.putExtras(b);           //将Bundle加入到intent中
        setResult(1, i);   //传递数据   返回码
        adapter.setSelected(position);
        adapter.notifyDataSetChanged();
        finish();

    }

    public void updateIcon(int index, Bitmap bm) {
    }

    /**
     * Runs on the main thread for "complete": it closes the progress dialog, rebinds the adapter
     * so the list redraws, and hides both the window progress and the optional pb bar.
     */
    private void updateUI() {
        dialog.dismiss();
        setListAdapter(adapter);
        setProgressBarVisibility(false);
        if (pb != null)
            pb.setVisibility(View.INVISIBLE);
    }

    /**
     * The worker first posts "connecting" so the dialog opens before any input is read. Any
     * exception while reading or parsing posts "error", and m selects the HTTP method.
     */
    public void startGetData(final String url, final String m) {
        new Thread(new Runnable() {
            public void run() {
                Message msg = Message.obtain();
                msg.obj = "connecting";
                handler.sendMessage(msg);
                if (Const.debug) {
                    // try-with-resources closes the asset stream even when parsing throws.
                    try (InputStream is=getApplication().getApplicationContext().getResources().getAssets().open("portrait_list.xml")) {
                        ReadXmlByPull(is);
                    } catch (Exception e) {
                        handler.sendMessage(handler.obtainMessage(0, "error"));
                        e.printStackTrace();
                    }
                } else {
                    isconnecting = true;
                    InputStream is = null;
                    InputStream in = null;
                    int timeoutSocket = Const.timeoutSocket;
                    HttpParams httpParameters = new BasicHttpParams();
                    // The Const.timeoutSocket value bounds only connection setup, not the time
                    // spent reading the response.
                    HttpConnectionParams
                            .setConnectionTimeout(httpParameters, timeoutSocket);
                    HttpClient httpClient = new DefaultHttpClient(httpParameters);
                    HttpResponse response = null;
                    try {
                        // "GET".endsWith(m) is true for m equal to "GET". Other values such as
                        // "POST" take the else branch, which posts key as a UTF-8 form field.
                        if ("GET".endsWith(m)) {
                            HttpGet method = new HttpGet(new URI(url));
                            response = httpClient.execute(method);
                        } else {
                            HttpPost http_post = new HttpPost(new URI(url));
                            List<NameValuePair> params = new ArrayList<NameValuePair>();
                            params.add(new BasicNameValuePair("keywords", key));
                            http_post.setEntity(new UrlEncodedFormEntity(params,
                                    "UTF-8"));
                            response = httpClient.execute(http_post);
                        }
                    } catch (Exception e) {
                        handler.sendMessage(handler.obtainMessage(0, "error"));
                        e.printStackTrace();
                    }
                    // A null response means execute threw and "error" was already posted, so the
                    // client is shut down and the thread ends without parsing.
                    if (response == null) {
                        httpClient.getConnectionManager().shutdown();
                        return;
                    }

                    HttpEntity httpEntity = response.getEntity();
                    try {

                        is = httpEntity.getContent();
                        ReadXmlByPull(is);
                    } catch (Exception e) {
                        handler.sendMessage(handler.obtainMessage(0, "error"));
                        e.printStackTrace();

                    } finally {
                        // Close failures are swallowed so that the connection manager shutdown
                        // below still runs.
                        try {
                            if (is != null)
                                is.close();
                            if (in != null)
                                in.close();
                        } catch (Exception e) {
                        }
                        httpClient.getConnectionManager().shutdown();
                    }
                }
            }
        }).start();
    }

    /**
     * Walks the document event by event and builds one PortraitListElement per theme element from
     * its title, num and url children. It posts a UI message when a themelist or vod element
     * closes. The stream passed in is not closed here; the caller owns it.
     */
    public void ReadXmlByPull(InputStream inputStream) throws Exception {
        Log.d("ReadXmlByPull................", "ReadXmlByPull");
        XmlPullParser xmlpull = Xml.newPullParser();
        xmlpull.setInput(inputStream, "utf-8");
        int eventCode = xmlpull.getEventType();
        PortraitListElement ple = null;
        ArrayList<PortraitListElement> elements = new ArrayList<PortraitListElement>();
        while (eventCode != XmlPullParser.END_DOCUMENT) {
            switch (eventCode) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    if ("themelist".equals(xmlpull.getName())) {
                    } else if ("theme".equals(xmlpull.getName())) {
                        // The title, num and url branches write into this object, so those tags
                        // must appear inside a theme element.
                        ple = new PortraitListElement(null);
                    } else if ("title".equals(xmlpull.getName())) {
                        String title = xmlpull.nextText();
                        if (title == null || title.trim().length() == 0)
                            title = "未命名";
                        ple.setTitle(title);
                    } else if ("num".equals(xmlpull.getName())) {
                        String num = xmlpull.nextText();
                        if (num == null || num.trim().length() == 0)
                            num = "数量";
                        ple.setNum(num);
                    } else if ("url".equals(xmlpull.getName())) {
                        // This local url shadows the field only inside this branch; the vod branch
                        // below works on the field.
                        String url = xmlpull.nextText();
                        if (url == null || url.trim().length() == 0)
                            url = "http://";
                        ple.setUrl(url);
                    }
                    break;

                case XmlPullParser.TEXT:
                    String str = xmlpull.getText();

                    break;
                case XmlPullParser.END_TAG:
                    if ("theme".equals(xmlpull.getName())) {
                        elements.add(ple);
                    } else if ("themelist".equals(xmlpull.getName())) {
                        Message msg = Message.obtain();
                        msg.obj = "complete";
                        handler.sendMessage(msg);
                    } else if ("vod".equals(xmlpull.getName())) {
                        if (nextPage != null && nextPage.length() > 12) {
                            String basicUrl = url.substring(0, url
                                    .lastIndexOf('/') + 1);
                            url = basicUrl + nextPage;
                            nextPage = "";
                        }
                        if (!isAppend) {
                            Message msg = Message.obtain();
                            msg.obj = "complete";
                            handler.sendMessage(msg);
                        } else {
                            Message msg = Message.obtain();
                            msg.obj = "isAppend";
                            handler.sendMessage(msg);
                            isAppend = false;
                        }
                    } else if ("nexturl".equals(xmlpull.getName())) {
                    }
                    break;
            }
            // Every pull event waits 40 ms, so a document of 100 events takes at least 4 seconds
            // on this thread.
            Thread.sleep(40);
            eventCode = xmlpull.next();
        }
        // Reached only when the loop ends normally; an exception thrown earlier leaves isSearch
        // unchanged.
        isSearch = false;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
