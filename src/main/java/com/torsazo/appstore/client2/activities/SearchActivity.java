/*
 * Shows the app search results for the keyword passed in the launching intent's "search_text"
 * extra, and lets the user search again from the same screen. onCreate wires the back image, the
 * search field and the title. flipperSwitch then hides the count hint, and actionSwitch sends the
 * keyword through SearchController. The response listener refills appList, builds the two-row
 * result grid in initAppsList, and then calls initHint, which shows the count and only then
 * installs the search button's click handler. A repeated search stores the new keyword and reruns
 * initBackImageView and the same request, so searchString, appList and the hint view are shared
 * across rounds.
 */
package com.torsazo.appstore.client2.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.baidu.mobstat.StatService;
import com.torsazo.appstore.client2.R;
import com.torsazo.appstore.client2.api.listener.DefaultErrorListener;
import com.torsazo.appstore.client2.api.model.Server;
import com.torsazo.appstore.client2.api.model.bean.App;
import com.torsazo.appstore.client2.api.model.outputdata.QueryAppOD;
import com.torsazo.appstore.client2.controller.SearchController;
import com.torsazo.appstore.client2.tools.image.ImageLoader;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torsazo.appstore.client2.utils.AUtil;
import com.torsazo.appstore.client2.utils.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 类说明 搜索结果页，布局id从3000开始生成
 */
public class SearchActivity extends Activity {

	private static String TAG = SearchActivity.class.getSimpleName();
	private static final int FLIPPER_SEARCH = 1;

	/**
	 * Keyword of the current round, shown in the title and put back into the field; the search
	 * button replaces it before a new request is sent.
	 */
	private String searchString;
	/**
	 * Package names of the shown cells in grid order, cleared on each rebuild; flipperData is set
	 * to this same list object.
	 */
	private List<String> notSystemPackageInfo = new ArrayList<String>();

	/**
	 * Result cells in grid order; the first one receives focus once the grid is built.
	 */
	private List<RelativeLayout> itemRLList = new ArrayList<RelativeLayout>();
	Map<String, Object> appsMap = new HashMap<String, Object>();
	/**
	 * Apps from the last successful reply. MyOnClickListener indexes into it, so it must keep the
	 * same order as the grid cells.
	 */
	List<App> appList = new ArrayList<App>();

	private List flipperData;
	/**
	 * Starts at 0, so the first flipperSwitch call always passes its check.
	 */
	private int currentFlipperId;
	private RelativeLayout relative;

	private ImageView backImageView;

	private Context mContext;

	private TextView titleTextView;
	private EditText searchEditText;

	private ImageButton searchButton;
	private TextView searchHintTextView;
	/**
	 * Count reported in the reply's query result; initHint shows this value rather than the size
	 * of the list.
	 */
	private Integer countInteger;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "初始化启动");
		setContentView(R.layout.search_hscroll_layout);
		searchString = getIntent().getStringExtra("search_text");
		Log.i(TAG, "传递过来的搜索关键字是" + searchString);
		mContext = this;

		// Must follow setContentView because it looks up views, and it titles the screen with
		// searchString, so the extra is read first.
		initBackImageView();

		relative = (RelativeLayout) findViewById(R.id.scrollcontentrelative);
		// Starts the first request; the grid and the hint fill in only when the reply arrives.
		flipperSwitch(FLIPPER_SEARCH, searchString);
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
	 * Binds the back button, search field and title. It runs again after every new search, where
	 * the set-listener calls replace the earlier listeners and the title takes the current
	 * searchString.
	 */
	public void initBackImageView() {
		backImageView = (ImageView) findViewById(R.id.back);

		searchEditText = (EditText) findViewById(R.id.search_text);
		// The field's focus and editor listeners below use the button before any reply.
		searchButton = (ImageButton) findViewById(R.id.search_button);
		backImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d("返回", "go back-->");
				SearchActivity.this.finish();
			}
		});

		backImageView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					v.setBackgroundResource(R.drawable.navbtn_bg);
				} else {
					// Resource 0 clears the background, so only the focused back button shows the
					// highlight.
					v.setBackgroundResource(0);
				}
				
			}

		});

		titleTextView = (TextView) findViewById(R.id.search_text_title);
		titleTextView.setText(searchString);

		searchEditText.setPadding(6, 2, 3, 2);
		// The field is widened to its background drawable's bounds only when a background is set;
		// otherwise the layout width stays.
		if (searchEditText.getBackground() != null) {
			searchEditText.setWidth(searchEditText.getBackground().getBounds()
					.width());
		}

		// 点击搜索框时，弹出软键盘
		searchEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "search Edit click");
				AUtil.showVirturalKeyboard();
			}
		});

		searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					AUtil.showVirturalKeyboard();
					// Makes the search button reachable by focus navigation once the field is
					// being edited.
					searchButton.setFocusable(true);
					((TextView) v).setSelectAllOnFocus(false);
				}
			}
		});

		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				Log.d(TAG, actionId + "," + event);
				boolean handled = false;
				// Send from the soft keyboard, or an Enter key event, only moves focus to the
				// search button, and returning true consumes the event. The search itself starts
				// from that button's click handler. event can be null for IME actions, hence the
				// null check.
				if ((actionId == EditorInfo.IME_ACTION_SEND)
						|| ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
					searchButton.requestFocus();
					handled = true;
				}
				return handled;
			}
		});
	}

	/**
	 * Runs after each reply: -1 is the failure marker used by both error paths, and any other
	 * value is printed as the count. It restores the keyword into the field and attaches the
	 * search button's click handler, so a new search can start only after a reply or error.
	 * searchHintTextView must already be set by flipperSwitch.
	 */
	public void initHint(int appNumber) {

		searchEditText = (EditText) findViewById(R.id.search_text);
		searchEditText.setText(searchString);

		searchHintTextView.setVisibility(View.VISIBLE);

		if (appNumber != -1) {
			searchHintTextView.setText("已经搜索到" + appNumber + "个结果");
		} else {
			searchHintTextView.setText("请求接口出现错误");
		}

		// 启动搜索按钮功能
		searchButton = (ImageButton) findViewById(R.id.search_button);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "search button click");

				// An empty field, or one of only spaces, is rejected.
				if (searchEditText.getText().toString().trim().equals("")) {
					ToastUtil.showMessage(getApplicationContext(),
							"搜索内容不能为空，请输入搜索关键字", Toast.LENGTH_LONG);
				} else {
					Log.i(TAG, "点击了搜索按钮，启动搜索按钮功能");
					// Only the emptiness check trims; the text is stored untrimmed as the new
					// keyword.
					searchString = searchEditText.getText().toString();
					// Retitles the screen and rebinds the field listeners for the new keyword
					// before the request is sent.
					initBackImageView();
					flipperSwitch(FLIPPER_SEARCH, searchString);
				}

			}
		});

		// 实现光框跟随
		searchButton
				.setOnFocusChangeListener(new FocusLargeSmallChangeListener(
						this));
	}

	// 填充搜索结果app列表
	public void initAppsList(List<App> apps) {
		// Rebuilds the grid from scratch: old cells, their list and the package names are dropped
		// first. Each app then gets one cell whose id is 3000 plus its index, so id 3000+k belongs
		// to apps.get(k). With a null container nothing is built; with an empty list no cells are
		// added and no focus is requested.
		int counter = apps.size();

		// 添加app图标展示框，添加前移除布局下全部子控件
		if (relative == null) {
			Log.i("relative状态", "relativeLayout为null");
		} else {
			if (relative.getChildCount() > 0) {
				relative.removeAllViews();
			}
			// 上一次搜索的条目已被移除，不再保留
			itemRLList.clear();
			notSystemPackageInfo.clear();
			// 检查条目布局能否加载
			RelativeLayout tempRelativeLayout = (RelativeLayout) getLayoutInflater()
					.inflate(R.layout.search_app, null);
			if (tempRelativeLayout != null) {
				int i = 0;
				int initNum = 3000;// 从3000开始生成layout的id
				int notSystemCount = initNum;
				int marginLeft_firstColume = getResources()
						.getDimensionPixelSize(
								R.dimen.search_result_firstcomule_layout_marginLeft);// 首行振首列距左间隔
				int marginTop_firstRow = getResources().getDimensionPixelSize(
						R.dimen.search_result_firstrow_layout_margintop);// 首列左第一行距上间隔
				int marginLeft = getResources().getDimensionPixelSize(
						R.dimen.search_number_layout_marginLeft);// 除首行左首列外距左间隔
				int marginTop = getResources().getDimensionPixelSize(
						R.dimen.search_result_layout_marginTop);// 除首列左第一行外距上间隔
				int column;
				// 根据当前剩余的app数量判断此相对布局应该生成的列数
				if (counter % 2 == 0)
					column = counter / 2;
				else
					column = (counter + 1) / 2;
				// 设置滚动视图里的相对布局的minimumWidth
				int item_scroll_margin = (int) getResources().getDimension(
						R.dimen.item_scrollmargin);
				// Minimum width is columns × cell width, plus the gaps between columns, plus the
				// scroll margin on both sides; for 3 columns that is 3 × downloading_app_width + 2
				// × marginLeft + 2 × item_scroll_margin.
				int contentWidth = column
						* getResources().getDimensionPixelSize(
								R.dimen.downloading_app_width)
						+ (column - 1) * marginLeft + item_scroll_margin * 2;// 总间隔等于列间隔加左右边缩进
				relative.setMinimumWidth(contentWidth);
				Log.i("contentWidth", "contentWidth=" + contentWidth);

				for (i = 0; i < counter; ++i) {
					App app = apps.get(i);

					RelativeLayout childrelativeLayout = (RelativeLayout) getLayoutInflater()
							.inflate(R.layout.search_app, null);
					Log.d("Test", "width-->" + childrelativeLayout.getWidth()
							+ "height-->" + childrelativeLayout.getHeight());
					// 为相对布局赋予一个id值，以便下面生成各个坐标位置布局时的指定相对位置参考对象
					childrelativeLayout.setId(notSystemCount);
					childrelativeLayout
							.setOnFocusChangeListener(new onAppFocusChangeListener());
					ImageView iconTempImageView = (ImageView) childrelativeLayout
							.getChildAt(0);
					ImageLoader imageLoader = ImageLoader
							.getInstance(this);
					// The icon goes into the cell's first child and the name into its second, so
					// the search_app layout must keep that child order.
					imageLoader.loadImage(app.getIconLarge(),
							iconTempImageView);
					((TextView) childrelativeLayout.getChildAt(1)).setText(app
							.getAppName());

					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
							getResources().getDimensionPixelSize(
									R.dimen.search_app_layout_width),
							getResources().getDimensionPixelSize(
									R.dimen.search_app_layout_height));

					// 生成首行首列的layout窗口
					if (notSystemCount == initNum) {
						// Id 3000, the first app, is pinned to the top-left corner and inset by
						// item_scroll_margin on both sides.
						lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
						lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						lp.setMargins(item_scroll_margin, item_scroll_margin, 0,
								0);
					}
					// 生成首列第二行的layout窗口
					else if (notSystemCount == 3001) {
						// Id 3001, the second app, sits below the first and shares its left edge.
						lp.addRule(RelativeLayout.BELOW, notSystemCount - 1);
						lp.addRule(RelativeLayout.ALIGN_LEFT, notSystemCount - 1);
						lp.setMargins(marginLeft_firstColume, marginTop, 0, 0);
					}
					// 生成首行其余的layout窗口
					else if (notSystemCount % 2 == 0) {
						// Even ids from 3002 form the top row: each sits right of the cell two ids
						// back, sharing its top (e.g. 3004 right of 3002).
						lp.addRule(RelativeLayout.RIGHT_OF, notSystemCount - 2);
						lp.addRule(RelativeLayout.ALIGN_TOP, notSystemCount - 2);
						lp.setMargins(marginLeft, marginTop_firstRow, 0, 0);
					}
					// 生成第二行其余的layout窗口
					else if (notSystemCount % 2 == 1) {
						// Odd ids from 3003 form the second row: 3003 is placed right of and
						// top-aligned to 3001, and also below and left-aligned to 3002.
						lp.addRule(RelativeLayout.RIGHT_OF, notSystemCount - 2);
						lp.addRule(RelativeLayout.ALIGN_TOP, notSystemCount - 2);
						lp.addRule(RelativeLayout.BELOW, notSystemCount - 1);
						lp.addRule(RelativeLayout.ALIGN_LEFT, notSystemCount - 1);
					}

					itemRLList.add(childrelativeLayout);
					relative.addView(childrelativeLayout, lp);
					notSystemPackageInfo.add(app.getPackageName());
					childrelativeLayout
							.setOnFocusChangeListener(new FocusLargeSmallChangeListener(
									this));

					// The index passed is the app's position, e.g. id 3002 gives 2, which
					// MyOnClickListener looks up in appList.
					childrelativeLayout.setOnClickListener(new MyOnClickListener(
							(notSystemCount - initNum)));
					notSystemCount++;// 保存下一个id值
					flipperData = notSystemPackageInfo;
				}

				// Focus goes to the first result, so key navigation starts inside the grid.
				if (itemRLList.size() > 0 && itemRLList.get(0) != null) {
					itemRLList.get(0).requestFocus();
					itemRLList.get(0).requestFocusFromTouch();
				}

			} else {
				Log.i("relative状态", "relativeLayout为null");
			}
		}
	}

	/**
	 * Opens DetailActivity for one result, passing the App at the stored index as the serializable
	 * "app_detail" extra. The lookup happens at click time, so it relies on appList still matching
	 * the grid.
	 */
	class MyOnClickListener implements View.OnClickListener {

		int index = 0;

		public MyOnClickListener(int index) {
			super();
			this.index = index;
		}

		@Override
		public void onClick(View v) {
			Bundle bundle = new Bundle();
			bundle.putSerializable("app_detail", appList.get(index));
			Intent intent = new Intent();
			intent.putExtras(bundle);
			intent.setClass(SearchActivity.this, DetailActivity.class);
			startActivity(intent);
		}
	}
	/**
	 * Scales a cell up on focus and back down when focus is lost. setFillAfter keeps the end scale
	 * after each animation, and bringToFront draws the enlarged cell over its neighbours. Failures
	 * to load an animation are only printed.
	 */
	class onAppFocusChangeListener implements View.OnFocusChangeListener {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				try {
					Animation anim = AnimationUtils.loadAnimation(
							getApplicationContext(), R.anim.to_large);
					anim.setFillAfter(true);
					v.startAnimation(anim);
					v.bringToFront();
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				try {
					// 消失框框，换小
					Animation anim = AnimationUtils.loadAnimation(
							getApplicationContext(), R.anim.to_small);
					anim.setFillAfter(true);
					v.startAnimation(anim);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Runs a search when the id changes or the current id is FLIPPER_SEARCH; since only
	 * FLIPPER_SEARCH is passed, the first call (current 0) and every later call go through. It
	 * fetches and hides the hint view that initHint later shows, so it must run before any reply.
	 */
	private void flipperSwitch(final int id, String searchString) {

		if (id != currentFlipperId || currentFlipperId == FLIPPER_SEARCH) {
			currentFlipperId = id;
			searchHintTextView = (TextView) findViewById(R.id.searchAppNum);
			searchHintTextView.setVisibility(View.GONE);
			actionSwitch(searchString);
		}
	}

	/**
	 * Sends the keyword query. Both callbacks end in initHint, which receives -1 on a parse
	 * failure or a request error.
	 */
	private void actionSwitch(String searchString) {

		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					Server server = Server.parseJsonObject(response,
							QueryAppOD.class);
					QueryAppOD queryApps = (QueryAppOD) server.getServer()
							.getResponse().getOutputData();
					countInteger = queryApps.getQueryAppsResult().getCount();
					// appList is refilled in place, since it is the same object MyOnClickListener
					// reads, and the grid is then built from it.
					appList.clear();
					appList.addAll(queryApps.getApps());
					initAppsList(appList);
					initHint(countInteger);
				} catch (Exception e) {
					initHint(-1);
					Log.e(TAG, "解析返回值出现错误");
				}
			}
		};

		Response.ErrorListener errorListener = new DefaultErrorListener(this) {

			@Override
			public void onErrorResponse(VolleyError error) {
				// DefaultErrorListener's own handling runs first; then the hint shows the failure
				// text.
				super.onErrorResponse(error);
				initHint(-1);
				Log.e(TAG, "请求接口出现错误");
			}

		};

		SearchController.getInstance(this).queryAppsByKeyWord(searchString,
				null, null, listener, errorListener);
	}

}
