/*
 * Runs the store's home screen for a directional-pad device. It builds a tab bar from the cached
 * navigation list plus a manager tab and a search tab, and focusing a tab swaps the single page
 * held in the content area. Category pages are grids of app cells whose view ids run 1..n. Their
 * images load one page at a time through a main-thread message, and the cell key listeners load
 * the next page's images and release older ones. The manager page fills its badges from a
 * background download count and a server query, the header is refreshed by a timed message, and
 * Back opens an exit dialog that logs out before finishing.
 */
package com.torsazo.appstore.client2.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.baidu.mobstat.StatService;
import com.torsazo.appstore.client2.R;
import com.torsazo.appstore.client2.api.listener.DefaultErrorListener;
import com.torsazo.appstore.client2.api.model.Server;
import com.torsazo.appstore.client2.api.model.bean.App;
import com.torsazo.appstore.client2.api.model.bean.Navigation;
import com.torsazo.appstore.client2.api.model.bean.Tag;
import com.torsazo.appstore.client2.api.model.outputdata.ManageAppOD;
import com.torsazo.appstore.client2.controller.CollectController;
import com.torsazo.appstore.client2.controller.ManageLocalAppsController;
import com.torsazo.appstore.client2.controller.NavigationDataCacheController;
import com.torsazo.appstore.client2.controller.NavigationsController;
import com.torsazo.appstore.client2.controller.SearchController;
import com.torsazo.appstore.client2.controller.SearchControllerListener;
import com.torsazo.appstore.client2.controller.SearchHotDataCacheController;
import com.torsazo.appstore.client2.download.AppDownloadManager;
import com.torsazo.appstore.client2.download.AppDownloadRequest;
import com.torsazo.appstore.client2.download.GeneralDownloadManager;
import com.torsazo.appstore.client2.tools.image.ImageLoader;
import com.android.volley.Response.Listener;
import com.torsazo.appstore.client2.usermanager.communication.commands.Logout;
import com.torsazo.appstore.client2.usermanager.model.User;
import com.torsazo.appstore.client2.usermanager.service.UserInfoEvent;
import com.torsazo.appstore.client2.usermanager.service.UserInfoManager;
import com.torsazo.appstore.client2.utils.AUtil;
import com.torsazo.appstore.client2.utils.DensityUtil;
import com.torsazo.appstore.client2.utils.TaskscheduleUtils;
import com.torsazo.appstore.client2.utils.TimeUtils;
import com.torsazo.appstore.client2.utils.ToastUtil;
import com.torsazo.appstore.client2.utils.Utils;
import com.torsazo.appstore.client2.view.OutDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends Activity {
	private final String TAG = "MainActivity";
	private RelativeLayout mrelativelayout = null;
	private RelativeLayout mcontentrelativelayout = null;
	private LinearLayout mnavgationlayout = null;
	private LinearLayout mloading = null;
	/**
	 * Category tabs get ids CAT_BTN_ID + index, and getApps and getNavigation subtract it to find
	 * the cached entry. The manager and search tabs use the fixed ids 1100 and 1101, which lie
	 * outside that range while there are fewer than 100 categories.
	 */
	private final int CAT_BTN_ID = 1000;
	/**
	 * 用来存储按键值
	 */
	private int mkeycode = 0;
	/**
	 * Number of cells on the category page now shown. addApps1 and addApps2 set it, and the app
	 * key listeners compare cell ids against it to find the last column.
	 */
	private int mappcount = 0;
	/**
	 * 当前的焦点
	 */
	private int mcurrentNavID = -1;
	/**
	 * 上一个焦点
	 */
	private int mlastNavID = 0;
	/**
	 * 判断当前的焦点是否为导航的焦点
	 */
	private boolean mIsNavigationsFocus = true;
	/**
	 * Shared by every MyFoucsListener; each focus change loads a fresh animation into these fields
	 * before starting it.
	 */
	private Animation toLarge;
	private Animation toSmall;
	private Context mcontext = null;
	// 处理子线程的类
	private HandlerThread mhandlerthread = null;
	// 处理事件的类
	private Handler mmessageHandler = null;

	private final int MESSAGE_NAVGATION = 1;
	/**
	 * The message's arg1 carries the page number that LoadAppViewsImage should fill.
	 */
	private final int MESSAGE_LOADIMAGE = 2;
	private long mexitTime = 0;
	public static boolean IS_SYSTEM_APP=false;

	private ImageView netImageView;
	private TextView timeTextView;
	private TextView dateTextView;
	private TextView weekTextView;
	// 用于判断网络状态
	private TaskscheduleUtils taskscheduleUtils;
	/**
	 * Builds the screen in order: header timer, message handler and download manager, tab bar
	 * (whose first focus opens a page), then the hot-word prefetch and the favourites sync.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The root is kept so later lookups of the navigation bar and content container can run
		// against it.
		mrelativelayout = (RelativeLayout) getLayoutInflater().inflate(
				R.layout.appstore_main, null);
		setContentView(mrelativelayout);
		mcontentrelativelayout = (RelativeLayout) mrelativelayout
				.findViewById(R.id.content_container);
		mloading = (LinearLayout) mrelativelayout.findViewById(R.id.loading);
		mcontext = this;

		// Starts the header timer before any page exists, so the clock and network icon update
		// from the first tick.
		initHeaderLayout();

		// The handler and the download manager come first: addNavigation may focus a tab, which
		// builds its page at once and uses both.
		Init();
		downloadManager = AppDownloadManager.getDownLoadManager(this);

		// Finishes the activity when the cached navigation list is empty; otherwise focuses one
		// tab, which opens its page.
		addNavigation();
		// Prefetches hot words with no listener; initHotWordsView reads the same cache later and
		// skips its own request when the list is already filled.
		SearchController.getInstance(this).searchHotWords(null);
		// 收藏同步(创立对象，然后等待执行或启动同步)
		CollectController.getInstance(this).collectAppList();

		float densityDpi = getResources().getDisplayMetrics().densityDpi;
		Log.d(TAG, "density is--->" + densityDpi + "width-->"
				+ getResources().getDisplayMetrics().widthPixels + "height--->"
				+ getResources().getDisplayMetrics().heightPixels);	

	}

	@Override
	protected void onStart() {
		Log.d(TAG, "onStart");

		super.onStart();
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "onStop");
		super.onStop();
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

	/**
	 * Tears down shared state: the navigation data cache is cleared, every running download is
	 * stopped and the header timer is cancelled.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
		// 停止线程
		if (mhandlerthread != null && mhandlerthread.isAlive()) {
			mhandlerthread.quit();
		}
		// 清空数据缓存
		NavigationDataCacheController.getInstance().clear();
		
		//停止正再执行的下载任务
		AppDownloadManager downloadManager = AppDownloadManager.getDownLoadManager(mcontext);
		// The manager is fetched again through its static accessor rather than from the field.
		if (downloadManager != null) {
			downloadManager.stopAllDownloadTasks();
		}
		//取消对网络状态的检测
		if (taskscheduleUtils != null) {
			// After this, topHandler no longer receives message 547.
			taskscheduleUtils.cancelTaskSchedule();		
		}		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * <p>
	 * 描述：初始化方法
	 * </p>
	 */
	protected void Init() {
		// 主线程用于UI显示
		mmessageHandler = new Handler() {
			// Created on the thread that calls Init, which is onCreate's main thread, so image
			// loading that follows a message may touch views.
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {

				case MESSAGE_LOADIMAGE:
					LoadAppViewsImage(msg.arg1);
					break;
				}// switch
			}// handleMessage
		};// Handler

	}// Init

	/**
	 * <p>
	 * 
	 * 描述：初始化导航
	 * </p>
	 */
	protected void addNavigation() {
		// Empty list means nothing to browse, so the screen closes instead of showing an empty
		// bar.
		List<Navigation> list = NavigationDataCacheController.getInstance()
				.getNavigation();

		if (list.size() <= 0) {
			finishApp();
		}// if

		else {
			try {

				if (mrelativelayout != null) {
					mnavgationlayout = (LinearLayout) mrelativelayout
							.findViewById(R.id.main_navigation);
				}
				if (mnavgationlayout != null) {
					// The layout ships two template tabs. The first child's params go to the first
					// category and the second child's params to all later tabs, which keeps their
					// spacing.
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mnavgationlayout
							.getChildAt(0).getLayoutParams();
					LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) mnavgationlayout
							.getChildAt(1).getLayoutParams();

					TextView txtview0 = (TextView) mnavgationlayout
							.getChildAt(0);
					TextView txtview1 = (TextView) mnavgationlayout
							.getChildAt(1);
					// Child 0 is removed here and re-added after the categories, so the final
					// order is the categories, then manager (1100), then search (1101). With 3
					// categories: [c0, c1, c2, manager, search].
					mnavgationlayout.removeView(txtview0);
					txtview0.setOnKeyListener(new onNavgtionKeyListener());
					txtview0.setOnFocusChangeListener(new onNavgationFocusChangeListener());
					// 1100 and 1101 are the ids actionNavigate checks for the manager and search
					// pages, and 1101 is also the right edge that onNavgtionKeyListener blocks.
					txtview0.setId(1100);
					txtview0.setFocusableInTouchMode(true);
					txtview0.setClickable(true);

					txtview1.setOnKeyListener(new onNavgtionKeyListener());
					txtview1.setOnFocusChangeListener(new onNavgationFocusChangeListener());
					txtview1.setId(1101);
					txtview1.setFocusableInTouchMode(true);
					txtview1.setClickable(true);

					int i;

					// Each category tab copies the template's colour, size and gravity and gets
					// the same key and focus listeners, so every tab drives navigation the same
					// way.
					for (i = 0; i < list.size(); i++) {
						TextView txt = new TextView(this);
						txt.setId(i + CAT_BTN_ID);
						txt.setText(list.get(i).getName());
						txt.setTextColor(txtview0.getCurrentTextColor());
						// getTextSize returns pixels while setTextSize(float) expects scaled
						// units, so the template size is converted back before it is copied.
						txt.setTextSize(DensityUtil.px2dip(this,
								txtview0.getTextSize()));
						txt.setGravity(txtview0.getGravity());
						txt.setFocusable(true);
						if(i == 0 ){
							mnavgationlayout.addView(txt, i, lp);
						}
						else{
							mnavgationlayout.addView(txt, i, lp1);
						}
						txt.setOnKeyListener(new onNavgtionKeyListener());
						txt.setOnFocusChangeListener(new onNavgationFocusChangeListener());

						txt.setFocusableInTouchMode(true);
						txt.setClickable(true);

					}
					// After the loop i equals the category count, so the manager tab lands right
					// after the last category and before search.
					mnavgationlayout.addView(txtview0,i,lp1);
					
					// The "appstore" extra picks the first page: "search" focuses the search tab,
					// "manager" the manager tab, anything else or no extras the first category.
					// Requesting focus fires onNavgationFocusChangeListener, which builds that
					// page.
					Intent intent = getIntent();
					if (intent != null) {
						Bundle bundle = intent.getExtras();
						if (bundle != null) {
							String value = bundle.getString("appstore");
							if ("search".equals(value)) {
								txtview1.requestFocus();
							} else if ("manager".equals(value)) {
								txtview0.requestFocus();
							} else {
								mnavgationlayout.getChildAt(0).requestFocus();
							}
						} else {
							mnavgationlayout.getChildAt(0).requestFocus();
						}
					} else { 
						mnavgationlayout.getChildAt(0).requestFocus();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}// addNavigation

	/**
	 * <p>
	 * 描述：响应导航焦点事件
	 * </p>
	 * 
	 * @param id
	 *            焦点ID
	 */
	protected void actionNavigate(int id) {
		// Repeated focus on the tab already shown does nothing, so regaining focus on the current
		// tab does not rebuild its page.
		if (mcurrentNavID != id) {
			mcurrentNavID = id;// 记录当前的导航ID
			Log.d(TAG, "actionNavigate id is--->" + id);
			if (mcontentrelativelayout.getChildCount() > 0) {

				ViewGroup outv = (ViewGroup) mcontentrelativelayout
						.getChildAt(0);
				// The fade-out is attached before the old page is removed, and the content area
				// only ever holds one page, at index 0.
				Animation anim_out = AnimationUtils.loadAnimation(this,
						R.anim.fade_out);
				outv.setAnimation(anim_out);

				mcontentrelativelayout.removeViewAt(0);

			}

			// Manager and search pages are built at once; category pages show the loading
			// indicator and may wait for data in navgationSwith.
			if (id == 1100) {// 管理界面
				addManagerView();
			} else if (id == 1101) {// 搜索界面
				addSearchView();
			} else {
				mloading.setVisibility(View.VISIBLE);
				navgationSwith(id);
			}
		}

	}// actionNavigate

	/**
	 * Builds a category page once its apps are cached. It may run from a network callback, so it
	 * first checks that the id is still the current tab; a late response for a tab the user
	 * already left is ignored.
	 */
	protected void actionAsyncNavigate(int id) {

		Log.d(TAG, "navgation id is --->" + id + "currentid is--->"
				+ mcurrentNavID);
		if (mcurrentNavID == id) {
			Navigation nav = getNavigation(id);
			if (nav != null) {
				// Stored globally so onAppClickListener can look up the clicked app under the same
				// navigation code.
				Utils.currentNavId = nav.getNavigationCode();

				int style = nav.getStyle();
				// Style 1 uses the two-row equal-cell layout of addApps2; any other style uses
				// addApps1 with a large first cell.
				if(style == 1)//游戏样式
					addApps2();
				else
					addApps1();
				
					// Images for page 1 load from a queued message, so they run after the cells
					// added just above are in place.
					Message msg = Message.obtain();
				msg.what = MESSAGE_LOADIMAGE;
				msg.arg1 = 1;
				mmessageHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * <p>
	 * 描述：获取内容的容器
	 * </p>
	 * 
	 * @return 返回内容的容器
	 */
	protected ViewGroup getContainerViewGroup() {
		// Wraps each new page in a horizontal scroller that slides in from the right and hides the
		// loading indicator when its animation ends. It returns the inner container that the cells
		// go into, or null when the scroller did not inflate.
		RelativeLayout Relative = null;
		HorizontalScrollView v = (HorizontalScrollView) getLayoutInflater()
				.inflate(R.layout.hscroll_layout, null);
		if (v != null) {
			Relative = (RelativeLayout) v
					.findViewById(R.id.scrollcontentrelative);

			if (mcontentrelativelayout != null
					&& mcontentrelativelayout.getChildCount() > 0) {
			}

			Animation anim_in = AnimationUtils.loadAnimation(this,
					R.anim.in_from_right);
			anim_in.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mloading.setVisibility(View.GONE);
				}
			});

			v.setAnimation(anim_in);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			// Attaching the scroller here means every caller's page becomes child 0 of the content
			// area.
			mcontentrelativelayout.addView(v, lp);
		}
		return Relative;

	}// getContainerViewGroup

	/**
	 * Lays out cell 1 as a 2x2 tile, then even ids along the top row and odd ids from 3 along the
	 * bottom row. For example 2 is right of 1, 3 is below 2 and right of 1, 4 is right of 2, and 5
	 * is below 4 and right of 3. Null data only logs.
	 */
	protected void addApps1() {
		List<App> apps = getApps(this.mcurrentNavID);
		if (apps == null) {
			Log.d(TAG, "list apps is null");

		} else {

			int counter = apps.size();
			RelativeLayout relative = (RelativeLayout) getContainerViewGroup();

			if (relative != null) {
				// Set before any cell is added, so the key listeners see the count of this page.
				mappcount = counter;
				int gap = this.getResources().getDimensionPixelSize(
						R.dimen.app_margingap);
				int marginleft = this.getResources().getDimensionPixelSize(
						R.dimen.app_margingap_left);
				int margintop = marginleft + gap;

				int w = this.getResources().getDimensionPixelSize(
						R.dimen.app_width);
				int h = this.getResources().getDimensionPixelSize(
						R.dimen.app_height);
				int padding = this.getResources().getDimensionPixelSize(
						R.dimen.app_padding);

				// Cell sizes include the padding on both sides, where the focus shadow and scaling
				// have room to draw.
				w = w + 2 * padding;
				h = h + 2 * padding;
				int margin = gap;
				// Neighbouring cells are offset by gap minus both paddings so the visible image
				// areas stay gap apart. With gap 20 and padding 5, margin2 is 10 and the images
				// sit 10 + 5 + 5 = 20 apart.
				int margin2 = gap - 2 * padding;

				Log.d(TAG, "margin is--->" + margin + "gap is--->" + gap);

				// Ids start at 1 so cell id minus 1 is the app index used by the click listener,
				// and start + i + 1 finds the cell in LoadAppViewsImage.
				for (int i = 1; i <= counter; i++) {
					RelativeLayout childerelativeLayout;
					if (i == 1) {
						childerelativeLayout = (RelativeLayout) getLayoutInflater()
								.inflate(R.layout.app_item1, null);

					} else {
						childerelativeLayout = (RelativeLayout) getLayoutInflater()
								.inflate(R.layout.app_item, null);

					}

					if (childerelativeLayout == null) {
						return;
					} // if

					// RelativeLayout rules such as RIGHT_OF and BELOW refer to these ids, so each
					// cell must get its id before later cells point at it.
					childerelativeLayout.setId(i);
					childerelativeLayout
							.setOnClickListener(new onAppClickListener());
					childerelativeLayout
							.setOnFocusChangeListener(new MyFoucsListener());
					childerelativeLayout
							.setOnKeyListener(new onAppKeyListener1());
					if (i == 1) {
						// The large cell spans two columns and two rows plus one gap. With w =
						// 200, h = 150 (padding 5 included) and gap 20: width 2*200 + 20 - 10 =
						// 410, height 2*150 + 20 - 10 = 310.
						int width = 2 * w + gap - 2 * padding;
						int height = 2 * h + gap - 2 * padding;
						Log.d(TAG, "width is--->" + width + "height is--->"
								+ height);
						LayoutParams lp = new LayoutParams(width, height);
						lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
						lp.setMargins(marginleft, margintop, 0, 0);
						LayoutParams lp1 = new LayoutParams(width, height);
						childerelativeLayout.getChildAt(0).setLayoutParams(lp1);
						relative.addView(childerelativeLayout, lp);
					} else if (i == 2) {
						// Cell 2 starts the top row, aligned with the top of the large cell.
						LayoutParams lp = new LayoutParams(w, h);
						lp.setMargins(margin2, 0, 0, 0);
						lp.addRule(RelativeLayout.RIGHT_OF, i - 1);
						lp.addRule(RelativeLayout.ALIGN_TOP, i - 1);
						relative.addView(childerelativeLayout, lp);
					} else if (i % 2 != 0) {
						// Odd ids from 3 fill the bottom row: below the cell before them and right
						// of the cell two before them.
						LayoutParams lp = new LayoutParams(w, h);
						lp.setMargins(margin2, margin2, 0, 0);
						lp.addRule(RelativeLayout.BELOW, i - 1);
						lp.addRule(RelativeLayout.RIGHT_OF, i - 2);
						relative.addView(childerelativeLayout, lp);
					} else if (i != 0) {
						// Even ids from 4 continue the top row, right of and level with the cell
						// two before them.
						LayoutParams lp = new LayoutParams(w, h);
						lp.setMargins(margin2, 0, 0, 0);
						lp.addRule(RelativeLayout.RIGHT_OF, i - 2);
						lp.addRule(RelativeLayout.ALIGN_TOP, i - 2);
						relative.addView(childerelativeLayout, lp);
					}
				} // for

			} // if

		}

	}// addApps1()

	/**
	 * Fills a two-row grid column by column: 1 top-left, 2 below it, then odd ids along the top
	 * and even ids along the bottom, each right of the cell two before. Each cell also gets its
	 * app's name and rating.
	 */
	protected void addApps2() {
		List<App> apps = getApps(this.mcurrentNavID);
		if (apps == null) {
			Log.d(TAG, "list apps is null");

		} else {

			int counter = apps.size();
			Log.d(TAG, "list apps count is -->" + counter);
			RelativeLayout relative = (RelativeLayout) getContainerViewGroup();

			if (relative != null) {
				mappcount = counter;
				int marginleft = this.getResources().getDimensionPixelSize(
						R.dimen.app2_marginleft);
				int gap = this.getResources().getDimensionPixelSize(
						R.dimen.app2_padding);

				int w = this.getResources().getDimensionPixelSize(
						R.dimen.app2_width);
				int h = this.getResources().getDimensionPixelSize(
						R.dimen.app2_height);
				int maingap = this.getResources().getDimensionPixelSize(
						R.dimen.app2_mainpadding);
				// Offsets between neighbouring cells cancel the extra size added for maingap on
				// both sides, as in addApps1.
				int margin2 = gap - 2 * maingap;

				w = w + 2 * maingap;
				h = h + 2 * maingap;

				for (int i = 1; i <= counter; i++) {

					RelativeLayout childrelativeLayout = (RelativeLayout) getLayoutInflater()
							.inflate(R.layout.app_item2, null);

					if (childrelativeLayout == null) {
						return;
					} // if

					childrelativeLayout.setId(i);
					childrelativeLayout
							.setOnClickListener(new onAppClickListener());
					childrelativeLayout
							.setOnFocusChangeListener(new MyFoucsListener());
					childrelativeLayout
							.setOnKeyListener(new onAppKeyListener2());

					// The name and rating views are found by child position inside the cell's
					// second child, so app_item2 must keep that order.
					RelativeLayout childrelativeLayout1 = (RelativeLayout) childrelativeLayout
							.getChildAt(1);

					TextView mAppNametxt = (TextView) childrelativeLayout1
							.getChildAt(1);
					mAppNametxt.setText(apps.get(i - 1).getAppName());

					RatingBar bar = (RatingBar) childrelativeLayout1
							.getChildAt(2);
					bar.setRating(Float.valueOf(apps.get(i - 1).getRank()));

					// Cell 1 is the top-left anchor; the first column uses marginleft on the left
					// and the other columns use margin2.
					if (i == 1) {
						LayoutParams lp = new LayoutParams(w, h);
						lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
						lp.setMargins(marginleft, marginleft, 0, 0);
						relative.addView(childrelativeLayout, lp);
					} else if (i == 2) {
						// Cell 2 sits under cell 1 to finish the first column.
						LayoutParams lp = new LayoutParams(w, h);
						lp.setMargins(marginleft, margin2, 0, 0);
						lp.addRule(RelativeLayout.BELOW, i - 1);
						relative.addView(childrelativeLayout, lp);
					} else if (i % 2 != 0) {
						// Odd ids from 3 are top-row cells, each to the right of the top cell of
						// the previous column.
						LayoutParams lp = new LayoutParams(w, h);
						lp.setMargins(margin2, marginleft, 0, 0);

						lp.addRule(RelativeLayout.RIGHT_OF, i - 2);
						relative.addView(childrelativeLayout, lp);
					} else if (i != 0) {
						// Even ids from 4 are bottom-row cells: right of the bottom cell of the
						// previous column and below the top cell of their own column.
						LayoutParams lp = new LayoutParams(w, h);
						lp.setMargins(margin2, margin2, 0, 0);
						lp.addRule(RelativeLayout.RIGHT_OF, i - 2);
						lp.addRule(RelativeLayout.BELOW, i - 1);
						relative.addView(childrelativeLayout, lp);
					}
				} // for

			} // if

		}

	}

	/**
	 * <p>
	 * 
	 * 描述：获取当前应用程序的个数
	 * </p>
	 * 
	 * @return 返回当前页面的应用程序个数
	 */
	protected int getAppCount() {
		return mappcount;
	}

	/**
	 * Loads and frees page images as the focus crosses page borders. Pages hold
	 * getAppNumberPerPage cells, and cell ids count from 1 across all pages.
	 */
	private void onProcessAppKeyEvent(int id, int keyCode) {
		NavigationDataCacheController cache = NavigationDataCacheController
				.getInstance();
		int pageNo = cache.getAppNumberPerPage();
		// With 10 per page, id 15 gives page 2, and id 20 gives page 3 by this formula.
		int curpage = (id / pageNo) + 1;

		// Left and right are the only keys the app listeners pass in. Left fires when id % pageNo
		// is 0 or 1. With 10 per page, id 10 or 11 loads page 1 and frees page 3.
		if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
				&& (((id + 1) % pageNo == 1) || ((id + 1) % pageNo == 2))) {
			if (curpage == 1) {
			} else {
				Log.d(TAG, "left key curPageNo--->" + curpage + "id--->" + id);
				//加载前一页面图片,释放后一页面图片
				this.LoadAppViewsImage(curpage - 1);
				this.onRecyleBitmap(curpage + 1);
				
			}
		} // if

		// Right fires when id % pageNo is 1 or 2. With 10 per page, id 21 loads page 3 and frees
		// page 1; id 11 loads page 2 and asks for page 0, which onRecyleBitmap rejects. Ids 1 and
		// 2 do nothing, because page 1 is filled when the page is built.
		if ((keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) && (((id % pageNo == 1) || (id % pageNo == 2)))) {
			if (curpage == 1) {
			} else {
				Log.d(TAG, "right key curPageNo--->" + curpage + "id--->" + id);
				//加载后一个页面图片
				this.LoadAppViewsImage(curpage);
				//释放前一个页面图片
				this.onRecyleBitmap(curpage - 2);
			}
		} // if

	}// onProcessAppKeyEvent()
	
	/**
	 * Releases the cells of one page of the current category. Page numbers outside 1..total pages
	 * are ignored, and any exception, such as a null navigation when no category is shown, is
	 * caught and logged.
	 */
	private void onRecyleBitmap(int pageno)
	{
		try {
			Log.d(TAG, "onRecyleBitmap pageno is-->" + pageno);
			NavigationDataCacheController cache = NavigationDataCacheController
					.getInstance();
			
			Navigation nav = this.getNavigation(mcurrentNavID);
			int style = nav.getStyle();
			int totalpage = cache.getTotalPage(nav.getNavigationCode());
			if(pageno < 1 || pageno> totalpage )
			{
				return;
			}
			
			// Descends through the first child of the scroller and then its first child to reach
			// the cell container, and finds each cell by id within it.
			ViewGroup vgrp = (ViewGroup) mcontentrelativelayout.getChildAt(0);// 检索当前的内容
			if (vgrp != null && vgrp.getChildCount() > 0) {
				ViewGroup childRlv = (ViewGroup) vgrp.getChildAt(0);// 找到内容的容器
				if (childRlv != null && childRlv.getChildCount() > 0) {
					childRlv = (ViewGroup) childRlv.getChildAt(0);
				}

				List<App> apps = cache.getNavigationApps(
						nav.getNavigationCode(), pageno);
				if (apps != null && apps.size() > 0 && childRlv != null) {
					// Cells of page pageno start after all earlier pages. With 10 per page, page 3
					// covers ids 21..30.
					int start = cache.getAppNumberPerPage() * (pageno - 1);													
					int i = 0;					
					for (App app : apps) {


						int index = start + i + 1;

						RelativeLayout element = (RelativeLayout) childRlv
								.findViewById(index);
						if (element != null) {
							if (style == 1) {
								this.onRecyleGameAppBitmap(element);
							} else {
								this.onRecyleAppBitmap(element);
							}
							
						}// if
						i++;
					}// for
				}// if
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Clears the two badge backgrounds of a style 1 cell and requests garbage collection when the
	 * icon holds a bitmap; the icon image itself is left set.
	 */
	private void onRecyleGameAppBitmap(ViewGroup v)
	{
		if(v!=null)
		{
			try{
			RelativeLayout game2CelllayoutContent = (RelativeLayout) v;
			ImageView mappbtn = (ImageView) v
					.findViewById(R.id.item2_appbutton);
			
			ImageView mrtbtn = (ImageView) v.findViewById(R.id.item2_rtbtn);
			ImageView mrbbtn = (ImageView) v.findViewById(R.id.item2_rbbtn);
			mrtbtn.setBackgroundResource(0);
			mrbbtn.setBackgroundResource(0);

			
			Drawable drawable=mappbtn.getDrawable();
			if(drawable!=null&&drawable instanceof BitmapDrawable){
		          BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;  
		          Bitmap bitmap = bitmapDrawable.getBitmap();  
		          if (bitmap != null){  
		        	  System.gc();
		          } 
		      }

		} catch (Exception e) {
			e.printStackTrace();
		}
		}
	}

	/**
	 * Does the same for a cell from the other layout, whose views have different ids.
	 */
	private void onRecyleAppBitmap(ViewGroup v){
		if(v!=null)
		{
			try{
			RelativeLayout cell2LayoutContent = (RelativeLayout) v;
			ImageView imageview = (ImageView) v
					.findViewById(R.id.item_appimageView);
			
			ImageView mrtbtn = (ImageView) v.findViewById(R.id.item_rtop);
			ImageView mrbbtn = (ImageView) v.findViewById(R.id.item_rbtm);
			mrtbtn.setBackgroundResource(0);
			mrbbtn.setBackgroundResource(0);

			
			Drawable drawable=imageview.getDrawable();
			if(drawable!=null&&drawable instanceof BitmapDrawable){
		          BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;  
		          Bitmap bitmap = bitmapDrawable.getBitmap();  
		          if (bitmap != null){  
		        	  System.gc();
		          } 
		      }

		} catch (Exception e) {
			e.printStackTrace();
		}
		}
	}

	/**
	 * <p>
	 * 
	 * 描述：添加管理中心界面
	 * </p>
	 */
	protected void addManagerView() {
		// The manager page is built at once, so the loading indicator is hidden straight away.
		mloading.setVisibility(View.GONE);
		RelativeLayout relative = (RelativeLayout) getContainerViewGroup();
		if (relative != null) {
			RelativeLayout managerrelative = (RelativeLayout) getLayoutInflater()
					.inflate(R.layout.app_manager, null);

			if (managerrelative != null) {
				Log.i(TAG, "调用设置更新应用个数的方法");
				
				// Both badge layouts start invisible, and each is shown only when its count later
				// arrives above zero.
				RelativeLayout mupdateApps = (RelativeLayout) managerrelative
						.findViewById(R.id.update_apps_layout);
				mupdateApps.setVisibility(View.INVISIBLE);
				updateAppsCountView = (TextView) mupdateApps
						.findViewById(R.id.apps_num);
				setUpdateAppsCount();
				
				//设置下载个数Downing
				RelativeLayout mdownloadApps = (RelativeLayout) managerrelative
						.findViewById(R.id.downloading_apps_layout);
				mdownloadApps.setVisibility(View.INVISIBLE);
				downloadingAppsCountView = (TextView) mdownloadApps
						.findViewById(R.id.apps_num);
				setDownloadingAppsCount();
				
				// Buttons are laid out in two rows, so the page width comes from the column count.
				// With 6 children: 3 columns and width 2*margin + 3*btn + 2*margingap + 2*padding.
				int count = managerrelative.getChildCount();

				int manager_margin = this.getResources()
						.getDimensionPixelSize(R.dimen.manager_margin);
				int manager_margingap = this.getResources()
						.getDimensionPixelSize(R.dimen.manager_margingap);
				int manager_btn_width = this.getResources()
						.getDimensionPixelSize(R.dimen.manager_btn_width);
				int manager_padding = this.getResources()
						.getDimensionPixelSize(R.dimen.app_padding);

				int comuleCount = count / 2 + count % 2;
				int managerrelativeWidth = 2 * manager_margin + comuleCount
						* manager_btn_width + (comuleCount - 1)
						* manager_margingap + 2 * manager_padding;

				LayoutParams lp = new LayoutParams(managerrelativeWidth,
						LayoutParams.MATCH_PARENT);
				relative.addView(managerrelative, lp);
				Log.d(TAG, "add manager view success!" + count);

				// Every direct child gets the scale-on-focus listener and a click handler. The tag
				// is the 1-based position as text, and only the log reads it.
				for (int i = 0; i < count; i++) {
					managerrelative.getChildAt(i).setTag((i + 1) + "");
					managerrelative.getChildAt(i).setOnFocusChangeListener(
							new MyFoucsListener());
					managerrelative.getChildAt(i).setOnClickListener(
							new View.OnClickListener() {

								@Override
								public void onClick(View view) {
									Log.d(TAG, "manager button click!" + view.getTag());
									// Clicks are routed by the child's resource id; a child with
									// any other id ignores the click.
									if (view.getId() == R.id.manager_userinfo) {
										onClickUserInfo();
									} else if (view.getId() == R.id.manager_update) {
										onClickUpdate();
									} else if (view.getId() == R.id.manager_installed) {
										onClickInstalled();
									} else if (view.getId() == R.id.manager_downloading) {
										onClickDownLoading();
									} else if (view.getId() == R.id.manager_collection) {
										onClickCollection();
									} else if (view.getId() == R.id.manager_about) {
										onClickAbout();
									}

								}
							});

				}
			} // if

		} // if
		
	} // addManagerView
	
	/**
	 * Set in onCreate and read by the counting thread in setDownloadingAppsCount.
	 */
	private AppDownloadManager downloadManager;
	private Map<String, Object> updateAppsMap = new HashMap<String, Object>();
	//待更新的应用程序计数器
	private TextView updateAppsCountView = null;
	//下载中的应用程序计数器
	private TextView downloadingAppsCountView = null;
	//应用下载任务
	private List<AppDownloadRequest> allTask = new ArrayList<AppDownloadRequest>();
	
	/**
	 * Fills the downloading badge. The handler is created on the calling thread, the main thread
	 * from addManagerView, so it can update views, while the count runs on a new thread.
	 */
	private void setDownloadingAppsCount(){
		//对正在下载的应用个数计数
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 273:
					int downloadingCouter = (Integer) msg.obj;
					// A count of zero leaves the badge invisible, as addManagerView set it.
					if (downloadingCouter>0) {
						if(downloadingAppsCountView.getParent() != null){
							((ViewGroup)downloadingAppsCountView.getParent()).setVisibility(View.VISIBLE);
							downloadingAppsCountView.setText(""+(Integer)msg.obj);
						}
					}
					break;					
				}
			}
		}; //handler
		new Thread() {
			public void run() {
				Message msg = new Message();
				// Counts requests in any of the listed states from the list handed back by the
				// download manager. The result goes back as message 273, which must match the case
				// above.
				// One count at a time: each clears the list that the one before it filled.
				int downloadingCount = 0;
				synchronized (MainActivity.this) {
					if (allTask!=null&&allTask.size()>0) {
						allTask.clear();
					}
					allTask = downloadManager.getAllAppDownloadRequest(AppDownloadRequest.TYPE_USER);
					int taskSize = allTask.size();
					for (int i = 0; i < taskSize; ++i) {
						AppDownloadRequest appRequest = allTask.get(i);
						if (appRequest.getState() == GeneralDownloadManager.STATE_TASK_PAUSE
								|| appRequest.getState() == GeneralDownloadManager.STATE_TASK_RESUME
								|| appRequest.getState() == GeneralDownloadManager.STATE_TASK_START
								|| appRequest.getState() == GeneralDownloadManager.STATE_TASK_STOP
								|| appRequest.getState() == GeneralDownloadManager.STATE_TASK_WAIT) {
							downloadingCount++;
						}
					}
				}
				msg.what = 273;
				msg.obj = downloadingCount;
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * Sends the installed non-system packages to the server. The reply's possible-update list sets
	 * the badge number and is handed to the local apps controller. Request errors go to
	 * DefaultErrorListener; a reply that fails to parse is logged and leaves the badge hidden.
	 */
	private void setUpdateAppsCount(){
		Listener<JSONObject> listener = new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					Log.d(TAG, "开始本地数据转换！");
					Server server = Server.parseJsonObject(response, ManageAppOD.class);
					ManageAppOD manageAppOD = (ManageAppOD) server.getServer().getResponse().getOutputData();
					int count = 0;
					// A missing output or update list counts as 0, which keeps the badge hidden.
					if (manageAppOD != null && manageAppOD.getPossibleUpdate() != null) {
						count = manageAppOD.getPossibleUpdate().size();
						ManageLocalAppsController.getInstance(mcontext).forceAction(manageAppOD);
					}
					Log.d(TAG, "updateCount=" + count);
					setUpdateAppsTextView(count);
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, "解析返回的可更新应用出错！");
				}
			}
		};
		ManageLocalAppsController.getInstance(this)
				.queryManageLocalApps(getLocalApps(), listener,
						new DefaultErrorListener(this));
	}
	
	/**
	 * Shows the badge only when its view exists and the count is above zero; zero takes the else
	 * branch and logs.
	 */
	public void setUpdateAppsTextView(int updateCounter) {
		if (updateAppsCountView != null && updateCounter > 0) {
			if (updateAppsCountView.getParent() != null) {
				((ViewGroup) updateAppsCountView.getParent())
						.setVisibility(View.VISIBLE);
			}
			updateAppsCountView.setText("" + updateCounter);
			Log.i(TAG, "设值完毕");
			Log.i(TAG, "text值为" + updateAppsCountView.getText());
		} else {
			Log.e(TAG, "没有得到updateAppsCountView");
		}
	}
	
	/**
	 * <p>
	 * 描述：得到手机中非系统应用程序列表
	 * </p>
	 */
	public List<PackageInfo> getLocalApps() {
		// Keeps packages whose FLAG_SYSTEM bit is clear and drops the store itself, so the update
		// query covers only apps the user installed.
		List<PackageInfo> notSystemPackageInfo = new ArrayList<PackageInfo>();
		List<PackageInfo> packages = getPackageManager()
				.getInstalledPackages(0);
		int counter = packages.size();
		for (int count = 0; count < counter; ++count) {
			boolean isSystemFlag = false;
			if ((packages.get(count).applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM)!=0) {
				isSystemFlag = true;	
			}
			
			//应用商店自身也不加入列表
			if (mcontext.getPackageName().equals(
					packages.get(count).applicationInfo.packageName)) {
				// Reusing the flag drops the store's own package the same way as a system app.
				isSystemFlag = true;
			}//if

			if (!isSystemFlag) {
				notSystemPackageInfo.add(packages.get(count));
			}
		}//for
		
		return notSystemPackageInfo;
	}// getLocalApps()

	/**
	 * <p>
	 * 描述：进入用户信息界面
	 * </p>
	 */
	protected void onClickUserInfo() {

		// Each manager button opens its own screen with a plain intent and no extras.
		Intent intent = new Intent(this, UserManagerActivity.class);

		startActivity(intent);
	}

	/**
	 * <p>
	 * 描述：进入更新应用界面
	 * </p>
	 */
	protected void onClickUpdate() {
		//查询待更新列表
		Log.i("管理", "查询待更新列表");
		Intent intent = new Intent(this, UpdateAppsActivity.class);
		startActivity(intent);
	}

	/**
	 * <p>
	 * 描述：进入已安装界面
	 * </p>
	 */
	protected void onClickInstalled() {
		Intent intent = new Intent(this, InstalledAppsActivity.class);
		startActivity(intent);
	}

	/**
	 * <p>
	 * 描述：进入正在下载界面
	 * </p>
	 */
	protected void onClickDownLoading() {
		//查询下载列表
		Log.i("管理", "查询正在下载列表");
		Intent intent = new Intent(this, DownloadingActivity.class);
		startActivity(intent);
	}

	/**
	 * <p>
	 * 描述：进入收藏夹界面
	 * </p>
	 */
	protected void onClickCollection() {
		Log.i("收藏", "进入收藏列表");
		Intent intent = new Intent(this,	CollectionListActivity.class);
		
		startActivity(intent);
	}

	/**
	 * <p>
	 * 描述：进入关于我们界面
	 * </p>
	 */
	protected void onClickAbout() {
		Log.i(TAG, "onClickAbout");
		Intent intent = new Intent(this, AboutActivity.class);
		startActivity(intent);
	}

	/**
	 * <p>
	 * 描述：添加搜索view
	 * </p>
	 */
	public void addSearchView() {
		// The search page is built at once, so the loading indicator is hidden straight away.
		mloading.setVisibility(View.GONE);
		RelativeLayout relative = (RelativeLayout) getContainerViewGroup();
		if (relative != null) {
			final RelativeLayout searchrelative = (RelativeLayout) getLayoutInflater()
					.inflate(R.layout.app_search, null);
			if (searchrelative != null) {
				relative.addView(searchrelative);
				Log.d(TAG, "add search view success!");

				final ImageButton btn = (ImageButton) searchrelative
						.findViewById(R.id.search_button);
				final EditText searchEdit = (EditText) searchrelative
						.findViewById(R.id.search_text);

				btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Log.d(TAG, "search button click");
						// Text of only spaces counts as empty and shows a toast instead of
						// searching.
						if (searchEdit.getText().toString().trim().equals("")) {
							Toast toast = Toast
									.makeText(getApplicationContext(),
											"搜索内容不能为空，请输入搜索关键", Toast.LENGTH_SHORT);
							toast.show();
						} else {
							searchApp(searchEdit.getText().toString());
						}

					}
				});

				// The button gets the enlarge-on-focus listener defined elsewhere, not
				// MyFoucsListener.
				btn.setOnFocusChangeListener(new FocusLargeSmallChangeListener(
						this));

				searchEdit.setPadding(6, 2, 3, 2);
				// The field is widened to its background's current bounds only when a background
				// is set.
				if (searchEdit.getBackground() != null) {
					searchEdit.setWidth(searchEdit.getBackground().getBounds()
							.width());
				}

				searchEdit.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Log.d(TAG, "search Edit click");
						AUtil.showVirturalKeyboard();

					}
				});

				searchEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// Focus on the field opens the keyboard and makes sure the button can take
						// focus, so Enter has somewhere to go.
						if (hasFocus) {
							AUtil.showVirturalKeyboard();
							btn.setFocusable(true);
							((TextView) v).setSelectAllOnFocus(false);
						}
					}
				});

				searchEdit.setOnEditorActionListener(new OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						Log.d(TAG, actionId + "," + event);
						// Send or Enter moves focus to the search button without searching; the
						// search runs when the button is clicked.
						if (actionId == EditorInfo.IME_ACTION_SEND
								|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
							btn.requestFocus();
							return true;
						}
						return false;
						}
				});

				// Hot words go into the same page, from cache or from a fresh request.
				initHotWordsView(searchrelative);

			} // if

		} // if
	}// addSearchView

	/**
	 * Uses the cached hot words when present. Otherwise it requests them; on success it adds them,
	 * and on failure it shows a toast.
	 */
	private void initHotWordsView(final RelativeLayout searchrelative) {
		List<String> list = SearchHotDataCacheController.getInstance()
				.gethotwordsList();
		if (list != null && list.size() > 0) 
			addHotSearchText(searchrelative);
		else {
			//初始化搜索热词
			SearchControllerListener controllerListener = new SearchControllerListener() {
				
				@Override
				public void onFinish(boolean bresult) {
					if (bresult) {
						addHotSearchText(searchrelative);
					} else
						ToastUtil.showMessage(mcontext,
								R.string.hot_words_init_failed);
				}
			};
			// searchrelative is captured by the listener, so the words are added to the page that
			// made the request even when they arrive later.
			SearchController.getInstance(this).searchHotWords(
					controllerListener);
		} // else

	}// initHotWordsView

	/**
	 * Places hot words in rows of the search_hot template. The first inflate only counts how many
	 * words fit in a row.
	 */
	private void addHotSearchText(RelativeLayout searchrelative) {
				RelativeLayout hotrelative = (RelativeLayout) searchrelative.
						findViewById(R.id.search_hotcontainer);
				
				List<String> list = SearchHotDataCacheController.getInstance()
						.gethotwordsList();
				if (list == null || list.size() == 0) {
				} else{
					int size = list.size();
					String[] hotString = list.toArray(new String[size]);
					Log.d(TAG, hotString.toString());
					RelativeLayout linearHot = (RelativeLayout) getLayoutInflater()
							.inflate(R.layout.search_hot, null);
					if (linearHot != null) {
						int hotcount = linearHot.getChildCount();
						size = hotString.length;
						if (size > 0 && hotcount > 0) {
							// Rows needed, rounded up and capped at 3. With 4 slots per row, 10
							// words give 3 rows, and 14 words would need 4 but get 3, so only 12
							// are shown.
							int childcount = size / hotcount;
							if (size % hotcount != 0)
								childcount++;
							if (childcount > 3)
								childcount = 3;

							for (int i = 0; i < childcount; i++) {
								LayoutParams lp = new LayoutParams(
										LayoutParams.MATCH_PARENT,
										LayoutParams.WRAP_CONTENT);
								RelativeLayout linearHot1 = (RelativeLayout) 
										getLayoutInflater()
												.inflate(R.layout.search_hot,
														null);
								linearHot1.setId(i);
								int marginTop = this.getResources().
										getDimensionPixelSize(
											R.dimen.hot_layout_margintop);
								int hotTextheight = this.getResources().
										getDimensionPixelSize(
											R.dimen.hot_textview_height);

								// Rows are stacked by top margin. Row 2 sits 2 * (margin + text
								// height) below the first.
								lp.setMargins(0, i * (marginTop + hotTextheight), 0, 0);
								
								
								hotrelative.addView(linearHot1, lp);
								for (int j = 0; j < hotcount; j++) {
									int index = i * hotcount + j;
									// Slots past the last word keep their template state, since
									// only filled slots are made visible and focusable.
									if (index < size) {
										TextView txtView = (TextView) linearHot1
												.getChildAt(j);
										txtView.setText(hotString[index]);
										txtView.setVisibility(View.VISIBLE);
										txtView.setFocusable(true);
										txtView.setOnClickListener(
												new View.OnClickListener() {

													@Override
													public void onClick(
															View v) {
														searchApp(
																((TextView) v)
																	.getText()
																.toString());
													}
												});
										txtView.setOnFocusChangeListener(
												new FocusLargeSmallChangeListener(
														this));

									}// if

								}// for j

							}// for i

						}// if

					} // if
				}//else
		}

	/**
	 * Opens the results screen with the trimmed text under "search_text".
	 */
	protected void searchApp(String name) {
		Log.d(TAG, "search app name is" + name);
		Intent search_intent = new Intent();
		// 设置当前Activity要跳转的Activity
		search_intent.setClass(mcontext, SearchActivity.class);
		search_intent.putExtra("search_text", name.trim());
		startActivity(search_intent);

	}// searchApp

	/**
	 * <p>
	 * 描述：获取一组应用
	 * </p>
	 * 
	 * @param id
	 *            导航下的ID导航Id
	 */
	public List<App> getApps(int id) {
		List<App> apps = null;
		NavigationDataCacheController cache = NavigationDataCacheController
				.getInstance();
		List<Navigation> list = cache.getNavigation();
		// Manager (1100), search (1101) and the initial -1 fall outside the category range and
		// give null, as does a category with no cached apps; navgationSwith treats null as not
		// loaded yet.
		int index = id - CAT_BTN_ID;

		if (index >= 0 && index < list.size()) {
			String navid = list.get(index).getNavigationCode();
			apps = cache.getNavigationApps(navid);
		}
		return apps;

	}// getapps

	/**
	 * <p>
	 * 描述：获取导航对象
	 * </p>
	 * 
	 * @param id
	 *            焦点ID
	 * @return 返回导航对象 Navigation
	 */
	public Navigation getNavigation(int id) {
		Navigation nav = null;
		// Same id-to-index rule as getApps; ids outside the category range give null.
		int index = id - CAT_BTN_ID;
		NavigationDataCacheController cache = NavigationDataCacheController
				.getInstance();
		List<Navigation> list = cache.getNavigation();

		if (index >= 0 && index < list.size()) {
			nav = list.get(index);
		}
		return nav;

	}// getNavigation

	/**
	 * <p>
	 * 描述：导航切换的方法
	 * </p>
	 */
	private void navgationSwith(final int mid) {
		// Runs only for the tab now shown. Cached apps build the page at once; otherwise they are
		// requested from the server, passing 0 and 1000.
		if (mid == mcurrentNavID) {

			List<App> apps = getApps(mid);
			// A true response builds the page through actionAsyncNavigate, which again drops it if
			// the user has moved on; a false one shows a toast.
			if (apps == null) {
				Listener<Boolean> listener = new Listener<Boolean>() {

					@Override
					public void onResponse(Boolean response) {
						if (response) {
							actionAsyncNavigate(mid);
						} else {
							ToastUtil.showMessage(mcontext,
									R.string.navgationtip, 1);
						}

					}
				};// listener

				Navigation nav = this.getNavigation(mid);
				if (nav != null) {
					NavigationsController.getInstance(this, null)
							.requestNavigationApps(nav.getNavigationCode(), 0,
									1000, listener);
				}

			} // if
			else {
				actionAsyncNavigate(mid);
			}
		} // if

	}

	/**
	 * Back is handled on key down only: the exit dialog is shown and the event is consumed. All
	 * other events, including Back's key up, go to the default dispatch.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = false;
		int keyCode = event.getKeyCode();
		Log.d(TAG, "dispatchKeyEvent--->" + keyCode);
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			OutDialog dialog = new OutDialog(MainActivity.this,
					R.style.dialog_out,
					new OutDialog.OnDetailDialogListener() {

						@Override
						public void back() {

							// Confirming exit logs out off the main thread; the task finishes the
							// activity when it completes.
							LogoutTask task = new LogoutTask();
							task.execute();

						}

						@Override
						public void cancel() {
						}
					});
			dialog.show();

			result = true;

		} // if

		if (result == false) {
			result = super.dispatchKeyEvent(event);
		}

		return result;
	}

	/**
	 * Logs out the signed-in user in the background, or does nothing when no user is signed in.
	 * onPostExecute finishes the activity whatever the outcome.
	 */
	class LogoutTask extends AsyncTask<Void, Void, UserInfoEvent> {

		@Override
		protected UserInfoEvent doInBackground(Void... params) {
			UserInfoEvent event = null;

			User user = UserInfoManager.getInstance(mcontext).getLoginedUser();
			if (user == null) {
			} else {
				Logout logout = new Logout(user);
				event = UserInfoManager.getInstance(mcontext).logout(logout);
			}
			return event;
		}

		@Override
		protected void onPostExecute(UserInfoEvent result) {
			finishApp();
		}

	}// LogoutTask()

	/**
	 * 
	 * <p>
	 * 描述：加载页面中的子控件的图片
	 * </p>
	 * 
	 * @param pageno
	 *            当前信息结构体中的app列表的第几页
	 */
	public void LoadAppViewsImage(int pageno) {
		// Fills the icons and badges of one page of the current category. Pages outside 1..total
		// are ignored, and any exception is caught and logged.
		try {
			NavigationDataCacheController cache = NavigationDataCacheController
					.getInstance();
			Navigation nav = this.getNavigation(mcurrentNavID);
			int style = nav.getStyle();
			int totalpage = cache.getTotalPage(nav.getNavigationCode());
			if(pageno < 1 || pageno> totalpage )
				return;
				
			ViewGroup vgrp = (ViewGroup) mcontentrelativelayout.getChildAt(0);// 检索当前的内容
			if (vgrp != null && vgrp.getChildCount() > 0) {
				
				// Unlike onRecyleBitmap, the cell container here is found by its resource id
				// inside the scroller.
				ViewGroup childRlv = (ViewGroup) vgrp.findViewById(R.id.scrollcontentrelative);// 找到内容的容器

				List<App> apps = cache.getNavigationApps(
						nav.getNavigationCode(), pageno);
				if (apps != null && apps.size() > 0 && childRlv != null) {
					// Cells of page pageno have ids start + 1 .. start + count. With 10 per page,
					// page 2 fills 11..20.
					int start = cache.getAppNumberPerPage() * (pageno - 1);													
					int i = 0;					
					// The current tab is taken once so the loop stops as soon as focus moves to
					// another tab, leaving the new page's cells alone.
					int curId = mcurrentNavID;
					for (App app : apps) {

						// 导航已切换时停止加载
						if(curId != this.mcurrentNavID){
							return;
						}
						int index = start + i + 1;

						RelativeLayout element = (RelativeLayout) childRlv
								.findViewById(index);
						if (element != null) {
							Log.e("loadGameAppViewImage", "number:"+apps.size());
							//样式等于游戏的时候
							if (style == 1) {
								Log.e("loadGameAppViewImage", app.getAppName());
								this.loadGameAppViewImage(element, nav.getNavigationCode(), app);
							} else {
								Log.e("loadGameAppViewImage", app.getAppName());
								this.loadAppViewImage(element, nav.getNavigationCode(), app);
							}
						}// if
						i++;
					}// for
				}// if
				
			}
			
			// When the next page is the last one and holds a single app, it is loaded too. With 3
			// pages and pageno 2, page 3 loads when it has exactly one app.
			if(totalpage - pageno == 1){//如果最后一页只有一个应用，则一并加载最后一页
				List<App> apps = cache.getNavigationApps(
						nav.getNavigationCode(), pageno+1);
				if((apps != null && apps.size() == 1))
					this.LoadAppViewsImage(pageno+1);
			}
		} catch (Exception e) {
			Log.e("loadGameAppViewImage", "异常");
			e.printStackTrace();
		}
		Log.d(TAG, "load images finished------->");
	}// LoadAppIconImage

	/**
	 * <p>
	 * 描述：加载应用单元格的icon 的图片，与角标
	 * </p>
	 * 
	 * @param v
	 *            当前的ViewRoot layout
	 * @param id
	 *            导航的ID
	 * @param app
	 *            当前App对象
	 */

	protected void loadGameAppViewImage(ViewGroup v, String id, App app) {
		// Loads the medium icon, then badge icons by tag type: "1" goes to the top-right view and
		// "0" to the bottom-right; other types are skipped. With no tags, both badge backgrounds
		// are cleared.
		try {

			if (v != null && app != null) {
				ImageView appBtn = (ImageView) v
						.findViewById(R.id.item2_appbutton);
				ImageView btnUp = (ImageView) v.findViewById(R.id.item2_rtbtn);
				ImageView btnDown = (ImageView) v
						.findViewById(R.id.item2_rbbtn);
				
				ImageLoader loader = ImageLoader
						.getInstance(this);
				
				loader.loadImage(app.getIconMedium(), appBtn);

				List<Tag> tags = app.getTags();
				if (tags != null && tags.size() > 0) {
					for (Tag tag : tags) {

						if (tag.tagType.equals("1")) {
							loader.loadImage(tag.getTagIcon(),
									btnUp);
						}// if
						else if (tag.tagType.equals("0")) {
							loader.loadImage(tag.getTagIcon(),
									btnDown);
						}// else if

					}// for

				}// if
				else {
					btnUp.setBackgroundResource(0);
					btnDown.setBackgroundResource(0);
				} // else
			}// if

		} catch (Exception e) {
			e.printStackTrace();
		}

	}// loadApp
	
	/**
	 * Same loading as loadGameAppViewImage for the other cell layout's view ids, without the null
	 * check on app.
	 */
	protected void loadAppViewImage(ViewGroup v, String id, App app) {
		try {

			if (v != null) {
				ImageView imageview = (ImageView) v
						.findViewById(R.id.item_appimageView);
				ImageView btnUp = (ImageView) v.findViewById(R.id.item_rtop);
				ImageView btnDown = (ImageView) v.findViewById(R.id.item_rbtm);

				ImageLoader loader = ImageLoader
						.getInstance(this);

				loader.loadImage(app.getIconMedium(), imageview);

				List<Tag> tags = app.getTags();
				if (tags != null && tags.size() > 0) {
					for (Tag tag : tags) {

						if (tag.tagType.equals("1")) {
							loader.loadImage(tag.getTagIcon(),
									btnUp);
						}// if
						else if (tag.tagType.equals("0")) {
							loader.loadImage(tag.getTagIcon(),
									btnDown);
						}// else if

					}// for

				}// if
				else {
					btnUp.setBackgroundResource(0);
					btnDown.setBackgroundResource(0);
				} // else
			}// if

		} catch (Exception e) {
			e.printStackTrace();
		}

	}// loadApp

	/**
	 * <p>
	 * 
	 * 描述：关闭应用商店的方法
	 * </p>
	 */
	private void finishApp() {
		// The one exit path, used by addNavigation and LogoutTask.
		finish();
	}
	 
	 /**
	  * 
	  * <p>
	  * 描述：获得控件实例
	  * </p>
	  */
	 public void initHeaderLayout()
	 {
		 // Looked up on the activity, so this must run after setContentView.
		 netImageView= (ImageView) this.findViewById(R.id.header_net_status);
		 timeTextView = (TextView) findViewById(R.id.header_time);
		 dateTextView = (TextView) findViewById(R.id.header_date);
		 weekTextView = (TextView) findViewById(R.id.header_week);
		 
		 //添加网络检测定时器
		taskscheduleUtils = new TaskscheduleUtils(topHandler,
				547, 3000L);
		// The scheduler is given topHandler and code 547, which must match the case in topHandler;
		// it gets the delay 3000L as well.
		taskscheduleUtils.addTaskSchedule();
	 }
	 /**
	  * 顶部栏的更新
	  */
	 Handler topHandler = new Handler() {
			// topHandler is a field initializer, so it exists before onCreate hands it to the
			// scheduler. Each 547 refreshes time, weekday, date and the network icon.
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case 547:

					int net = TimeUtils.getNetType(mcontext);
					String time = TimeUtils.getHourNumbers();
					Log.i("time", "time=" + time);
					int weekNumber = TimeUtils.getWeekNumber();
					// The week number is used as an index into the week list, so the two must
					// agree on range.
					String week = TimeUtils.getWeekList()[weekNumber];
					String date = TimeUtils.getDate();
					Log.i("week", "week=" + week);
					Log.i("date", "date=" + date);

					timeTextView.setText(time);
					weekTextView.setText(week);
					dateTextView.setText(date);

					// Wi-Fi and Ethernet have their own icons; any other type, including no
					// connection, shows the failure icon.
					if (net == ConnectivityManager.TYPE_WIFI) {
						netImageView
								.setImageResource(R.drawable.header_wifi_connect_success);
					} else if (net == ConnectivityManager.TYPE_ETHERNET) {
						netImageView
								.setImageResource(R.drawable.header_net_connect_success);
					} else {
						netImageView
								.setImageResource(R.drawable.header_wifi_connect_fail);
					}
					break;
				}
			}
		};
	 
	 
	/**
	 * Enlarges a cell or button on focus and brings it to the front so it draws over its
	 * neighbours. The shadow is shown after growing and hidden as soon as shrinking starts.
	 * setFillAfter keeps each end size.
	 */
	class MyFoucsListener implements OnFocusChangeListener 
	{
		public MyFoucsListener()
		{
			
		}
		
		@Override
		public void onFocusChange(final View v, boolean hasFocus)
		{
			Log.e("onFocusChange", "ID:"+ v.getId());
			if(hasFocus)
			{
				try
				{
					toLarge = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.to_large);
					toLarge.setFillAfter(true);
					toLarge.setAnimationListener(new AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
							
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							ImageView image = (ImageView)v.findViewById(R.id.focus_shadow);
							if(image != null)
							{
								image.setVisibility(View.VISIBLE);
								image.bringToFront();
							}
						}
					});				
					
					v.startAnimation(toLarge);
					// Neighbours added later in the same container would otherwise draw over the
					// enlarged view.
					v.bringToFront();
				}catch(Exception ex)
				{
					ex.printStackTrace();
				}
			} 
			else
			{
				
				toSmall = AnimationUtils.loadAnimation(getApplicationContext(),
						R.anim.to_small);
				toSmall.setFillAfter(true);
				toSmall.setAnimationListener(new AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						ImageView image = (ImageView)v.findViewById(R.id.focus_shadow);
						if(image != null)
						{
							image.setVisibility(View.GONE);
						}
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						
					}
				});
				v.startAnimation(toSmall);
			}
		}
	}	
	
	
	 /**
	  * Opens the detail screen for the clicked cell. Cell id minus 1 is the app's position in the
	  * category last set in Utils.currentNavId.
	  */
	 class onAppClickListener implements OnClickListener 
	    { 
	    	public onAppClickListener() 
	    	{
	    		
	    	}

			@Override
			public void onClick(View v)
			{
				Log.d(TAG, "app on click");
				Bundle bundle = new Bundle();
				String navid = Utils.currentNavId;
				int id = v.getId() - 1;												
				bundle.putSerializable("app_detail", NavigationDataCacheController.getInstance().getApp(navid, id));
		        Intent intent = new Intent();
		        intent.putExtras(bundle);  
		        intent.setClass(MainActivity.this, DetailActivity.class);
		        // NEW_TASK is added to the intent, and the slide transition replaces the default
		        // one.
		        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        startActivity(intent);
				
		        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
	    	
	    }
	 
	/**
	 * Records every key seen on a tab in mkeycode, which the focus listener reads when a tab loses
	 * focus. It consumes right on the search tab and left on the first category, so focus stays at
	 * the ends of the bar.
	 */
	class onNavgtionKeyListener implements OnKeyListener {
		public onNavgtionKeyListener() {
		}

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			mkeycode = event.getKeyCode();
			if (mkeycode == KeyEvent.KEYCODE_DPAD_RIGHT && v.getId() == 1101) {
				return true;
			} else if (mkeycode == KeyEvent.KEYCODE_DPAD_LEFT
					&& v.getId() == CAT_BTN_ID) {
				return true;
			} else {
				return false;
			}
		}

	}// onNavgtionKeyListener
	 
	/**
	 * Highlights the focused tab and opens its page. On loss it records the tab in mlastNavID and,
	 * from the last key, decides whether focus stays in the bar (no key, left, right) or went into
	 * content.
	 */
	class onNavgationFocusChangeListener implements OnFocusChangeListener 
	{
		public onNavgationFocusChangeListener()
		{
		}

		@SuppressLint("NewApi")
		@Override
		public void onFocusChange(View v, boolean hasFocus) 
		{
			Log.d(TAG, "focus-------------");
			if (hasFocus) 
			{
				Log.d(TAG, "导航获取焦点开始" + "---mcurrentNavID="+mcurrentNavID +"----mlastNavID:"+mlastNavID+"---mIsNavigationsFocus"+ mIsNavigationsFocus);
				// When focus comes back from the content, it is sent to the tab already shown, not
				// whichever tab the system picked. For example, down from tab 1001 into cells and
				// then up lands on 1001 again.
				if (mIsNavigationsFocus == false) 
				{
					if (mcurrentNavID != -1 && mkeycode != 0) 
					{
						v = mnavgationlayout.findViewById(mcurrentNavID);
						v.requestFocus();
						((TextView) mnavgationlayout.findViewById(mlastNavID)).setTextColor(mcontext.getResources().getColor(R.color.lightgray));
					}
				}// if
				else if (mlastNavID != 0) {
					((TextView) mnavgationlayout.findViewById(mlastNavID)).setTextColor(mcontext.getResources().getColor(R.color.lightgray));
				}
				// Highlight and white text mark the focused tab; the tab left behind is greyed
				// above.
				v.setBackgroundResource(R.drawable.navbtn_bg);
				((TextView) v).setTextColor(mcontext.getResources().getColor(R.color.white));
				// Does nothing when this tab's page is already shown.
				actionNavigate(v.getId());
				Log.d(TAG, "导航获取焦点结束" + "---mcurrentNavID="+mcurrentNavID +"----mlastNavID:"+mlastNavID+"---mIsNavigationsFocus"+ mIsNavigationsFocus);
				
			} 
			else
			{
				Log.d(TAG,"导航失去焦点开始" + "---mcurrentNavID=" +mcurrentNavID + "----mlastNavID:" + mlastNavID + "---mIsNavigationsFocus:"
								+ mIsNavigationsFocus + "---mkeycode:"+ mkeycode);
				// On loss, the background is cleared but the text stays white, so the shown tab
				// stays marked while focus is in the page.
				mlastNavID = v.getId();
				v.setBackgroundResource(0);
				((TextView) v).setTextColor(mcontext.getResources().getColor(R.color.white));

				//点击键向左向右或mkeycode==0,则焦点为导航
				if (mkeycode == 0)
					mIsNavigationsFocus = true;
				else if (mkeycode == KeyEvent.KEYCODE_BACK)
					mIsNavigationsFocus = false;
				else if (mkeycode == KeyEvent.KEYCODE_DPAD_RIGHT
						|| mkeycode == KeyEvent.KEYCODE_DPAD_LEFT)
					mIsNavigationsFocus = true;
				else
					mIsNavigationsFocus = false;
				Log.d(TAG,"导航失去焦点结束" + "---mcurrentNavID=" +mcurrentNavID + "----mlastNavID:" + mlastNavID + "---mIsNavigationsFocus"
								+ mIsNavigationsFocus );
			}
		};// OnFocusChange()
	}// onNavgationFocusChangeListener
	
	/**
	 * Key handling for addApps1 cells. Left on cell 1 and right on the last two ids are consumed
	 * at the grid's edges, after the page check; other left and right presses run the page check
	 * and fall through to default focus movement.
	 */
	class onAppKeyListener1 implements OnKeyListener 
	{
		public onAppKeyListener1()
		{
			
		}

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) 
		{
			Log.d(TAG, "onKey keycode is--->" + keyCode + "id is-->" + v.getId());
			if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) 
			{
				if (v.getId() == 1) 
				{  
					onProcessAppKeyEvent(v.getId(),keyCode);
					return true;
				} 
				else
					{
				// 判断是否该翻页
				onProcessAppKeyEvent(v.getId(),keyCode);					
				}
			} // if

			if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				// With 9 cells, ids 8 and 9 form the last column and right is consumed there.
				if (v.getId() == getAppCount()
						|| v.getId() == getAppCount() - 1) 
				{
					onProcessAppKeyEvent(v.getId(),keyCode);
					return true;
				}
				else
				{
					// 判断是否该翻页
					onProcessAppKeyEvent(v.getId(),keyCode);
				}
				
			}// if

			if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
				// With an odd count the last cell is odd and so in the bottom row; down from it is
				// consumed.
				if (v.getId() == getAppCount() && getAppCount() % 2 != 0)
					return true;
				else {
					// 不处理event
					return false;
				}
			}

			return false;
		}// onkey()

	}// 

	/**
	 * Key handling for addApps2 cells. Cells 1 and 2 form the first column, so left is consumed on
	 * both; right is consumed on the last two ids.
	 */
	class onAppKeyListener2 implements OnKeyListener 
	{
	
		public onAppKeyListener2()
		{
			
		}

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) 
		{
			int  viewId = v.getId();
			Log.d(TAG, "onKey keycode is--->" + keyCode + " view id is-->"+ viewId);
			if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				if (viewId == 1 || viewId == 2) 
				{
					onProcessAppKeyEvent(viewId, keyCode);
					return true;
				} 
				else 
					{
					onProcessAppKeyEvent(viewId, keyCode);				
					}

			} // if

			if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				if (viewId == getAppCount()
						|| viewId == getAppCount() - 1)
				{
					onProcessAppKeyEvent(viewId, keyCode);
					return true;
				}
				else
				{
					onProcessAppKeyEvent(viewId, keyCode);
				}
			}// if

			if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
				// Down is consumed on the last cell when the count is odd. Otherwise the next
				// focus down is set to id + 1 before the default down navigation handles this
				// press, so a top cell moves to the cell below it.
				if (viewId == getAppCount() && getAppCount() % 2 != 0)
				{
					return true;
				}
				else 
				{
					//不处理event
					v.setNextFocusDownId(viewId + 1);
				}
			}

			return false;
		}// onkey()

	}//
}
