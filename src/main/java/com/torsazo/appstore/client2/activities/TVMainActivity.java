/*
 * Serves as the TV home screen. Five image buttons lead to sharing, about, and three entries of
 * MainActivity, and a status bar shows the clock, the weekday with day/month, and the network
 * type. onCreate loads the layout; Init then wires the buttons and builds the handler, and
 * TimeTask starts a timer whose ticks post EVENT_UPDATE to that handler. Init must run first
 * because the timer uses mtopHandler. onDestroy cancels the timer, and the static helpers read the
 * current time and the active network for the handler.
 */
package com.torsazo.appstore.client2.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.torsazo.appstore.client2.R;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

//TV版主界面，实现进入应用商城界面、搜索、个人中心、分享界面和关于界面。
public class TVMainActivity extends Activity implements View.OnClickListener {

	/**
	 * Message code that the timer posts and the handler checks; other codes are ignored.
	 */
	private final int EVENT_UPDATE = 18;

	private ImageButton mabout_btn;
	private ImageButton mshare_btn;
	private ImageButton mappstore_btn;
	private ImageButton msearch_btn;
	private ImageButton mmanager_btn;

	private TextView mtimeText;
	private TextView mweekText;
	private ImageView mnetImage;

	private Context mContext = null;
	private Handler mtopHandler;
	private Timer mTimer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置显示tvassmain.xml布局
		setContentView(R.layout.tvassmain);
		mContext = this;
		Init();
		//初始化定时更新界面顶部状态信息
		TimeTask();
	}

	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Stopping the timer first keeps its thread from posting updates for the views of a
		// destroyed activity.
		mTimer.cancel();
		super.onDestroy();
	}

	@SuppressLint("HandlerLeak") 
	protected void Init() {
		// 获得组件
		// 分享
		mshare_btn = (ImageButton) findViewById(R.id.home_share);
		mshare_btn.setOnClickListener(this);
		// 添加光框
		mshare_btn.setOnFocusChangeListener(new FocusLargeSmallChangeListener(
				this));
		// The share button starts with focus, so key navigation begins there.
		mshare_btn.requestFocus();
		// 应用商城
		mappstore_btn = (ImageButton) findViewById(R.id.home_store);
		mappstore_btn.setOnClickListener(this);
		// 添加光框
		mappstore_btn.setOnFocusChangeListener(new FocusLargeSmallChangeListener(
				this));
		// 关于
		mabout_btn = (ImageButton) findViewById(R.id.home_about);
		mabout_btn.setOnClickListener(this);
		mabout_btn.setOnFocusChangeListener(new FocusLargeSmallChangeListener(
				this));
		// 搜索
		msearch_btn = (ImageButton) findViewById(R.id.home_search);
		msearch_btn.setOnClickListener(this);
		msearch_btn.setOnFocusChangeListener(new FocusLargeSmallChangeListener(
				this));
		// 个人中心
		mmanager_btn = (ImageButton) findViewById(R.id.home_manager);
		mmanager_btn.setOnClickListener(this);
		mmanager_btn.setOnFocusChangeListener(new FocusLargeSmallChangeListener(
				this));
		mtimeText = (TextView) findViewById(R.id.time_text);
		mweekText = (TextView) findViewById(R.id.week_text);
		mnetImage = (ImageView) findViewById(R.id.net_image);
		mtopHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case EVENT_UPDATE: {
					// Each tick reads the network type, time and date afresh, then rewrites both
					// texts and the icon.
					int net = getNetType(mContext);
					String time = getHourNumbers();
					int nweekNumber = getWeekNumber();
					String[] wlist = getWeekList();
					// getWeekNumber returns 0 for Sunday through 6 for Saturday, matching the
					// order of getWeekList.
					String sweek = wlist[nweekNumber];
					String syear = getYearNumbers();
					mtimeText.setText(time);
					mweekText.setText(sweek + "  " + syear);
					// Wi-Fi and Ethernet each get their own icon. Any other type, and -1 when no
					// network is active, shows the failure icon.
					if (net == ConnectivityManager.TYPE_WIFI) {
						mnetImage.setImageResource(R.drawable.net_wifi_icon);
					} else if (net == ConnectivityManager.TYPE_ETHERNET){
						mnetImage
								.setImageResource(R.drawable.net_connect_success);
					} else {
						mnetImage.setImageResource(R.drawable.net_connect_fail);
					}
				}
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * The timer ticks at once and then every 3000 ms on its own thread, until onDestroy cancels it.
	 * It only posts EVENT_UPDATE, so the views are updated on the main thread, where the handler
	 * was created.
	 */
	public void TimeTask() {		
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
			public void run() {
				Message message = new Message();
				message.what = EVENT_UPDATE;
				mtopHandler.sendMessage(message);
			}
		}, 0, 3000);
	}
	
	@Override
	public void onClick(View view) {
		if (view == mshare_btn) {	
			//进入分享的Activity
			Intent i = new Intent(this, ShareActivity.class);
			startActivity(i);
		} else if (view == mappstore_btn) {
			// The store, search and manager buttons all open MainActivity and differ only in the
			// "appstore" extra: main, search or manager.
			startAppStore("appstore", "main");
		} else if (view == mabout_btn) {
			//进入关于的Activity
			Intent intent = new Intent(this, AboutActivity.class);
			startActivity(intent);
		} else if (view == msearch_btn) {
			startAppStore("appstore", "search");
		} else if (view == mmanager_btn) {
			startAppStore("appstore", "manager");
		}
	}

	/**
	 * Puts a single string extra under tag and opens MainActivity with it.
	 */
	protected void startAppStore(String tag, String value) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString(tag, value);
		intent.putExtras(bundle);
		intent.setClass(TVMainActivity.this, MainActivity.class);
		startActivity(intent);
	}

	/**
	 * Returns the active network's ConnectivityManager type, or -1 when no network is active.
	 */
	public static int getNetType(Context context) {
		int netType = -1;
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null) {
			netType = networkInfo.getType();
		}
		return netType;
	}

	/**
	 * Builds "HH : MM" from zero-padded digits of the 24-hour clock. At 9:05:30 the digits are
	 * 0,9,0,5,3,0, and the loop joins only the first four, giving "09 : 05".
	 */
	public static String getHourNumbers() {
		Calendar nowTime = Calendar.getInstance();
		int chars[] = { 1, 2, 0, 0, 0, 0 };
		int hour = nowTime.get(Calendar.HOUR_OF_DAY);
		chars[0] = hour / 10 % 10;
		chars[1] = hour % 10;
		int minute = nowTime.get(Calendar.MINUTE);
		chars[2] = minute / 10 % 10;
		chars[3] = minute % 10;
		int second = nowTime.get(Calendar.SECOND);
		chars[4] = second / 10 % 10;
		chars[5] = second % 10;
		String stime = "";
		for (int i = 0; i < chars.length - 2; i++) {
			stime += chars[i];
			if (i == 1) {
				stime += " : ";
			}
		}
		return stime;
	}

	/**
	 * Uses the device's default time zone and locale, and logs both on each call, which means once
	 * per timer tick.
	 */
	public static Calendar getCalendar() {
		TimeZone timeZone = null;
		timeZone = TimeZone.getDefault();// 这是得到的是当前系统时区
		Log.d("MenuUtils", "zone = " + timeZone.getDisplayName());
		Locale locale = Locale.getDefault();
		Log.d("MenuUtils", "create Calendar, timeZone is : " + timeZone.getID()
				+ " ,Locale is : " + locale.getLanguage());
		Calendar calendar = Calendar.getInstance(timeZone, locale);
		return calendar;
	}

	public static int getWeekNumber() {
		Calendar nowTime = getCalendar();
		int istate;
		int week = nowTime.get(Calendar.DAY_OF_WEEK);
		if (Calendar.SUNDAY == week) {
			istate = 0;
		} else if (Calendar.MONDAY == week) {
			istate = 1;
		} else if (Calendar.TUESDAY == week) {
			istate = 2;
		} else if (Calendar.WEDNESDAY == week) {
			istate = 3;
		} else if (Calendar.THURSDAY == week) {
			istate = 4;
		} else if (Calendar.FRIDAY == week) {
			istate = 5;
		} else if (Calendar.SATURDAY == week) {
			istate = 6;
		} else {
			istate = 1;// 异常状态的话就统一设置成星期一
		}
		return istate;
	}

	public static String[] getWeekList() {
		String[] weeklist = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };
		return weeklist;
	}

	/**
	 * Builds day/month with two zero-padded digits each. Calendar months start at 0, hence the
	 * increment, so 7 March gives "07/03". Day and month come from two separate Calendar reads.
	 */
	public static String getYearNumbers() {
		String[] schars = new String[4];
		int chars[] = { 0, 1, 0, 1 };
		int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		chars[0] = day / 10 % 10;
		chars[1] = day % 10;

		int month = Calendar.getInstance().get(Calendar.MONTH);
		++month;
		chars[2] = month / 10 % 10;
		chars[3] = month % 10;
		String stime = "";
		String mark = "/";
		for (int i = 0; i < 4; i++) {
			schars[i] = String.valueOf(chars[i]);
		}

		for (int i = 0; i < schars.length; i++) {
			stime += schars[i];
			if (i == 1) {
				stime += mark;
			}
		}
		return stime;
	}

}
