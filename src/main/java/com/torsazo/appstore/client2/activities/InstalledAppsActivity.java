/*
 * Shows the apps installed by the user (no FLAG_SYSTEM flag, and not this app itself) as a two-row
 * grid of icon tiles that is moved through by key focus. initActivity asks the package manager for
 * every package, inflates one tile for each kept package and places it with RelativeLayout rules
 * that point at sequential view ids. The kept PackageInfo list is shared as flipperData, so the
 * index a tile's click listener holds maps back to its package. A click opens a side popup to
 * launch or uninstall that app. The grid is rebuilt on a restart of the screen and in
 * afterUninstallApp.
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
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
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

import com.baidu.mobstat.StatService;
import com.torsazo.appstore.client2.R;
import com.torsazo.appstore.client2.utils.AppStatusBootReceiver;
import com.torsazo.appstore.client2.utils.AppsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 已安装应用界面
 */
public class InstalledAppsActivity extends Activity implements AppsManager{

	/**
	 * Replaced on each initActivity call with the full installed list, system apps included; only
	 * read inside that method.
	 */
	private List<PackageInfo> packages = new ArrayList<PackageInfo>();// 保存获取到的应用程序package信息
	/**
	 * Packages that passed the filter, in tile order: position i belongs to the tile whose id is
	 * 3000 + i.
	 */
	private List<PackageInfo> notSystemPackageInfo = new ArrayList<PackageInfo>();// 保存取出的用户应用程序
	/**
	 * Tiles in the order they were added; cleared at the start of every rebuild.
	 */
	private List<RelativeLayout> itemRLList = new ArrayList<RelativeLayout>();//保存图标

	private RelativeLayout relative;
	 /**
	  * Popup from the latest tile click; each click replaces it, and the uninstall option
	  * dismisses it.
	  */
	 protected PopupWindow mPop;
	 private Resources resources;//资源
	 private int margin=0;
	private Context mContext;
	private RelativeLayout baseLinear;
	/**
	 * After initActivity this points to the same list object as notSystemPackageInfo, so click
	 * handlers read the current kept packages by index.
	 */
	private List flipperData;
	private View lastFocusedView;
	private int currentKeyCode;
	private AbsoluteLayout focusLayout = null;
	private ImageView backImageView;
	/**
	 * Null until the first onStart; onStart rebuilds the grid only when it is already set, that
	 * is, on a restart.
	 */
	private AppStatusBootReceiver bootReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888); 
		requestWindowFeature(Window.FEATURE_NO_TITLE);//去边框
		setContentView(R.layout.installed_hscroll_layout);//指定布局	
		//绑定组件
		Log.i("管理","启动已安装应用列表");//打印界面启动的log日志
        relative = (RelativeLayout) findViewById(R.id.scrollcontentrelative);  
        // resources and margin must be set before initActivity runs, because it reads both to size
        // and space the tiles.
        resources=getResources();
        margin=resources.getDimensionPixelSize(R.dimen.installed_app_margin);//图标间距
        Log.i("margin", "margin="+margin);//日志打印当前间距
        //填充数据
        initActivity();
        backImageView=(ImageView) findViewById(R.id.back);
        backImageView.setOnClickListener(new View.OnClickListener() {
        @Override
		public void onClick(View arg0) {
        	Log.d("返回", "go back-->");
        		InstalledAppsActivity.this.finish();
						}
			});
        //返回按钮的获得焦点效果
        backImageView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					v.setBackgroundResource(R.drawable.navbtn_bg);
					
				}else{
					v.setBackgroundResource(0);
				}
				
			}
		});
	}

	class onAppFocusChangeListener implements View.OnFocusChangeListener{

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			try {
				if(hasFocus){
					Animation toLargeAnimation=AnimationUtils.loadAnimation(getApplicationContext(), R.anim.to_large);
					toLargeAnimation.setFillAfter(true);
					v.startAnimation(toLargeAnimation);
					v.bringToFront();
				}
				else{
					Animation toLitterAnimation=AnimationUtils.loadAnimation(getApplicationContext(), R.anim.to_small);
					toLitterAnimation.setFillAfter(true);
					v.startAnimation(toLitterAnimation);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
	
	}
	
	 /**
	  * Rebuilds the grid from scratch: removes old tiles, empties the kept list, then walks every
	  * installed package and adds a tile for each one that is kept. Tiles get ids from 3000 upward
	  * in the order they are kept, and each tile's rules refer to earlier ids, so tiles must be
	  * added in that order. When relative is null nothing is built, and the first tile gets focus
	  * at the end.
	  */
	 public void initActivity()
    {

    	 // 获取所有程序安装包
        packages = this.getPackageManager().getInstalledPackages(0);
        int count=packages.size();//记录实际数组大小
        Log.i("LocalApps", "count="+count);//打印获取到的应用数量
       
        if(relative==null){
        	Log.i("relative状态", "relative为null");//判空打印
        }else{
        	if(relative.getChildCount()>0){
        		relative.removeAllViews();//移除所有在父容器中存在的子View
        	}
        	itemRLList.clear();
        	//充气
        	RelativeLayout relativeLayout=(RelativeLayout) getLayoutInflater().inflate(R.layout.installed_app, null);
        	if (relativeLayout!=null) {
        		
        		if(notSystemPackageInfo!=null&&notSystemPackageInfo.size()>0){
        			notSystemPackageInfo.removeAll(notSystemPackageInfo);//移除所有的应用信息数据
        		}
				
				mContext = InstalledAppsActivity.this;
				 //将包信息打包到RelativeLayout里面
				int itemWidth = (int)resources.getDimension(R.dimen.installed_app_width);
				int itemHeight = (int)resources.getDimension(R.dimen.installed_app_height);
				int item_scroll_margin=(int)resources.getDimension(R.dimen.item_scrollmargin);
				// Grid layout by id: 3000 sits top-left and 3001 under it; after that, even ids
				// fill the top row and odd ids the bottom row. With five kept apps: 3002 goes
				// right of 3000, 3003 right of 3001 and under 3002, 3004 right of 3002.
				int initNum=3000;//设置id起始值
				int notSystemCount = initNum;//用不断增长的数值表示id值
				 for (int i = 0; i < count; i++) {  
				 //过滤出来系统级别的应用，只处理用户应用  
				if(((packages.get(i).applicationInfo.flags 
                        & ApplicationInfo.FLAG_SYSTEM) == 0
                 &&(!mContext.getPackageName().equals(packages.get(i).applicationInfo.packageName))))
                 {
					RelativeLayout childrelativeLayout=(RelativeLayout) getLayoutInflater().inflate(R.layout.installed_app, null);
					 // The view has no parent and no layout pass has run yet, so both logged sizes
					 // are 0 here.
					 Log.d("Test", "width-->"+childrelativeLayout.getWidth()+"height-->"+childrelativeLayout.getHeight());
					
					 childrelativeLayout.setId(notSystemCount);
					((ImageView) childrelativeLayout.getChildAt(0)).setImageDrawable(packages.get(i).applicationInfo.loadIcon(getPackageManager()));//注入图片
					((TextView) childrelativeLayout.getChildAt(1)).setText(packages.get(i).applicationInfo.loadLabel(getPackageManager()).toString());//设置应用名称
					
					// Size comes from dimension resources; the branches below only add position
					// rules and margins.
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(itemWidth, itemHeight);
					if(notSystemCount==initNum){
						params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);//设置属性靠着父类的左边框
						params.addRule(RelativeLayout.ALIGN_PARENT_TOP);//设置属性靠着父类的上边框
						params.setMargins(item_scroll_margin,item_scroll_margin,0,0);//设置Margin值
					}else
					if(notSystemCount==3001){//设置第二个图标的位置 处于第一个图标的下边
						params.addRule(RelativeLayout.BELOW, notSystemCount-1);//设置控件在前一个图标的下方
						params.addRule(RelativeLayout.ALIGN_LEFT, notSystemCount-1);//设置控件与前一个图标左对齐
						params.setMargins(0, margin, 0, 0);
					}else
					if(notSystemCount%2==0){//是偶数第一行的位置
						params.addRule(RelativeLayout.RIGHT_OF, notSystemCount-2);//设置控件在前一个图标的右侧
						params.addRule(RelativeLayout.ALIGN_TOP, notSystemCount-2);//设置控件与前一个图标顶部对齐
						params.setMargins(margin, 0, 0, 0);
						
					}else
					if(notSystemCount%2==1){//是奇数第二行的位置 處於紧挨在图标一下
					    params.addRule(RelativeLayout.RIGHT_OF, notSystemCount-2);//设置空间在指定控件的右边
				        params.addRule(RelativeLayout.ALIGN_TOP, notSystemCount-2);//设置控件与前一个图标顶部对齐
					    params.addRule(RelativeLayout.BELOW, notSystemCount-1);//设置控件在前一个图标的下方
					    params.addRule(RelativeLayout.ALIGN_LEFT, notSystemCount-1);//设置控件与前一个图标左对齐
						
					}
			          itemRLList.add(childrelativeLayout);//向图片数组列表中添加新的图片RelativeLayout
			          relative.addView(childrelativeLayout,params);//向父容器中添加子view，并设置其布局
				      notSystemPackageInfo.add(packages.get(i));//向列表中添加应用数据
				      //为应用图标设置一些其它的监听
				      childrelativeLayout.setOnFocusChangeListener(new FocusLargeSmallChangeListener(mContext) );
				      // The index is the tile's position in notSystemPackageInfo, which the
				      // listener later looks up in flipperData.
				      childrelativeLayout.setOnClickListener(new MyOnClickListener(notSystemCount-initNum));
				      Log.i("notSystemCount", "notSystemCount="+notSystemCount);
				      Log.i("notSystemCount", "notSystemCount="+notSystemCount);
				      // Grows only for kept packages, so tile ids stay contiguous from 3000 and
				      // match list positions.
				      notSystemCount++;
                 } 
				 }
					//把更新之后的用户应用程序数据赋给flipperData
					flipperData = notSystemPackageInfo;
					//测试代码
					for (int i = 0; i < flipperData.size(); i++) {  
						PackageInfo pInfo = (PackageInfo) flipperData.get(i);  
						Log.i("包名", "i="+i+",包名="+pInfo.packageName);
				    }
				// Child 0 is the first tile added (id 3000); it is null when no user app was kept,
				// and then no focus is requested.
				RelativeLayout rLayout=(RelativeLayout) relative.getChildAt(0);//获得父类容器relative下的第一个视图
					if(!itemRLList.isEmpty()){
						Log.i("itemRLList.get(0)的id", "="+itemRLList.get(0).getId());
					}
				if(rLayout!=null){
					// requestFocusFromTouch also leaves touch mode, so the focused tile shows its
					// focus state on screen.
					rLayout.requestFocus();//先请求焦点
					rLayout.requestFocusFromTouch();//再在触摸模式下请求焦点
					
				}
			}else {
				Log.i("relativeLayout状态", "relativeLayout为null");//判空
			}
        	
        	
        	
        }
         
        	
    }
	//点击事件
	class MyOnClickListener implements View.OnClickListener{
        
		/**
		 * Position set when the tile was built; resolved against flipperData only at click time.
		 */
		int index=0;
        
        public MyOnClickListener(int index) {
		 this.index=index;
		}

		
		 @Override
		 public void onClick(View v)
		 {
		 // Builds a new popup on every click: inflates the two-option layout, wires focus
		 // highlights and the open/uninstall handlers, then shows it at the right edge with the
		 // open option focused.
		 LayoutInflater inflater=(LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);//获到一个填充器
		 baseLinear = (RelativeLayout) inflater.inflate(R.layout.installed_popitem, null);//获得弹出选择框的布局
		 RelativeLayout relative1 = (RelativeLayout) baseLinear.findViewById(R.id.relativeLayout1);//选择框的布局的两个按钮选项布局
		 RelativeLayout relative2 = (RelativeLayout)  baseLinear.findViewById(R.id.relativeLayout2);
	     ((Button)relative1.findViewById(R.id.button1)).setText("打开");
	     relative1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
					v.setBackgroundResource(R.drawable.installed_button_focus);
				else 
					v.setBackgroundResource(0);
			}
		});
         relative2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
					v.setBackgroundResource(R.drawable.installed_button_focus);
				else 
					v.setBackgroundResource(0);
			}
		});	
	     relative1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PackageInfo info=(PackageInfo) flipperData.get(index);
				// Null for packages without a launcher entry; in that case the click does nothing.
				Intent mIntent = getPackageManager().getLaunchIntentForPackage(info.applicationInfo.packageName);
			    if(mIntent!=null)
				startActivity(mIntent);
				
				
			}
		});
		relative2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v2) {
				PackageInfo info=(PackageInfo) flipperData.get(index);
				Log.i("卸载", "准备卸载应用包名为"+info.packageName);
				// The package: URI names the app that ACTION_DELETE asks the system to uninstall.
				Uri packageURI=Uri.parse("package:"+info.packageName);
				Intent uninstallIntent=new Intent(Intent.ACTION_DELETE,packageURI);
				// The uninstall screen is started in a new task. The popup is closed here, and the
				// list is rebuilt when the removal broadcast arrives or, if it came while the
				// uninstall screen covered this one, when this screen starts again.
				uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(uninstallIntent);
				mPop.dismiss();
				
			}
		
		});	
		int oppupWindowWidth = resources.getDimensionPixelSize(R.dimen.installed_popitem_width);		
		// Fixed width from resources and full height; the last argument makes it focusable so key
		// events go to the popup.
		mPop = new PopupWindow(baseLinear, oppupWindowWidth, ViewGroup.LayoutParams.MATCH_PARENT, true);//设置弹出菜单宽度
		mPop.setAnimationStyle(R.style.PopupAnimation);
	    // Setting a background drawable lets the back key or a touch outside dismiss the popup.
	    mPop.setBackgroundDrawable(new BitmapDrawable());  
	    
	    mPop.setFocusable(true);  
	    mPop.showAtLocation(v, Gravity.RIGHT, 0, 0);
	    // The open option takes focus first so the remote keys start on it.
	    relative1.requestFocus();
	    relative1.setFocusableInTouchMode(true);
		
		}
		
	}
	 /**
	  * On key down, records the key code and the view that had focus before the event is handled,
	  * then passes every event on unchanged, so the default focus search still does the
	  * navigation.
	  */
	 @Override
	 public boolean dispatchKeyEvent(KeyEvent event) {
			
		    System.out.println("manager.keyCode--->>"+event.getKeyCode()+":flipper_HorizontalScrollView.ScrollOver():");
			int action = event.getAction(); 
			
			currentKeyCode = event.getKeyCode();
			if( action == KeyEvent.ACTION_DOWN){
				
				lastFocusedView = getCurrentFocus();//获取当前界面上拥有焦点的view对象，若没有，返回null
				
				
				switch( currentKeyCode ){
				default:
					break;
				}
			}
			
	    	getCurrentFocus();
	    	
			return super.dispatchKeyEvent( event );
	    }
	//注册广播接收器，监听应用安装/卸载的广播
	@Override
	protected void onStart() {
		
		super.onStart();
		// The receiver is registered here and unregistered in onStop, so it only runs while the
		// screen is visible. A removal while stopped goes unheard, so a restart (the receiver of
		// the last start is set) rebuilds the list. The "package" data scheme is required for the
		// add and remove broadcasts to match.
		if(bootReceiver!=null)
			initActivity();
		// A new receiver on every start, given this activity as its AppsManager.
		bootReceiver=new AppStatusBootReceiver(this);
		IntentFilter filter=new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		// The add and remove broadcasts carry a package: data URI, so without this scheme the
		// filter would match neither.
		filter.addDataScheme("package");
		registerReceiver(bootReceiver, filter);
	}
	
	@Override
	protected void onStop() {
		// Guard for the case where onStart never created a receiver.
		if(bootReceiver!=null)
			unregisterReceiver(bootReceiver);
		super.onStop();
	}
	@Override
	public void onResume() {
		super.onResume();
		// 在Activity的onResume中调用mtjstat。
		StatService.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// 在Activity的onPause中调用mtjstat。
		StatService.onPause(this);
	}
	
	@Override
	public void afterInstallApp(String packageName) {
		
	}
	@Override
	public void afterUninstallApp(String packageName) {
		// Rebuilds the whole grid instead of removing one tile, since tile ids and layout rules
		// depend on an unbroken order; packageName is not used.
		initActivity();
	}

}
