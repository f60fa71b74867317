/*
 * Shows the detail page for one app passed in the "app_detail" intent extra and lets the user
 * download, install or open it, rate it, collect it, view screenshots and jump to up to six
 * recommended apps. onCreate sets up the managers and views, then initView asks the server for
 * recommendations. That reply is where fillView writes the app's fields, the recommendation slots
 * are filled and the three action buttons get their click listeners. What the download button does
 * follows downloadState, a resource string set by the button-state helpers, together with the
 * request held in appRequest. Download and package events arrive through listener callbacks and
 * are mostly turned into messages for ViewHandler and toastHandler, which change the views.
 */
package com.torsazo.appstore.client2.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.baidu.mobstat.StatService;
import com.torsazo.appstore.client2.MainApplication;
import com.torsazo.appstore.client2.R;
import com.torsazo.appstore.client2.api.listener.DefaultErrorListener;
import com.torsazo.appstore.client2.api.model.Server;
import com.torsazo.appstore.client2.api.model.bean.App;
import com.torsazo.appstore.client2.api.model.outputdata.QueryAppOD;
import com.torsazo.appstore.client2.appmanager.AppInfo;
import com.torsazo.appstore.client2.appmanager.AppInfoCache;
import com.torsazo.appstore.client2.appmanager.AppLoaderEventListener;
import com.torsazo.appstore.client2.appmanager.AppManagerEventListener;
import com.torsazo.appstore.client2.appmanager.AppManagerImpl;
import com.torsazo.appstore.client2.common.BeanUtil;
import com.torsazo.appstore.client2.controller.CollectController;
import com.torsazo.appstore.client2.controller.Configuration;
import com.torsazo.appstore.client2.controller.DetailController;
import com.torsazo.appstore.client2.download.AppDownloadManager;
import com.torsazo.appstore.client2.download.AppDownloadRequest;
import com.torsazo.appstore.client2.download.DownloadEventListener;
import com.torsazo.appstore.client2.download.DownloadProgressListener;
import com.torsazo.appstore.client2.download.GeneralDownloadManager;
import com.torsazo.appstore.client2.tools.image.ImageLoader;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torsazo.appstore.client2.utils.PopUtils;
import com.torsazo.appstore.client2.utils.StringUtils;
import com.torsazo.appstore.client2.utils.ToastUtil;
import com.torsazo.appstore.client2.utils.Utils;
import com.torsazo.appstore.client2.view.AddSelectionPage;
import com.torsazo.appstore.client2.view.FlashViewContainer;
import com.torsazo.appstore.client2.view.RelativeLayoutDetail;
import com.torsazo.appstore.client2.view.RelativeLayoutDetail2;
import com.torsazo.appstore.client2.view.RelativeLayoutDetailPop;
import com.torsazo.appstore.client2.view.TextProgressBar;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Registers itself with the download manager for progress and event callbacks and with the app
 * manager for package add and update callbacks; onDestroy removes those registrations.
 */
public class DetailActivity extends Activity implements
        View.OnFocusChangeListener, View.OnClickListener, AppManagerEventListener,
        DownloadEventListener,DownloadProgressListener {

    public static final String ACTION_DISPLAY_APP_DETAILS = "com.torsazo.app.appstoreclient.action.DISPLAY_APP_DETAILS";
    private static final String TAG = "DetailActivity" ;
    private static final int APPS_DATA = 2;
    /**
     * Recommended apps from the last successful reply; null before the first reply or after a
     * parse error, and cleared in onDestroy. Slot k (1 to 6) shows element k-1, and intentDetail
     * opens the same element.
     */
    private List<App> flipperData;
    /**
     * Download request for the shown app: looked up by package name in initView, replaced in
     * downloadAction, set to the finished request in fillView, and cleared by TASK_DESTROY. When
     * it is null, a download click falls through to DOWNLOAD_ACTION.
     */
    private AppDownloadRequest appRequest;
    /**
     * Set to the activity in initApp; the handlers read it for toasts and for starting the launch
     * intent, so it refers to whichever instance last ran initApp.
     */
    public static Context detail_context;
    /**
     * Result string of the last collect or cancel request.
     */
    private String collectOrCancelFlag ;
    private int currentId ;
    /**
     * Set to this activity in onCreate; used for image loading, animations and the rating error
     * listener.
     */
    private Context mContext;

    private ImageButton detail_download_btn_new; //下载按钮
    private ImageButton marking_btn_new; //评分按钮
    private TextView detail_version_new; //版本
    private TextView detail_downloadTimes_new; //下载次数
    private TextView detail_update_new; //版本更新时间
    private TextView detail_size_new;	//大小
    private TextView detail_author_new;//开发者
    private TextView detail_name_new;  //消息显示的名字
    private RatingBar detail_rate_new;//评分
    private ImageView image_new;  //消息显示的图片

    private LinearLayout progressBar_layout;
    private ImageView progressBar_sart_stop;
    private TextProgressBar detail_download_progressBar_new; //下载进度条
    private LinearLayout detail_content_layout; //详细布局
    private TextView detail_content_new1; //应用详细介绍
    /**
     * Screenshot URLs, cut to at most three in fillView and read again by the screenshot popup's
     * click listener.
     */
    private List<String> imgsURL;
    private AddSelectionPage addSelectionPage;
    private LinearLayout l; //截图布局
    /**
     * Scroll view of the most recently opened screenshot popup.
     */
    private HorizontalScrollView hsv;

    public FlashViewContainer flashViewContainer;
    /**
     * Guards the isQueryInformation and isLogin checks in ViewHandler's NOTPAYMENT/PAYMENTED
     * branch.
     */
    private final Object accessLock = new Object();
    /**
     * Message codes handled together by ViewHandler; their values must not collide with the other
     * codes that share that switch.
     */
    private static final int NOTPAYMENT = 46;
    private static final int PAYMENTED = 49;
    /**
     * App being shown, read from the "app_detail" extra in initApp and again in onNewIntent;
     * nearly every method dereferences it.
     */
    private App app = null;
    /**
     * Reset to false by initView; while it is true, NOTPAYMENT/PAYMENTED messages are ignored.
     */
    private boolean isQueryInformation = false;
    private boolean isLogin = false;
    private Boolean isloading = false;
    /**
     * Sent by the download button when there is no request or its state is not one the click
     * listener handles directly; ViewHandler then acts on downloadState.
     */
    private static final int DOWNLOAD_ACTION=3;
    /**
     * Message codes are BASE plus an offset: TASK_WAIT 1, TASK_DESTROY 4, TASK_FINISH 5,
     * TASK_RESET 2888. Together with DOWNLOAD_ACTION 3, DETAIL_LIKE 13, NOTPAYMENT 46 and
     * PAYMENTED 49 they share one switch in ViewHandler, so all of them must stay distinct.
     */
    private static final int BASE = 0;
    private static final int TASK_DESTROY = BASE + 4;
    /**
     * One of the resource strings open_app, install, free or cancle_download, compared with equals
     * in ViewHandler to decide what the download button does. It is set by the button-state
     * helpers, by TASK_FINISH and by the package callbacks.
     */
    private String downloadState = null;
    private AppDownloadManager downloadManager;
    /**
     * Static, so every instance shares it. It is set when appAdded or appUpdated removed this
     * listener from the download manager; onNewIntentClearListerner then adds the listener back
     * and resets the flag.
     */
    private static boolean CURRENT_IS_FINISH = false;

    private static final int TASK_WAIT = BASE + 1;
    private static final int TASK_FINISH = BASE + 5;
    private static final int TASK_RESET = BASE + 2888;
    private AppManagerImpl mAppManager;

    /**
     * True once onStart has registered mAppManager as a receiver; onDestroy unregisters only when
     * it is set, then clears it.
     */
    private boolean receiverRegistered = false;
    private RelativeLayout main_activity = null;
    private HorizontalScrollView hs = null;
    private static final int DETAIL_LIKE = 13;
    private Button detile = null;
    private ImageButton detile_image = null;
    private ImageView new_image = null;
    private RelativeLayoutDetail2 scrollrelativedetilenew;
    /**
     * Six recommendation slots found in initView. Each has an ImageView icon as child 0 and a
     * TextView name as child 1, and their ids route clicks to intentDetail indexes 0 to 5.
     */
    RelativeLayout recommend_app1 = null;
    RelativeLayout recommend_app2 = null;
    RelativeLayout recommend_app3 = null;
    RelativeLayout recommend_app4 = null;
    RelativeLayout recommend_app5 = null;
    RelativeLayout recommend_app6 = null;
    private Animation toLargeAnimation ;
    private Animation toLitterAnimation ;
    private Animation toLarge ;
    private Animation toSmall ;

    /**
     * Number of filled recommendation slots, 0 to 6, set by initAppsByAppLike; left unchanged when
     * the list is null or empty.
     */
    private int image_like_count = 0; //标记猜你喜欢应用数目
    private boolean isNeedChangeFocus = false;
    private Handler handler;
    /**
     * Receives collectOrCancelApp's result code: 1 means the collect succeeded and 2 that it
     * failed, 3 that the cancel succeeded and 4 that it failed, and anything else is an error.
     * Codes 1 and 4 leave the button on the collected image and the others on the uncollected one.
     * When the button has focus, the enlarge animation is replayed so it stays scaled and the
     * focus frame reappears when the animation ends.
     */
    public Handler collectionHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                collection_btn_new.setBackgroundResource(R.drawable.collectioned);
                if(collection_btn_new.hasFocus()){
                    toLargeAnimation(collection_btn_new);
                }
                Toast toast = Toast.makeText(detail_context,R.string.collection_success, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else {
                if (msg.what == 2) {
                    collection_btn_new.setBackgroundResource(R.drawable.collection);
                    if(collection_btn_new.hasFocus()){
                        toLargeAnimation(collection_btn_new);
                    }
                    Toast toast = Toast.makeText(detail_context, R.string.collection_failed, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else if (msg.what == 3) {
                    collection_btn_new.setBackgroundResource(R.drawable.collection);
                    if(collection_btn_new.hasFocus()){
                        toLargeAnimation(collection_btn_new);
                    }
                    Toast toast = Toast.makeText(detail_context, R.string.cancel_collect_success, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else if (msg.what == 4) {
                    collection_btn_new.setBackgroundResource(R.drawable.collectioned);
                    if(collection_btn_new.hasFocus()){
                        toLargeAnimation(collection_btn_new);
                    }
                    Toast toast = Toast.makeText(detail_context, R.string.cancel_collect_failed, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    collection_btn_new.setBackgroundResource(R.drawable.collection);
                    if(collection_btn_new.hasFocus()){
                        toLargeAnimation(collection_btn_new);
                    }
                    Toast toast = Toast.makeText(detail_context, R.string.collectionexception, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        }
    };

    // 下载出错时显示Toast，what为下载结果码，arg1为下载动作
    public Handler toastHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // what is the download result code and arg1 the action, both copied from
            // onReceiveDownloadEvent. Every error case shows its toast. If the action was a create
            // the button is left alone, if it was a stop the button goes back to the download
            // image, and any other action keeps the current image.
            switch (message.what) {
            case GeneralDownloadManager.STATE_ERR_INVALID_ARG:
                Toast.makeText(detail_context,
                        getResources().getString(R.string.invalid_arg),
                        Toast.LENGTH_SHORT).show();
                // Nothing was created, so the button keeps its image.
                if(message.arg1 == GeneralDownloadManager.STATE_TASK_CREATE){
                    return;
                }
                if(message.arg1 == GeneralDownloadManager.STATE_TASK_STOP){
                    detail_download_btn_new.setBackgroundResource(R.drawable.download);
                    if(detail_download_btn_new.hasFocus()){
                        toLargeAnimation(detail_download_btn_new);
                    }
                }

                break;
            case GeneralDownloadManager.STATE_ERR_TASK_EXISTED:
                Toast.makeText(detail_context,
                        getResources().getString(R.string.task_exist),
                        Toast.LENGTH_SHORT).show();
                if(message.arg1 == GeneralDownloadManager.STATE_TASK_CREATE){
                    return;
                }
                if (message.arg1 == GeneralDownloadManager.STATE_TASK_STOP){
                    detail_download_btn_new.setBackgroundResource(R.drawable.download);
                    if(detail_download_btn_new.hasFocus()){
                        toLargeAnimation(detail_download_btn_new);
                    }
                }

                break;

            case GeneralDownloadManager.STATE_ERR_TASK_NETWORK:
                Toast.makeText(detail_context,
                        getResources().getString(R.string.net_connect_fail),
                        Toast.LENGTH_SHORT).show();
                if(message.arg1 == GeneralDownloadManager.STATE_TASK_CREATE){
                    return;
                }
                if(message.arg1 == GeneralDownloadManager.STATE_TASK_STOP){
                    detail_download_btn_new.setBackgroundResource(R.drawable.download);
                    if(detail_download_btn_new.hasFocus()){
                        toLargeAnimation(detail_download_btn_new);
                    }
                }

                break;
            case GeneralDownloadManager.STATE_ERR_TASK_FILEIO:
                Toast.makeText(detail_context,
                        getResources().getString(R.string.task_io_exception),
                        Toast.LENGTH_SHORT).show();
                if(message.arg1 == GeneralDownloadManager.STATE_TASK_CREATE){
                    return;
                }
                if(message.arg1 == GeneralDownloadManager.STATE_TASK_STOP){
                    detail_download_btn_new.setBackgroundResource(R.drawable.download);
                    if(detail_download_btn_new.hasFocus()){
                        toLargeAnimation(detail_download_btn_new);
                    }
                }
                break;

            case GeneralDownloadManager.STATE_ERR_TASK_NO_SPACE:
                Toast.makeText(detail_context,
                        getResources().getString(R.string.task_no_space),
                        Toast.LENGTH_SHORT).show();
                if(message.arg1 == GeneralDownloadManager.STATE_TASK_CREATE){
                    return;
                }
                if(message.arg1 == GeneralDownloadManager.STATE_TASK_STOP){
                    detail_download_btn_new.setBackgroundResource(R.drawable.download);
                    if(detail_download_btn_new.hasFocus()){
                        toLargeAnimation(detail_download_btn_new);
                    }
                }

                break;
            default:
                break;
            }
        }
    };

    /**
     * Last popup created, either the screenshot viewer or the description text; each click
     * replaces the reference.
     */
    protected PopupWindow mPop;
    private AppInfoCache mThreadPatryAppInfoCache;
    /**
     * 应用得分
     */
    private static float mRank = 0.0F;

    /**
     * 应用评价
     */
    private static String mRemark;

    /**
     * Registered in initAppManager and removed in onDestroy; when loading finishes it calls
     * getAppInfoCache and does nothing with the result.
     */
    private AppLoaderEventListener mAppLoaderEventListener = new AppLoaderEventListener() {

        @Override
        public void loadAppsFinished(AppInfoCache appInfoCache) {
            mAppManager.getAppInfoCache();
        }

    };

    private ImageButton collection_btn_new;
    /**
     * Loaded on first use in onFocusChange.
     */
    private Animation flash_anim;

    /**
     * flag true collects the app and false cancels the collection. The reply becomes a code for
     * handler (1/2 for collect, 3/4 for cancel), and the shared MainApplication.collectionPubApps
     * list is kept in step, so the next hasApp check in the click listener picks the opposite
     * action. Both listeners fill the same Message, and Volley invokes only one of them per
     * request.
     */
    private void collectOrCancelApp(String appId, final Handler handler, final boolean flag) {
        final Message msg = new Message();
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // No output class is passed because only the result string is read.
                Server server = Server.parseJsonObject(response, null);
                collectOrCancelFlag = server.getServer().getResponse().getResult();
                if (flag) {
                    if (collectOrCancelFlag.equals("RESULT_SUCCEEDED")) {
                        msg.what = 1;
                        // Adding only when the id is absent keeps the list free of duplicates for
                        // this app.
                        if (!BeanUtil.hasApp(app.getId(), MainApplication.collectionPubApps)) {
                            MainApplication.collectionPubApps.add(app);
                        }
                    } else {
                        msg.what = 2;
                    }
                } else {
                    if (collectOrCancelFlag.equals("RESULT_SUCCEEDED")) {
                        msg.what = 3;
                        if (BeanUtil.hasApp(app.getId(), MainApplication.collectionPubApps)) {
                            BeanUtil.removeApps(app.getId());
                        }
                    } else {
                        msg.what = 4;
                    }
                }
                // The view changes happen in collectionHandler, not in this listener.
                handler.sendMessage(msg);
            }
        };

        // The default listener's handling runs first, then the failure code for the requested
        // action is posted.
        Response.ErrorListener errorListener = new DefaultErrorListener(this) {
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                if (flag) {
                    msg.what = 2;
                } else {
                    msg.what = 4;
                }
                handler.sendMessage(msg);
            }
        };

        CollectController.getInstance(this).collectOrCancelApp(responseListener,
                errorListener, flag, appId);
    }


    // 获取猜你喜欢的推荐应用
    private void fliperSwith(String appId) {
        // 判断ID如果为空就不获取关联推荐的应用
        if (!StringUtils.isEmpty(appId)) {
            // 提取新服务器数据
            Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        Server server = Server.parseJsonObject(response, QueryAppOD.class);
                        QueryAppOD queryApps = (QueryAppOD) server.getServer().getResponse().getOutputData();
                        // Only a succeeded reply with a non-null list replaces flipperData;
                        // otherwise it keeps whatever it held before.
                        if ("RESULT_SUCCEEDED".equals(server.getServer().getResponse().getResult())) {
                            LinkedList<App> newApps = queryApps.getApps();
                            if (newApps != null) {
											flipperData = newApps;
							}
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "解析猜你喜欢失败");
                        e.printStackTrace();
                        flipperData = null;
        			}
                    // The reply can arrive after the activity is finishing, for instance after
                    // intentDetail moved on; these checks keep it from touching views then.
                    if (!DetailActivity.this.isFinishing()) {
                        fillView();
                    }
                    if (!DetailActivity.this.isFinishing()) {
                        initAppsByAppLike();
                    }
                    if(!DetailActivity.this.isFinishing()) {
                    	// Focus starts on the download button. The click listeners are attached
                    	// only here, after the fields are filled.
                    	detail_download_btn_new.requestFocus();
                    	//添加监听
                        detail_download_btn_new.setOnClickListener(new MyOnClickListener());
                        marking_btn_new.setOnClickListener(new MyOnClickListener());
                        collection_btn_new.setOnClickListener(new MyOnClickListener());

                    }

                }

            };
            DetailController.getInstance(this)
                    .queryAppsRecommed(appId, null, null, listener);
        }

    }

    /**
     * Shows the first min(size, 6) slots, fills them from flipperData in order and hides the rest.
     * With 4 apps, slots 1 to 4 get indexes 0 to 3 and slots 5 and 6 are hidden. With 9 apps, the
     * default branch shows six and ignores indexes 6 to 8. A null or empty list hides all six.
     */
    private void initAppsByAppLike() {
    	if(flipperData==null) {
    		Log.d(TAG, "flipperData = null");
    	}else {
    		Log.d(TAG, "flipperData:" + flipperData.size());
    	}
        if (flipperData == null || flipperData.size() == 0) {
        	recommend_app1.setVisibility(View.INVISIBLE);
        	recommend_app2.setVisibility(View.INVISIBLE);
        	recommend_app3.setVisibility(View.INVISIBLE);
        	recommend_app4.setVisibility(View.INVISIBLE);
        	recommend_app5.setVisibility(View.INVISIBLE);
        	recommend_app6.setVisibility(View.INVISIBLE);

        } else {
        	switch (flipperData.size()) {
			case 0:
				 image_like_count = 0;
				 break;
			case 1:
	        	 image_like_count = 1;
	        	 recommend_app2.setVisibility(View.INVISIBLE);
	        	 recommend_app3.setVisibility(View.INVISIBLE);
	        	 recommend_app4.setVisibility(View.INVISIBLE);
	        	 recommend_app5.setVisibility(View.INVISIBLE);
	        	 recommend_app6.setVisibility(View.INVISIBLE);
	        	 recommend_app1.setVisibility(View.VISIBLE);
	        	 initAppLike(recommend_app1.getChildAt(0),recommend_app1.getChildAt(1),0);
				break;
			case 2:
	        	 image_like_count = 2;
	        	 recommend_app3.setVisibility(View.INVISIBLE);
	        	 recommend_app4.setVisibility(View.INVISIBLE);
	        	 recommend_app5.setVisibility(View.INVISIBLE);
	        	 recommend_app6.setVisibility(View.INVISIBLE);
	        	 recommend_app1.setVisibility(View.VISIBLE);
	        	 recommend_app2.setVisibility(View.VISIBLE);
	        	 initAppLike(recommend_app1.getChildAt(0),recommend_app1.getChildAt(1),0);
	        	 initAppLike(recommend_app2.getChildAt(0),recommend_app2.getChildAt(1),1);
				break;
			case 3:
	        	 image_like_count = 3;
	        	 recommend_app4.setVisibility(View.INVISIBLE);
	        	 recommend_app5.setVisibility(View.INVISIBLE);
	        	 recommend_app6.setVisibility(View.INVISIBLE);
	        	 recommend_app1.setVisibility(View.VISIBLE);
	        	 recommend_app2.setVisibility(View.VISIBLE);
	        	 recommend_app3.setVisibility(View.VISIBLE);
	        	 initAppLike(recommend_app1.getChildAt(0),recommend_app1.getChildAt(1),0);
	        	 initAppLike(recommend_app2.getChildAt(0),recommend_app2.getChildAt(1),1);
	        	 initAppLike(recommend_app3.getChildAt(0),recommend_app3.getChildAt(1),2);
				break;
			case 4:
				image_like_count = 4;
				recommend_app5.setVisibility(View.INVISIBLE);
           	    recommend_app6.setVisibility(View.INVISIBLE);
           	    recommend_app1.setVisibility(View.VISIBLE);
	        	recommend_app2.setVisibility(View.VISIBLE);
	        	recommend_app3.setVisibility(View.VISIBLE);
	            recommend_app4.setVisibility(View.VISIBLE);
				initAppLike(recommend_app1.getChildAt(0),recommend_app1.getChildAt(1),0);
				initAppLike(recommend_app2.getChildAt(0),recommend_app2.getChildAt(1),1);
				initAppLike(recommend_app3.getChildAt(0),recommend_app3.getChildAt(1),2);
				initAppLike(recommend_app4.getChildAt(0),recommend_app4.getChildAt(1),3);
				break;
			case 5:
				image_like_count = 5;
				recommend_app6.setVisibility(View.INVISIBLE);
				recommend_app1.setVisibility(View.VISIBLE);
	        	recommend_app2.setVisibility(View.VISIBLE);
	        	recommend_app3.setVisibility(View.VISIBLE);
	        	recommend_app4.setVisibility(View.VISIBLE);
	        	recommend_app5.setVisibility(View.VISIBLE);
	        	initAppLike(recommend_app1.getChildAt(0),recommend_app1.getChildAt(1),0);
				initAppLike(recommend_app2.getChildAt(0),recommend_app2.getChildAt(1),1);
				initAppLike(recommend_app3.getChildAt(0),recommend_app3.getChildAt(1),2);
				initAppLike(recommend_app4.getChildAt(0),recommend_app4.getChildAt(1),3);
				initAppLike(recommend_app5.getChildAt(0),recommend_app5.getChildAt(1),4);
				break;
			default:
             	image_like_count = 6;
	        	recommend_app1.setVisibility(View.VISIBLE);
	        	recommend_app2.setVisibility(View.VISIBLE);
	        	recommend_app3.setVisibility(View.VISIBLE);
	        	recommend_app4.setVisibility(View.VISIBLE);
	        	recommend_app5.setVisibility(View.VISIBLE);
	        	recommend_app6.setVisibility(View.VISIBLE);

				initAppLike(recommend_app1.getChildAt(0),recommend_app1.getChildAt(1),0);
				initAppLike(recommend_app2.getChildAt(0),recommend_app2.getChildAt(1),1);
				initAppLike(recommend_app3.getChildAt(0),recommend_app3.getChildAt(1),2);
				initAppLike(recommend_app4.getChildAt(0),recommend_app4.getChildAt(1),3);
				initAppLike(recommend_app5.getChildAt(0),recommend_app5.getChildAt(1),4);
				initAppLike(recommend_app6.getChildAt(0),recommend_app6.getChildAt(1),5);
				break;
			}
        }
    }

    /**
     * v is cast to ImageView and textView to TextView, matching each slot's children 0 and 1.
     * index must be below flipperData.size(), which the caller's size switch ensures. A null entry
     * leaves the slot showing what it had before.
     */
    private void initAppLike(View v,View textView,int index) {
            App app = flipperData.get(index);

            if (app != null) {
                ImageLoader loader = ImageLoader
                        .getInstance(this);
                loader.loadImage(app.getIconLarge(), (ImageView)v);

                TextView text = (TextView)textView;
                text.setText(app.getAppName());
            }

    }

    /**
     * 下载上报
     */
    private void downloadCount(){
    	// Reports the download to the server through DetailController; ViewHandler calls it on
    	// TASK_FINISH. Without an app, nothing is reported.
    	if(app!=null){
    	DetailController.getInstance(mContext).downloadApp(app);
    	}
    }

    /**
     * 开启下载任务
     */
    public void downloadAction() {
    	// Runs on DownloadTask's worker thread. A new TYPE_USER request replaces appRequest, is
    	// created in the manager and gets this activity as its progress listener. It starts at
    	// once while fewer than Configuration.DOWN_THREAD_NUM tasks are downloading; otherwise it
    	// is queued. If the limit were 2 and two tasks were running, this one would wait.
    	if(app!=null){
        appRequest = new AppDownloadRequest(app, null, AppDownloadRequest.TYPE_USER);
        Log.e("DetailActivity", "app:"+appRequest.getApp());
        if (appRequest != null) {
            downloadManager.createTask(appRequest);
            downloadManager.addDownloadProgressListener(this);
	            if (downloadManager.getDownloadingTask() < Configuration.DOWN_THREAD_NUM) {
	                downloadManager.startTask(appRequest);
	            } else {
	                // The down flag records that the queued task should be started; the resume
	                // path in the click listener sets STATE_TASK_RESUME instead.
	                appRequest.setDownFlag(GeneralDownloadManager.STATE_TASK_START);
	                downloadManager.waitTask(appRequest);
        	}

            }
        }
    }

    /**
     * Fetches the download and app manager singletons, starts loading third-party apps and
     * registers the listeners. It must run before initView, which looks up the request in
     * downloadManager. It runs from onCreate and again from onNewIntent.
     */
    private void initAppManager() {
        downloadManager = AppDownloadManager.getDownLoadManager(this);
        mAppManager = AppManagerImpl.getAppManager(this);
        mAppManager.startAppLoader(AppManagerImpl.FILTER_APPS_THIRD_PARTY);
        mAppManager.addAppLoaderEventListener(mAppLoaderEventListener);
        mAppManager.addAppManagerEventListener(this);
    }

    /**
     * 焦点边框布局
     */
    AbsoluteLayout focusLayout = null;
    /**
     * The detail layout is the root. The scroll view and then the focus frame are added to it, so
     * the frame is the last child and is drawn above the page. initAppManager comes before initApp
     * because initView uses downloadManager.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        main_activity = (RelativeLayout) getLayoutInflater().inflate(R.layout.detail, null);
        hs = (HorizontalScrollView) getLayoutInflater().inflate(R.layout.detile, null);
        main_activity.addView(hs);
        focusLayout = (AbsoluteLayout) getLayoutInflater().inflate(R.layout.detail_item_focus, null);
        main_activity.addView(focusLayout);
        setContentView(main_activity);
        mContext = this;
        // initView and the collection button read MainApplication.collectionPubApps, so the list
        // is requested only while it holds nothing.
        if(MainApplication.collectionPubApps==null || MainApplication.collectionPubApps.size()==0){
        	CollectController.getInstance(this).collectAppList();
        }

        initAppManager();
        initApp();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
    @Override
	protected void onStop() {
		super.onStop();
	}

    /**
     * Package broadcasts carry a package: URI, so the filter needs the "package" data scheme to
     * match them. mAppManager itself is the receiver, and this activity is added as its event
     * listener so appAdded and appUpdated can update the button.
     */
    @Override
	protected void onStart() {
		super.onStart();
        // 注册ACTION_PACKAGE_REMOVE 和  ACTION_PACKAGE_ADDED 的广播，用于检测应用的 安装、卸载状态
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);// 监听有程序安装到sd卡  
        filter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);// 监听有程序从SD卡卸载
        filter.addDataScheme("package");
        mAppManager.addAppManagerEventListener(this);
        this.registerReceiver(mAppManager, filter);
        // Lets onDestroy unregister only a receiver that was actually registered.
        receiverRegistered = true;
        // 添加下载事件的监听
        downloadManager.addDownloadEventListener(this);
	}

	/**
	 * Undoes the registrations from initAppManager and onStart. Everything sits in one try block,
	 * so if an early step throws, the later ones, unregisterReceiver included, are skipped.
	 */
	@Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            downloadManager.removeDownloadProgressListener(this);
            downloadManager.removeDownloadEventListener(this);
            mAppManager.deleteAppManagerEventListener(this);
            mAppManager.deleteAppLoaderEventListener(mAppLoaderEventListener);
            if (flipperData != null) {
                flipperData.clear();
            }
            if (receiverRegistered) {
                this.unregisterReceiver(mAppManager);
                receiverRegistered = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Analytics page tracking, paired with StatService.onPause in onPause.
        StatService.onResume(this);

    }
    @Override
    public  void onPause() {
        super.onPause();
        StatService.onPause(this);

    }

    /**
     * Reuses this instance for a new app. setIntent makes getIntent return the new intent, the
     * listeners are reset, the new app is read, and initView rebuilds the page and requests its
     * recommendations.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        //先清空之前的数据
        onNewIntentClearListerner();
        initAppManager();
        app = (App) intent.getExtras().getSerializable("app_detail");
        //重新创建所需数据
        initView();
        detail_download_btn_new.requestFocus();
    }

    /**
     * The progress listener is removed here and added again by setDownloading or downloadAction.
     * If a package callback removed the event listener earlier, it is restored so download events
     * reach this page again.
     */
    private void onNewIntentClearListerner() {
        downloadManager.removeDownloadProgressListener(this);
        if (CURRENT_IS_FINISH) {
            downloadManager.addDownloadEventListener(this);
            CURRENT_IS_FINISH = false;
        }
    }

    /**
     * Binds views and focus/click listeners and starts the recommendations request; fillView
     * writes the fields later. Called from initApp and onNewIntent.
     */
    public void initView() {
        isQueryInformation = false;
        // 取得任务
        if (app.getPackageName() != null) {
        	Log.e("appRequest",app.getPackageName());
            appRequest = downloadManager.getAppRequestByPackageName(app.getPackageName());
        }
        if(appRequest!=null){
        	Log.e("appRequest","已存在下载任务:appName:"+appRequest.getApp().getAppName()+"state:"+appRequest.getState());
        }
		// top_title is bound to R.id.detail_name_new, while the field detail_name_new is bound to
		// R.id.text_title; fillView writes the app name into both.
		top_title = (TextView) findViewById(R.id.detail_name_new);
		new_image = (ImageView) findViewById(R.id.image_new);
        detail_version_new = (TextView) findViewById(R.id.detail_version_new);
        detail_downloadTimes_new = (TextView) findViewById(R.id.detail_downloadTimes_new);
        detail_update_new = (TextView) findViewById(R.id.detail_update_new);
        detail_size_new = (TextView) findViewById(R.id.detail_size_new);
        detail_author_new = (TextView) findViewById(R.id.detail_author_new);
        detail_name_new = (TextView) findViewById(R.id.text_title);
        detail_rate_new = (RatingBar) findViewById(R.id.detail_rate_new);

        marking_btn_new = (ImageButton) findViewById(R.id.marking_btn_new);
        detail_download_btn_new = (ImageButton) findViewById(R.id.detail_download_btn_new);
        collection_btn_new = (ImageButton) findViewById(R.id.collection);
        //重新打开应用时，改变状态
        if (BeanUtil.hasApp(app.getId(), MainApplication.collectionPubApps)) {
            collection_btn_new.setBackgroundResource(R.drawable.collectioned);
        }
        detail_content_layout = (LinearLayout) findViewById(R.id.detail_content_layout);
        detail_content_new1 = (TextView) findViewById(R.id.detail_content_new1);
        detail_content_layout.setOnClickListener(this);
        detail_content_layout.setOnFocusChangeListener(new MyFoucsListener1());

        RelativeLayoutDetail my = (RelativeLayoutDetail) findViewById(R.id.left1);
        // Each child gets its index, which MyFoucsListener stores in Utils.position when the child
        // gains focus.
        for (int i = 0; i < my.getChildCount(); i++) {
            my.getChildAt(i).setOnFocusChangeListener(new MyFoucsListener(i));
        }
        scrollrelativedetilenew = (RelativeLayoutDetail2) findViewById(R.id.scrollrelativedetilenew);
        // Starts at index 1, so child 0 gets neither listener. Clicks on the other children go to
        // onClick, which routes the recommendation slot ids to intentDetail.
        for (int i = 1; i < scrollrelativedetilenew.getChildCount(); i++) {
        	scrollrelativedetilenew.getChildAt(i)
                    .setOnFocusChangeListener(new MyFoucsListener2(i));
        	scrollrelativedetilenew.getChildAt(i).setOnClickListener(this);
        }
        recommend_app1 = (RelativeLayout) scrollrelativedetilenew.findViewById(R.id.recommend_app1);
    	recommend_app2 = (RelativeLayout) scrollrelativedetilenew.findViewById(R.id.recommend_app2);
    	recommend_app3 = (RelativeLayout) scrollrelativedetilenew.findViewById(R.id.recommend_app3);
    	recommend_app4 = (RelativeLayout) scrollrelativedetilenew.findViewById(R.id.recommend_app4);
    	recommend_app5 = (RelativeLayout) scrollrelativedetilenew.findViewById(R.id.recommend_app5);
    	recommend_app6 = (RelativeLayout) scrollrelativedetilenew.findViewById(R.id.recommend_app6);
        // The progress views are bound only here, when app is non-null; the download-state helpers
        // use them.
        if (app != null) {
            // 获取猜你喜欢的推荐应用
             fliperSwith(app.getId());
			progressBar_layout = (LinearLayout) findViewById(R.id.progressBar_layout);
			progressBar_sart_stop = (ImageView) findViewById(R.id.image_start_stop);
            detail_download_progressBar_new = (TextProgressBar) findViewById(R.id.detail_download_progressBar_new);// 下载百分比动画
        }

    }

    /**
     * Order matters here. initView needs app, and detail_context, addSelectionPage and handler are
     * all set before fillView, which runs only when the recommendations reply is delivered later
     * on the main thread.
     */
    public void initApp() {
        Intent intent = this.getIntent();
        app = (App) intent.getExtras().getSerializable(
                "app_detail");
        initView();
        detail_context = this;
        // 截图页码显示
        addSelectionPage = new AddSelectionPage(detail_context);

        handler = new ViewHandler();
    }
    /**
     * Created in initApp on the main thread, so the messages posted to it from click handling and
     * download callbacks change views on that thread.
     */
    class ViewHandler extends Handler {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWNLOAD_ACTION:
                    //判断是否已经安装
                    if(downloadState.equals(getResources().getString(R.string.open_app))){
                        PackageManager pm =DetailActivity.detail_context.getPackageManager();
                        Intent intent = new Intent();
                        try {
                            intent = pm.getLaunchIntentForPackage(app.getPackageName());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // An installed app without a launch activity has nothing to open.
                        if (intent != null) {
                            // Starts the app in its own task rather than on top of this one.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            DetailActivity.detail_context.startActivity(intent);
                        }
                    }else if(downloadState.equals(getResources().getString(R.string.install ))){
                        Log.e("appRequest","安装:appName:"+appRequest.getApp().getAppName()+"state:"+appRequest.getState());

                        File file = new File(appRequest.getStoredFilePath());
                        if (!file.exists()) {
                            Log.d("gao", "安装文件不存在");
                            downloadManager.destroyTask(appRequest);
                            Toast.makeText(detail_context, R.string.install_toast, Toast.LENGTH_SHORT).show();
                            setDownloadbtn();
                        }else{
                            Log.d("gao", "安装开始--->>" + isdownloadFinish().getStoredFilePath());
                            String path = isdownloadFinish().getStoredFilePath();
                            Intent intent = new Intent(
                                    Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(new File(path)),
                                    "application/vnd.android.package-archive");
                            startActivity(intent);
                        }

                    }else if(downloadState.equals(getResources().getString(R.string.free))){
                        setDownloading();
                        // 初始化任务
                        DownloadTask downloadTask = new DownloadTask();
                        downloadTask.execute();
                    }
                    break;
                // Clearing appRequest sends the next download click to DOWNLOAD_ACTION, which
                // starts a new task because the state is free again.
                case TASK_DESTROY:
                    setDownloadbtn();
                    progressBar_layout.setVisibility(View.GONE);
                    downloadManager.removeDownloadProgressListener(DetailActivity.this);
                    appRequest = null;
                    break;
                // The file is complete, so the button switches to install and the download is
                // reported.
                case TASK_FINISH:
                    downloadState = getResources().getString(R.string.install);
                    detail_download_btn_new.setBackgroundResource(R.drawable.anzhuang);
                    if(detail_download_btn_new.hasFocus()){
                        toLargeAnimation(detail_download_btn_new);
                    }
                    progressBar_layout.setVisibility(View.GONE);
                    // 调用方法，上传下载数
                	downloadCount();
                    break;

                // Skipped while isQueryInformation is true; otherwise the page is refilled when
                // the user is not logged in.
                case NOTPAYMENT:
                case PAYMENTED:
                    synchronized (accessLock) {
                        if (isQueryInformation)
                            return;

                        if (!isLogin) {
                            fillView();
                            initAppsByAppLike();
                        }
                    }
                    break;
                case DETAIL_LIKE:
                	if (!DetailActivity.this.isFinishing()) {
                        initAppsByAppLike();
                    }
                    break;

                    // File verification failed for the request carried in obj; the app name fills
                    // the message's format argument.
                    case TASK_RESET:
                        AppDownloadRequest obj = (AppDownloadRequest)msg.obj;
                        if (null != obj) {
                            App app = obj.getApp();
                            if (null != app) {
                                Toast.makeText(DetailActivity.detail_context, DetailActivity.detail_context.getResources().getString(R.string.package_file_verification_failed, app.getAppName()),Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                default:
                    break;
            }
        };
    }
    // 主要控件设置
    private TextView top_title;

    /**
     * 判断当前是否安装该应用
     */
    private boolean isinstall() {
        // Counts as installed only when an installed app has the same package name and the same
        // versionCode. Installed versionCode 10 against store versionCode 11 gives false, so the
        // page offers download or install instead. An empty map gives false.
        boolean isInstalled = false;
        Map<String, AppInfo> apps = AppManagerImpl.getAppManager(this).getAppInfos();
        Log.e(TAG,"*********install app size"+apps.size());
        if (!apps.isEmpty()) {
            for (String packageName : apps.keySet()) {
				if (app.getPackageName().equals(packageName)
						&& app.getVersionCode() == apps.get(packageName).versionCode) {
					isInstalled = true;
				}
            }
        }
        return isInstalled;
    }

    /**
     * 判断是否已经调用下载
     */
    private boolean isdownload() {
        // True when any TYPE_USER request for this app id is in a state other than finished,
        // paused and stopped included.
        boolean isDownloaded = false;
        List<AppDownloadRequest> allTask = downloadManager
                .getAllAppDownloadRequest(AppDownloadRequest.TYPE_USER);
        for (int i = 0; i < allTask.size(); i++) {
            AppDownloadRequest appRequest = allTask.get(i);
            if (appRequest.getApp().getId().equals(app.getId())
                    && appRequest.getState() != GeneralDownloadManager.STATE_TASK_FINISHED) {
                isDownloaded = true;
            }
        }
        return isDownloaded;
    }

    /**
     * 正在下载状态
     */
    private void setDownloading() {
        // Without a request, only the progress area is shown, and DownloadTask.onPreExecute then
        // sets the pause image. With a request, the bar is set from its byte counts; for example,
        // 1536 of 5242880 bytes reads "1K/5M". The images follow the request's state: paused or
        // stopped shows the continue image, anything else the pause image.
        downloadState = getResources().getString(R.string.cancle_download);
        progressBar_layout.setVisibility(View.VISIBLE);
        if(appRequest!=null){
        detail_download_progressBar_new.setMax(appRequest.getSizeTotal());
        detail_download_progressBar_new.setProgress(appRequest.getByteCompleted());
        String progressValue=BytesToString(appRequest.getByteCompleted())+"/"+BytesToString(appRequest.getSizeTotal());
        detail_download_progressBar_new.setText(progressValue);
        downloadManager.addDownloadProgressListener(this);
        switch (appRequest.getState()) {
            case GeneralDownloadManager.STATE_TASK_PAUSE:
            case GeneralDownloadManager.STATE_TASK_STOP:
                detail_download_btn_new.setBackgroundResource(R.drawable.download_continue);
                progressBar_sart_stop.setImageResource(R.drawable.progressbar_stop);
                break;
            default:
                detail_download_btn_new.setBackgroundResource(R.drawable.zanting);
                progressBar_sart_stop.setImageResource(R.drawable.progressbar_start);
                break;
            }
        }

    }

    /**
     * 下载完成
     */
    private AppDownloadRequest isdownloadFinish() {
        // Returns the first finished TYPE_USER request with this app's id, or null. The local
        // appRequest hides the field; fillView stores the result in the field itself.
        AppDownloadRequest appRequest = null;
        List<AppDownloadRequest> allTask = downloadManager
                .getAllAppDownloadRequest(AppDownloadRequest.TYPE_USER);
        for (int i = 0; i < allTask.size(); i++) {
            appRequest = allTask.get(i);
            if (appRequest.getApp().getId().equals(app.getId())
                    && appRequest.getState() == GeneralDownloadManager.STATE_TASK_FINISHED) {
                return appRequest;
            }
        }
        return null;
    }
    /**
     * 开始安装
     */
    private void setInstallBtn(){
        // When MainActivity.IS_SYSTEM_APP is set, an installing toast is shown; the button moves
        // to the install state either way.
        if (MainActivity.IS_SYSTEM_APP){
            Toast.makeText(this, getResources().getString(R.string.installing), Toast.LENGTH_SHORT).show();
        }
        downloadState=getResources().getString(R.string.install);
        detail_download_btn_new.setBackgroundResource(R.drawable.anzhuang);
    }

    /**
     * 下载按钮初始状态
     */
    private void setDownloadbtn(){
        // Initial state: a click on free starts a download.
        downloadState = getResources().getString(R.string.free);
        detail_download_btn_new.setBackgroundResource(R.drawable.download);
        progressBar_layout.setVisibility(View.GONE);
    }

    /**
     * 为截图弹窗添加图片按钮，第0个为占位按钮
     */
    protected void addPop(int counter,int width,int height,RelativeLayout relative) {
        // Adds counter + 1 buttons with ids 0 to counter. Button 0 is a zero-size invisible
        // placeholder, so screenshot k lands in child k. The others form rows of five: 1 sits at
        // top left, 2 to 5 sit right of the previous one, 6 and every i with i % 5 == 1 sit below
        // i - 5, and the rest sit below i - 5 and right of i - 1. With counter 3, buttons 1, 2 and
        // 3 form one row.
        for (int i = 0; i <=counter; i++) {
            ImageButton mImageButton = new ImageButton(this);
            mImageButton.setPadding(0, 0, 0, 0);
            mImageButton.setScaleType(ImageView.ScaleType.FIT_XY);
            // The RIGHT_OF and BELOW rules refer to these ids, so they must be unique within
            // relative.
            mImageButton.setId(i);
            mImageButton.setBackgroundResource(R.drawable.app_bg);

            int pop_image_margin1 = getResources().getDimensionPixelSize(R.dimen.pop_image_margin1);
            int pop_image_margin2 = getResources().getDimensionPixelSize(R.dimen.pop_image_margin2);
            if (i == 0) {

                RelativeLayout.LayoutParams lp = initLayoutWidthAndHeight(0,0);
	            relative.addView(mImageButton, lp);
	            mImageButton.setVisibility(View.INVISIBLE);
            }
            if (i == 1) {
                RelativeLayout.LayoutParams lp = initLayoutWidthAndHeight(width,height);
                lp.setMargins(pop_image_margin1, pop_image_margin1, 0, 0);
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                relative.addView(mImageButton, lp);
            } else if (i >= 2 && i <= 5) {
                RelativeLayout.LayoutParams lp = initLayoutWidthAndHeight(width,height);
                lp.setMargins(pop_image_margin2, pop_image_margin1, 0, 0);
                lp.addRule(RelativeLayout.RIGHT_OF, i - 1);
                relative.addView(mImageButton, lp);
            } else if (i == 6) {
                RelativeLayout.LayoutParams lp = initLayoutWidthAndHeight(width,height);
                lp.setMargins(pop_image_margin1, pop_image_margin2, 0, 0);
                lp.addRule(RelativeLayout.BELOW,
                        i - 5);
                relative.addView(mImageButton, lp);
            } else if (i % 5 == 1) {
                RelativeLayout.LayoutParams lp = initLayoutWidthAndHeight(width,height);
                lp.setMargins(pop_image_margin1, pop_image_margin2, 0, 0);
                lp.addRule(RelativeLayout.BELOW, i - 5);
                relative.addView(mImageButton, lp);
            } else {
                // i == 0 reaches this branch too; the check keeps the placeholder from being added
                // a second time.
                if(i!=0) {
                    RelativeLayout.LayoutParams lp = initLayoutWidthAndHeight(width,height);
                     lp.setMargins(pop_image_margin2, pop_image_margin2, 0, 0);
                    lp.addRule(RelativeLayout.BELOW, i - 5);
                    lp.addRule(RelativeLayout.RIGHT_OF, i - 1);
                    relative.addView(mImageButton, lp);
                }
            }

        }

    }

    /**
     * 初始化pop layoutparams
     *
     * @param width
     * @param height
     * @return
     */
    protected RelativeLayout.LayoutParams initLayoutWidthAndHeight(int width, int height) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width,
                height);
        return lp;
    }

    /**
     * Writes the app's fields, picks the download button state, loads the icon and up to three
     * screenshots, and adds the screenshot pager to detail_image_layout. It runs from the
     * recommendations reply and from the NOTPAYMENT/PAYMENTED message, after addSelectionPage
     * exists.
     */
    public void fillView() {
        // 主标题
        top_title.setText(app.getAppName());
        // 应用版本
        detail_version_new.setText((app.getVersionName()));
        // 下载量
        detail_downloadTimes_new.setText(String.valueOf(app.getDownloadTimes()));
        // 更新时间
        detail_update_new.setText(showUpdateTime(app.getPublishTime()));
        // 作者
        detail_author_new.setText(app.getAppDeveloper());
        // 应用标题
        detail_name_new.setText(app.getAppName());
        // 星级评分
        detail_rate_new.setRating(Float.valueOf(app.getRank()));
        // 应用大小
        detail_size_new.setText(String.valueOf(app.getSize()) + "M");
        // 详细简介
        detail_content_new1.setText(app.getDescriptionDetail());
		// The first match wins: installed, then an unfinished task, then a finished download, then
		// free. An installed app shows open even if a download task for it still exists.
		if (isinstall()) {
			setInstalledBtn();
			Log.e("wym", "已安装");
		} else if (isdownload()) {
			setDownloading();
            Log.e("wym", "正在下载");
        } else if ((appRequest = isdownloadFinish()) != null) {
        	setInstallBtn();
            Log.e("wym", "下载完成");
        } else {
        	setDownloadbtn();
            Log.e("wym", "未开始");
            }
        // 获取应用图标
        ImageLoader loader = ImageLoader.getInstance(this);
        String image_new_url = app.getIconLarge();
        loader.loadImage(image_new_url, new_image);
        // 顶部的截图
		imgsURL = app.getPresentationImagesLarge();
		Log.d("pangdeng", "imgsurl size="+imgsURL.size());

		// At most three screenshots: subList(0, 3) keeps indexes 0 to 2 and is a view of the app's
		// list.
		if (imgsURL.size() > 3) {
			imgsURL = imgsURL.subList(0, 3);
		}
		int margeLeft = getResources().getDimensionPixelSize(R.dimen.page_indicator_marginLeft);
		int margeTop = getResources().getDimensionPixelSize(R.dimen.page_indicator_marginTop);
		// The loop below indexes imgsURL with the page index, so AddSelectionPage must produce no
		// more page views than the count passed in.
		View v = addSelectionPage.addView(imgsURL.size(), margeLeft, margeTop);
		l = (LinearLayout) this.findViewById(R.id.detail_image_layout);
		// The background starts clear; MyFoucsListener1 sets it while a page has focus.
		l.setBackgroundDrawable(null);
		List<View> pageViews = addSelectionPage.getPageViews();

        if (pageViews != null && pageViews.size() > 0) {
            for (int i = 0; i < pageViews.size(); i++) {
                loader.loadImage(imgsURL.get(i), (ImageView) pageViews.get(i));
                //设置焦点监听
                pageViews.get(i).setOnFocusChangeListener(new MyFoucsListener1());
                // 对图片进行放大展示
                pageViews.get(i).setOnClickListener(
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                Log.e("wym", "clickView:"+v.getId());
                                // Each click builds a new viewer: a horizontal scroll view holding
                                // every screenshot, shown in a focusable popup on a black
                                // background.
                                hsv = new HorizontalScrollView(
                                        detail_context);
                                RelativeLayoutDetailPop r = new RelativeLayoutDetailPop(
                                        detail_context);
                                int popWidth = getResources().getDimensionPixelSize(R.dimen.detail_pop_width);
                                int popHeight = getResources().getDimensionPixelSize(R.dimen.detail_pop_height);
								int popWindowWidth = getResources().getDimensionPixelSize(R.dimen.detail_pop_window_width);
								addPop(imgsURL.size(),popWidth,popHeight,r);
                                ImageLoader loader = ImageLoader.getInstance(mContext);
                                // load图片数据
								for (int i = 0; i < imgsURL.size(); i++) {
									// Uses child i + 1 because child 0 is addPop's placeholder.
									loader.loadImage(imgsURL.get(i), (ImageView) r.getChildAt(i + 1));
								}
                                int PaddingTop = getResources().getDimensionPixelSize(R.dimen.detail_pop_PaddingTop);
								// Left padding is the width left over after the images, divided by
								// count + 1. A 1800 px window with three 500 px images gives (1800
								// - 1500) / 4 = 75 px.
								int PaddingLeft = (popWindowWidth - (imgsURL.size() * popWidth))/ (imgsURL.size() + 1);
								r.setPadding(PaddingLeft, PaddingTop, 0, 0);
                                hsv.addView(r);
                                mPop = new PopUtils(hsv).addPop();
                                mPop.setAnimationStyle(R.style.PopupAnimation);
                                mPop.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.bigblack)));
                                mPop.setFocusable(true);
                                mPop.showAtLocation(v,
                                        Gravity.RIGHT, 0, 0);

                            }
                        });

            }
        }
        l.addView(v);
    }

    /**
     * An 8-character value is split 4-2-2 with hyphens, so "12345678" becomes "1234-56-78". Any
     * other length is returned as is, and null or empty gives an empty string. The characters
     * themselves are not checked.
     */
    private String showUpdateTime(String mPublishTime) {
        String result = "";
        String[] time = new String[3];
        if (mPublishTime != null && mPublishTime.length() > 0) {
            // yyyyMMdd 转为 yyyy-MM-dd
            if (mPublishTime.length() == 8) {
                time[0] = mPublishTime.substring(0, 4);
                time[1] = mPublishTime.substring(4, 6);
                time[2] = mPublishTime.substring(6, 8);
                result = time[0] + "-" + time[1] + "-" + time[2];
            } else {
                result = mPublishTime;
            }
        }
        return result;
    }

    /**
     * Receives clicks from the description layout and the recommendation children. The description
     * opens a popup with the title and the full text, and ScrollingMovementMethod lets that text
     * scroll with keys. The slot ids map to flipperData indexes 0 to 5.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.detail_content_layout:
            LinearLayout linear = (LinearLayout) getLayoutInflater().inflate(R.layout.detilwenzi, null);
            TextView title = (TextView) linear.findViewById(R.id.textView1);
            title.setText(app.getAppName());
            TextView tv = (TextView) linear.findViewById(R.id.textView2);
            tv.setText(app.getDescriptionDetail());
            tv.setMovementMethod(ScrollingMovementMethod.getInstance());
            mPop = new PopUtils(linear).addPop();

            mPop.setAnimationStyle(R.style.PopupAnimation);
            mPop.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.bigblack)));
            mPop.setFocusable(true);
            mPop.showAtLocation(v,
                    Gravity.RIGHT, 0, 0);

            break;
            case R.id.recommend_app1:
            	intentDetail(0);
            	break;
            case R.id.recommend_app2:
            	intentDetail(1);
            	break;
            case R.id.recommend_app3:
            	intentDetail(2);
            	break;
            case R.id.recommend_app4:
            	intentDetail(3);
            	break;
            case R.id.recommend_app5:
            	intentDetail(4);
            	break;
            case R.id.recommend_app6:
            	intentDetail(5);
            	break;
            default:
                break;
        }
    }

	/**
	 * Opens a new detail page for the recommended app and finishes this one, so back does not
	 * return here. An index past the end of the list does nothing.
	 */
	private void intentDetail(int item) {
		Bundle bundle = new Bundle();
		Intent intent = new Intent();
		if (flipperData != null && item <= flipperData.size() -1) {
			App recomandapp = flipperData.get(item);
			bundle.putSerializable("app_detail", recomandapp);
			intent.setClass(this, DetailActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
			overridePendingTransition(R.anim.in_from_right,
					R.anim.out_to_left);
			finish();
		}
	}

    /**
     * Loads flash_anim on the first call.
     */
    @Override
    @SuppressLint("ResourceAsColor")
    public void onFocusChange(View v, boolean hasFocus) {
        if (flash_anim == null) {
            flash_anim = AnimationUtils.loadAnimation(this, R.anim.flash_view);
        }
        v.getId();
    }

    /**
     * Click handling for the download, marking and collection buttons, attached in the
     * recommendations reply. For the download button, the request state picks the action. Start,
     * run, resume or wait pauses the download; pause resumes it or queues it; stop starts it or
     * queues it. Any other state, or no request at all, posts DOWNLOAD_ACTION.
     */
    class MyOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.detail_download_btn_new:
                	if(appRequest != null){
                	if(appRequest.getState() == GeneralDownloadManager.STATE_TASK_START
                	|| appRequest.getState() == GeneralDownloadManager.STATE_TASK_RUN
                	|| appRequest.getState() == GeneralDownloadManager.STATE_TASK_RESUME
                	|| appRequest.getState() == GeneralDownloadManager.STATE_TASK_WAIT){
                		Log.e("appRequest","暂停:appName:"+appRequest.getApp().getAppName()+"state:"+appRequest.getState());
                			downloadManager.pauseTask(appRequest);
                			detail_download_btn_new.setBackgroundResource(R.drawable.download_continue);
                		    if(detail_download_btn_new.hasFocus()){
                		        toLargeAnimation(detail_download_btn_new);
                		    }
                			progressBar_sart_stop.setImageResource(R.drawable.progressbar_stop);
                	}else if(appRequest.getState() == GeneralDownloadManager.STATE_TASK_PAUSE){
                		Log.e("appRequest","重新开始任务:appName:"+appRequest.getApp().getAppName()+"state:"+appRequest.getState());
                			// Same slot limit as downloadAction: resume now while fewer than
                			// DOWN_THREAD_NUM tasks run, otherwise queue with the resume flag.
                			if (downloadManager.getDownloadingTask() < Configuration.DOWN_THREAD_NUM) {
                				downloadManager.resumeTask(appRequest);
                			} else {
                				appRequest.setDownFlag(GeneralDownloadManager.STATE_TASK_RESUME);
                				downloadManager.waitTask(appRequest);
        	 }
        	 detail_download_btn_new.setBackgroundResource(R.drawable.zanting);
            if(detail_download_btn_new.hasFocus()){
                toLargeAnimation(detail_download_btn_new);
            }
                			progressBar_sart_stop.setImageResource(R.drawable.progressbar_start);
                	}else if(appRequest.getState() == GeneralDownloadManager.STATE_TASK_STOP){
                		Log.e("appRequest","开始任务:appName:"+appRequest.getApp().getAppName()+"state:"+appRequest.getState());
                		 if (downloadManager.getDownloadingTask() < Configuration.DOWN_THREAD_NUM) {
                			 downloadManager.startTask(appRequest);
                		 } else {
                			 appRequest.setDownFlag(GeneralDownloadManager.STATE_TASK_START);
                			 downloadManager.waitTask(appRequest);
                		 }
                		 detail_download_btn_new.setBackgroundResource(R.drawable.zanting);
                            if(detail_download_btn_new.hasFocus()){
                                toLargeAnimation(detail_download_btn_new);
                            }
                		 progressBar_sart_stop.setImageResource(R.drawable.progressbar_start);
                	}else{
                		// For example, a finished request: ViewHandler then installs or opens
                		// according to downloadState.
                		Message message=new Message();
                		message.what=DOWNLOAD_ACTION;
                		handler.sendMessage(message);
                	}
                	}else{
                		Message message=new Message();
                		message.what=DOWNLOAD_ACTION;
                		handler.sendMessage(message);
                }
                break;
                // 评分
                case R.id.marking_btn_new:
                    // Focus goes to the marking button before the dialog opens; the dialog's
                    // confirm and back handlers request it again after dismiss.
                    marking_btn_new.setFocusable(true);
                    marking_btn_new.requestFocus();
                	getRankResultDialog(DetailActivity.this);
                    break;
                case R.id.collection:
                    // If the app is already collected, the click cancels; otherwise it collects.
                    if (BeanUtil.hasApp(app.getId(), MainApplication.collectionPubApps)) {
                        collectOrCancelApp(String.valueOf(app.getId()), collectionHandler, false);

                    } else {
                        collectOrCancelApp(String.valueOf(app.getId()), collectionHandler, true);

                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * onPreExecute resets the progress bar and shows the pause image on the main thread.
     * doInBackground waits 20 ms and then calls downloadAction on a worker thread. No result is
     * returned, and nothing runs after it.
     */
    @SuppressWarnings("rawtypes")
	class DownloadTask extends AsyncTask<Integer, Integer, HashMap[]> {
		public DownloadTask() {
		};
        @Override
        protected void onPreExecute() {
            detail_download_progressBar_new.setProgress(0);
            detail_download_progressBar_new.setTag("0/" + "0");
            progressBar_sart_stop.setImageResource(R.drawable.progressbar_start);
            detail_download_btn_new.setBackgroundResource(R.drawable.zanting);
            if(detail_download_btn_new.hasFocus()){
                toLargeAnimation(detail_download_btn_new);
            }
            super.onPreExecute();
		}

		@Override
		protected HashMap[] doInBackground(Integer... arg0) {
			try {
				// An interrupt during the short wait is only logged; the download still starts.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// 下载
			downloadAction();
			return null;
		}
	}

    /**
     * 实现焦点监听
     */
    class MyFoucsListener implements View.OnFocusChangeListener {
        private int i;

        public MyFoucsListener(int i) {
            this.i = i;
        }

        public void onFocusChange(final View v, boolean hasFocus) {
            if (hasFocus) {
                // add anim
                try {
                    toLarge = AnimationUtils.loadAnimation(
                            getApplicationContext(), R.anim.to_large);
                    //保留到动画结束后的状态
                    toLarge.setFillAfter(true);
                    v.startAnimation(toLarge);
                    Utils.position = i;
                    v.bringToFront();
                    // Set right after startAnimation; the animation only runs on later draw
                    // passes, so the end callback is still delivered.
                    toLarge.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                           dealFocusDisplay(v);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                focusLayout.setVisibility(View.INVISIBLE);
                toSmall = AnimationUtils.loadAnimation(
                        getApplicationContext(), R.anim.to_small);
                toSmall.setFillAfter(true);
                v.startAnimation(toSmall);
            }

        }
    }

    /**
     * 对detail_image_layout特殊处理
     */
    class MyFoucsListener1 implements View.OnFocusChangeListener {

        public MyFoucsListener1() {
        }

        public void onFocusChange(final View v, boolean hasFocus) {
            try {
                if (hasFocus) {
                    try {
                        Log.e("wym","viewid:"+v.getId());
                        if (v.getId() ==R.id.detail_content_layout){
                            v.setBackgroundResource(R.drawable.detile_content_back);
                        }
                        else{
                            if(l!=null)
                            l.setBackgroundResource(R.drawable.detile_content_back);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    if (v.getId() ==R.id.detail_content_layout){
                        v.setBackgroundDrawable(null);
                    }
                    else{
                        if(l!=null)
                        l.setBackgroundDrawable(null);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

//     猜你喜欢
    class MyFoucsListener2 implements View.OnFocusChangeListener {
        private int i;

        public MyFoucsListener2(int i) {
            this.i = i;
        }

        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                try {
                    toLargeAnimation = AnimationUtils.loadAnimation(
                            getApplicationContext(), R.anim.to_large);
                    toLargeAnimation.setFillAfter(true);
                    v.startAnimation(toLargeAnimation);
                    Utils.positionDetail2 = i;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    toLitterAnimation = AnimationUtils.loadAnimation(
                            getApplicationContext(), R.anim.to_small);
                    toLitterAnimation.setFillAfter(true);
                    v.startAnimation(toLitterAnimation);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 评分Dialog
     *
     * @param mContext
     */
    public void getRankResultDialog(Context mContext) {
        // Builds a full-screen rating dialog with five stars. Focusing star n lights stars 1 to n,
        // shows only focus image n and sets mRank to n. The window attributes and content are
        // replaced after the first show, and show is called again at the end.
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.show();
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().setBackgroundDrawableResource(
                R.drawable.gallery_bg);
        dialog.setContentView(R.layout.rank_app);
        final ImageView star01 = (ImageView) dialog
                .findViewById(R.id.star01);
        final ImageView star02 = (ImageView) dialog
                .findViewById(R.id.star02);
        final ImageView star03 = (ImageView) dialog
                .findViewById(R.id.star03);
        final ImageView star04 = (ImageView) dialog
                .findViewById(R.id.star04);
        final ImageView star05 = (ImageView) dialog
                .findViewById(R.id.star05);
        // 聚焦显示
        final ImageView focus_star01 = (ImageView) dialog
                .findViewById(R.id.focus_star01);
        final ImageView focus_star02 = (ImageView) dialog
                .findViewById(R.id.focus_star02);
        final ImageView focus_star03 = (ImageView) dialog
                .findViewById(R.id.focus_star03);
        final ImageView focus_star04 = (ImageView) dialog
                .findViewById(R.id.focus_star04);
        final ImageView focus_star05 = (ImageView) dialog
                .findViewById(R.id.focus_star05);

        star01.setOnFocusChangeListener(
                new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        int vid = v.getId();

                        if (hasFocus) {
                            if (vid == R.id.star01) {
                                // 聚焦显示
                                focus_star01.setVisibility(View.VISIBLE);
                                focus_star02.setVisibility(View.INVISIBLE);
                                focus_star03.setVisibility(View.INVISIBLE);
                                focus_star04.setVisibility(View.INVISIBLE);
                                focus_star05.setVisibility(View.INVISIBLE);

                                star01.setImageResource(R.drawable.rank_app_shine_star_new);
                                star02.setImageResource(R.drawable.rank_app_dim_star_new);
                                star03.setImageResource(R.drawable.rank_app_dim_star_new);
                                star04.setImageResource(R.drawable.rank_app_dim_star_new);
                                star05.setImageResource(R.drawable.rank_app_dim_star_new);
                                mRank = 1.0F;
                            }
                        }
                    }
                });
        star02.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                int vid = v.getId();
                if (hasFocus) {
                    if (vid == R.id.star02) {
                        // 聚焦显示
                        focus_star01.setVisibility(View.INVISIBLE);
                        focus_star02.setVisibility(View.VISIBLE);
                        focus_star03.setVisibility(View.INVISIBLE);
                        focus_star04.setVisibility(View.INVISIBLE);
                        focus_star05.setVisibility(View.INVISIBLE);
                        star01.setImageResource(R.drawable.rank_app_shine_star_new);
                        star02.setImageResource(R.drawable.rank_app_shine_star_new);
                        star03.setImageResource(R.drawable.rank_app_dim_star_new);
                        star04.setImageResource(R.drawable.rank_app_dim_star_new);
                        star05.setImageResource(R.drawable.rank_app_dim_star_new);
                        mRank = 2.0F;
                    }
                }
            }
        });
        star03.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                int vid = v.getId();
                if (hasFocus) {
                    if (vid == R.id.star03) {
                        // 聚焦显示
                        focus_star01.setVisibility(View.INVISIBLE);
                        focus_star02.setVisibility(View.INVISIBLE);
                        focus_star03.setVisibility(View.VISIBLE);
                        focus_star04.setVisibility(View.INVISIBLE);
                        focus_star05.setVisibility(View.INVISIBLE);
                        star01.setImageResource(R.drawable.rank_app_shine_star_new);
                        star02.setImageResource(R.drawable.rank_app_shine_star_new);
                        star03.setImageResource(R.drawable.rank_app_shine_star_new);
                        star04.setImageResource(R.drawable.rank_app_dim_star_new);
                        star05.setImageResource(R.drawable.rank_app_dim_star_new);

                        mRank = 3.0F;
                    }
                }
            }
        });
        star04.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                int vid = v.getId();
                if (hasFocus) {
                    if (vid == R.id.star04) {
                        // 聚焦显示
                        focus_star01.setVisibility(View.INVISIBLE);
                        focus_star02.setVisibility(View.INVISIBLE);
                        focus_star03.setVisibility(View.INVISIBLE);
                        focus_star04.setVisibility(View.VISIBLE);
                        focus_star05.setVisibility(View.INVISIBLE);
                        star01.setImageResource(R.drawable.rank_app_shine_star_new);
                        star02.setImageResource(R.drawable.rank_app_shine_star_new);
                        star03.setImageResource(R.drawable.rank_app_shine_star_new);
                        star04.setImageResource(R.drawable.rank_app_shine_star_new);
                        star05.setImageResource(R.drawable.rank_app_dim_star_new);
                        mRank = 4.0F;
                    }
                }
            }
        });
        star05.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                int vid = v.getId();
                if (hasFocus) {
                    if (vid == R.id.star05) {
                        // 聚焦显示
                        focus_star01.setVisibility(View.INVISIBLE);
                        focus_star02.setVisibility(View.INVISIBLE);
                        focus_star03.setVisibility(View.INVISIBLE);
                        focus_star04.setVisibility(View.INVISIBLE);
                        focus_star05.setVisibility(View.VISIBLE);
                        star01.setImageResource(R.drawable.rank_app_shine_star_new);
                        star02.setImageResource(R.drawable.rank_app_shine_star_new);
                        star03.setImageResource(R.drawable.rank_app_shine_star_new);
                        star04.setImageResource(R.drawable.rank_app_shine_star_new);
                        star05.setImageResource(R.drawable.rank_app_shine_star_new);
                        mRank = 5.0F;
                    }
                }
            }
        });
        // Focusing star 3 runs its listener, so mRank starts at 3.0 each time the dialog opens
        // unless the user moves focus.
        star03.requestFocus();
        ImageButton confirm = (ImageButton) dialog.findViewById(R.id.confrim_rank_app);
        confirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Sends whatever mRank the last focused star set.
                rankApp(app);
                marking_btn_new.setFocusable(true);
                dialog.dismiss();
                marking_btn_new.requestFocus();
            }
        });
        //设置焦点监听
        confirm.setOnFocusChangeListener(new FocusLargeSmallChangeListener(this));
        // Back on key down dismisses the dialog and returns focus to the marking button. Returning
        // true marks the key handled; other keys return false and get the dialog's usual handling.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                boolean flag = false;
                int action = event.getAction();
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && action == KeyEvent.ACTION_DOWN) {
                    marking_btn_new.setFocusable(true);
                    dialog.dismiss();
                    marking_btn_new.requestFocus();
                    flag = true;
                }
                return flag;
            }
        });
        dialog.show();

    }

    /**
     * 调用评分接口，上传评分
     *
     * @param app
     */
    private void rankApp(App app) {
        // Sends the app and the static mRank score. A succeeded result shows the success toast;
        // any other result, a parse error or a network error shows the failure toast.
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    Server server = Server.parseJsonObject(response,
                            null);
                    String result = server.getServer().getResponse()
                            .getResult();
                    if ("RESULT_SUCCEEDED".equals(result)) {
                        ToastUtil.showMessage(getApplicationContext(),
                                R.string.rank_app_result_success, 1);
                    } else {
                        Log.d(TAG,
                                "同一用户打分，打分失败！");
                        ToastUtil.showMessage(getApplicationContext(),
                                R.string.rank_app_result_fail, 1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "解析评价结果出错！");
                    ToastUtil.showMessage(getApplicationContext(),
                            R.string.rank_app_result_fail, 1);
                }
            }
        };

        Response.ErrorListener errorListener = new DefaultErrorListener(
                mContext) {
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                Log.e(TAG, "评价应用失败");
                ToastUtil.showMessage(getApplicationContext(),
                        R.string.rank_app_result_fail, 1);
            }

        };
        DetailController.getInstance(this).rankApp(app, mRank, listener, errorListener);

    }


    /**
     * Every key down hides the focus frame. result stays false, so every event goes to
     * super.dispatchKeyEvent, which moves focus. On key up, if the newly focused view is the
     * download, collection or marking button, the frame is drawn around it.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = false;
        int code = event.getKeyCode();
        int action = event.getAction();
        if(action ==KeyEvent.ACTION_DOWN ){
            focusLayout.setVisibility(View.INVISIBLE);
        }
        View currentFocus = this.getCurrentFocus();
            if (currentFocus != null) {
            currentFocus.getId();
            switch (code) {
                default:
                    break;
            }
        }
        if (!result) {
            result = super.dispatchKeyEvent(event);
        }
        View v = this.getCurrentFocus();
            if (null != v) {
                if (action ==  KeyEvent.ACTION_UP){
                    if(v.getId()== R.id.detail_download_btn_new|| v.getId() == R.id.collection ||v.getId()== R.id.marking_btn_new){
                        dealFocusDisplay(v);
                    }
                }

            }
        return result;
    }

    /**
     * Open state: hides the progress area, and a click launches the installed app.
     */
    private void setInstalledBtn() {
        progressBar_layout.setVisibility(View.GONE);
        detail_download_btn_new.setBackgroundResource(R.drawable.dakai);
        downloadState=getResources().getString(R.string.open_app);

    }


    /**
     * Matches by package name only, unlike isinstall, which also compares versionCode.
     */
    @Override
	public void appAdded(AppInfoCache appInfoCache, AppInfo addAppInfo) {

        Log.e(TAG, "addAppInfo  name = " + addAppInfo.appName);
        //如果安装监听到的app就是当前的app
        if (addAppInfo.packageName.equals(app.getPackageName())) {
            detail_download_btn_new.setBackgroundResource(R.drawable.dakai);
            downloadState = getResources().getString(R.string.open_app);
            if(detail_download_btn_new.hasFocus()){
                toLargeAnimation(detail_download_btn_new);
            }
            //停止监听，当安装完成，应该将下载监听停止
            if (appRequest != null) {
                downloadManager.removeDownloadEventListener(this);
                appRequest.setDelete(false);
                downloadManager.destroyTask(appRequest);
                CURRENT_IS_FINISH = true;
            }
        } else {//否则查找本地是否已存在安装包，存在的话将其删除
            // Another package was installed: any request stored for it is destroyed as well, with
            // setDelete(false) set first, as for the shown app.
            if(addAppInfo.packageName!=null && !"".equals(addAppInfo.packageName)){
                AppDownloadRequest appOtherRequest = downloadManager.getAppRequestByPackageName(addAppInfo.packageName);
                if (appOtherRequest != null) {
                    appOtherRequest.setDelete(false);
                    downloadManager.destroyTask(appOtherRequest);
                }
            }


        }
    }


    @Override
	public void appRemoved(AppInfoCache appInfoCache, AppInfo removedAppInfo) {

	}


    /**
     * Same handling as appAdded, applied to an updated package.
     */
    @Override
	public void appUpdated(AppInfoCache appInfoCache, AppInfo updatedAppInfo) {
		 if (updatedAppInfo.packageName
	                .equals(app.getPackageName())) {
	            detail_download_btn_new.setBackgroundResource(R.drawable.dakai);
	            downloadState = getResources().getString(R.string.open_app);
              if(detail_download_btn_new.hasFocus()){
                  toLargeAnimation(detail_download_btn_new);
              }
	            if (appRequest != null) {
	                downloadManager.removeDownloadEventListener(this);
	                appRequest.setDelete(false);
	                downloadManager.destroyTask(appRequest);
	                CURRENT_IS_FINISH = true;
	            }
	        } else {
	            if(updatedAppInfo.packageName!=null && !"".equals(updatedAppInfo.packageName)){
	                AppDownloadRequest appOtherRequest = downloadManager.getAppRequestByPackageName(updatedAppInfo.packageName);
	                if (appOtherRequest != null) {
	                    appOtherRequest.setDelete(false);
	                    downloadManager.destroyTask(appOtherRequest);
	                }
	        }
	}
	}

    /**
     * Only events for the shown app with the same versionCode are handled. Finish and destroy
     * actions are posted to ViewHandler, while a reset is posted with the request and returns
     * without a result toast. The result code then picks a toast through toastHandler, with the
     * action in arg1 so the handler knows whether to reset the button.
     */
    @Override
    public void onReceiveDownloadEvent(AppDownloadRequest appDownloadRequest,
                                       int downloadAction, int result) {
        if (appDownloadRequest.getApp().getPackageName()
                .equals(app.getPackageName()) && appDownloadRequest.getApp().getVersionCode() == app.getVersionCode()) {
            switch (downloadAction) {
                case GeneralDownloadManager.STATE_TASK_FINISHED:
                    //下载完成后上报下载数
                    handler.sendEmptyMessage(TASK_FINISH);
                     break;
                case GeneralDownloadManager.STATE_TASK_DESTROY:
                    handler.sendEmptyMessage(TASK_DESTROY);
                    break;
                case GeneralDownloadManager.STATE_TASK_RESET:
                    Message message =handler.obtainMessage();
                    message.what = TASK_RESET;
                    message.obj = appDownloadRequest;
                    handler.sendMessage(message);
                    return;
                default:
                        break;
            }
            //根据result显示提示
            Log.e(TAG,"onReceiveDownloadEvent result:"+result+"action:"+downloadAction);
            switch (result) {
                case GeneralDownloadManager.STATE_ERR_INVALID_ARG:
                    // An invalid-argument result is not shown for a destroy action.
                    if (downloadAction != GeneralDownloadManager.STATE_TASK_DESTROY) {
                        Message message = toastHandler.obtainMessage();
                        message.what = GeneralDownloadManager.STATE_ERR_INVALID_ARG;
                        message.arg1 = downloadAction;
                        toastHandler.sendMessage(message);
                    }

                    break;
                case GeneralDownloadManager.STATE_ERR_TASK_EXISTED:
                    // message is declared in this case and only assigned in the cases below. They
                    // share the switch block's scope, so this case must stay ahead of them.
                    Message message = toastHandler.obtainMessage();
                    message.what = GeneralDownloadManager.STATE_ERR_TASK_EXISTED;
                    message.arg1 = downloadAction;
                    toastHandler.sendMessage(message);
                    break;


                case GeneralDownloadManager.STATE_ERR_TASK_NETWORK:
                    message = toastHandler.obtainMessage();
                    message.what = GeneralDownloadManager.STATE_ERR_TASK_NETWORK;
                    message.arg1 = downloadAction;
                    toastHandler.sendMessage(message);
                    break;
                case GeneralDownloadManager.STATE_ERR_TASK_FILEIO:
                    message = toastHandler.obtainMessage();
                    message.what = GeneralDownloadManager.STATE_ERR_TASK_FILEIO;
                    message.arg1 = downloadAction;
                    toastHandler.sendMessage(message);
                    break;
                case GeneralDownloadManager.STATE_ERR_TASK_NO_SPACE:
                    message = toastHandler.obtainMessage();
                    message.what = GeneralDownloadManager.STATE_ERR_TASK_NO_SPACE;
                    message.arg1 = downloadAction;
                    toastHandler.sendMessage(message);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Updates the bar and its "done/total" text for the shown package; unlike
     * onReceiveDownloadEvent, it does not compare versionCode. The int casts hold up to 2147483647
     * bytes; larger sizes wrap around.
     */
    @Override
    public void updateProgress(final AppDownloadRequest appDownloadRequest,
                               final long bytesTotal, final long bytesCompleted, final long speed, final long remainTimes) {
        if (!appDownloadRequest.getApp().getPackageName().equals(app.getPackageName())) {
            return;
        }

        // 当前线程加载到的数据大小
        Log.e(TAG,"%%%%%%%%%bytesTotal = " + bytesTotal + "bytesCompleted  = " + bytesCompleted);
        detail_download_progressBar_new.setMax((int)bytesTotal);
        detail_download_progressBar_new.setProgress((int)bytesCompleted);
        String progressValue=BytesToString(bytesCompleted)+"/"+BytesToString(bytesTotal);
        detail_download_progressBar_new.setText(progressValue);
    }
    /**
     * Integer division truncates: 1023 gives "1023byte", 1536 gives "1K", 1048575 gives "1023K"
     * and 5368709120 gives "5G". Negative values fall into the first branch.
     */
    private String BytesToString(long b){
        String str=null;

        if(b<1024){

            str=Long.toString(b)+"byte";

        }

        else if(b<1024*1024){

        str=Long.toString(b/1024)+"K";

        }

        else if(b<1024*1024*1024){

        str=Long.toString(b/(1024*1024))+"M";

        }

        else{

        str=Long.toString(b/(1024*1024*1024))+"G";

        }

        return str;

        }
    /**
     * 动画放大
     */
    public void toLargeAnimation(View view){
        // Hides the focus frame while the view scales up and shows it again at the end without
        // moving it, so the frame stays wherever dealFocusDisplay last placed it. fillAfter keeps
        // the enlarged scale, and bringToFront draws the view over its siblings.
        Animation toLargeAnimation = AnimationUtils.loadAnimation(mContext, R.anim.to_large);
        toLargeAnimation.setFillAfter(true);
        toLargeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                focusLayout.setVisibility(View.INVISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {

            }
            @Override
            public void onAnimationEnd(Animation animation) {

                focusLayout.setVisibility(View.VISIBLE);

            }
        });
        view.startAnimation(toLargeAnimation);
        view.bringToFront();

    }
    /**
     * 跑动边框显示，跟随布局添加
     */
    private void dealFocusDisplay(View v){
        // Sizes the frame at 110% of the view and shifts it up and left by 5%, so the enlarged
        // view sits centred inside it. For a 200x100 view at screen position (300, 400), the frame
        // is 220x110 with margins 290 and 395. The view's screen coordinates are used as margins
        // inside the root layout.
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        //计算边框中大View的宽高
        int w = v.getWidth() + v.getWidth()/10;
        int h = v.getHeight() + v.getHeight()/10;
        RelativeLayout.LayoutParams
                params = new RelativeLayout.LayoutParams(w, h);
        params.setMargins(location[0] - v.getWidth()/20, location[1] - v.getHeight()/20, 0, 0);
        focusLayout.setVisibility(View.VISIBLE);
        focusLayout.setLayoutParams(params);

    }
}
