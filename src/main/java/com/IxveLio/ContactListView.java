/*
 * Loads the device contacts through a ContactTask, shows them in a ContactAdapter list, and offers
 * three modes selected by the static state field: predicting gender from names, fetching portraits
 * by contact name, and fetching portraits by mobile number from a server. Worker threads do the
 * network, prediction and saving work, and they report back only by posting string messages to
 * handler. The handler runs on the UI thread and drives the progress dialog, the
 * filter/save/refresh labels and adapter refreshes. Proposed portraits are staged in each
 * contact's bitmap_tmp and urlIconTmp, with the affected ids collected in need_update_ids, until
 * the filter button, acting as save, writes them out. A per-contact popup replaces or deletes a
 * single portrait, and the replacement arrives through onActivityResult.
 */
package com.IxveLio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.selriria.avatar.AsyncImageLoader;
import com.selriria.avatar.Const;
import com.selriria.avatar.FilterConditionList;
import com.selriria.avatar.MainMenu;
import com.selriria.avatar.MainMenuActivityTab;
import com.selriria.avatar.R;
import com.selriria.avatar.Util;
import com.huawei.cfp.namepredict.Predictor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
 * Implementing ContactTask.GetContactListner lets every ContactTask started here call back into
 * onGetContactStart, onGetContactComplete and onGetContactError on this activity.
 */
public class ContactListView extends Activity implements ContactTask.GetContactListner {

    private static final int DIALOG_KEY = 0;

    public static HashMap<String, Integer> mapCIDIndex = new HashMap<String, Integer>();

    /**
     * The three STATE_ values serve both as the mode stored in state and as the request argument
     * to startGetData, where they choose which XML reader parses the response.
     */
    private static final int STATE_GET_GENDER = 0;

    private static final int STATE_GET_POR_BY_NAMES = 1;

    private static final int STATE_GET_POR_BY_MOBILES = 2;

    /**
     * Static, so the mode outlives a single activity instance. onCreate and the back button both
     * put it back to STATE_GET_GENDER, and the filter button's save branch dispatches on it.
     */
    public static int state = STATE_GET_GENDER;

    ListView listView;

    /**
     * Current list adapter. It is rebuilt whenever the shown subset changes and set to null while
     * a reload is pending or after cancel(). Many handlers dereference it, so it is normally
     * non-null only after onGetContactComplete.
     */
    protected ContactAdapter ca;

    /**
     * The one progress dialog shared by all operations. Each "connecting", "portrait_updating" or
     * "saving" message replaces this reference, and the completion messages dismiss whatever it
     * points to at that moment.
     */
    ProgressDialog dialog;

    Handler handler = null;

    protected Cursor mCursor = null;

    protected CursorAdapter mCursorAdapter;

    /**
     * The contact load most recently started. cancel() cancels it, and onGetContactComplete reads
     * the result from it, so it must still refer to the finished task when that callback runs.
     */
    public ContactTask getTask;

    /**
     * Popup with per-contact actions. It acts on the contact whose id is held in
     * portrait_selected.
     */
    PopupWindow pop;

    /**
     * Contacts of the last completed load. Gender prediction, saving and the filter subsets all
     * iterate this list. Mobile mode swaps it for an empty list, which the
     * "contacts_pub_p_complete" message then fills with only the contacts that have a server
     * portrait.
     */
    ArrayList<ContactInfo> contactList = new ArrayList<ContactInfo>();

    /**
     * Accumulates ",number" entries appended by DealWithAutoComplete, so a non-empty value always
     * starts with a comma.
     */
    protected String numberStr = "";

    protected String[] autoContact = null;

    protected String[] wNumStr = null;

    /**
     * Id of the contact the popup acts on. closePop and onCreate reset it to "", and
     * getContactInfo returns null for an id that matches no contact.
     */
    public String portrait_selected = "";

    /**
     * ICON_WIDTH and ICON_HEIGHT only form the size suffix of server portrait URLs. With 100 and
     * 100 the suffix is "_100X100.jpg". Local resizing uses Const.ICON_WIDTH and Const.ICON_HEIGHT
     * instead.
     */
    public int ICON_WIDTH = 100;

    public int ICON_HEIGHT = 100;

    /**
     * Default prefix for portrait URLs. Each server response overwrites it from its ImageDomain
     * element.
     */
    String urlImageDomain = "http://203.0.113.23:8021//files/";

    /**
     * Ids whose staged portrait should be applied. Its size is the target count that ends the
     * image-loading loops, so it must be filled before those loops start and must not change while
     * images are still arriving.
     */
    Vector<String> need_update_ids = new Vector<String>();

    ImageButton btn_filter;

    /**
     * Maps contact id to an absolute portrait URL from the mobile-number lookup.
     * ReadXmlByPullByMobiles replaces it on every response.
     */
    HashMap<String, String> mapHasPub = new HashMap<String, String>();

    /**
     * Checkbox of the most recent confirmation dialog. It is rebound each time a dialog is built
     * and read after the user confirms, meaning "only contacts without a known gender" or "only
     * contacts without a portrait" depending on the dialog.
     */
    CheckBox updatePortraitByNoPortrait;

    /**
     * Visible only while staged changes are waiting to be saved. In that state the delete action
     * refuses to run.
     */
    TextView txt_save;

    /**
     * Its visibility is the mode switch for btn_filter: when visible the button opens the filter
     * list, and otherwise it saves.
     */
    TextView txt_filter;

    /**
     * Shown only while in mobile-number portrait mode.
     */
    TextView txt_refresh;

    /**
     * Created on first use in updateGender and kept, so the model resource is read only once per
     * activity instance.
     */
    Predictor predictor;

    /**
     * Builds the UI, registers every button handler and schedules the first contact load. The
     * popup is created first because the back handler calls pop.isShowing() without a null check.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_view);
        initPopupWindow();
        listView = (ListView) findViewById(R.id.list);

        emptytextView = (TextView) findViewById(R.id.empty);

        // The empty-list placeholder starts hidden and nothing shown here makes it visible again.
        emptytextView.setVisibility(View.GONE);

        portrait_selected = "";

        // UI-thread dispatcher for status messages posted by the worker threads
        handler = new Handler() {
            // msg.obj carries the event name as a String, and only "saving_ok" also uses arg1. An
            // unknown name falls through every branch and does nothing, and an exception in any
            // branch is only logged.
            public void handleMessage(Message msg) {
                if (msg != null)
                    try {
                        String m = (String) msg.obj;

                        // Posted when the mobile-number response ends. It copies from the global
                        // Const.contactList every contact the server returned a portrait for into
                        // contactList, the list handed to the current adapter. It records each URL
                        // and id, then starts fetching the images.
                        if ("contacts_pub_p_complete".equals(m)) {
                            if (dialog != null)
                                dialog.dismiss();
                            need_update_ids.removeAllElements();
                            for (int i = 0; i < Const.contactList.size(); i++) {
                                ContactInfo ci = Const.contactList.get(i);
                                if (mapHasPub.containsKey(ci.getID())) {
                                    contactList.add(ci);
                                    ci.setUrlIconTmp(mapHasPub.get(ci.getID()));
                                    need_update_ids.add(ci.getID());
                                }
                            }
                            // This runs only after need_update_ids is fully rebuilt, because the
                            // loader compares its count against that size.
                            updatePortraitByPubPortrait();
                        } else if ("update_pub_portrait_ok".equals(m)) {
                            if (dialog != null)
                                dialog.dismiss();
                        } else if ("complete".equals(m)) {
                            if (ca != null) {
                                ca.notifyDataSetChanged();
                            }
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        } else if ("filter_complete".equals(m)) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        } else if ("filter_complete_condition".equals(m)) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        } else if ("p_complete".equals(m)) {
                            showAllContact();
                            txt_filter.setVisibility(View.GONE);
                            txt_save.setVisibility(View.VISIBLE);
                            if (ca != null) {
                                ca.notifyDataSetChanged();
                            }
                            if (dialog != null) {
                                dialog.dismiss();
                                Toast.makeText(ContactListView.this,
                                        "\u6027\u522b\u5224\u65ad\u5b8c\u6210!\u8bf7\u70b9\u51fb\u53f3\u4e0a\u89d2\u7684\u201c\u4fdd\u5b58\u201d!",
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else if ("connecting".equals(m) || "portrait_updating".equals(m)) {
                            dialog = ProgressDialog.show(ContactListView.this, "\u63d0\u793a",
                                    "\u6b63\u5728\u5904\u7406...", true, true);
                            dialog.setIcon(R.drawable.icon);
                            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface arg0) {
                                    Log.e("", "dialog*****OnCancelListener");
                                    cancel();
                                }
                            });
                            dialog.show();
                        } else if ("saving".equals(m)) {
                            dialog = ProgressDialog.show(ContactListView.this, "\u63d0\u793a",
                                    "\u6b63\u5728\u4fdd\u5b58...", true, true);
                            dialog.setIcon(R.drawable.icon);
                            dialog.show();
                        } else if ("saving_ok".equals(m)) {
                            if (ca != null) {
                                ca.notifyDataSetChanged();
                            }
                            txt_filter.setVisibility(View.VISIBLE);

                            txt_save.setVisibility(View.GONE);

                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            Toast.makeText(ContactListView.this, msg.arg1 == 0 ? "\u4fdd\u5b58\u5b8c\u6210!"
                                    : "\u5934\u50cf\u4fdd\u5b58\u5931\u8d25!", Toast.LENGTH_LONG).show();
                        } else if ("isAppend".equals(m)) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        } else if ("net_error".equals(m)) {
                            if (dialog != null) {
                                dialog.dismiss();
                                new AlertDialog.Builder(ContactListView.this).setTitle("\u63d0\u793a")
                                        .setIcon(R.drawable.icon)
                                        .setMessage("\u8fde\u7f51\u5931\u8d25!")
                                        .setPositiveButton(android.R.string.ok,
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                })
                                        .create().show();
                            }
                        } else if ("parser_error".equals(m)) {
                            if (dialog != null) {
                                dialog.dismiss();
                                new AlertDialog.Builder(ContactListView.this).setTitle("\u63d0\u793a")
                                        .setIcon(R.drawable.icon)
                                        .setMessage("\u89e3\u6790\u9519\u8bef\uff0c\u8bf7\u91cd\u8bd5!")
                                        .setPositiveButton(android.R.string.ok,
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {}
                                                })
                                        .create().show();
                            }
                        } else if ("getAllPor_complete_and_update_p".equals(m)) {
                            showAllContact();
                            if (need_update_ids != null && need_update_ids.size() > 0) {
                                String tips = "\u6b63\u5728\u8bbe\u7f6e\u5934\u50cf\u4e3b\u9898...";
                                dialog.setMessage(tips);
                                updatePortraitByIDs();
                            } else {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                new AlertDialog.Builder(ContactListView.this).setTitle("\u63d0\u793a")
                                        .setIcon(R.drawable.icon)
                                        .setMessage("\u672a\u5728\u670d\u52a1\u5668\u4e0a\u53d1\u73b0\u5408\u9002\u4e0a\u4f20\u8054\u7cfb\u4eba\u7684\u5934\u50cf!")
                                        .setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        }).create().show();
                            }
                        } else if ("update_portrait_ok".equals(m)) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            ca.notifyDataSetChanged();
                            btn_filter.setVisibility(View.VISIBLE);
                            txt_save.setVisibility(View.VISIBLE);
                            txt_filter.setVisibility(View.GONE);
                            Toast.makeText(ContactListView.this,
                                    "\u66f4\u65b0\u5b8c\u6bd5\uff0c\u8bf7\u70b9\u53f3\u4e0a\u89d2\u7684\u201c\u4fdd\u5b58\u201d\u4ee5\u5b58\u50a8\u5934\u50cf.",
                                    Toast.LENGTH_LONG)
                                    .show();
                        } else if ("saving".equals(m)) {
                            dialog = ProgressDialog.show(ContactListView.this, "\u63d0\u793a",
                                    "\u6b63\u5728\u4fdd\u5b58...", true, true);
                            dialog.setIcon(R.drawable.icon);
                            dialog.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("ContactListView", "error=" + e.toString());
                    }
            }
        };
        // The first load is posted with a 5 ms delay, so it starts only after onCreate returns. By
        // then txt_save, txt_filter and the other views used by the task callbacks and handler
        // messages have been looked up.
        Handler gethandler = new Handler();
        gethandler.postDelayed(new Runnable() {
            public void run() {
                try {
                    ca = null;
                    getTask = new ContactTask(ContactListView.this, Const.CONTACTS_ALL);
                    getTask.setListner(ContactListView.this);
                    getTask.execute("");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 5);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View view, int position, long id) {
            }
        });

        ImageButton ib_back = (ImageButton) findViewById(R.id.back);
        // On release, the first tap closes an open popup. Otherwise it clears staged state, puts
        // the static mode back to gender and finishes. Returning false leaves the event
        // unconsumed.
        ib_back.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
                } else if (arg1.getAction() == MotionEvent.ACTION_UP) {
                    if (pop.isShowing()) {
                        closePop();
                    } else {
                        resetContactState();
                        need_update_ids.removeAllElements();
                        txt_refresh.setVisibility(View.GONE);
                        txt_filter.setVisibility(View.VISIBLE);
                        txt_save.setVisibility(View.GONE);
                        state = STATE_GET_GENDER;
                        if (ca != null) {
                            ca.setTabIndex(0);
                        }
                        finish();
                    }
                }
                return false;
            }
        });

        btn_filter = (ImageButton) findViewById(R.id.btn_filter);

        // In filter mode, the button opens FilterConditionList with request 1, whose reply arrives
        // with result code 1 and a groupid. In save mode, it saves on a worker thread according to
        // state. In mobile mode, it instead starts a fresh lookup into an empty list.
        btn_filter.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
                } else if (arg1.getAction() == MotionEvent.ACTION_UP) {
                    if (txt_filter.getVisibility() == View.VISIBLE) {
                        Intent myIntent = new Intent(ContactListView.this, FilterConditionList.class);
                        startActivityForResult(myIntent, 1);
                    } else {

                        // The list is emptied on the UI thread before the worker starts, because
                        // the "contacts_pub_p_complete" handler refills contactList from scratch.
                        if (state == STATE_GET_POR_BY_MOBILES) {
                            contactList = new ArrayList<ContactInfo>();
                            ca = new ContactAdapter(ContactListView.this, contactList);
                            listView.setAdapter(ca);
                        }
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (state == STATE_GET_GENDER) {
                                    saveGender();
                                } else if (state == STATE_GET_POR_BY_NAMES) {
                                    saveTmpAvartar();
                                } else if (state == STATE_GET_POR_BY_MOBILES) {
                                    String mobiles = getContactID_Mobile();
                                    startGetData(Util.getUrlPortraitByMobiles(mobiles), "POST", mobiles,
                                            STATE_GET_POR_BY_MOBILES);
                                }
                            }
                        }).start();
                    }
                }
                return false;
            }
        });

        txt_save = (TextView) findViewById(R.id.txt_save);
        txt_save.setVisibility(View.GONE);
        txt_filter = (TextView) findViewById(R.id.txt_filter);
        txt_filter.setVisibility(View.VISIBLE);
        txt_refresh = (TextView) findViewById(R.id.txt_refresh);
        txt_refresh.setVisibility(View.GONE);

        // Because state and the label visibilities outlive a previous use, onCreate forces gender
        // mode with nothing staged.
        resetContactState();
        need_update_ids.removeAllElements();

        txt_refresh.setVisibility(View.GONE);
        txt_filter.setVisibility(View.VISIBLE);

        txt_save.setVisibility(View.GONE);
        state = STATE_GET_GENDER;

        ImageButton btn_gender_distinguish = (ImageButton) findViewById(R.id.btn_gender_distinguish);

        // Switches to gender mode (tab 0). If contactList no longer matches the size of the global
        // list, it reloads instead and the user must tap again. Otherwise it asks whether to limit
        // prediction to contacts of unknown gender.
        btn_gender_distinguish.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
                } else if (arg1.getAction() == MotionEvent.ACTION_UP) {
                    resetContactState();
                    need_update_ids.removeAllElements();
                    txt_refresh.setVisibility(View.GONE);
                    txt_filter.setVisibility(View.VISIBLE);
                    txt_save.setVisibility(View.GONE);
                    state = STATE_GET_GENDER;
                    if (ca != null) {
                        ca.setTabIndex(0);
                        ca.notifyDataSetChanged();
                    }
                    // A size mismatch shows that a filtered or mobile-mode subset is loaded, so
                    // prediction would cover only part of the contacts.
                    if (Const.contactList.size() != contactList.size()) {
                        Handler gethandler = new Handler();
                        gethandler.postDelayed(new Runnable() {
                            public void run() {
                                try {
                                    ca = null;
                                    getTask = new ContactTask(ContactListView.this, Const.CONTACTS_ALL);
                                    getTask.setListner(ContactListView.this);
                                    getTask.execute("");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 5);
                    } else {

                        View textEntryView = LayoutInflater.from(ContactListView.this).inflate(
                                R.layout.alert_dialog_text_entry_for_gender, null);
                        updatePortraitByNoPortrait = (CheckBox) textEntryView.findViewById(R.id.cb_selected);
                        updatePortraitByNoPortrait.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                            }
                        });
                        new AlertDialog.Builder(ContactListView.this)
                                .setIcon(R.drawable.icon)
                                .setTitle("\u6839\u636e\u59d3\u540d\u5224\u65ad\u6027\u522b")
                                .setView(textEntryView)
                                .setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        if (ca != null) {
                                            ca.notifyDataSetChanged();
                                        }
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // updateGender runs off the UI thread and reports
                                                // back only through messages. The checked state is
                                                // read when the worker runs, not when the dialog
                                                // closes.
                                                updateGender(updatePortraitByNoPortrait.isChecked());
                                            }
                                        }).start();
                                    }
                                })
                                .setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                }).create().show();
                    }
                }

                return false;
            }
        });

        ImageButton btn_portrait_distinguish = (ImageButton) findViewById(R.id.btn_portrait_distinguish);

        // Switches to by-names portrait mode (tab 1), reloading first when the list is a subset.
        // On confirmation it sends the id=name payload to the server, or alerts when no contact
        // qualifies.
        btn_portrait_distinguish.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
                } else if (arg1.getAction() == MotionEvent.ACTION_UP) {
                    resetContactState();
                    need_update_ids.removeAllElements();
                    txt_refresh.setVisibility(View.GONE);
                    txt_filter.setVisibility(View.VISIBLE);
                    txt_save.setVisibility(View.GONE);
                    state = STATE_GET_POR_BY_NAMES;
                    if (ca != null) {
                        ca.setTabIndex(1);
                        ca.notifyDataSetChanged();
                    }
                    if (Const.contactList.size() != contactList.size()) {
                        Handler gethandler = new Handler();
                        gethandler.postDelayed(new Runnable() {
                            public void run() {
                                try {
                                    ca = null;
                                    getTask = new ContactTask(ContactListView.this, Const.CONTACTS_ALL);
                                    getTask.setListner(ContactListView.this);
                                    getTask.execute("");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 5);
                    } else {

                        View textEntryView = LayoutInflater.from(ContactListView.this).inflate(
                                R.layout.alert_dialog_text_entry, null);
                        updatePortraitByNoPortrait = (CheckBox) textEntryView.findViewById(R.id.cb_selected);
                        updatePortraitByNoPortrait.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {

                            }
                        });
                        new AlertDialog.Builder(ContactListView.this)
                                .setIcon(R.drawable.icon)
                                .setTitle("\u6839\u636e\u59d3\u540d\u8bbe\u7f6e\u5934\u50cf")
                                .setView(textEntryView)
                                .setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        // URL-encoding an empty string yields an empty string, so
                                        // the length check catches the case where no contact
                                        // qualified.
                                        String para = getContactID_NAME(updatePortraitByNoPortrait.isChecked());
                                        if (para == null || para.length() == 0) {
                                            new AlertDialog.Builder(ContactListView.this).setTitle("\u63d0\u793a")
                                                    .setIcon(R.drawable.icon)
                                                    .setMessage("\u6ca1\u6709\u7b26\u5408\u6761\u4ef6\u7684\u5934\u50cf!")
                                                    .setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                        }
                                                    }).create().show();

                                        } else {
                                            startGetData(Util.getUrlUpdatePortraitByNames(para), "POST", para,
                                                    STATE_GET_POR_BY_NAMES);
                                        }
                                    }
                                })
                                .setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                }).create().show();
                    }
                }

                return false;
            }
        });

        ImageButton btn_portrait_usepub = (ImageButton) findViewById(R.id.btn_portrait_usepub);

        // Requires a non-empty adapter. It enters mobile mode (tab 2) with an empty list and a new
        // adapter, then asks for confirmation before posting every contact's mobile number to the
        // server.
        btn_portrait_usepub.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
                } else if (arg1.getAction() == MotionEvent.ACTION_UP) {
                    if (ca != null && ca.getCount() != 0) {
                        need_update_ids.removeAllElements();
                        txt_refresh.setVisibility(View.VISIBLE);
                        txt_filter.setVisibility(View.GONE);
                        txt_save.setVisibility(View.GONE);
                        // From here until a response arrives, contactList is empty. The mobile
                        // list is built from the global Const.contactList, not from this list.
                        contactList = new ArrayList<ContactInfo>();
                        ca = new ContactAdapter(ContactListView.this, contactList);
                        state = STATE_GET_POR_BY_MOBILES;
                        if (ca != null) {
                            ca.setTabIndex(2);
                            listView.setAdapter(ca);
                        }
                        Log.e("", "ca.notifyDataSetChanged()************************6");
                        ca.notifyDataSetChanged();

                        new AlertDialog.Builder(ContactListView.this)
                                .setIcon(R.drawable.icon)
                                .setTitle("\u63d0\u793a")
                                .setMessage("\u83b7\u53d6\u8054\u7cfb\u4eba\u5728\u6781\u5f00\u7f51\u7684\u5934\u50cf\uff1f")
                                .setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        String mobiles = getContactID_Mobile();
                                        startGetData(Util.getUrlPortraitByMobiles(mobiles), "POST", mobiles,
                                                STATE_GET_POR_BY_MOBILES);

                                    }
                                })
                                .setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                }).create().show();
                    } else {
                        new AlertDialog.Builder(ContactListView.this).setTitle("\u63d0\u793a").setIcon(R.drawable.icon)
                                .setMessage("\u8054\u7cfb\u4eba\u4e3a\u7a7a!")
                                .setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).create().show();
                    }
                }

                return false;
            }
        });

    }

    /**
     * Dismisses the popup and forgets which contact it was for, so later popup actions need a new
     * selection.
     */
    public void closePop() {
        pop.dismiss();
        portrait_selected = "";
    }

    @Override
    protected void onDestroy() {
        // Cleanup runs after the superclass call. It dismisses dialogs and the popup and cancels
        // the pending load, so no stale window outlives the activity.
        super.onDestroy();
        cancel();
    }

    /**
     * Tears down in-progress work: dismisses the popup, cancels the load, drops the dialog, and
     * strips every adapter item of its staged bitmap, temporary flag and icon state. ca is then
     * null until the next onGetContactComplete builds a new adapter.
     */
    public void cancel() {
        if (pop != null) {
            pop.dismiss();
        }

        if (getTask != null) {
            getTask.cancel(true);
            getTask = null;
        }
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        if (ca != null) {
            int size = ca.getItemList().size();
            ContactInfo ci;
            for (int i = 0; i < size; i++) {
                ci = ca.itemList.get(i);
                ci.setTmp(false);
                ci.bitmap_tmp = null;
                ci.setUpdatedIconState(ContactInfo.STATE_DEFAULT);
            }
        }
        ca = null;
    }

    /**
     * Requests an image picker with the crop extras for a 1:1 crop at 100x100 and "return-data"
     * true. The cropped bitmap is expected back as the "data" extra that onActivityResult reads
     * for request 99.
     */
    public Intent getPhotoPickIntent() {
        Intent intent = new Intent("android.intent.action.GET_CONTENT", null);
        intent.setType("image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 100);
        intent.putExtra("outputY", 100);
        intent.putExtra("return-data", true);
        return intent;
    }

    private void initPopupWindow() {
        View view = View.inflate(this, R.layout.popup_window, null);
        pop = new PopupWindow(view, android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable is set along with outside-touchable and focusable because
        // PopupWindow needs a background to receive outside touches. The interceptor dismisses the
        // popup on ACTION_OUTSIDE.
        pop.setOutsideTouchable(true);
        pop.setOutsideTouchable(true);
        Drawable bk = getResources().getDrawable(R.drawable.hhh);
        pop.setBackgroundDrawable(bk);
        pop.setFocusable(true);

        pop.setTouchInterceptor(new View.OnTouchListener() {
            public boolean onTouch(View arg0, MotionEvent arg1) {
                if (arg1.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    pop.dismiss();
                } else if (arg1.getAction() == MotionEvent.ACTION_UP) {

                } else if (arg1.getAction() == MotionEvent.ACTION_DOWN) {

                }
                return false;
            }
        });

        Button btn_config = (Button) view.findViewById(R.id.btn_config);

        // Offers three replacement sources by list position. Position 0 is the camera (request 2)
        // and position 1 the cropping picker (request 99), both read as a "data" bitmap. Position
        // 2 opens MainMenuActivityTab with the contact's name and mobile (request 12), whose reply
        // carries "avartar" bytes under result code 10 or 11.
        btn_config.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
                } else if (arg1.getAction() == MotionEvent.ACTION_UP) {
                    pop.dismiss();

                    new AlertDialog.Builder(ContactListView.this)
                            .setTitle("\u66f4\u6362\u5934\u50cf")
                            .setItems(R.array.select_dialog_items,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                            String[] items = getResources().getStringArray(
                                                    R.array.select_dialog_items);
                                            switch (which) {
                                                case 0:
                                                    Intent intent0 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                                    startActivityForResult(intent0, 2);
                                                    break;
                                                case 1:
                                                    Intent intent = getPhotoPickIntent();
                                                    startActivityForResult(intent, 99);
                                                    break;
                                                case 2:
                                                    // getContactInfo returns null when portrait_selected
                                                    // matches no contact in contactList.
                                                    ContactInfo info = getContactInfo(portrait_selected);
                                                    String name = info.getContactName();
                                                    Intent intent2 = new Intent(ContactListView.this,
                                                            MainMenuActivityTab.class);
                                                    Bundle bundle2 = new Bundle();
                                                    bundle2.putString("name", name);
                                                    bundle2.putString("mobile", info.getUserNumber());
                                                    intent2.putExtras(bundle2);
                                                    startActivityForResult(intent2, 12);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    }).create().show();
                }

                return false;
            }
        });

        Button btn_del = (Button) view.findViewById(R.id.btn_del);

        // Deletes the selected contact's stored portrait by writing null bytes through
        // ContactTask.setAvatarByContactID. It refuses while unsaved staged changes exist, and a
        // contact whose bitmap is null is treated as having only the default portrait, which
        // cannot be deleted.
        btn_del.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
                } else if (arg1.getAction() == MotionEvent.ACTION_UP) {
                    if (pop != null && pop.isShowing()) {
                        pop.dismiss();
                    }
                    ContactInfo info = getContactInfo(portrait_selected);
                    if (txt_save.getVisibility() == View.VISIBLE) {
                        new AlertDialog.Builder(ContactListView.this).setTitle("\u63d0\u793a").setIcon(R.drawable.icon)
                                .setMessage("\u8bf7\u5148\u4fdd\u5b58\u73b0\u6709\u5934\u50cf\u56fe\u7247\uff01")
                                .setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).create().show();
                    } else {
                        String tips = null;
                        if (info.bitmap == null) {
                            tips = "\u65e0\u6cd5\u5220\u9664\u9ed8\u8ba4\u5934\u50cf!";
                        } else {
                            boolean res = ContactTask.setAvatarByContactID(ContactListView.this, info.id, null);
                            if (res) {
                                tips = "\u5934\u50cf\u5df2\u5220\u9664!";
                                info.bitmap = null;
                                if (ca != null) {
                                    ca.notifyDataSetChanged();
                                }
                            } else {
                                tips = "\u5934\u50cf\u5220\u9664\u5931\u8d25!";
                            }
                        }
                        Toast.makeText(ContactListView.this, tips, Toast.LENGTH_LONG).show();
                    }
                }
                return false;
            }
        });
    }

    /**
     * Linear search for an exact string match. A null array or null key returns false.
     */
    private boolean IsAlreadyCheck(String[] Str, String un) {
        if (Str == null || un == null) {
            return false;
        }
        for (int i = 0; i < Str.length; i++) {
            if (un.equals(Str[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches on userNumber. un must be non-null because it is the receiver of equals. An empty
     * list returns false.
     */
    private boolean IsContain(ArrayList<ContactInfo> list, String un) {
        boolean re = false;
        for (int i = 0; i < list.size(); i++) {
            if (un.equals(list.get(i).userNumber)) {
                return true;
            }
        }
        return re;
    }

    /**
     * Modifies Str in place, blanking every entry that is a contact's number. It returns the
     * remaining valid mobile numbers, each preceded by a comma. For example, one unknown 11-digit
     * "13…" number and one non-mobile entry yield just ",<that number>". A null array yields "".
     */
    private String GetNotInContactNumber(String[] Str, ArrayList<ContactInfo> list) {
        String re = "";
        if (Str != null) {
            for (int i = 0; i < Str.length; ++i) {
                if (IsUserNumber(Str[i])) {
                    for (int l = 0; l < list.size(); ++l) {
                        if (Str[i].equals(list.get(l).userNumber)) {
                            Str[i] = "";
                            break;
                        }
                    }
                    if (!Str[i].equals("")) {
                        re += "," + Str[i];
                    }
                } else {

                }
            }
        } else {

            return "";
        }
        return re;
    }

    /**
     * Checks every contact whose number equals un and appends ",un" to numberStr once per contact
     * newly checked. Contacts already checked add nothing, so repeating the same number is
     * harmless.
     */
    private void DealWithAutoComplete(ArrayList<ContactInfo> list, String un) {
        for (int i = 0; i < list.size(); i++) {
            if (un.equals(list.get(i).userNumber)) {
                if (!list.get(i).isChecked) {
                    list.get(i).isChecked = true;
                    numberStr += "," + un;
                }
            }
        }
    }

    /**
     * True only for exactly 11 characters beginning 13, 15 or 18. The rest is not checked for
     * digits, so "1512345678x" passes. A null argument throws NullPointerException at length().
     */
    public static boolean IsUserNumber(String num) {
        boolean re = false;
        if (num.length() == 11) {
            if (num.startsWith("13")) {
                re = true;
            } else if (num.startsWith("15")) {
                re = true;
            } else if (num.startsWith("18")) {
                re = true;
            } else {

            }
        } else {
        }
        return re;
    }

    /**
     * Strips one country prefix, "+86" or else "86". "+8613…" becomes "13…", and a number that
     * merely begins with 86 also loses those two digits. Null becomes "".
     */
    public static String GetNumber(String num) {
        if (num != null) {
            if (num.startsWith("+86")) {
                num = num.substring(3);
            } else if (num.startsWith("86")) {
                num = num.substring(2);
            }

        } else {
            num = "";
        }
        return num;
    }

    /**
     * Runs on a worker thread. It first posts "portrait_updating" to open the progress dialog,
     * then predicts a gender for each contact in contactList, and finally posts "p_complete" so
     * the UI reloads and switches to save mode.
     */
    public void updateGender(boolean onlyUnknownGender) {

        Message msg = Message.obtain();
        msg.obj = "portrait_updating";
        handler.sendMessage(msg);

        // Create a new predictor
        InputStream is = null;
        if (predictor == null) {
            predictor = new Predictor();
            // Read the trained model from res/raw
            is = getApplicationContext().getResources().openRawResource(R.raw.train);

            predictor.readModel(is);
        }

        if (predictor != null) {
            for (int i = 0; i < contactList.size(); i++) {
                ContactInfo ci = contactList.get(i);
                // With the flag set, contacts whose gender is already male or female keep it.
                if (onlyUnknownGender && ci.getGender() != ContactInfo.GENDER_UNKOWN) {
                    continue;
                }
                String name = ci.getContactName();
                // Only the last three characters of a name are scored. For example, a
                // five-character name "ABCDE" is tested as "CDE".
                if (name.length() > 3) {
                    name = name.substring(name.length() - 3, name.length());
                }
                int r = predictor.testName(name);
                // testName results map 0 to female, 1 to male and 2 to unknown. Any other value
                // leaves the contact's gender and icon unchanged.
                if (r == 0) {
                    ci.setImageResId(R.drawable.btn_gender_female);
                    ci.setGender(ContactInfo.GENDER_FEMALE);
                } else if (r == 1) {
                    ci.setImageResId(R.drawable.btn_gender_male);
                    ci.setGender(ContactInfo.GENDER_MALE);
                } else if (r == 2) {
                    ci.setImageResId(R.drawable.btn_gender_unkown);
                    ci.setGender(ContactInfo.GENDER_UNKOWN);
                }
            }
        }
        // The stream is non-null only on the call that created the predictor, so the model
        // resource is closed exactly once.
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        msg = Message.obtain();
        msg.obj = "p_complete";
        handler.sendMessage(msg);
    }

    /**
     * Runs on a worker thread. It writes the staged bitmap_tmp of each id in need_update_ids to
     * the contact store as quality-100 JPEG, then promotes the staged bitmaps to bitmap. It
     * reports through "saving_ok", with arg1 0 only if every write succeeded.
     */
    public void saveTmpAvartar() {
        Message msg = Message.obtain();
        msg.obj = "saving";
        handler.sendMessage(msg);

        ContactInfo ci;
        // Only contacts present in contactList contribute a bitmap. An id missing from it gets
        // null from the map, its compress throws, and the catch marks the save as failed.
        Map<String, Bitmap> m = new HashMap<String, Bitmap>();
        int i;
        for (i = 0; i < contactList.size(); i++) {
            ci = contactList.get(i);
            if (need_update_ids.contains(ci.getID())) {
                m.put(ci.getID(), ci.bitmap_tmp);
            }
        }
        String id;
        Bitmap bp;
        boolean saved = true;
        for (i = 0; i < need_update_ids.size(); i++) {
            id = need_update_ids.get(i);
            bp = m.get(id);
            try {
                ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
                bp.compress(Bitmap.CompressFormat.JPEG, 100, baos1);
                byte[] byte_avartar = baos1.toByteArray();
                // The &= keeps saved false once any single write fails, while the remaining ids
                // are still attempted.
                saved &= ContactTask.setAvatarByContactID(this.getApplicationContext(), id, byte_avartar);
                baos1.close();
            } catch (Exception e) {
                saved = false;
            }
        }

        // The promotion to bitmap and the success state happen for every listed id whatever the
        // write results were.
        for (i = 0; i < contactList.size(); i++) {
            ci = contactList.get(i);
            if (need_update_ids.contains(ci.getID())) {
                ci.bitmap = ci.bitmap_tmp;
                ci.setUpdatedIconState(ContactInfo.STATE_UPDATED_SUCESSFULLY);
            }
        }

        msg = Message.obtain();
        msg.obj = "saving_ok";
        msg.arg1 = saved ? 0 : 1;
        handler.sendMessage(msg);
    }

    /**
     * Runs on a worker thread. It writes every contact's gender, as the decimal string of its int,
     * through the shared database adapter of MainMenu.instance inside one transaction.
     */
    public void saveGender() {
        Message msg = Message.obtain();
        msg.obj = "saving";
        handler.sendMessage(msg);

        ContactInfo ci;
        MainMenu.instance.contactsManagerDbAdapter.open();
        MainMenu.instance.contactsManagerDbAdapter.getCount();
        MainMenu.instance.contactsManagerDbAdapter.mSQLiteDatabase.beginTransaction();
        for (int i = 0; i < contactList.size(); i++) {
            ci = contactList.get(i);
            // An id already present in Const.mapSex or Const.mapUsed is updated, and any other id
            // is inserted. Mirroring the value into Const.mapSex makes the next save update rather
            // than insert.
            if (Const.mapSex.containsKey(ci.getID()) || Const.mapUsed.containsKey(ci.getID())) {
                MainMenu.instance.contactsManagerDbAdapter.updateSexData(ci.getID(), ci.getGender() + "");
            } else {
                MainMenu.instance.contactsManagerDbAdapter.inserSexData(ci.getID(), "" + ci.getGender());
            }
            Const.mapSex.put(ci.getID(), "" + ci.getGender());
        }
        MainMenu.instance.contactsManagerDbAdapter.mSQLiteDatabase.setTransactionSuccessful();
        MainMenu.instance.contactsManagerDbAdapter.mSQLiteDatabase.endTransaction();
        MainMenu.instance.contactsManagerDbAdapter.close();

        msg = Message.obtain();
        msg.obj = "saving_ok";
        handler.sendMessage(msg);
    }

    /**
     * Starts a full reload. When it completes, onGetContactComplete replaces contactList and ca
     * and resets the tab to 0, dropping any filtered subset.
     */
    public void showAllContact() {
        getTask = new ContactTask(ContactListView.this, Const.CONTACTS_ALL);
        getTask.setListner(ContactListView.this);
        getTask.execute("");
    }

    /**
     * The order of checks matters. Result codes 10 and 11 are examined first whatever the request
     * code, then the camera and picker requests 2 and 99, then filter replies with result code 1.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == 11 || resultCode == 10) {
            if (data != null) {
                Bundle b = data.getExtras();
                if (b != null && b.containsKey("avartar")) {
                    byte[] avartar = b.getByteArray("avartar");
                    updateAvartar(avartar);
                }
            }

        } else if (requestCode == 99 || requestCode == 2) {
            try {
                if (data == null) {
                    super.onActivityResult(requestCode, resultCode, data);
                } else {
                    Bitmap bitmap = (Bitmap) data.getParcelableExtra("data");
                    if (bitmap == null) {
                        new AlertDialog.Builder(ContactListView.this).setTitle("\u63d0\u793a").setIcon(R.drawable.icon)
                                .setMessage("\u6ca1\u6709\u83b7\u53d6\u62cd\u7167\u56fe\u7247.")
                                .setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {}
                                }).create().show();

                    } else {
                        // Local resizing uses Const.ICON_WIDTH and Const.ICON_HEIGHT. The bitmap
                        // is then encoded as quality-100 JPEG bytes so it takes the same path as
                        // the byte replies.
                        Bitmap bmp = Util.resizeBitmap(bitmap, Const.ICON_WIDTH, Const.ICON_HEIGHT);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                        byte[] byte_avartar = baos.toByteArray();
                        updateAvartar(byte_avartar);
                        baos.close();
                    }
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (resultCode == 1 && data != null) {
            // Each filter builds a new subset and a new adapter but leaves contactList whole, so
            // the next filter still starts from every loaded contact.
            Bundle b = data.getExtras();
            if (b != null && b.containsKey("groupid")) {
                long groupid = b.getLong("groupid");
                if (groupid == Const.CONTACTS_ALL) {
                    showAllContact();
                } else if (groupid == Const.CONTACTS_FEMALE) {
                    ArrayList<ContactInfo> CL = new ArrayList<ContactInfo>();
                    ContactInfo ci;
                    for (int i = 0; i < contactList.size(); i++) {
                        ci = contactList.get(i);
                        if (ci.getGender() == ContactInfo.GENDER_FEMALE) {
                            CL.add(ci);
                        }
                    }
                    ca = new ContactAdapter(ContactListView.this, CL);
                    listView.setAdapter(ca);
                } else if (groupid == Const.CONTACTS_MALE) {
                    long t1 = System.currentTimeMillis();
                    ArrayList<ContactInfo> CL = new ArrayList<ContactInfo>();
                    ContactInfo ci;
                    for (int i = 0; i < contactList.size(); i++) {
                        ci = contactList.get(i);
                        if (ci.getGender() == ContactInfo.GENDER_MALE) {
                            CL.add(ci);
                        }
                    }
                    ca = new ContactAdapter(ContactListView.this, CL);
                    listView.setAdapter(ca);
                } else if (groupid == Const.CONTACTS_NO_GENDER) {
                    ArrayList<ContactInfo> CL = new ArrayList<ContactInfo>();
                    ContactInfo ci;
                    for (int i = 0; i < contactList.size(); i++) {
                        ci = contactList.get(i);
                        if (ci.getGender() == ContactInfo.GENDER_UNKOWN) {
                            CL.add(ci);
                        }
                    }
                    ca = new ContactAdapter(ContactListView.this, CL);
                    listView.setAdapter(ca);
                } else if (groupid == Const.CONTACTS_NO_P) {
                    ArrayList<ContactInfo> CL = new ArrayList<ContactInfo>();
                    ContactInfo ci;
                    for (int i = 0; i < contactList.size(); i++) {
                        ci = contactList.get(i);
                        if (ci.bitmap == null) {
                            CL.add(ci);
                        }
                    }
                    ca = new ContactAdapter(ContactListView.this, CL);
                    listView.setAdapter(ca);
                } else if (groupid > 0) {
                    ArrayList<ContactInfo> CL = new ArrayList<ContactInfo>();
                    ContactInfo ci;

                    for (int i = 0; i < contactList.size(); i++) {
                        ci = contactList.get(i);
                        if (ci.GID.size() > 0
                                && ci.GID.contains(Const.mapGroupID_TITLE.get(groupid + ""))) {
                            CL.add(ci);
                        }
                    }
                    ca = new ContactAdapter(ContactListView.this, CL);
                    listView.setAdapter(ca);
                }
            }
        }
    }

    /**
     * Returns the first contact in contactList whose id equals the argument, or null when none
     * matches.
     */
    public ContactInfo getContactInfo(String id) {
        ContactInfo info = null;
        for (int i = 0; i < contactList.size(); i++) {
            if (contactList.get(i).getID().equals(id)) {
                info = contactList.get(i);
                break;
            }
        }
        return info;
    }

    /**
     * Applies a new portrait to the popup's contact. The bytes are decoded to show at once, then
     * written through ContactTask.setAvatarByContactID, and the toast reports that write's result.
     * Null bytes skip all of this and report failure.
     */
    public void updateAvartar(byte[] avartar) {

        String tips = null;
        if (avartar != null) {
            ContactInfo info = getContactInfo(portrait_selected);
            info.bitmap = BitmapFactory.decodeByteArray(avartar, 0, avartar.length);
            if (ca != null) {
                ca.notifyDataSetChanged();
            }
            boolean res = ContactTask.setAvatarByContactID(this, info.id, avartar);
            if (res) {
                tips = "\u5934\u50cf\u8bbe\u7f6e\u6210\u529f!";
            } else {
                tips = "\u5934\u50cf\u8bbe\u7f6e\u5931\u8d25!";
            }
        } else {
            tips = "\u5934\u50cf\u8bbe\u7f6e\u5931\u8d25!";
        }

        Toast.makeText(this, tips, Toast.LENGTH_LONG).show();
    }

    /**
     * Resizes the staged bitmap, writes it as quality-100 JPEG, moves bitmap_tmp into bitmap and
     * clears it. The boolean result of the write is not checked here. It must run where touching
     * ca is allowed, because it ends with a list refresh.
     */
    public void saveAvartarByID(ContactInfo contact) {
        Bitmap bmp = Util.resizeBitmap(contact.bitmap_tmp, Const.ICON_WIDTH, Const.ICON_HEIGHT);
        ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos1);
        byte[] byte_avartar = baos1.toByteArray();

        ContactTask.setAvatarByContactID(this.getApplicationContext(), contact.id, byte_avartar);
        contact.bitmap = contact.bitmap_tmp;
        contact.bitmap_tmp = null;
        try {
            baos1.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        ca.notifyDataSetChanged();
    }

    /**
     * size and count are shared by both portrait loops and their callbacks. count tallies images
     * handled, whether from a cache hit or a callback, and the completion message fires when it
     * equals need_update_ids.size().
     */
    int size = 0;

    int count = 0;

    /**
     * For each adapter item listed in need_update_ids, requests its portrait. A contact whose
     * Const.mapUsed value is "1" is saved at once, and any other is only staged as
     * STATE_UPDATED_PORTRAIT_TMP. With 3 listed ids, 2 returned immediately and 1 by callback,
     * count reaches 3 in the callback and "update_pub_portrait_ok" is posted.
     */
    public void updatePortraitByPubPortrait() {
        count = 0;
        size = ca.itemList.size();
        for (int i = 0; i < size; i++) {
            ContactInfo ci = ca.itemList.get(i);
            if (need_update_ids.contains(ci.getID())) {
                String icon_url = ci.getUrlIconTmp();
                Drawable cachedImage = null;
                if (Const.asyncImageLoader != null && icon_url != null) {
                    cachedImage = Const.asyncImageLoader.loadDrawable(icon_url, new AsyncImageLoader.ImageCallback() {
                        @Override
                        public void imageLoaded(Drawable imageDrawable, String imageUrl) {
                            BitmapDrawable bd = (BitmapDrawable) imageDrawable;
                            if (bd != null) {
                                Bitmap bm = bd.getBitmap();
                                count++;
                                String used = Const.mapUsed.get(ci.getID());
                                if ("1".equals(used)) {
                                    ci.bitmap_tmp = bm;
                                    ci.setUpdatedIconState(ContactInfo.STATE_DEFAULT);
                                    saveAvartarByID(ci);
                                } else {
                                    ci.bitmap_tmp = bm;
                                    ci.setUpdatedIconState(ContactInfo.STATE_UPDATED_PORTRAIT_TMP);
                                }
                                ca.notifyDataSetChanged();
                                Log.d("", "a99999999999999999=" + ci.getID() + ",count=" + count + ",icon_url=" + icon_url);
                                if (need_update_ids.size() == count) {
                                    Message msg = Message.obtain();
                                    msg.obj = "update_pub_portrait_ok";
                                    handler.sendMessage(msg);
                                }
                            }
                        }
                    }, i);

                }
                // A non-null return from loadDrawable is handled immediately in the same way as
                // the callback path.
                if (cachedImage != null) {
                    BitmapDrawable bd = (BitmapDrawable) cachedImage;
                    Bitmap bm = bd.getBitmap();

                    ci.bitmap_tmp = bm;
                    ci.setUpdatedIconState(ContactInfo.STATE_UPDATED_PORTRAIT_TMP);

                    String used = Const.mapUsed.get(ci.getID());
                    if ("1".equals(used)) {
                        Log.d("", "a99999999999999998=" + ci.getID() + ",count=" + count + ",icon_url=" + icon_url);
                        ci.bitmap_tmp = bm;
                        ci.setUpdatedIconState(ContactInfo.STATE_DEFAULT);
                        saveAvartarByID(ci);

                    } else {
                        ci.bitmap_tmp = bm;
                        ci.setUpdatedIconState(ContactInfo.STATE_UPDATED_PORTRAIT_TMP);
                    }
                    count++;
                    if (need_update_ids.size() == count) {
                        Message msg = Message.obtain();
                        msg.obj = "update_pub_portrait_ok";
                        handler.sendMessage(msg);
                    }
                } else {
                    // With no image available yet, any earlier staged bitmap is dropped so a stale
                    // picture is not saved.
                    ci.bitmap_tmp = null;
                }
                ca.setTabIndex(2);
                ca.notifyDataSetChanged();
            }
        }

    }

    /**
     * Same walk as updatePortraitByPubPortrait, but every image is only staged, never saved. The
     * callback counts an item even when its drawable is null, so one failed image still lets the
     * total reach need_update_ids.size() and post "update_portrait_ok".
     */
    public void updatePortraitByIDs() {
        Drawable cachedImage = null;
        count = 0;

        size = ca.itemList.size();
        for (int i = 0; i < size; i++) {
            ContactInfo ci = ca.itemList.get(i);
            if (need_update_ids.contains(ci.getID())) {
                String icon_url = ci.getUrlIconTmp();
                if (Const.asyncImageLoader != null && icon_url != null) {
                    cachedImage = Const.asyncImageLoader.loadDrawable(icon_url, new AsyncImageLoader.ImageCallback() {
                        @Override
                        public void imageLoaded(Drawable imageDrawable, String imageUrl) {
                            BitmapDrawable bd = (BitmapDrawable) imageDrawable;
                            if (bd != null) {
                                Bitmap bm = bd.getBitmap();
                                ci.bitmap_tmp = bm;
                                ci.setUpdatedIconState(ContactInfo.STATE_UPDATED_PORTRAIT_TMP);
                            }
                            count++;
                            if (need_update_ids.size() == count) {
                                Message msg = Message.obtain();
                                msg.obj = "update_portrait_ok";
                                handler.sendMessage(msg);
                            }
                        }
                    }, i);

                }
                if (cachedImage != null) {
                    BitmapDrawable bd = (BitmapDrawable) cachedImage;
                    Bitmap bm = bd.getBitmap();
                    ci.bitmap_tmp = bm;
                    ci.setUpdatedIconState(ContactInfo.STATE_UPDATED_PORTRAIT_TMP);
                    count++;
                    if (need_update_ids.size() == count) {
                        Message msg = Message.obtain();
                        msg.obj = "update_portrait_ok";
                        handler.sendMessage(msg);
                    }
                } else {
                    ci.bitmap_tmp = null;
                }
                ca.notifyDataSetChanged();
            }
        }

    }

    /**
     * Resets only the icon-state flag of items in the current adapter. Staged bitmaps are kept,
     * and without an adapter this does nothing.
     */
    public void resetContactState() {
        if (ca != null && contactList != null && ca.itemList != null) {
            int size = ca.itemList.size();
            for (int i = 0; i < size; i++) {
                ContactInfo ci = ca.itemList.get(i);
                ci.setUpdatedIconState(ContactInfo.STATE_DEFAULT);
            }
        }
    }

    /** Sorts contacts by name using Chinese collation. **/
    public class Mycomparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            ContactInfo c1 = (ContactInfo) o1;
            ContactInfo c2 = (ContactInfo) o2;
            Comparator cmp = Collator.getInstance(Locale.CHINA);
            // A null name is replaced by "" on the contact itself, so sorting also changes the
            // data. Both sides are compared with a Locale.CHINA Collator obtained on each call.
            if (c1.contactName == null) {
                c1.contactName = "";
            }

            if (c2.contactName == null) {
                c2.contactName = "";
            }
            return cmp.compare(c1.contactName, c2.contactName);
        }
    }

    /** Marks the contact whose mobile number appears as "(number)" in the typed text. */
    private TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String autoText = s.toString();
            if (autoText.length() >= 13) {
                Pattern pt = Pattern.compile("\\(([1][3,5,8]+\\d{9})\\)");

                Matcher mc = pt.matcher(autoText);
                if (mc.find()) {
                    String sNumber = mc.group(1);
                    DealWithAutoComplete(contactList, sNumber);
                    Toast.makeText(ContactListView.this,
                            "\ufffd\ufffd\u0461\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u013d\ufffd\ufffd!",
                            1000).show();
                    // The adapter is pointed back at the whole contactList even if a filtered
                    // subset was shown.
                    ca.setItemList(contactList);
                    Log.e("", "ca.notifyDataSetChanged()************************8");
                    ca.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Placeholder view for an empty list. onCreate only hides it.
     */
    TextView emptytextView;

    /**
     * Posts "complete" to dismiss the dialog and refresh, then takes the task's contacts as the
     * new contactList and builds a fresh adapter on tab 0. getTask must still be the task that
     * finished.
     */
    @Override
    public void onGetContactComplete() {
        Message msg = Message.obtain();
        msg.obj = "complete";
        handler.sendMessage(msg);
        contactList = getTask.getContacts();
        ca = new ContactAdapter(ContactListView.this, contactList);
        ca.setTabIndex(0);
        listView.setAdapter(ca);
        listView.setTextFilterEnabled(true);
    }

    @Override
    public void onGetContactError() {
        new AlertDialog.Builder(ContactListView.this).setTitle("\u63d0\u793a").setIcon(R.drawable.icon)
                .setMessage("\u83b7\u53d6\u901a\u8fc5\u5f55\u5931\u8d25\u3002\u3002")
                .setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {}
                }).create().show();
    }

    @Override
    public void onGetContactStart() {
        if (dialog == null || dialog.isShowing() == false) {
            Message msg = Message.obtain();
            msg.obj = "connecting";
            handler.sendMessage(msg);
        }

    }

    /**
     * Builds "id=name@@@" for every named contact in the global Const.contactList, not the
     * displayed subset. With the flag set, only contacts whose bitmap is null are included. The
     * whole string is URL-encoded as UTF-8, so contacts 7 "Ann" and 9 "" give "7%3DAnn%40%40%40".
     * If that encoding is unsupported, the raw string is returned.
     */
    public String getContactID_NAME(boolean noProtrait) {
        int size = Const.contactList.size();
        ContactInfo ci;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < size; i++) {
            ci = Const.contactList.get(i);
            if (noProtrait) {
                if (ci.getContactName().length() == 0) {
                    continue;
                }
                if (ci.bitmap == null) {
                    sb.append(ci.getID());
                    sb.append("=");
                    sb.append(ci.getContactName());
                    sb.append("@@@");
                }
            } else {
                if (ci.getContactName().length() == 0) {
                    continue;
                }
                sb.append(ci.getID());
                sb.append("=");
                sb.append(ci.getContactName());
                sb.append("@@@");
            }
        }
        String s = null;
        try {
            s = URLEncoder.encode(sb.toString(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            s = sb.toString();
        }
        return s;
    }

    /**
     * Builds "id=number@" for each named contact in Const.contactList whose number passes
     * Util.isMobileNum. For example, contact 7 with mobile n gives "7=n@". Unlike the names
     * payload, it is not URL-encoded here.
     */
    public String getContactID_Mobile() {
        int size = Const.contactList.size();
        ContactInfo ci;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < size; i++) {
            ci = Const.contactList.get(i);

            if (ci.getContactName().length() != 0 && Util.isMobileNum(ci.getUserNumber())) {
                sb.append(ci.getID());
                sb.append("=");
                sb.append(ci.getUserNumber());
            } else {
                continue;
            }
            sb.append("@");
        }
        return sb.toString();
    }

    /**
     * Runs the request on its own thread. It posts "connecting" first so the handlers that later
     * reuse the dialog find one. It sets only a connection timeout from Const.timeoutSocket, then
     * hands the response stream to the reader chosen by request.
     */
    public void startGetData(final String url, final String m, final String para, final int request) {
        new Thread(new Runnable() {
            public void run() {
                Message msg = Message.obtain();
                msg.obj = "connecting";
                handler.sendMessage(msg);
                InputStream is = null;
                InputStream in = null;
                HttpResponse response;
                try {
                    try {
                        boolean debug = Const.debug;

                        int timeoutSocket = Const.timeoutSocket;

                        HttpParams httpParameters = new BasicHttpParams();
                        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutSocket);

                        HttpClient httpClient = new DefaultHttpClient(httpParameters);

                        // "GET".endsWith(m) is true for "GET" and for any suffix of it. Every
                        // other method string produces a POST whose single form field
                        // "nameStrings" carries para, whichever mode is running.
                        if ("GET".endsWith(m)) {
                            HttpGet method = new HttpGet(new URI(url));
                            response = httpClient.execute(method);
                        } else {
                            HttpPost http_post = new HttpPost(new URI(url));
                            List params = new ArrayList();
                            params.add(new BasicNameValuePair("nameStrings", para));
                            http_post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                            response = httpClient.execute(http_post);
                        }
                        HttpEntity httpEntity = response.getEntity();
                        is = httpEntity.getContent();
                        if (request == STATE_GET_POR_BY_NAMES) {
                            ReadXmlByPullByNames(is);
                        } else if (request == STATE_GET_POR_BY_MOBILES) {
                            ReadXmlByPullByMobiles(is);
                        }
                    } catch (Exception e) {
                        Message msg1 = Message.obtain();
                        msg1.obj = "net_error";
                        handler.sendMessage(msg1);
                        e.printStackTrace();
                    }
                } finally {
                    try {
                        if (is != null) {
                            is.close();
                        }
                        if (in != null) {
                            in.close();
                        }

                    } catch (Exception e) {

                    }
                }
            }
        }).start();

    }

    /**
     * Clears need_update_ids, then walks the pull-parser events. ImageDomain replaces the URL
     * prefix, and each Id (blank becomes "0") applies to the PortaitUrl that follows it. Both
     * therefore must precede the URL in the document, since the absolute URL is built when the URL
     * is read. The closing UserNamePortraitList posts the completion message.
     */
    public void ReadXmlByPullByNames(InputStream inputStream) throws Exception {
        XmlPullParser xmlpull = Xml.newPullParser();
        xmlpull.setInput(inputStream, "utf-8");
        int eventCode = xmlpull.getEventType();
        need_update_ids.removeAllElements();
        String id = null;
        total_has_portrait = 0;
        // Parsing stops at the end of the document or at the first error
        while (eventCode != XmlPullParser.END_DOCUMENT) {
            try {
                switch (eventCode) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if ("UserNamePortraitList".equals(xmlpull.getName())) {

                        } else if ("ImageDomain".equals(xmlpull.getName())) {
                            urlImageDomain = xmlpull.nextText();
                        } else if ("UserNameSearch".equals(xmlpull.getName())) {

                        } else if ("Id".equals(xmlpull.getName())) {
                            String Id = xmlpull.nextText();
                            if (Id == null || Id.trim().length() == 0) {
                                Id = "0";
                            }
                            id = Id;
                        } else if ("PortaitUrl".equals(xmlpull.getName())) {
                            String icon_url = xmlpull.nextText();
                            // With domain D and path P the result is D + P + "_100X100.jpg". A
                            // path of 10 characters or fewer, or an id not found in contactList,
                            // is ignored.
                            String ab_url = urlImageDomain + icon_url + "_" + ICON_WIDTH + "X" + ICON_HEIGHT + ".jpg";
                            if (icon_url != null && icon_url.length() > 10) {
                                ContactInfo ci;
                                for (int k = 0; k < contactList.size(); k++) {
                                    ci = contactList.get(k);
                                    if (ci.getID().equals(id)) {
                                        need_update_ids.add(id);
                                        ci.setUrlIconTmp(ab_url);
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if ("UserNameSearch".equals(xmlpull.getName())) {

                        } else if ("UserNamePortraitList".equals(xmlpull.getName())) {
                            Message msg = Message.obtain();
                            msg.obj = "getAllPor_complete_and_update_p";
                            handler.sendMessage(msg);
                        }
                        break;
                    case XmlPullParser.TEXT:
                        xmlpull.getText();
                        break;
                }
                eventCode = xmlpull.next();
                continue;
            } catch (Exception e) {
                e.printStackTrace();
                Message msg = Message.obtain();
                msg.obj = "parser_error";
                handler.sendMessage(msg);
            }
            break;
        }
    }

    /**
     * Rebuilds mapHasPub from scratch. Every PortraitPath is stored under the most recent Id with
     * no length or contact check, and a repeated id keeps the last URL. The closing
     * MobilePortraitList posts "contacts_pub_p_complete".
     */
    public void ReadXmlByPullByMobiles(InputStream inputStream) throws Exception {
        XmlPullParser xmlpull = Xml.newPullParser();
        xmlpull.setInput(inputStream, "utf-8");
        int eventCode = xmlpull.getEventType();
        mapHasPub = new HashMap<String, String>();
        String id = null;

        // Parsing stops at the end of the document or at the first error
        while (eventCode != XmlPullParser.END_DOCUMENT) {
            try {
                switch (eventCode) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if ("MobilePortraitList".equals(xmlpull.getName())) {

                        } else if ("ImageDomain".equals(xmlpull.getName())) {
                            urlImageDomain = xmlpull.nextText();
                        } else if ("UserNameSearch".equals(xmlpull.getName())) {

                        } else if ("Id".equals(xmlpull.getName())) {
                            String Id = xmlpull.nextText();
                            if (Id == null || Id.trim().length() == 0) {
                                Id = "0";
                            }
                            id = Id;
                        } else if ("PortraitPath".equals(xmlpull.getName())) {
                            String icon_url = xmlpull.nextText();
                            // The URL uses the ImageDomain value read so far, so a domain element
                            // appearing after a path leaves that path with the previous prefix.
                            String ab_url = urlImageDomain + icon_url + "_" + ICON_WIDTH + "X" + ICON_HEIGHT + ".jpg";
                            mapHasPub.put(id, ab_url);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if ("PortraitWithMobileId".equals(xmlpull.getName())) {

                        } else if ("MobilePortraitList".equals(xmlpull.getName())) {
                            Message msg = Message.obtain();
                            msg.obj = "contacts_pub_p_complete";
                            handler.sendMessage(msg);
                        }
                        break;
                    case XmlPullParser.TEXT:
                        xmlpull.getText();
                        break;
                }
                eventCode = xmlpull.next();
                continue;
            } catch (Exception e) {
                e.printStackTrace();
                Message msg = Message.obtain();
                msg.obj = "parser_error";
                handler.sendMessage(msg);
            }
            break;
        }
    }

    private int total_has_portrait = 0;

}
