/*
 * Shows the installed third-party apps for which the server offers an update as a grid of
 * focusable tiles, led by an "update all" tile, and drives downloading, installing and
 * uninstalling them. onCreate gathers the non-system packages, sets up the download and app
 * managers and a package-broadcast receiver, then sends the package list to the server. The
 * response fills possibleUpdateAapsList, and appSwith rebuilds the tiles and registers this
 * activity as a listener. Download progress and events arrive through listener callbacks, which
 * post messages to ActionHandler or toastHandler so that views change only on the main thread.
 * Tiles are found again by their package-name tag, and each tile's third child is its
 * TextProgressBar.
 */
package com.torsazo.appstore.client2.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.baidu.mobstat.StatService;
import com.torsazo.appstore.client2.R;
import com.torsazo.appstore.client2.api.listener.DefaultErrorListener;
import com.torsazo.appstore.client2.api.model.Server;
import com.torsazo.appstore.client2.api.model.bean.App;
import com.torsazo.appstore.client2.api.model.outputdata.ManageAppOD;
import com.torsazo.appstore.client2.appmanager.AppInfo;
import com.torsazo.appstore.client2.appmanager.AppInfoCache;
import com.torsazo.appstore.client2.appmanager.AppManagerEventListener;
import com.torsazo.appstore.client2.appmanager.AppManagerImpl;
import com.torsazo.appstore.client2.controller.ManageLocalAppsController;
import com.torsazo.appstore.client2.download.AppDownloadManager;
import com.torsazo.appstore.client2.download.AppDownloadRequest;
import com.torsazo.appstore.client2.download.DownloadEventListener;
import com.torsazo.appstore.client2.download.DownloadProgressListener;
import com.torsazo.appstore.client2.download.GeneralDownloadManager;
import com.torsazo.appstore.client2.tools.image.ImageLoader;
import com.android.volley.Response;
import com.torsazo.appstore.client2.utils.ToastUtil;
import com.torsazo.appstore.client2.view.TextProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UpdateAppsActivity extends Activity implements OnFocusChangeListener,
		OnClickListener, AppManagerEventListener, DownloadEventListener,DownloadProgressListener {
	private String TAG = "UpdateAppsActivity";
	/**
	 * Full result of the last getInstalledPackages call; only the filtered notSystemPackageInfo is
	 * sent onward.
	 */
	private List<PackageInfo> packages = new ArrayList<PackageInfo>();
	/**
	 * Installed packages that are neither flagged as system apps nor this app itself. getLocalApps
	 * refills the list in place, and it is the package list sent in the update query.
	 */
	private List<PackageInfo> notSystemPackageInfo = new ArrayList<PackageInfo>();
	private Context mContext;
	private Resources resources;
	private RelativeLayout relative;
	/**
	 * Tiles in build order, index 0 being the update-all tile; initData clears and refills it.
	 */
	private List<RelativeLayout> itemRLList = new ArrayList<RelativeLayout>();
	/**
	 * Pixel gap between tiles, read in getLocalApps; initData uses it both for tile margins and
	 * for the content width.
	 */
	private int margin = 0;
	protected PopupWindow mPop;
	private RelativeLayout baseLinear;
	/**
	 * ActionHandler created in onCreate on the main thread; the download and app callbacks post
	 * the TASK_* codes below to it.
	 */
	private Handler handler;
	private static final int TASK_DESTROY = 4;
	private static final int TASK_FINISH = 3;
	private static final int TASK_RESET = 2;
	/**
	 * Static reference to the running activity, set in onCreate and used as the context for toasts
	 * shown from both handlers.
	 */
	public static Context update_context = null;
	private AppDownloadManager downloadManager;
	private AppManagerImpl mAppManager;
	private static final int TASK_CHANGEVIEW = 6;
	private static final int TASK_INSTALL= 5;
	private static final int TASK_AFTER_INSTALL= 7;
	private AppDownloadRequest appRequest;
	/**
	 * The download manager's user-type requests, fetched again in appSwith and on TASK_DESTROY;
	 * initData matches them to tiles by package name.
	 */
	private List<AppDownloadRequest> allTask;
	/**
	 * Ties each download request matched in initData to its tile so toastHandler can mark that
	 * tile as failed. Lookup goes through the key's equals and hashCode. It is cleared on every
	 * rebuild and in onStop.
	 */
	private Map<AppDownloadRequest,View> downLoadMap=new HashMap<AppDownloadRequest,View>();
	/**
	 * currentKeyCode and lastFocusedView are written by dispatchKeyEvent on each key event.
	 */
	private int currentKeyCode;
	/**
	 * Last id passed to requestData; it starts at 0.
	 */
	private int currentFlipperId;
	private View lastFocusedView;
	private static final int FLIPPER_UPDATE = 1;
	/**
	 * True while mAppManager is registered as a receiver. initManager sets it, onStop clears it,
	 * and onStart reads it to decide whether to set everything up again.
	 */
	private boolean receiverRegistered=false;
	private ImageView backImageView;
	
	private AbsoluteLayout focusLayout = null;
	private Map<String,Object> appsMap = new HashMap<String,Object>();
	private static final int BASE=1;
	/**
	 * 定义支持更新的应用列表长度为0
	 */
	private List<App> possibleUpdateAapsList=new ArrayList<App>();

	/**
	 * Order matters: initView sets mContext, which getLocalApps reads; notSystemPackageInfo must
	 * be filled before requestData sends it; and the handler exists before the request whose
	 * response registers the listeners that post to it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		update_context = this;
		this.getWindow().setFormat(PixelFormat.RGBA_8888);
		// The no-title feature must be requested before setContentView, which the platform
		// requires.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.update_app_list);
		initView();
		getLocalApps();
		handler = new ActionHandler();
		initManager();
		requestData(FLIPPER_UPDATE);
	}

	/**
	 * mContext is set only when the scroll container is found; getLocalApps and the popup's
	 * inflater both read it.
	 */
	public void initView() {
		relative = (RelativeLayout) findViewById(R.id.scrollrelativeupdate);
		if (relative == null) {
			Log.e("relative状态", "relative为null");
		} else {
			mContext = this;
		}
	}

	/*
	 * 功能:获取本地应用信息
	 */
	public void getLocalApps() {
		// Resources and the tile margin are loaded here as well, and initData later reads both.
		resources = getResources();
		margin = resources.getDimensionPixelSize(R.dimen.update_app_margin);
		Log.i("margin","margin="+margin);
		// Emptying the list in place keeps repeated calls, after installs and removals, from
		// piling up duplicate packages.
		notSystemPackageInfo.removeAll(notSystemPackageInfo);
		packages = this.getPackageManager().getInstalledPackages(0);
		int counter = packages.size();
		for (int i = 0; i < counter; i++) {
			boolean isSystemFlag = false;
			// A package counts as a system app when its FLAG_SYSTEM bit is set. Updated system
			// apps keep that bit, so they are left out too.
			if((packages.get(i).applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0){  
				isSystemFlag = true;
			}  
			// The store's own package is excluded the same way, so it never appears in its own
			// update list.
			if(mContext.getPackageName().equals(packages.get(i).applicationInfo.packageName)){
				isSystemFlag = true;
			}
			if (!isSystemFlag)
				notSystemPackageInfo.add(packages.get(i));
		}

	}

	/**
	 * Makes the back button finish the activity, which in turn runs onStop and its cleanup. The
	 * button shows the nav background only while it has focus.
	 */
	public void initClickListener() {
		
		backImageView = (ImageView) findViewById(R.id.back);
		backImageView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Log.d("返回", "go back-->");
				UpdateAppsActivity.this.finish();
			}
		});
		
		
		backImageView.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View view, boolean hasFocus) {
				if(hasFocus){
					view.setBackgroundResource(R.drawable.navbtn_bg);
					
				}else{
					view.setBackgroundResource(0);
				}
			}
		});

	}

	public void requestData(final int id) {
		// Passes when id differs from the last one or the last one is FLIPPER_UPDATE.
		// currentFlipperId starts at 0 and every call here passes FLIPPER_UPDATE. The first call
		// therefore passes on the first clause and every later call on the second, so each call
		// queries the server again.
		if ((id != currentFlipperId) || (currentFlipperId == FLIPPER_UPDATE)) {
			currentFlipperId = id;
			HashMap<String, List<PackageInfo>> updateMap = new HashMap<String, List<PackageInfo>>();
			updateMap.put("localApps", notSystemPackageInfo);
			queryUpdateApps(updateMap);
		}

	}

	/**
	 * 向服务器查询更新应用列表
	 * @param appsMap
	 */
	private void queryUpdateApps(Map<String,List<PackageInfo>> appsMap){
		List<PackageInfo> localApps = appsMap.get("localApps");
		// With no third-party apps nothing is sent, the listener never runs and no tiles are
		// built, so the grid stays empty.
		if(localApps.size()!=0){
			Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
				public void onResponse(JSONObject response) {
					try {
						Log.d(TAG,"开始本地数据转换！");
						Server server = Server.parseJsonObject(response, ManageAppOD.class);
						ManageAppOD manageAppOD = (ManageAppOD) server.getServer().getResponse().getOutputData();
						// Only a response that carries a possibleUpdate list replaces the current
						// list and rebuilds the grid. Any other response leaves the last grid on
						// screen.
						if(manageAppOD!=null && manageAppOD.getPossibleUpdate()!=null){
							UpdateAppsActivity.this.possibleUpdateAapsList.clear();
							UpdateAppsActivity.this.possibleUpdateAapsList.addAll(manageAppOD.getPossibleUpdate());
							appSwith();
						}
					} catch (Exception e) {
						// A parse failure or any other exception is only logged, and the grid
						// stays as it was.
						e.printStackTrace();
						Log.e(TAG, "解析返回的可更新应用出错！");
					}
				}
			};
			
			// Request errors go to DefaultErrorListener; this activity takes no further step on
			// failure.
			ManageLocalAppsController.getInstance(this)
					.queryManageLocalApps(localApps, listener, new DefaultErrorListener(this));
		}
	
		
	}
	
	
	/**
	 * Each server answer rebuilds everything in this order: fresh download requests, then tiles,
	 * then listener registration. As a result, progress callbacks can only arrive once tiles exist
	 * to receive them.
	 */
	private void appSwith(){
		if (allTask != null && allTask.size()>0){
			allTask.clear();
		}
		allTask = downloadManager.getAllAppDownloadRequest(AppDownloadRequest.TYPE_USER);
		Log.i(TAG,"allTask3的大小是"+allTask.size());
		if(allTask!=null){
			initData();
		}
		addListener();
	}

	/**
	 * Clears the container, the tile list and the download map, then inflates appCount+1 tiles. It
	 * shows each app tile's existing download state, lays the tiles out in two rows and focuses
	 * the first one.
	 */
	public void initData() {
		int appCount = possibleUpdateAapsList.size();
		Log.i(TAG, "appCount=" + appCount);

		/*
		 * 如果relative不为空设置布局出错，需要置空
		 */
		if (relative.getChildCount() > 0) {
			relative.removeAllViews();
		}
		itemRLList.clear();
		if(downLoadMap!=null){
			downLoadMap.clear();
		}

		int column;
		// The column count is the tile count, appCount+1, halved and rounded up. With 4 apps there
		// are 5 tiles; 5 is odd, so column = 6/2 = 3. With 3 apps there are 4 tiles and column =
		// 2.
		if (((appCount + 1) % 2) == 0) {
			column = ((appCount + 1) / 2);
		} else {
			column = ((appCount + 1 + 1) / 2);
		}

		int item_scroll_margin=(int) resources.getDimension(R.dimen.item_scrollmargin);

		// Width is one column width per column, a margin between each pair of columns, and the
		// scroll margin on both sides. For 3 columns that is 3 widths, 2 margins and 2 scroll
		// margins; the container is made at least that wide.
		int contentWidth = resources.getDimensionPixelSize(R.dimen.downloading_app_width) * column+ margin * (column - 1)+item_scroll_margin*2 ;
		relative.setMinimumWidth(contentWidth);
		Log.i("contentWidth", "contentWidth=" + contentWidth);
		
		int count = 0;
		// 向列表中添加视图项，第一项为“全部更新”
		for (int i = 0; i < appCount + 1; i++) {
			// count always equals i, so tile i = 0 is the update-all tile and tile i gets view id
			// i+1.
			RelativeLayout childerelativeLayout = (RelativeLayout) getLayoutInflater()
					.inflate(R.layout.update_app_item, null);
			if (childerelativeLayout == null) {
				return;
			}

			// View ids run from 1 to appCount+1. The layout rules below and
			// TileFocusChangeListener refer to tiles by these ids.
			childerelativeLayout.setId(count+1);

			App app=new App();
			if(i>0){
				app = possibleUpdateAapsList.get(i-1);
				// The package-name tag is how the handlers, callbacks and popup find this tile
				// again; the update-all tile has no tag.
				childerelativeLayout.setTag(app.getPackageName());
				
				Log.i(TAG,"allTask的大小是"+downLoadMap.size());
				// The first request with the same package name is tied to this tile. A finished
				// request shows the waiting-to-install text. Any other shows bytes done over the
				// total, e.g. 1536 of 2097152 bytes reads "1K/2M".
				for(int j=0;j<allTask.size();j++){
					if(app.getPackageName().equals(allTask.get(j).getApp().getPackageName())){
						AppDownloadRequest appRequest = allTask.get(j);
						downLoadMap.put(appRequest, childerelativeLayout);
						// update_app_item must keep the icon, name and progress bar as its first
						// three children in that order, because getChildAt(0), (1) and (2) are
						// cast to those types.
						TextProgressBar progressBar = (TextProgressBar)childerelativeLayout.getChildAt(2);
						if(appRequest.getState()==GeneralDownloadManager.STATE_TASK_FINISHED){
							progressBar.setText("下载完成，等待安装");
							progressBar.setVisibility(View.VISIBLE);
						}else{
							progressBar.setMax(appRequest.getSizeTotal());
							progressBar.setProgress(appRequest.getByteCompleted());
							String progress = BytesToString(appRequest.getByteCompleted())+"/"+BytesToString(appRequest.getSizeTotal());
							progressBar.setText(progress);
						}
						break;
					}
				}
			}
			/**
			 * 为每一个项添加点击事件
			 */
			childerelativeLayout.setOnClickListener(new MyOnClickListener(i));

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					resources
					.getDimensionPixelSize(R.dimen.update_app_width),
					resources
					.getDimensionPixelSize(R.dimen.update_app_height));
			// Tiles fill two rows column by column. Tile 1 sits top-left inside the scroll margin,
			// and tile 2 sits under tile 1. Each later odd tile k sits right of tile k-2 on the
			// top row; each even tile k sits right of tile k-2 and under tile k-1. For example,
			// tile 3 is right of tile 1, and tile 4 is under tile 3 and right of tile 2.
			if ((count + 1) == 1) {
				lp.setMargins(item_scroll_margin, item_scroll_margin, 0, 0);
				lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			} else if ((count + 1) == 2) {
				lp.setMargins(0, margin, 0, 0);
				lp.addRule(RelativeLayout.BELOW, count);
				lp.addRule(RelativeLayout.ALIGN_LEFT, count);
			} else if (((count + 1) % 2) == 1) {
				// Only top-row tiles after the first carry a left margin; bottom-row tiles take
				// their column from the tile above.
				lp.setMargins(margin, 0, 0, 0);
				lp.addRule(RelativeLayout.RIGHT_OF, count - 1);
				lp.addRule(RelativeLayout.ALIGN_TOP, count - 1);
			} else if (((count + 1) % 2) == 0) {
				lp.addRule(RelativeLayout.RIGHT_OF, count - 1);
				lp.addRule(RelativeLayout.ALIGN_TOP, count - 1);
				lp.addRule(RelativeLayout.BELOW, count);
				lp.addRule(RelativeLayout.ALIGN_LEFT, count);
			}

			// 为视图项中的组件添数据
			ImageView imgview = (ImageView) childerelativeLayout.getChildAt(0);
			TextView textview = (TextView) childerelativeLayout.getChildAt(1);
			
			// The update-all tile gets only its background, so its icon and text keep what the
			// layout gives them.
			if(i==0){
				childerelativeLayout.setBackgroundResource(R.drawable.update_all_button);
			}else{
				textview.setText(app.getAppName());
				ImageLoader loader = ImageLoader.getInstance(this);
				String image_url=app.getIconLarge();
				// The placeholder icon is set first, so the tile shows something until ImageLoader
				// fills the view.
				imgview.setImageResource(R.drawable.app_bg);
				loader.loadImage(image_url, imgview);
				
				childerelativeLayout.setBackgroundResource(R.drawable.installed_item_bg);
			}
			// The id given matches the tile's view id, so the listener can tell the update-all
			// tile apart by id 1.
			childerelativeLayout.setOnFocusChangeListener(new TileFocusChangeListener(count+1));
			itemRLList.add(childerelativeLayout);
			relative.addView(childerelativeLayout, lp);
			count++;
		}

		// 添加输入焦点
		if (itemRLList.get(0) != null) {
			// The loop adds the update-all tile first, so the list is never empty here. After
			// every rebuild, including those triggered by installs and removals, focus returns to
			// that tile.
			itemRLList.get(0).requestFocus();
			itemRLList.get(0).requestFocusFromTouch();
		}
	}
	
	/**
	 * Registers mAppManager itself as the receiver for package add, remove and change broadcasts
	 * and for external-storage availability. The "package" data scheme matches broadcasts whose
	 * data is a package: URI. Setting receiverRegistered lets onStop unregister it once.
	 */
	protected void initManager(){
		downloadManager= AppDownloadManager.getDownLoadManager(this);
		mAppManager = AppManagerImpl.getAppManager(this);
		mAppManager.startAppLoader(AppManagerImpl.FILTER_APPS_THIRD_PARTY);
		IntentFilter filter = new IntentFilter();  
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		filter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
		filter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
		filter.addDataScheme("package");
		registerReceiver(mAppManager, filter); 
		receiverRegistered=true;
	}
	
	/**
	 * Picks the largest 1024-based unit that the size reaches and truncates by integer division.
	 * 1023 gives "1023byte", 1536 gives "1K", and 5242879 gives "4M". Sizes of 1073741824 and
	 * above always print whole gigabytes.
	 */
	private String BytesToString(long sizeInBytes){
		String sizeString=null;
		if (sizeInBytes < 1024){
			sizeString = Long.toString(sizeInBytes)+"byte";
		}else if (sizeInBytes >= 1024 && sizeInBytes < 1048576){
			sizeString = Long.toString(sizeInBytes/1024)+"K";
		}else if (sizeInBytes >= 1048576 && sizeInBytes < 1073741824){
			sizeString = Long.toString(sizeInBytes/1048576)+"M";
		}else{
			sizeString = Long.toString(sizeInBytes/1073741824)+"G";
		}
		return sizeString;
	}
	



	/**
	 * 当遥控器有输入是触发此方法
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Records the key code on every event and the focused view on key-down. The switch has
		// only a default branch, so every event goes on to super unchanged and normal focus
		// navigation moves between tiles.
		System.out.println("manager.keyCode--->>" + event.getKeyCode()
				+ ":flipper_HorizontalScrollView.ScrollOver():");
		int action = event.getAction();
		currentKeyCode = event.getKeyCode();
		if (action == KeyEvent.ACTION_DOWN) {
			lastFocusedView = getCurrentFocus();
			switch (currentKeyCode) {
			default:
				break;
			}
		}
		getCurrentFocus();
		return super.dispatchKeyEvent(event);
	}
	


	/**
	 * The statistics service is told of resume here and of pause in onPause, so each visit to this
	 * page is counted in pairs.
	 */
	public void onResume(){
		super.onResume();
		StatService.onResume(this);
	}

	public void onPause(){
		super.onPause();
		StatService.onPause(this);
	}


	/**
	 * Called by the download manager for each progress step, possibly off the main thread. Only
	 * the request is forwarded; when the message runs, the handler re-reads byte counts from the
	 * request itself.
	 */
	@Override
	public void updateProgress(AppDownloadRequest appDownloadRequest,
			long bytesTotal, long bytesCompleted, long speed, long remainTimes) {
		if (appDownloadRequest != null) {
			Message message = handler.obtainMessage();
			message.what = TASK_CHANGEVIEW;
			message.obj = appDownloadRequest;
			handler.sendMessage(message);
		}
	}

	/**
	 * Created in onCreate, so it runs on the main looper. Each case either finds a tile by its
	 * package-name tag and updates its progress bar, or acts on the download.
	 */
	class ActionHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// A reset only shows a verification-failure toast naming the app; the tile is left
			// unchanged.
			case TASK_RESET:
				AppDownloadRequest obj = (AppDownloadRequest)msg.obj;
				if (obj != null) {
					App app = obj.getApp();
					if (app != null) {
						ToastUtil.showMessage(update_context,getString(R.string.package_file_verification_failed, app.getAppName()), Toast.LENGTH_SHORT);
					}
				}
				break;
			case TASK_CHANGEVIEW:
                AppDownloadRequest appRequest = (AppDownloadRequest) msg.obj;
                String packageName = appRequest.getApp().getPackageName();
                RelativeLayout appRelativeLayout = (RelativeLayout) relative
                                .findViewWithTag(packageName);
                // Progress for an app that has no tile on screen is dropped.
                if (appRelativeLayout != null) {
                	Log.e(TAG, appRequest.getApp().getAppName());
                    TextProgressBar progressBar = (TextProgressBar) appRelativeLayout.getChildAt(2);
                    progressBar.setMax(appRequest.getSizeTotal());
                    progressBar.setProgress(appRequest.getByteCompleted());
                    String progress = BytesToString(appRequest.getByteCompleted())+"/"+BytesToString(appRequest.getSizeTotal());
                    progressBar.setText(progress);
                    progressBar.setVisibility(View.VISIBLE);
                    appRelativeLayout.invalidate();
                    if (appRelativeLayout.hasFocus()) {
                        appRelativeLayout.requestFocus();
                    }
                }
				break;
			// After a task is destroyed, the request list is fetched anew and the listeners are
			// detached and then reattached. The tiles and downLoadMap are not rebuilt here.
			case TASK_DESTROY:
				if(allTask!=null){
					allTask.clear();
				}
				allTask = downloadManager.getAllAppDownloadRequest(AppDownloadRequest.TYPE_USER);
				Log.i(TAG,"allTask2的大小是"+allTask.size());
				if(allTask!=null){
					removeListener();
					addListener();
				}
				break;
			case TASK_FINISH:
				Log.i(TAG, "应用文件下载完成，准备安装");
				AppDownloadRequest appRequest_finish = (AppDownloadRequest) msg.obj;
				String packageName_finish = appRequest_finish.getApp().getPackageName();
				RelativeLayout rLayout_finish = (RelativeLayout)relative.findViewWithTag(packageName_finish);
				// A download started elsewhere may finish for an app with no tile here.
				if(rLayout_finish==null){
					break;
				}
				TextProgressBar bar = (TextProgressBar)rLayout_finish.getChildAt(2);
				bar.setVisibility(View.VISIBLE);
				bar.setText("下载完成，等待安装");
				break;
			// If the downloaded file has gone, the task is destroyed and a toast is shown instead
			// of installing. Otherwise the tile shows the start-install text and the system
			// installer opens. The result is seen only through the app-manager callbacks.
			case TASK_INSTALL:
				AppDownloadRequest appRequest_install = (AppDownloadRequest) msg.obj;
				File file = new File(appRequest_install.getStoredFilePath());
				if(!file.exists()){
					downloadManager.destroyTask(appRequest_install);
					ToastUtil.showMessage(update_context, R.string.install_toast, Toast.LENGTH_SHORT);
					break;
				}
				String packageName_install = appRequest_install.getApp().getPackageName();
				RelativeLayout rLayout_install = (RelativeLayout)relative.findViewWithTag(packageName_install);
				TextProgressBar progressBar = (TextProgressBar)rLayout_install.getChildAt(2);
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setText("开始安装");
				String path=appRequest_install.getStoredFilePath();
				// Uri.fromFile gives a file: URI, and the APK MIME type routes the intent to the
				// package installer.
				Intent intent = new Intent(Intent.ACTION_VIEW);  
				intent.setDataAndType(Uri.fromFile(new File(path)),  "application/vnd.android.package-archive");     
				startActivity(intent);
				break;
			// Posted by appUpdated. After marking the tile as installed, it re-reads the local
			// packages and queries again; when the answer arrives, initData replaces every tile,
			// including this one.
			case TASK_AFTER_INSTALL:
				String packageName_afterInstall = (String)msg.obj;
				Log.i(TAG, "准备设置应用"+packageName_afterInstall+"的更新后状态");
				RelativeLayout rLayout_afterInstall = (RelativeLayout)relative.findViewWithTag(packageName_afterInstall);
				if(rLayout_afterInstall==null){
					Log.e(TAG, "更新的rLayout为null");
					break;
				}
				TextProgressBar bar_afterInstall = (TextProgressBar)rLayout_afterInstall.getChildAt(2);
				bar_afterInstall.setText("已经安装更新");
				bar_afterInstall.setProgress(0);
				bar_afterInstall.setVisibility(View.VISIBLE);	
				Log.i(TAG, "完成更新状态设置");
				rLayout_afterInstall.invalidate();
				if(rLayout_afterInstall.hasFocus())
					rLayout_afterInstall.requestFocus();
				//强制重新获取本地应用信息数据并重新向服务端查询
				getLocalApps();
				requestData(FLIPPER_UPDATE);
				break;

			}
		}
	}

	@Override
	public void onReceiveDownloadEvent(AppDownloadRequest appDownloadRequest,
			int action, int result) {
		if(appDownloadRequest!=null){
			// The action picks an ActionHandler message and the result picks an error toast. A
			// reset returns early and never reaches the result check, while destroy, finish and
			// unlisted actions go on to it.
			switch(action){
			case GeneralDownloadManager.STATE_TASK_DESTROY:
				Message message = handler.obtainMessage();
				message.what = TASK_DESTROY;
				message.obj = appDownloadRequest;
				handler.sendMessage(message);
				break;
			case GeneralDownloadManager.STATE_TASK_FINISHED:
				message = handler.obtainMessage();
				message.what = TASK_FINISH;
				message.obj = appDownloadRequest;
				handler.sendMessage(message);
				break;
			case GeneralDownloadManager.STATE_TASK_RESET:
				message = handler.obtainMessage();
				message.what = TASK_RESET;
				message.obj = appDownloadRequest;
				handler.sendMessage(message);
				return;
			}
			switch (result) {
			case GeneralDownloadManager.STATE_ERR_INVALID_ARG:
				// Invalid-argument results are not reported when the action was a destroy.
				if(action!=GeneralDownloadManager.STATE_TASK_DESTROY){
					Message message = toastHandler.obtainMessage();
					message.what = GeneralDownloadManager.STATE_ERR_INVALID_ARG;
					message.arg1 = action;
					message.obj = appDownloadRequest;
					toastHandler.sendMessage(message);
				}
				break;
			// toastHandler has no toast for this code, so for this result only the tile text
			// changes to failed.
			case GeneralDownloadManager.STATE_ERR_TASK_EXISTED:
				Message message = toastHandler.obtainMessage();
				message.what = GeneralDownloadManager.STATE_ERR_TASK_EXISTED;
				message.arg1 = action;
				message.obj = appDownloadRequest;
				toastHandler.sendMessage(message);
				break;
			case GeneralDownloadManager.STATE_ERR_TASK_NETWORK:
				message = toastHandler.obtainMessage();
				message.what = GeneralDownloadManager.STATE_ERR_TASK_NETWORK;
				message.arg1 = action;
				message.obj = appDownloadRequest;
				toastHandler.sendMessage(message);
				break;
			case GeneralDownloadManager.STATE_ERR_TASK_FILEIO:
				message = toastHandler.obtainMessage();
				message.what = GeneralDownloadManager.STATE_ERR_TASK_FILEIO;
				message.arg1 = action;
				message.obj = appDownloadRequest;
				toastHandler.sendMessage(message);
				break;
			case GeneralDownloadManager.STATE_ERR_TASK_NO_SPACE:
				message = toastHandler.obtainMessage();
				message.what = GeneralDownloadManager.STATE_ERR_TASK_NO_SPACE;
				message.arg1 = action;
				message.obj = appDownloadRequest;
				toastHandler.sendMessage(message);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Built with the activity on the main thread. Every message first marks the matching tile as
	 * failed and moves focus to it, then shows the toast for its code. The lookup finds only
	 * requests put into downLoadMap by initData, or ones equal to them. A download started after
	 * the last rebuild may therefore show only the toast.
	 */
	public Handler toastHandler = new Handler(){
		public void handleMessage(final Message msg) {
			AppDownloadRequest appRequest = (AppDownloadRequest) msg.obj;
			Log.i(TAG,"downLoadMap3的大小是"+downLoadMap.size());
			if (downLoadMap != null && downLoadMap.size()>0) {
				ViewGroup v = (ViewGroup) downLoadMap.get(appRequest);
				if (v != null) {
					TextProgressBar progressBar=(TextProgressBar)v.getChildAt(2);
					progressBar.setText(getResources().getString(R.string.downloadfailed));
					v.invalidate();
					v.requestFocus();
				}
			}

			switch (msg.what) {
			case GeneralDownloadManager.STATE_ERR_INVALID_ARG:
				ToastUtil.showMessage(update_context, getResources().getString(R.string.invalid_arg), Toast.LENGTH_SHORT);
				break;
			case GeneralDownloadManager.STATE_ERR_TASK_NETWORK:
				ToastUtil.showMessage(update_context, getResources().getString(R.string.net_connect_fail), Toast.LENGTH_SHORT);
				break;
			case GeneralDownloadManager.STATE_ERR_TASK_FILEIO:
				ToastUtil.showMessage(update_context, getResources().getString(R.string.task_io_exception), Toast.LENGTH_SHORT);
				break;
			case GeneralDownloadManager.STATE_ERR_TASK_NO_SPACE:
				ToastUtil.showMessage(update_context, getResources().getString(R.string.task_no_space), Toast.LENGTH_SHORT);
				break;
			}
		}
	};
	
	/**
	 * A new install is only logged; the list is not refreshed for it.
	 */
	@Override
	public void appAdded(AppInfoCache cache, AppInfo addAppInfo) {
		Log.i(TAG, "安装新应用");
	}

	@Override
	public void appRemoved(AppInfoCache cache, AppInfo removedAppInfo) {
		Log.i(TAG, "卸载后准备刷新页面");
		// The local packages are re-read and the server queried again, and the grid is rebuilt
		// from the new answer.
		getLocalApps();
		requestData(FLIPPER_UPDATE);
	}

	@Override
	public void appUpdated(AppInfoCache cache, AppInfo updatedAppInfo) {
		Log.i(TAG, "准备修改更新安装后的状态");
		// The public packageName field is used; both it and getPackageName appear in the log
		// below.
		String packageName = updatedAppInfo.packageName;
		Log.i(TAG, "allTask.size="+allTask.size());
		Log.i(TAG, "updatedAppInfo.getPackageName()="+updatedAppInfo.getPackageName()+",updatedAppInfo.PackageName()"+updatedAppInfo.packageName);
				//获取指定包名的layout
		RelativeLayout rLayout = (RelativeLayout)relative.findViewWithTag(packageName);
		// With no tile for the package nothing is posted, so no refresh follows. Otherwise the
		// tile is marked updated and TASK_AFTER_INSTALL starts the refresh.
		if(rLayout==null){
			Log.e(TAG, "更新的rLayout为null");
			
		}else{
			TextProgressBar bar = (TextProgressBar)rLayout.getChildAt(2);
			bar.setText(getResources().getString(R.string.update_app_updated));
			bar.setVisibility(View.VISIBLE);
			Log.i(TAG, "完成更新状态设置");
			rLayout.invalidate();
			if(rLayout.hasFocus())
				rLayout.requestFocus();
			Message message = handler.obtainMessage();
			message.what = TASK_AFTER_INSTALL;
			message.obj = packageName;
			handler.sendMessage(message);
			Log.i(TAG, "更新安装后的状态");
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {

	}

	@Override
	public void onClick(View v) {

	}
	/**
	 * Nothing is released here; listeners and the receiver are dropped in onStop.
	 */
	protected void onDestroy(){
		super.onDestroy();
	}
	
	/**
	 * The null checks let this run even when initManager has not set the managers.
	 */
	protected void removeListener(){
		if(downloadManager!=null){
			downloadManager.removeDownloadProgressListener(this);
			downloadManager.removeDownloadEventListener(this);
		}
		if(mAppManager!=null){
			mAppManager.deleteAppManagerEventListener(this);
		}
	}
	
	/**
	 * Called after every server answer and on TASK_DESTROY, registering for app, download-event
	 * and progress callbacks.
	 */
	protected void addListener(){
		if(mAppManager!=null){
			mAppManager.addAppManagerEventListener(this);
		}
		if(downloadManager!=null){
			downloadManager.addDownloadEventListener(this);
			downloadManager.addDownloadProgressListener(this);
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
		// A restart takes back what onStop dropped, as onCreate set it up: the receiver, then the
		// requests, tiles and listeners with the answer. Installs and removals made while stopped
		// went unheard, so the list is queried again.
		if(!receiverRegistered){
			getLocalApps();
			initManager();
			requestData(FLIPPER_UPDATE);
		}
	}

	@Override
	protected void onStop() {
		// Listeners and maps are dropped on stop and taken back in onStart. The receiverRegistered
		// flag keeps unregisterReceiver from running twice, which the platform would reject with
		// IllegalArgumentException.
		super.onStop();
		// Any exception during cleanup is only logged, so onStop always completes.
		try{
			removeListener();
			if(allTask!=null){
				allTask.clear();
			}
			if(downLoadMap!=null){
				downLoadMap.clear();
			}
			if(receiverRegistered){
				unregisterReceiver(mAppManager);
				receiverRegistered=false;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 定义每个组件的点击事件内容
	 */
	class MyOnClickListener implements View.OnClickListener{
		/**
		 * The tile position from initData: 0 for update-all, otherwise the app's list position
		 * plus one. A rebuild replaces both the tiles and their listeners, which keeps the two in
		 * step.
		 */
		int index = 0;
		public MyOnClickListener(int index){
			this.index=index;
		}
		@Override
		public void onClick(View v) {
			// 更新所有应用
			if (index == 0) {
				int appCount = possibleUpdateAapsList.size();
								
				// Walks every listed app. A task whose completed count equals its total is treated
				// as downloaded and sent to install; any other request is created and started, and
				// this activity is added as a progress listener.
				for (int i = 0; i < appCount; i++) {
					App app = possibleUpdateAapsList.get(i);
					String packageName = app.getPackageName();
					RelativeLayout rLayout = (RelativeLayout) relative.findViewWithTag(packageName);
					TextProgressBar progressBar =(TextProgressBar)rLayout
							.getChildAt(2);
					progressBar.setVisibility(View.VISIBLE);
					AppDownloadRequest appReq = new AppDownloadRequest(app, null, AppDownloadRequest.TYPE_USER);
					if(appReq!=null){
						// The same getTask lookup is made up to three times for one request.
						if(downloadManager.getTask(appReq)!=null && downloadManager.getTask(appReq).getCompleted()==(downloadManager.getTask(appReq).getTotal())){
							Log.i(TAG, "downloadManager.getTask(appReq).getCompleted()="+downloadManager.getTask(appReq).getCompleted());
							Log.i(TAG, "downloadManager.getTask(appReq).getTotal()="+downloadManager.getTask(appReq).getTotal());
                            Log.i(TAG, "文件下载已经完成，调用安装命令");
                            Message message = handler.obtainMessage();
                            message.what = TASK_INSTALL;
                            message.obj = appReq;
                            handler.sendMessage(message);
                            
                    }else{
                        Log.i(TAG, "准备启动新的下载任务,应用为"+app.getAppName());
                        downloadManager.createTask( appReq);
                        downloadManager.addDownloadProgressListener( UpdateAppsActivity.this);
                    	downloadManager.startTask(appReq);
                        }
					}
					
				}
				
			} else {
				// App tiles open a popup with an update-or-install button and an uninstall button.
				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				baseLinear = (RelativeLayout) inflater
						.inflate(R.layout.update_app_popitem,null);

				RelativeLayout relative1 = (RelativeLayout) baseLinear
						.findViewById(R.id.relativeLayout1);
				RelativeLayout relative2 = (RelativeLayout) baseLinear
						.findViewById(R.id.relativeLayout2);
				Button button1=(Button) relative1.findViewById(R.id.button1);
				App app = possibleUpdateAapsList.get(index-1);

				AppDownloadRequest adRequest = new AppDownloadRequest(app, null, AppDownloadRequest.TYPE_USER);
				// The button reads "install" when the existing task's completed count equals its
				// total, otherwise "update". The click handler repeats the same check, so the
				// label and the action agree unless the download changes in between.
				if(downloadManager.getTask(adRequest)!=null && downloadManager.getTask(adRequest).getCompleted()==(downloadManager.getTask(adRequest).getTotal())){
					Log.i(TAG, "按钮设置为等待安装");
					button1.setText(getResources().getString(R.string.update_app_popbutton_install));
				}else{
					Log.i(TAG, "按钮默认为更新");
					button1.setText(getResources().getString(R.string.update_app_popbutton_update));
				}
				
					
				// Both popup buttons show the focus background only while they hold focus.
				relative1
						.setOnFocusChangeListener(new OnFocusChangeListener() {
							public void onFocusChange(View v, boolean hasFocus) {
								if (hasFocus) {
									v.setBackgroundResource(R.drawable.installed_button_focus);
								} else {
									v.setBackgroundResource(0);
								}
							}
						});
				relative2
						.setOnFocusChangeListener(new OnFocusChangeListener() {
							public void onFocusChange(View v, boolean hasFocus) {
								if (hasFocus) {
									v.setBackgroundResource(R.drawable.installed_button_focus);
								} else {
									v.setBackgroundResource(0);
								}
							}
						});

				relative1.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						
						App app=possibleUpdateAapsList.get(index-1);
						// The appRequest field is replaced on each click with a fresh request for
						// this tile's app.
						appRequest = new AppDownloadRequest(app, null, AppDownloadRequest.TYPE_USER);
						Log.i(TAG, "准备更新app:"+appRequest.getApp());
						// index is at least 1 in this branch, so this block always runs.
						if (index > 0) {
							// 更新指定应用
							RelativeLayout rLayout = (RelativeLayout) relative.findViewWithTag(app.getPackageName());
							// Here the progress bar is found by its id rather than by child index.
							TextProgressBar  progressBar=(TextProgressBar) rLayout
									.findViewById(R.id.update_progressBar);
							if(appRequest!=null){
									if(downloadManager.getTask(appRequest)==null){
										Log.i(TAG, "downloadManager.getTask(appRequest)为null");
									}
									if(downloadManager.getTask(appRequest)!=null && downloadManager.getTask(appRequest).getCompleted()==(downloadManager.getTask(appRequest).getTotal())){
										Log.i(TAG, "downloadManager.getTask(appRequest).getCompleted()="+downloadManager.getTask(appRequest).getCompleted());
										Log.i(TAG, "downloadManager.getTask(appRequest).getTotal()="+downloadManager.getTask(appRequest).getTotal());
										Log.i(TAG, "文件下载已经完成，调用安装命令");
		                                Message message = handler.obtainMessage();
		                                message.what = TASK_INSTALL;
		                                message.obj = appRequest;
		                                handler.sendMessage(message);
		                                
		                        }else{
		                            Log.i(TAG, "准备启动新的下载任务");      	
		                            downloadManager.createTask( appRequest);
		                            downloadManager.addDownloadProgressListener( UpdateAppsActivity.this);
		                        	downloadManager.startTask(appRequest);
		                            }
							}else{
								Log.i(TAG, "文件下载判断没有完成，appRequest也不知道是什么玩意");
							}
							progressBar.setVisibility(View.VISIBLE);
							Log.i(TAG, "下载任务设置完成");
							// The popup closes once the task has been queued or the install
							// started.
							mPop.dismiss();
						}
					}
				});
				relative2.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						
						App app = possibleUpdateAapsList.get(index-1);
						// 跳转到系统应用卸载程序
						Log.i("卸载", "准备卸载应用包名为"+app.getPackageName());

						// ACTION_DELETE with a package: URI opens the system uninstall prompt. The
						// grid refreshes only if the app manager later reports the removal through
						// appRemoved.
						Uri packageURI = Uri.parse("package:"+app.getPackageName());

						Intent i = new Intent(Intent.ACTION_DELETE, packageURI);

						// NEW_TASK starts the uninstall screen in its own task.
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
			            startActivity(i);
						mPop.dismiss();
					}
				});
				int oppupWindowWidth = resources.getDimensionPixelSize(R.dimen.installed_popitem_width);
				
				// The popup is focusable, so D-pad keys go to its buttons. It has full height and
				// is shown at the right edge of the window that holds the clicked tile.
				mPop = new PopupWindow(baseLinear,
						oppupWindowWidth,
						ViewGroup.LayoutParams.FILL_PARENT, true);
				mPop.setAnimationStyle(R.style.PopupAnimation);
				mPop.setBackgroundDrawable(null);
				mPop.setFocusable(true);
				mPop.showAtLocation(v, Gravity.RIGHT, 0, 0);

				// Initial focus goes to the update/install button.
				relative1.requestFocus();
				relative1.setFocusableInTouchMode(true);

			}
		}
	}
	
	/**
	 * Scales a tile up when it gains focus and down when it loses it. fillAfter keeps the scale
	 * once each animation ends. Id 1, the update-all tile, keeps its own background while focused
	 * and gets update_all_button back on loss; app tiles switch between the focused and normal
	 * backgrounds.
	 */
	class TileFocusChangeListener implements View.OnFocusChangeListener {

		private int id = 0;

		public TileFocusChangeListener(int id) {
			this.id = id;
		}

		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				try {
					// A failure to load or start the animation is only logged and leaves the tile
					// as it was.
					final Animation toLargeAnimation = AnimationUtils.loadAnimation(
							getApplicationContext(), R.anim.to_large);
					toLargeAnimation.setFillAfter(true);
					if (id != 1) {
						// 更新其它应用焦点框
						v.setBackgroundResource(R.drawable.installed_item_bg_focus);
					}
					v.startAnimation(toLargeAnimation);
					// Bringing the tile to the front lets the enlarged tile draw over its
					// neighbours.
					v.bringToFront();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				try {
					final Animation toLitterAnimation = AnimationUtils.loadAnimation(
							getApplicationContext(), R.anim.to_small);
					toLitterAnimation.setFillAfter(true);
					if (id == 1) {
						v.setBackgroundResource(R.drawable.update_all_button);
					} else {
						v.setBackgroundResource(R.drawable.installed_item_bg);
					}
					v.startAnimation(toLitterAnimation);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
	}
}
