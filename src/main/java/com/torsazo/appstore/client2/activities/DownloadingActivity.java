/*
 * Shows the user's current app downloads as a two-row grid of tiles that grows sideways, each tile
 * with an icon, a name, a progress bar and a state icon; clicking a tile opens a popup to pause,
 * resume, start or delete that download. onCreate gets the manager instances, then a background
 * task fetches the user download requests, and its onPostExecute builds the grid before
 * registering the activity as a listener with both managers. Manager callbacks are turned into
 * handler messages, so views are only touched where the handlers run. Progress refreshes one tile,
 * finish or destroy refetches the list and rebuilds the whole grid, and error results go through
 * toastHandler. allTask and downLoadMap are shared by all of these, and click listeners reach
 * their task by its index in allTask.
 */
package com.torsazo.appstore.client2.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.torsazo.appstore.client2.R;
import com.torsazo.appstore.client2.api.model.bean.App;
import com.torsazo.appstore.client2.appmanager.AppInfo;
import com.torsazo.appstore.client2.appmanager.AppInfoCache;
import com.torsazo.appstore.client2.appmanager.AppManagerEventListener;
import com.torsazo.appstore.client2.appmanager.AppManagerImpl;
import com.torsazo.appstore.client2.controller.Configuration;
import com.torsazo.appstore.client2.download.AppDownloadManager;
import com.torsazo.appstore.client2.download.AppDownloadRequest;
import com.torsazo.appstore.client2.download.DownloadEventListener;
import com.torsazo.appstore.client2.download.DownloadProgressListener;
import com.torsazo.appstore.client2.download.GeneralDownloadManager;
import com.torsazo.appstore.client2.tools.image.ImageLoader;
import com.torsazo.appstore.client2.utils.ToastUtil;
import com.torsazo.appstore.client2.view.TextProgressBar;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadingActivity extends Activity implements AppManagerEventListener,
		DownloadEventListener, DownloadProgressListener {

	/**
	 * Message codes for ActionHandler. BASE also offsets the tile view ids, so the first tile gets
	 * id 1 and later layout rules can anchor to earlier tiles by id.
	 */
	private static final int BASE = 1;
	private static final int TASK_RESET = BASE + 1;
	private static final int TASK_FINISH = BASE + 2;
	private static final int TASK_DESTROY = BASE + 3;
	private static final int TASK_INSTALL = BASE + 4;
	private static final int TASK_CHANGEVIEW = BASE + 5;

	private Resources resources;
	/**
	 * Static reference set in onCreate; the handlers and popup code use it as the context for
	 * toasts, strings and inflation.
	 */
	public static Context downloading_context;
	/**
	 * User-type requests from the download manager. MyOnClickListener stores positions in this
	 * list, so replacing it must be followed by a grid rebuild that recreates those listeners.
	 */
	private List<AppDownloadRequest> allTask; // 下载任务
	/**
	 * Only requests in a displayed state get an entry, so lookups for any other request return
	 * null.
	 */
	private Map<AppDownloadRequest, View> downLoadMap = new HashMap<AppDownloadRequest, View>();
	private boolean receiverRegistered = false;

	private RelativeLayout content = null;

	private AppDownloadManager downloadManager;
	private AppManagerImpl mAppManager;
	private Handler handler;
	private PopupWindow mPop;
	private RelativeLayout baseLinear;

	/**
	 * These hold the views of the last tile built; the popup's start/pause click also reassigns
	 * stateImageView to the clicked task's icon.
	 */
	private ImageView stateImageView;
	private TextProgressBar progressBar;

	private Animation toLarge;
	private Animation toSmall;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.downloading);
		content = (RelativeLayout) findViewById(R.id.scrollrelativedownloading);
		downloading_context = DownloadingActivity.this;
		resources = downloading_context.getResources();
		// Created in onCreate on the UI thread, so messages posted from download callbacks are
		// handled on that thread.
		handler = new ActionHandler();
		// Must run before AppSwithTask, whose background step reads downloadManager.
		initManager();
		// The request list is fetched off the UI thread; listeners are registered only in
		// onPostExecute, after the fetch returns.
		AppSwithTask getAppsTask = new AppSwithTask();
		getAppsTask.execute();
	}

	/**
	 * Activity start的生命周期函数
	 */
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Listeners are removed first so no more callbacks post into this screen; any exception in
		// the teardown is printed and not rethrown.
		try {
			removeListener();
			recycleBitmap();
			if (allTask != null) {
				allTask.clear();
			}
			if (downLoadMap != null) {
				downLoadMap.clear();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * For each request, takes its tile's child 0 (the icon) and detaches a bitmap that is still
	 * live by setting a null image; the bitmap itself is not recycled here.
	 */
	private void recycleBitmap() {
		if (allTask != null && downLoadMap != null) {
			for (int i = 0; i < allTask.size(); i++) {
				ImageView image = (ImageView) ((ViewGroup) downLoadMap.get(allTask.get(i)))
						.getChildAt(0);
				if (image != null) {
					BitmapDrawable drawable = (BitmapDrawable) image
							.getDrawable();
					if (drawable != null) {
						final Bitmap bitmap = drawable.getBitmap();
						if (bitmap != null && !bitmap.isRecycled()) {
							image.setImageBitmap(null);
						}
					}
				}
			}
		}
	}

	/**
	 * Add downloading apps
	 * 
	 */
	protected void addDownloadingApps() {
		// content comes from onCreate and allTask from the background fetch; without either there
		// is nothing to lay out.
		if (content == null || allTask == null)
			return;
		int item_scroll_margin = (int) resources
				.getDimension(R.dimen.item_scrollmargin);
		int margin = resources.getDimensionPixelSize(R.dimen.downloading_app_margin);
		// n counts only tiles actually added, so ids stay consecutive even when i skips requests
		// that are not shown.
		int n = 0;
		content.removeAllViews();
		if (downLoadMap != null) {
			downLoadMap.clear();
		}
		// An open popup acts on its item's index in the old list, so it closes with the old grid.
		if (mPop != null) {
			mPop.dismiss();
		}
		// column is the ceiling of size / 2, e.g. 5 tasks give 3 columns and 4 give 2; it counts
		// every task, including those that get no tile.
		int column = 0;// 定义一个竖栏
		if (allTask.size() % 2 == 0) {
			column = allTask.size() / 2;
		} else {
			column = (allTask.size() + 1) / 2;
		}
		// 求出加上两个自定义Margin后的字定义的Layout宽度，以备将根据这个宽度，将其设置在content上
		int contentWidth = column
				* resources.getDimensionPixelSize(R.dimen.downloading_app_width)
				+ ((column - 1) * margin) + 2 * item_scroll_margin;
		content.setMinimumWidth(contentWidth);
		Log.i("contentWidth", "contentWidth=" + contentWidth);
		for (int i = 0; i < allTask.size(); i++) {
			View childerelativeLayout = null;
			AppDownloadRequest appRequest = allTask.get(i);
			Log.e("wym", "state:" + appRequest.getState());
			// Pause, resume, start, stop and wait get a tile; requests in any other state are
			// skipped and get no downLoadMap entry.
			if (appRequest.getState() == GeneralDownloadManager.STATE_TASK_PAUSE
					|| appRequest.getState() == GeneralDownloadManager.STATE_TASK_RESUME
					|| appRequest.getState() == GeneralDownloadManager.STATE_TASK_START
					|| appRequest.getState() == GeneralDownloadManager.STATE_TASK_STOP
					|| appRequest.getState() == GeneralDownloadManager.STATE_TASK_WAIT) {
				childerelativeLayout = getLayoutInflater().inflate(
						R.layout.downloading_app_item, null);
				if (childerelativeLayout == null) {
					return;
				} else {
					downLoadMap.put(appRequest, childerelativeLayout);
				}
				// Tile k (1-based) gets id k, which the layout rules below use as anchors.
				childerelativeLayout.setId(n + BASE);
				childerelativeLayout.setOnClickListener(new MyOnClickListener(i));
				childerelativeLayout
						.setOnFocusChangeListener(new FocusLargeSmallChangeListener(
								this));
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						resources.getDimensionPixelSize(R.dimen.downloading_app_width),
						resources.getDimensionPixelSize(R.dimen.downloading_app_height));

				// add childerelativeLayout
				if (n + BASE == 1) {
					lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
					lp.setMargins(item_scroll_margin, item_scroll_margin, 0, 0);
					content.addView(childerelativeLayout, lp);
				} else if (n + BASE == 2) {
					lp.setMargins(item_scroll_margin, margin, 0, 0);
					// Here n is 1, the id of the first tile, so the second tile sits below it.
					lp.addRule(RelativeLayout.BELOW, n);
					content.addView(childerelativeLayout, lp);
				} else if ((n + BASE) % 2 != 0) {
					lp.setMargins(margin, 0, 0, 0);
					lp.addRule(RelativeLayout.RIGHT_OF, n + BASE - 2);
					lp.addRule(RelativeLayout.ALIGN_TOP, n + BASE - 2);
					content.addView(childerelativeLayout, lp);
				} else if (n + BASE != 0) {
					lp.addRule(RelativeLayout.RIGHT_OF, n + BASE - 2);
					lp.addRule(RelativeLayout.ALIGN_TOP, n + BASE - 2);
					lp.addRule(RelativeLayout.BELOW, n + BASE - 1);
					lp.addRule(RelativeLayout.ALIGN_LEFT, n + BASE - 1);
					content.addView(childerelativeLayout, lp);
				}

				// Tile children are taken by position: 0 icon, 1 name, 2 progress bar; the state
				// icon is found by id, and toastHandler reaches it as child 3.
				ImageView imgview = (ImageView) ((RelativeLayout) childerelativeLayout)
						.getChildAt(0);
				TextView textview = (TextView) ((RelativeLayout) childerelativeLayout)
						.getChildAt(1);
				textview.setText(appRequest.getApp().getAppName());

				progressBar = (TextProgressBar) ((RelativeLayout) childerelativeLayout)
						.getChildAt(2);
				stateImageView = (ImageView) ((RelativeLayout) childerelativeLayout)
						.findViewById(R.id.download_state);

				ImageLoader loader = ImageLoader
						.getInstance(DownloadingActivity.this);
				String image_url = appRequest.getApp().getIconLarge();
				// A request with no icon URL shows the default background drawable instead.
				if (image_url == null) {
					Log.e("wym", "mIconSmall: " + image_url);
					imgview.setImageResource(R.drawable.app_bg);
				} else {
					loader.loadImage(image_url, imgview);
				}
				// Start and resume show the start icon; pause, stop and wait show the pause icon.
				if (appRequest.getState() == GeneralDownloadManager.STATE_TASK_START
						|| appRequest.getState() == GeneralDownloadManager.STATE_TASK_RESUME) {
					stateImageView.setImageResource(R.drawable.download_start);
				} else {
					stateImageView.setImageResource(R.drawable.download_pause);
				}
				progressBar.setMax(appRequest.getSizeTotal());
				progressBar.setProgress(appRequest.getByteCompleted());
				// BytesToString gives text such as 524288 and 3145728 bytes becoming "512K/3M".
				String progress = BytesToString(appRequest.getByteCompleted())
						+ "/" + BytesToString(appRequest.getSizeTotal());
				progressBar.setText(progress);
				n++;
			}
		}
		// Focus goes to the first tile so key navigation begins on the grid; an empty grid has no
		// child and nothing is focused.
		View firstChild = content.getChildAt(0);
		if (firstChild != null) {
			firstChild.requestFocus();
		}
	}

	/**
	 * Gets the shared download and app manager instances and starts the app loader with the
	 * third-party filter.
	 */
	protected void initManager() {
		downloadManager = AppDownloadManager.getDownLoadManager(this);
		mAppManager = AppManagerImpl.getAppManager(this);
		mAppManager.startAppLoader(AppManagerImpl.FILTER_APPS_THIRD_PARTY);
	}

	/**
	 * Remove all the listeners
	 * 
	 */
	protected void removeListener() {
		// Called from onDestroy and before each grid rebuild; addListener registers again once the
		// rebuild is done.
		if (downloadManager != null) {
			downloadManager.removeDownloadProgressListener(this);
			downloadManager.removeDownloadEventListener(this);
		}
		if (mAppManager != null) {
			mAppManager.deleteAppManagerEventListener(this);
		}
	}

	/**
	 * Add needed listeners
	 * 
	 */
	protected void addListener() {
		if(mAppManager!=null) {
			mAppManager.addAppManagerEventListener(this);
		}
		if (downloadManager != null) {
			downloadManager.addDownloadEventListener(this);
			downloadManager.addDownloadProgressListener(this);
		}
	}

	@Override
	public void appAdded(AppInfoCache cache, AppInfo addAppInfo) {
		// When an installed app's package matches a request's package, that task is marked with
		// setDelete(false) and destroyed; only the first match is handled.
		for (int i = 0; i < allTask.size(); i++) {
			AppDownloadRequest appRequest = allTask.get(i);
			if (addAppInfo.packageName
					.equals(appRequest.getApp().getPackageName())) {
				if (appRequest == null) {
					continue;
				}
				appRequest.setDelete(false);
				downloadManager.destroyTask(appRequest);
				return;
			}
		}
	}

	@Override
	public void appRemoved(AppInfoCache cache, AppInfo removedAppInfo) {

	}

	@Override
	public void appUpdated(AppInfoCache cache, AppInfo updatedAppInfo) {
		// Same handling as appAdded, for an app that was updated.
		for (int i = 0; i < allTask.size(); i++) {
			AppDownloadRequest appRequest = allTask.get(i);
			if (updatedAppInfo.packageName.equals(appRequest.getApp()
					.getPackageName())) {
				if (appRequest == null) {
					continue;
				}
				appRequest.setDelete(false);
				downloadManager.destroyTask(appRequest);
				return;
			}
		}
	}

	/**
	 * Every message sent to this handler carries the request in msg.obj.
	 */
	class ActionHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			AppDownloadRequest appRequest = (AppDownloadRequest) msg.obj;
			switch (msg.what) {
			case TASK_CHANGEVIEW:
				// Only the matching tile is refreshed, with byte counts re-read from the request;
				// a request without a tile is ignored.
				RelativeLayout appRelativeLayout = (RelativeLayout) downLoadMap
						.get(appRequest);
				if (appRelativeLayout != null) {
					Log.e("wym", appRequest.getApp().getAppName());
					TextProgressBar progressBar = (TextProgressBar) appRelativeLayout
							.getChildAt(2);
					progressBar.setMax(appRequest.getSizeTotal());
					progressBar.setProgress(appRequest.getByteCompleted());
					String progress = BytesToString(appRequest
							.getByteCompleted())
							+ "/"
							+ BytesToString(appRequest.getSizeTotal());
					progressBar.setText(progress);
					appRelativeLayout.invalidate();
					if (appRelativeLayout.hasFocus()) {
						appRelativeLayout.requestFocus();
					}
				}
				break;
			// A reset shows the package-verification-failed toast with the app name and leaves the
			// grid unchanged.
			case TASK_RESET:
				if (appRequest != null) {
					App app = appRequest.getApp();
					if (app != null) {
						ToastUtil
								.showMessage(
										downloading_context,
										downloading_context
												.getResources()
												.getString(
														R.string.package_file_verification_failed,
														app.getAppName()),
										Toast.LENGTH_SHORT);
					}
				}
				break;
			// Finish and destroy both refetch all user requests and rebuild the grid from the new
			// list, with listeners detached during the rebuild.
			case TASK_FINISH:
			case TASK_DESTROY:
				if (allTask != null) {
					allTask.clear();
				}
				allTask = downloadManager
						.getAllAppDownloadRequest(AppDownloadRequest.TYPE_USER);
				// If the refetch returns null, allTask stays null, the old tiles stay on screen
				// and the listeners are left attached.
				if (allTask != null) {
					removeListener();
					addDownloadingApps();
					addListener();
				}
				break;
			case TASK_INSTALL:
				// If the stored file is gone, the task is destroyed and a toast shown; otherwise
				// the APK is opened with ACTION_VIEW and the package-archive MIME type.
				File file = new File(appRequest.getStoredFilePath());
				if (!file.exists()) {
					downloadManager.destroyTask(appRequest);
					ToastUtil.showMessage(downloading_context,
							R.string.install_toast, Toast.LENGTH_SHORT);
					return;
				}
				String path = appRequest.getStoredFilePath();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(new File(path)),
						"application/vnd.android.package-archive");
				startActivity(intent);
				break;
			default:
				break;
			}
		}
	}

	class AppSwithTask extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (allTask != null && allTask.size() > 0) {
				allTask.clear();
			}
			allTask = downloadManager
					.getAllAppDownloadRequest(AppDownloadRequest.TYPE_USER);
			if (allTask != null) {
				return true;
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean hasAppdownloading) {
			// A screen closed before this task ends has dropped its listeners already.
			if (isDestroyed()) {
				return;
			}
			// On false no grid is built, but the listeners are still registered.
			if (hasAppdownloading) {
				addDownloadingApps();
			}
			addListener();
		}
	}

	// item被点击是调用此监听器
	class MyOnClickListener implements View.OnClickListener {
		/**
		 * The position in allTask at build time (i, not n). It stays valid until allTask is
		 * replaced, and the rebuild that follows closes any open popup and creates new listeners.
		 */
		int index = 0;

		public MyOnClickListener(int index) {
			this.index = index;
		}

		@Override
		public void onClick(View v) {
			// 点击事件

			AppDownloadRequest appRequest = allTask.get(index);
			// A new popup is inflated on each click: relative1 holds the pause/start action and
			// relative2 holds delete.
			LayoutInflater mLayoutInflater = (LayoutInflater) downloading_context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			baseLinear = (RelativeLayout) mLayoutInflater.inflate(
					R.layout.installed_popitem, null);

			RelativeLayout relative1 = (RelativeLayout) baseLinear
					.findViewById(R.id.relativeLayout1);
			RelativeLayout relative2 = (RelativeLayout) baseLinear
					.findViewById(R.id.relativeLayout2);
			Button button1 = (Button) relative1.findViewById(R.id.button1);
			Button button2 = (Button) relative2.findViewById(R.id.button2);
			ImageView imageView1 = (ImageView) relative1
					.findViewById(R.id.imageView1);
			ImageView imageView2 = (ImageView) relative2
					.findViewById(R.id.imageView2);

			button2.setText("删除");
			imageView2.setBackgroundResource(R.drawable.downloading_delete);
			// 根据下载内容修改相应的从提示信息
			if (appRequest.getState() == GeneralDownloadManager.STATE_TASK_START
					|| appRequest.getState() == GeneralDownloadManager.STATE_TASK_RUN
					|| appRequest.getState() == GeneralDownloadManager.STATE_TASK_RESUME
					|| appRequest.getState() == GeneralDownloadManager.STATE_TASK_WAIT) {
				button1.setText("暂停");
				imageView1.setBackgroundResource(R.drawable.downloading_pause);
			} else if (appRequest.getState() == GeneralDownloadManager.STATE_TASK_PAUSE
					|| appRequest.getState() == GeneralDownloadManager.STATE_TASK_STOP) {
				button1.setText("开始");
				imageView1.setBackgroundResource(R.drawable.downloading_start);
			} else {
				button1.setText("开始");
				imageView1.setBackgroundResource(R.drawable.downloading_start);
			}

			// The focused action gets a highlight background, and losing focus clears it.
			relative1.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						v.setBackgroundResource(R.drawable.installed_button_focus);
					} else {
						v.setBackgroundDrawable(null);
					}
				}
			});
			relative2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						v.setBackgroundResource(R.drawable.installed_button_focus);
					} else {
						v.setBackgroundDrawable(null);
					}
				}
			});
			relative1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The task is looked up again by index when clicked, so it reflects the list
					// at that moment.
					AppDownloadRequest appRequest = allTask.get(index);
					if (appRequest != null) {
						ViewGroup RequestView = (ViewGroup) downLoadMap
								.get(appRequest);
						stateImageView = (ImageView) RequestView
								.findViewById(R.id.download_state);
						// The tile's state icon is flipped by comparing its drawable's constant
						// state with the two resources; an icon matching neither is left as is.
						if (stateImageView
								.getDrawable()
								.getConstantState()
								.equals(getResources().getDrawable(
										R.drawable.download_pause)
										.getConstantState())) {
							stateImageView
									.setImageResource(R.drawable.download_start);
						} else if (stateImageView.getDrawable()
								.getConstantState()
								.equals(getResources().getDrawable(
										R.drawable.download_start)
										.getConstantState())) {
							stateImageView
									.setImageResource(R.drawable.download_pause);
						}
						// v is relative1 here, so these lookups find the popup's own button and
						// icon.
						Button button1 = (Button) v.findViewById(R.id.button1);
						ImageView imageView1 = (ImageView) v
								.findViewById(R.id.imageView1);
						// Example: a task in STATE_TASK_RUN is paused and its label becomes start.
						// A paused task is resumed if fewer than DOWN_THREAD_NUM tasks are
						// downloading; otherwise its down flag is set to resume and it is queued
						// with waitTask.
						if (appRequest.getState() == GeneralDownloadManager.STATE_TASK_START
								|| appRequest.getState() == GeneralDownloadManager.STATE_TASK_RUN
								|| appRequest.getState() == GeneralDownloadManager.STATE_TASK_RESUME
								|| appRequest.getState() == GeneralDownloadManager.STATE_TASK_WAIT) {
							Log.e("appRequest", "暂停:appName:"
									+ appRequest.getApp().getAppName()
									+ "state:" + appRequest.getState());
							downloadManager.pauseTask(appRequest);
							button1.setText("开始");
							imageView1
									.setBackgroundResource(R.drawable.downloading_start);
						} else if (appRequest.getState() == GeneralDownloadManager.STATE_TASK_PAUSE) {
							Log.e("appRequest", "重新开始任务:appName:"
									+ appRequest.getApp().getAppName()
									+ "state:" + appRequest.getState());
							// 如果当前下载任务数已达上限，则将下载任务设置为排队状态
							if (downloadManager.getDownloadingTask() < Configuration.DOWN_THREAD_NUM) {
								downloadManager.resumeTask(appRequest);
							} else {
								appRequest
										.setDownFlag(GeneralDownloadManager.STATE_TASK_RESUME);
								downloadManager.waitTask(appRequest);
							}
							button1.setText("暂停");
							imageView1
									.setBackgroundResource(R.drawable.downloading_pause);
						} else if (appRequest.getState() == GeneralDownloadManager.STATE_TASK_STOP) {// 开始任务
							Log.e("appRequest", "开始任务:appName:"
									+ appRequest.getApp().getAppName()
									+ "state:" + appRequest.getState());
							// 如果当前下载任务数已达上限，则将下载任务设置为排队状态
							if (downloadManager.getDownloadingTask() < Configuration.DOWN_THREAD_NUM) {
								downloadManager.startTask(appRequest);
							} else {
								appRequest
										.setDownFlag(GeneralDownloadManager.STATE_TASK_START);
								downloadManager.waitTask(appRequest);
							}
							button1.setText("暂停");
							imageView1
									.setBackgroundResource(R.drawable.downloading_pause);
						}
					}
				}
			});
			relative2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v2) {// 点击删除按钮后的操作
					AppDownloadRequest appRequest = allTask.get(index);
					if (appRequest != null) {
						// 当删除本地APK文件时设置为false
						appRequest.setDelete(false);
						downloadManager.destroyTask(appRequest);
					}

				}
			});

			// The popup has a fixed width from resources, full height and focus, so keys go to its
			// actions.
			int oppupWindowWidth = resources
					.getDimensionPixelSize(R.dimen.installed_popitem_width);// 获取popupWindow的宽
			mPop = new PopupWindow(baseLinear, oppupWindowWidth,
					ViewGroup.LayoutParams.MATCH_PARENT, true);
			mPop.setAnimationStyle(R.style.PopupAnimation);
			// Setting a background drawable lets the popup be dismissed by touching outside it or
			// pressing back.
			mPop.setBackgroundDrawable(new BitmapDrawable());
			mPop.setFocusable(true);

			// The popup is shown at the right edge, and focus moves to the pause/start action.
			mPop.showAtLocation(v, Gravity.RIGHT, 0, 0);
			relative1.requestFocus();
			relative1.setFocusableInTouchMode(true);
		}
	}

	/**
	 * 下载状态
	 */
	@Override
	public void onReceiveDownloadEvent(AppDownloadRequest appDownloadRequest,
			int action, int result) {
		// Callbacks are turned into messages so the views are changed only inside the handlers.
		if (appDownloadRequest != null) {
			switch (action) {
			case GeneralDownloadManager.STATE_TASK_DESTROY:
				Message message = handler.obtainMessage();
				message.what = TASK_DESTROY;
				message.obj = appDownloadRequest;
				handler.sendMessage(message);
				break;
			case GeneralDownloadManager.STATE_TASK_FINISHED:
				Message message2 = handler.obtainMessage();
				message2.what = TASK_FINISH;
				message2.obj = appDownloadRequest;
				handler.sendMessage(message2);
				break;
			// Reset returns early, so its result code never reaches the error switch; after
			// destroy or finish the result is still checked below.
			case GeneralDownloadManager.STATE_TASK_RESET:
				Message msg1 = handler.obtainMessage();
				msg1.what = TASK_RESET;
				msg1.obj = appDownloadRequest;
				handler.sendMessage(msg1);
				return;
			default:
				break;
			}

			// Error results go to toastHandler with the code in what, the action in arg1 and the
			// request in obj.
			Message message2;
			switch (result) {
			case GeneralDownloadManager.STATE_ERR_INVALID_ARG:// 参数无效
				// An invalid-argument result is not reported when the action was itself a destroy.
				if (action != GeneralDownloadManager.STATE_TASK_DESTROY) {
					message2 = toastHandler.obtainMessage();
					message2.what = result;
					message2.arg1 = action;
					message2.obj = appDownloadRequest;
					toastHandler.sendMessage(message2);
				}
				break;
			// toastHandler has no toast case for this code, so it only marks the tile as failed.
			case GeneralDownloadManager.STATE_ERR_TASK_EXISTED:
				message2 = toastHandler.obtainMessage();
				message2.what = result;
				message2.arg1 = action;
				message2.obj = appDownloadRequest;
				toastHandler.sendMessage(message2);
				break;
			case GeneralDownloadManager.STATE_ERR_TASK_NETWORK:// 网络连接失败
				message2 = toastHandler.obtainMessage();
				message2.what = result;
				message2.arg1 = action;
				message2.obj = appDownloadRequest;
				toastHandler.sendMessage(message2);
				break;
			case GeneralDownloadManager.STATE_ERR_TASK_FILEIO:// IO异常
				message2 = toastHandler.obtainMessage();
				message2.what = result;
				message2.arg1 = action;
				message2.obj = appDownloadRequest;
				toastHandler.sendMessage(message2);
				break;
			case GeneralDownloadManager.STATE_ERR_TASK_NO_SPACE:// 存储空间不足
				message2 = toastHandler.obtainMessage();
				message2.what = result;
				message2.arg1 = action;
				message2.obj = appDownloadRequest;
				toastHandler.sendMessage(message2);
				break;
			default:
				break;
			}
		}
	}

	// 通过handler更新进度显示
	@Override
	public void updateProgress(AppDownloadRequest appDownloadRequest,
			long bytesTotal, long bytesCompleted, long speed, long remainTimes) {
		// The byte counts passed in are not used; the handler re-reads them from the request when
		// it updates the tile.
		if (appDownloadRequest != null) {
			Message msg = handler.obtainMessage();
			msg.what = TASK_CHANGEVIEW;
			msg.obj = appDownloadRequest;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Integer division truncates, so 1536 gives "1K" and 5000000 gives "4M"; values of 1024^4 or
	 * more match no branch and return null.
	 */
	private String BytesToString(long fileLength) {
		String fileLengthString = null;
		if (fileLength < 1024) {
			fileLengthString = Long.toString(fileLength) + "byte";
		} else if (fileLength < 1024 * 1024) {
			fileLength = fileLength / 1024;
			fileLengthString = Long.toString(fileLength) + "K";
		} else if (fileLength < 1024 * 1024 * 1024) {
			fileLength = fileLength / (1024 * 1024);
			fileLengthString = Long.toString(fileLength) + "M";
		} else if (fileLength < 1024L * 1024 * 1024 * 1024) {
			fileLength = fileLength / (1024 * 1024 * 1024);
			fileLengthString = Long.toString(fileLength) + "G";
		}
		return fileLengthString;
	}

	/**
	 * Runs where the activity was created. It marks the request's tile as failed, with failure
	 * text on the progress bar and the pause icon, then shows a toast for the error code.
	 */
	public Handler toastHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			AppDownloadRequest appRequest = (AppDownloadRequest) msg.obj;
			// A request with no item in downLoadMap (destroyed, of another type, or in a state
			// without a view) gets the toast only.
			ViewGroup v = (ViewGroup) downLoadMap.get(appRequest);
			if (v != null) {
				TextProgressBar progressBar = (TextProgressBar) v.getChildAt(2);
				progressBar.setText(getResources().getString(R.string.downloadfailed));
				ImageView imageView1 = (ImageView) v.getChildAt(3);
				imageView1.setImageResource(R.drawable.download_pause);
				v.invalidate();
				v.requestFocus();
			}
			// Codes without a case here, such as task-existed, get no toast.
			switch (msg.what) {
			case GeneralDownloadManager.STATE_ERR_INVALID_ARG:
				ToastUtil.showMessage(downloading_context, getResources().getString(R.string.invalid_arg), Toast.LENGTH_SHORT);
				break;
			case GeneralDownloadManager.STATE_ERR_TASK_NETWORK:
				ToastUtil.showMessage(downloading_context, getResources().getString(R.string.net_connect_fail), Toast.LENGTH_SHORT);
				break;
			case GeneralDownloadManager.STATE_ERR_TASK_FILEIO:
				ToastUtil.showMessage(downloading_context, getResources().getString(R.string.task_io_exception), Toast.LENGTH_SHORT);
				break;
			case GeneralDownloadManager.STATE_ERR_TASK_NO_SPACE:
				ToastUtil.showMessage(downloading_context, getResources().getString(R.string.task_no_space), Toast.LENGTH_SHORT);
				break;
			default:
				break;
			}
		}
	};
}
