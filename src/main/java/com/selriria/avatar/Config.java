/*
 * A settings screen: a list with no title bar, made of three rows that expand, whose detail text
 * shows or hides when a row or its arrow button is tapped, plus a button that closes the screen.
 * List clicks and the adapter both flip entries in the shared mExpanded array and then redraw the
 * list, and getView reads that array to set detail visibility and the button image. A Handler
 * drives logout from string messages. A connecting message opens a progress dialog. Success saves
 * the credentials with autologin off and returns to MainMenu. Failure shows an alert and closes
 * the progress dialog.
 */
package com.selriria.avatar;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class Config extends ListActivity {

	/**
	 * Built from the application context in onCreate and used by the adapter to inflate every row.
	 */
	private LayoutInflater mInflater;

	SpeechListAdapter sa;

	/**
	 * Created only by the logout_connecting message; the success and failure branches both dismiss
	 * it, so that message has to arrive before either of them.
	 */
	ProgressDialog dialog;

	Handler handler = null;

	/**
	 * Text shown in the alert when logout fails.
	 */
	String tips = "登录错误!";

	/**
	 * Holds the expanded flag for each row index and is shared by onListItemClick and the adapter;
	 * it has four slots while the adapter reports three rows, so only indices 0 to 2 are reached.
	 */
	private boolean[] mExpanded = new boolean[4];

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, since Android requires window features to be requested
		// before content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.config);

		mInflater = LayoutInflater.from(getApplicationContext());
		sa = new SpeechListAdapter(this);
		setListAdapter(sa);
		ImageButton btn_mainmenu = (ImageButton) findViewById(R.id.btn_mainmenu);
		btn_mainmenu.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Returning false leaves the event unconsumed; the screen closes when the finger
				// lifts, not when it goes down.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {

				} else if (event.getAction() == MotionEvent.ACTION_UP) {

					finish();

				}
				return false;
			}
		});

		handler = new Handler() {
			public void handleMessage(Message msg) {
				// A message whose obj is not a String throws ClassCastException here; any string
				// other than the three below is ignored.
				String m = (String) msg.obj;
				if ("logout_sucessfully".equals(m)) {
					Const.autologin = false;
					try {

						// Keeps account and password with save true but autologin false, matching
						// Const.autologin just set; any exception while writing is swallowed so
						// the return to MainMenu still runs.
						SharedPreferences shp = getSharedPreferences(
								Const.login_prefs, Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = shp.edit();
						editor.putString("user", Const.user.account);
						editor.putBoolean("save", true);
						editor.putString("password", Const.user.pw);
						editor.putBoolean("autologin", false);
						editor.commit();
					} catch (Exception e) {
					}
					Intent i = new Intent(Config.this, MainMenu.class);
					// CLEAR_TOP removes activities above an existing MainMenu in the task, and
					// finish() below also closes this screen.
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					finish();
					Const.isLogin = false;
					dialog.dismiss();
				} else if ("logout_connecting".equals(m)) {
					// The two true arguments make the dialog indeterminate and cancelable, so back
					// can dismiss it.
					dialog = ProgressDialog.show(Config.this, "提示", "正在注销...",
							true, true);
					dialog.setIcon(R.drawable.icon);
					dialog.show();
				} else if ("logout_failure".equals(m)) {
					new AlertDialog.Builder(
							Config.this)
							.setTitle("提示")
							.setIcon(R.drawable.icon)
							.setMessage(tips)
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {

										public void onClick(
												DialogInterface dialog,
												int which) {

										}
									})
							.create()
							.show();
					// Closes the progress dialog while the alert stays up; the alert's OK button
					// only closes the alert.
					dialog.dismiss();

				}
			};
		};

	}

	protected void onListItemClick(ListView parent, View v, int position,
			long id) {
		// Flips the row's flag and redraws; for example, tapping row 1 twice sets mExpanded[1] to
		// true, then back to false.
		mExpanded[position] = !mExpanded[position];
		sa.notifyDataSetChanged();// 提醒ListView的数据已经发生改变
	}

	// 实现了一个定制的View，无非是在里面放了两个TextView，一个用来显示标题，另一个用来显示具体内容，
	// 这个具体内容只有在expanded被设置为true的时候才可见。整个View是竖排放置的
	private class SpeechView extends LinearLayout {

		/**
		 * Kept as fields so the setters below can change the text and visibility after
		 * construction.
		 */
		private TextView mTitle;
		private TextView mDialogue;

		public SpeechView(Context context, String title, String dialogue,
				boolean expanded) {
			super(context);
			// 以竖排方式放置
			this.setOrientation(VERTICAL);

			// 标题
			mTitle = new TextView(context);
			mTitle.setText(title);

			// 内容
			addView(mTitle, new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			mDialogue = new TextView(context);
			mDialogue.setText(dialogue);
			addView(mDialogue, new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			// 根据expanded设置之确定是否显示
			mDialogue.setVisibility(expanded ? VISIBLE : GONE);
		}

		// 设置Title
		public void setTitle(String title) {
			mTitle.setText(title);
		}

		// 设置内容
		public void setDialogue(String words) {
			mDialogue.setText(words);
		}

		// 根据参数设置是否显示。
		public void setExpanded(boolean expanded) {
			mDialogue.setVisibility(expanded ? VISIBLE : GONE);
		}
	}

	/**
	 * The row count comes from the three titles, and each row shows the mDialogue entry at the
	 * same position as its detail.
	 */
	private class SpeechListAdapter extends BaseAdapter {

		// 每一项的标题
		private String[] mTitles = { "版本信息", "官方网站", "建议反馈" };

		// 每一项展开后显示的内容
		private String[] mDialogue = { "     版本号:V1.0.1", "    www.avatar-app.example",
				" 发邮件给service@avatar-app.example",
				"    First, heaven be the record to my speech!"
						+ "In the devotion of a subject's love," };

		private Context mContext;

		public SpeechListAdapter(Context context) {
			mContext = context;
		}

		public int getCount() {
			return mTitles.length;
		}

		/**
		 * Returns the boxed position rather than row data; getItemId likewise returns the
		 * position.
		 */
		public Object getItem(int position) {
			return position;

		}

		public long getItemId(int position) {
			return position;

		}

		/**
		 * Inflates a new row on each call and ignores convertView, then binds the title, expand
		 * button and detail text for this position from mTitles, mDialogue and mExpanded.
		 */
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// 每一行的布局，标题和内容都放在里面
			View v = mInflater.inflate(R.layout.config_list_item, null);
			TextView t = (TextView) v.findViewById(R.id.title);
			t.setText(mTitles[position]);

			// 找出放在一个LinearLayout里面的按钮，并设置它的背景图片。
			ImageButton ev = (ImageButton) v
					.findViewById(R.id.btn_expand_shrink);
			ev.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// The toggle runs on finger lift; returning false leaves the event to the
					// button's own handling.
					if (event.getAction() == MotionEvent.ACTION_UP) {
						toggle(position);
					} else if (event.getAction() == MotionEvent.ACTION_DOWN) {

					}
					return false;
				}
			});
			// The button image follows the flag: btn_expand when the row is open, btn_shrink when
			// it is closed.
			if (mExpanded[position]) {
				ev.setBackgroundResource(R.drawable.btn_expand);
			} else {
				ev.setBackgroundResource(R.drawable.btn_shrink);
			}

			// 找出展开区域的LinearLayout
			LinearLayout btn_expand = (LinearLayout) v.findViewById(R.id.ll_expand);
			// 找出放在一个LinearLayout里面的TextView，并为它设置触摸事件
			TextView tv_expand = (TextView) v.findViewById(R.id.detail);
			// This listener acts on no event and returns false, so touches on the detail text pass
			// through unconsumed.
			tv_expand.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {

				}
					return false;
				}

			});
			tv_expand.setText(mDialogue[position]);
			// GONE rather than INVISIBLE, so a closed row takes no space for its detail.
			tv_expand.setVisibility(mExpanded[position] ? View.VISIBLE
					: View.GONE);

			return v;
		}

		/**
		 * Does the same flip as onListItemClick; notifyDataSetChanged makes the list call getView
		 * again, which redraws the button image and detail visibility.
		 */
		public void toggle(int position) {
			mExpanded[position] = !mExpanded[position];
			notifyDataSetChanged();// 提醒ListView的数据已经发生改变
		}

	}

}
