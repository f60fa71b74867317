/*
 * Screen that shows the user's collected apps as a two-row horizontal grid of tiles, with a side
 * popup per tile to open details or remove the app. onCreate sizes the container, asks
 * CollectController for the list, and renders the list already cached in
 * MainApplication.collectionPubApps. successListener then replaces that shared list and renders
 * again. initActivity rebuilds every tile from the shared list. The popup's remove action calls
 * the server and, on success, calls BeanUtil.removeApps and rebuilds. Each click listener holds an
 * index into the shared list, so every rebuild creates fresh listeners that match the current
 * order.
 */
package com.torsazo.appstore.client2.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.baidu.mobstat.StatService;
import com.torsazo.appstore.client2.MainApplication;
import com.torsazo.appstore.client2.R;
import com.torsazo.appstore.client2.api.listener.DefaultErrorListener;
import com.torsazo.appstore.client2.api.model.Server;
import com.torsazo.appstore.client2.api.model.bean.App;
import com.torsazo.appstore.client2.api.model.outputdata.QueryAppOD;
import com.torsazo.appstore.client2.common.BeanUtil;
import com.torsazo.appstore.client2.controller.CollectController;
import com.torsazo.appstore.client2.tools.image.ImageLoader;
import com.android.volley.Response;

import java.util.ArrayList;
import java.util.List;

public class CollectionListActivity extends Activity {

	private static String TAG = "CollectionListActivity";
	/**
	 * Tiles in display order; cleared on each rebuild together with the container's children.
	 */
	private List<RelativeLayout> itemRLList = new ArrayList<RelativeLayout>();
	private Context mContext;

	private RelativeLayout baseLinear, relative;
	protected PopupWindow mPop;
	private View lastFocusedView;
	private ImageView backImageView;
	private int currentKeyCode;
	private Resources resources;
	private static String collectOrCancelFlag;
	/**
	 * Pixel gap between tiles, read in onCreate; initActivity relies on it, so it must be set
	 * before the first render.
	 */
	private int margin = 0;

	private Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			// Replaces the shared cached list with the server's list, then re-renders; the popup
			// and detail code later read this same list by index.
			Server server = Server.parseJsonObject(response, QueryAppOD.class);

			QueryAppOD queryAppOD = (QueryAppOD) server.getServer().getResponse().getOutputData();
			MainApplication.collectionPubApps = queryAppOD.getApps();
			initActivity(MainApplication.collectionPubApps);

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFormat(PixelFormat.RGBA_8888);
		// requestWindowFeature must come before setContentView, or the platform throws
		// AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.collection_hscroll);

		resources = getResources();
		Log.i("管理", "启动收藏应用列表");

		relative = (RelativeLayout) findViewById(R.id.scrollcollectionrelative);

		// 初始化RelativeLayout的宽度
		int tempcount = MainApplication.collectionPubApps.size();
		int tempWidth = (int) resources.getDimension(R.dimen.collection_app_width);
		int tempHeigth = (int) resources.getDimension(R.dimen.scrollview_height);
		// Width allows for two rows, so about half the count in columns, plus 100. For example,
		// width 200 and 5 apps gives 200*5/2+100 = 600. This fits the cached count; initActivity
		// sizes it again for the list it shows.
		FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
				(tempWidth * tempcount) / 2 + 100, tempHeigth);
		relative.setLayoutParams(param);
		// 设置相对应用之间的边距
		margin = resources.getDimensionPixelSize(R.dimen.collection_app_margin);
		Log.i("margin","margin=" + margin);

		backImageView = (ImageView) findViewById(R.id.back);
		initCollectList();
		// Renders the cached list right away; successListener renders again once the request's
		// response arrives.
		initActivity(MainApplication.collectionPubApps);

		// 返回按钮
		initBackButton();
	}

	private void initCollectList() {
		// On error, DefaultErrorListener runs and the cached list stays on screen.
		CollectController.getInstance(this).collectAppList(successListener,
				new DefaultErrorListener(this));
	}

	// 返回
	private void initBackButton() {
		backImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Log.d("返回", "go back-->");
				finish();
			}
		});
		backImageView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					v.setBackgroundResource(R.drawable.navbtn_bg);
				} else {
					// Resource id 0 clears the background.
					v.setBackgroundResource(0);
				}
			}
		});
	}

	/**
	 * 动态导入应用列表
	 * 
	 * @param listApp
	 */
	public void initActivity(List<App> listApp) {
		// The count comes from the shared list, not from listApp; every caller here passes that
		// same list, so the two agree.
		int count = MainApplication.collectionPubApps.size();
		Log.i("LocalApps", "count=" + count);
		if (null == relative) {
			Log.i("relative状态", "relative为null");
		} else {
			// Clearing the old tiles first lets repeated calls, after a fetch or a removal,
			// rebuild without duplicates.
			if (relative.getChildCount() > 0) {
				relative.removeAllViews();
			}
			itemRLList.clear();
			// With an empty list, focus moves to the back button and the scroll area is hidden.
			if (count == 0) {
				backImageView.requestFocus();
				backImageView.setBackgroundResource(R.drawable.navbtn_bg);
				findViewById(R.id.scrollview).setVisibility(View.GONE);
			} else {
				findViewById(R.id.scrollview).setVisibility(View.VISIBLE);
				RelativeLayout relativeLayout = (RelativeLayout) getLayoutInflater().inflate(
						R.layout.collection_app, null);
				if (null != relativeLayout) {
					// mContext is first assigned here and is later read by
					// MyOnClickListener.onClick and by the focus listeners.
					mContext = this;

					// For example, 5 apps with item width 200, margin 20 and scroll margin 30 give
					// 3 columns and a width of 3*(200+20)+30 = 690.
					int itemWidth = (int) resources.getDimension(R.dimen.collection_app_width);
					int itemHeight = (int) resources.getDimension(R.dimen.collection_app_height);
					int item_scroll_margin = (int) resources.getDimension(R.dimen.item_scrollmargin);
					// Two rows, so (count + 1) / 2 columns, each an item and its gap, after the
					// first column's margin.
					relative.getLayoutParams().width = (count + 1) / 2 * (itemWidth + margin) + item_scroll_margin;
					// Tile ids start at 3000 and rise by one per tile, so tile i has id 3000+i and
					// layout rules can point at earlier tiles by id; even ids form the top row and
					// odd ids the bottom row.
					int initNum = 3000;
					int collectionCount = initNum;

					for (int i = 0; i < count; i++) {

						RelativeLayout childrelativeLayout = (RelativeLayout) getLayoutInflater()
								.inflate(R.layout.collection_app, null);
						Log.d("Test", "width-->" + childrelativeLayout.getWidth() + "height-->"
								+ childrelativeLayout.getHeight());
						childrelativeLayout.setId(collectionCount);
						ImageView imageView = (ImageView) childrelativeLayout.getChildAt(0);
						ImageLoader loader = ImageLoader.getInstance(this);
						loader.loadImage(MainApplication.collectionPubApps.get(i).getIconLarge(),
								imageView);
						((TextView) childrelativeLayout.getChildAt(1)).setText(MainApplication.collectionPubApps.get(i).getAppName());

						// 为每个应用放置位置
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
								itemWidth, itemHeight);

						// Id 3000 is the top-left tile, inset by the scroll margin; id 3001 sits
						// under it with a top gap of margin.
						if (collectionCount == initNum) {
							params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
							params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
							params.setMargins(item_scroll_margin, item_scroll_margin, 0, 0);
						} else if (collectionCount == (initNum + 1)) {
							params.addRule(RelativeLayout.BELOW, collectionCount - 1);
							params.addRule(RelativeLayout.ALIGN_LEFT, collectionCount - 1);
							params.setMargins(0, margin, 0, 0);
						} else if (collectionCount % 2 == 0) {
							// An even id opens the next column in the top row, right of the tile
							// two ids back; for example 3002 goes right of 3000.
							params.addRule(RelativeLayout.RIGHT_OF, collectionCount - 2);
							params.addRule(RelativeLayout.ALIGN_TOP, collectionCount - 2);
							params.setMargins(margin, 0, 0, 0);
						} else if (collectionCount % 2 == 1) {
							// An odd id fills the bottom of its column, right of the tile two ids
							// back and under the even tile just before it; for example 3003 goes
							// under 3002.
							params.addRule(RelativeLayout.RIGHT_OF, collectionCount - 2);
							params.addRule(RelativeLayout.ALIGN_TOP, collectionCount - 2);
							params.addRule(RelativeLayout.BELOW, collectionCount - 1);
							params.addRule(RelativeLayout.ALIGN_LEFT, collectionCount - 1);
						}

						itemRLList.add(childrelativeLayout);
						relative.addView(childrelativeLayout, params);

						if (collectionCount == initNum) {
							// requestFocusFromTouch also takes focus when the device is in touch
							// mode.
							childrelativeLayout.requestFocus();
							childrelativeLayout.requestFocusFromTouch();
						}
						childrelativeLayout
								.setOnFocusChangeListener(new FocusLargeSmallChangeListener(
										mContext));
						// collectionCount - initNum equals the loop index i, the tile's position
						// in the shared list.
						childrelativeLayout.setOnClickListener(new MyOnClickListener(collectionCount - initNum));
						Log.i("collectionCount","  collectionCount=" + collectionCount);
						collectionCount++;
					} // end for

					if (count > 0) {

						Animation toLargeAnimation = AnimationUtils.loadAnimation(mContext,
								R.anim.to_large);

						toLargeAnimation.setFillAfter(true);

						// The first tile took focus before its focus listener was attached, so the
						// listener never fired for it; it is enlarged here directly instead.
						relative.getChildAt(0).startAnimation(toLargeAnimation);
						relative.getChildAt(0).bringToFront();
					}
				} else {
					Log.i("relativeLayout状态", "relativeLayout为null");
				}

			}
		}
	}

	/**
	 * 应用点击事件
	 */
	class MyOnClickListener implements View.OnClickListener {
		/**
		 * Position in the shared list when the tile was built; it stays valid only until the list
		 * changes, which is why removal triggers a full rebuild.
		 */
		int index = 0;

		public MyOnClickListener(int position) {
			index = position;
		}

		@Override
		public void onClick(View v) {
			LayoutInflater mLayoutInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new popup layout is inflated on every click, and mPop is replaced with the popup
			// for that click.
			baseLinear = (RelativeLayout) mLayoutInflater.inflate(R.layout.collection_popitem, null);
			RelativeLayout relative1 = (RelativeLayout) baseLinear
					.findViewById(R.id.relativeLayout1);
			// 默认设置第一个button为focus状态
			relative1.requestFocus();
			relative1.setFocusableInTouchMode(true);
			RelativeLayout relative2 = (RelativeLayout) baseLinear
					.findViewById(R.id.relativeLayout2);
			Button button1 = (Button) relative1.findViewById(R.id.button1);
			button1.setText("打开");
			relative1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						v.setBackgroundResource(R.drawable.button_focus);
					} else {
						v.setBackgroundResource(0);
					}
				}
			});
			relative2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						v.setBackgroundResource(R.drawable.button_focus);
					} else {
						v.setBackgroundResource(0);
					}
				}
			});
			// 查看详情
			relative1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					App appdetail = new App();
					// The app is looked up in the shared list at click time and passed to
					// DetailActivity as a Serializable extra under app_detail.
					appdetail = MainApplication.collectionPubApps.get(index);
					bundle.putSerializable("app_detail", appdetail);
					Intent intent = new Intent();
					intent.putExtras(bundle);
					intent.setClass(CollectionListActivity.this, DetailActivity.class);
					if (null != intent) {
						startActivity(intent);
					}
				}
			});
			// 取消收藏
			relative2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v2) {
					// Removal sends the app's id to the server; the local list is changed only in
					// the success listener.
					App app = MainApplication.collectionPubApps.get(index);
					Log.i("移除","移除收藏应用"+app.getAppName());
					collectOrCancelApp(app.getId());
				}
			});

			int oppupWindowWidth = resources
					.getDimensionPixelSize(R.dimen.collection_popitem_width);
			// Width comes from a dimension and height fills the parent; the true argument makes
			// the popup take key focus.
			mPop = new PopupWindow(baseLinear, oppupWindowWidth, ViewGroup.LayoutParams.MATCH_PARENT, true); // 设置为true，会自动获取焦点
			// 设置PopupWindow动画效果
			mPop.setAnimationStyle(R.style.PopupAnimation);
			// 点击其他地方消失
			mPop.setBackgroundDrawable(new BitmapDrawable());
			mPop.setFocusable(true);
			// Gravity.RIGHT places the popup at the right edge of the window that holds the
			// clicked tile.
			mPop.showAtLocation(v, Gravity.RIGHT, 0, 0);
		}
	}

	// 事件转发
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		getCurrentFocus();
		int action = event.getAction();
		currentKeyCode = event.getKeyCode();

		if (action == KeyEvent.ACTION_DOWN) {

			// On key down this records the focused view and the key code; the switch handles no
			// key, so every event still goes to super.
			lastFocusedView = getCurrentFocus();

			switch (currentKeyCode) {
				default:
					break;
			}
		}

		getCurrentFocus();
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * 百度分析获取页面启动时间
	 */
	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	/**
	 * 百度分析获取页面销毁时间
	 */
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	/**
	 * 收藏和取消收藏应用
	 * 
	 * @param appId
	 */
	private void collectOrCancelApp(final String appId) {
		// On success, this removes the app locally, closes the popup opened by the latest click,
		// and rebuilds the grid from the updated shared list.
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {

				BeanUtil.removeApps(appId);
				mPop.dismiss();
				Log.i("移除","移除成功，准备刷新页面！");
				initActivity(MainApplication.collectionPubApps);
				
			}
		};
		
		// If the request fails, only DefaultErrorListener runs, so the popup stays open and the
		// grid is unchanged.
		CollectController.getInstance(this).collectOrCancelApp(listener,
				new DefaultErrorListener(this), false, appId);
	}

}
