/*
 * Drives the store's main screen under Robolectric against the local StoreServer, which
 * AppHost.reset restarts before each test along with the app's singletons. Static helpers press
 * D-pad keys the way a window routes them, read the focused view's id, tell a delivered Picasso
 * image from a layout placeholder, install packages into the shadow package manager and start
 * downloads of the first tab's cached apps. Tests move focus across tab ids (1000 upward for
 * categories, 1100 for the manager tab, 1101 for search) and run the main looper until answers
 * appear. They then check cells, dialogs and each started intent by its component class.
 */
package com.torsazo.appstore.client2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torsazo.appstore.client2.AppHost;
import com.torsazo.appstore.client2.R;
import com.torsazo.appstore.client2.api.model.bean.App;
import com.torsazo.appstore.client2.controller.NavigationDataCacheController;
import com.torsazo.appstore.client2.download.AppDownloadManager;
import com.torsazo.appstore.client2.download.AppDownloadRequest;
import com.torsazo.appstore.client2.usermanager.communication.commands.Registration;
import com.torsazo.appstore.client2.usermanager.communication.commands.VerificationCodeRequest;
import com.torsazo.appstore.client2.usermanager.model.UserRegistration;
import com.torsazo.appstore.client2.usermanager.service.UserInfoManager;
import com.torsazo.appstore.server.StoreServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The store's main screen (tabs, grids, manager and search tabs, leaving), the TV home, About and Share. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Before
	public void setUp() throws Exception {
		AppHost.reset();
	}

	/** A key as the window gives it: to the activity, then, if unused, focus moves that way. */
	static void press(Activity a, int key) {
		// Focus is read before dispatch, so the fallback search starts from the view that held
		// focus when the key went down.
		View focused = a.getWindow().getDecorView().findFocus();
		if (!a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key)) && focused != null) {
			// Keys other than left, right and up all map to FOCUS_DOWN, so this fallback only
			// suits D-pad keys.
			int direction = key == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT
					: key == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT
					: key == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : View.FOCUS_DOWN;
			View next = focused.focusSearch(direction);
			if (next != null) next.requestFocus(direction);
		}
		// The up event is sent even when the down event was used, so the activity always sees a
		// complete key pair.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
		// Idling runs the posted work that a focus change starts, such as building a tab's content
		// and asking for its apps.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void press(Activity a, int key, int times) {
		// A count of zero or less presses nothing.
		for (int i = 0; i < times; i++) press(a, key);
	}

	static int focusedId(Activity a) {
		// findFocus returns null when no view in the window has focus, so this throws then.
		return a.getWindow().getDecorView().findFocus().getId();
	}

	/** Picasso's drawable: the image asked for has arrived. */
	static boolean arrived(ImageView v) {
		Drawable d = v.getDrawable();
		return d != null && d.getClass().getSimpleName().equals("PicassoDrawable");
	}

	static ImageView image(Activity a, int cell, int id) {
		// Cells are found by numeric id inside the content container; the tests number them from 1
		// by position.
		return (ImageView) a.findViewById(R.id.content_container).findViewById(cell).findViewById(id);
	}

	static Intent started(Activity a, Class<?> type) {
		Intent intent = shadowOf(a).getNextStartedActivity();
		// Robolectric removes the intent from the started queue, so a second call sees the next
		// start; with nothing started, getNextStartedActivity returns null and this line throws.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Adds n copies of a game to the stand-in's game category until its next reset, so that it has two pages. */
	static void addGames(int n) throws Exception {
		// The server's app list sits in a private static field, so it is reached by reflection and
		// edited in place.
		Field f = StoreServer.class.getDeclaredField("data");
		f.setAccessible(true);
		JSONArray apps = ((JSONObject) f.get(null)).getJSONArray("apps");
		// The entry at index 6 is the template; the new entries differ from it only in id, name
		// and icon URL.
		JSONObject racing = apps.getJSONObject(6);
		for (int i = 1; i <= n; i++) {
			apps.add(new JSONObject(racing).fluentPut("id", "copy" + i).fluentPut("appName", "赛车" + i)
					.fluentPut("iconMedium", "http://download.appstore.example/upload/image/copy" + i + ".png"));
		}
	}

	@Test
	public void tabsShowTheirAppsInTheirStyleAndPagesLoadAsFocusMoves() throws Exception {
		// The apps must be added before the app starts, or the game tab's first answer would lack
		// them.
		addGames(12);
		MainActivity main = AppHost.startApp();
		// The first category tab, id 1000, takes focus when the main screen opens.
		assertEquals(1000, focusedId(main));
		// 精品推荐, style 0: a big first cell, icons, badges by tagType (1 top right, 0 bottom right)
		AppHost.waitFor(() -> main.findViewById(6) != null && arrived(image(main, 6, R.id.item_appimageView)));
		assertNull(main.findViewById(7));
		assertTrue(main.findViewById(1).getLayoutParams().width > main.findViewById(2).getLayoutParams().width);
		// Rows read cell, top badge, bottom badge: cell 4 shows both, while cell 5 shows neither.
		int[][] badges = { { 1, 1, 0 }, { 2, 0, 1 }, { 4, 1, 1 }, { 5, 0, 0 } }; // cell, top, bottom
		// Only the badges expected to appear are waited for, since an absent one never arrives;
		// the loop then checks presence and absence alike.
		AppHost.waitFor(() -> arrived(image(main, 1, R.id.item_rtop)) && arrived(image(main, 2, R.id.item_rbtm))
				&& arrived(image(main, 4, R.id.item_rtop)) && arrived(image(main, 4, R.id.item_rbtm)));
		for (int[] b : badges) {
			assertEquals(b[1] == 1, arrived(image(main, b[0], R.id.item_rtop)));
			assertEquals(b[2] == 1, arrived(image(main, b[0], R.id.item_rbtm)));
		}

		// 游戏天地, style 1: names and ratings; 16 apps, 12 a page, so only page 1's icons load
		press(main, KeyEvent.KEYCODE_DPAD_RIGHT, 2);
		// Two presses to the right move focus from 1000 to 1002.
		assertEquals(1002, focusedId(main));
		// Cell 16 shows that all 16 cells are built, and cell 12's icon shows that page 1 has
		// loaded.
		AppHost.waitFor(() -> main.findViewById(16) != null && arrived(image(main, 12, R.id.item2_appbutton)));
		// In style 1, the cell's child at index 1 holds the name at index 1 and the rating bar at
		// index 2.
		ViewGroup first = (ViewGroup) ((ViewGroup) main.findViewById(1)).getChildAt(1);
		assertEquals("天天象棋", ((TextView) first.getChildAt(1)).getText().toString());
		assertEquals(4.5f, ((RatingBar) first.getChildAt(2)).getRating(), 0f);
		assertTrue(arrived(image(main, 1, R.id.item2_rtbtn)));
		assertFalse(arrived(image(main, 1, R.id.item2_rbbtn)));
		// Down moves focus from the tab into the grid; the loop's bound of 8 stops it if focus
		// stops moving.
		press(main, KeyEvent.KEYCODE_DPAD_DOWN);
		for (int i = 0; i < 8 && focusedId(main) < 11; i++) {
			press(main, KeyEvent.KEYCODE_DPAD_RIGHT);
		}
		// The last step may land on either 11 or 12, and both end page 1.
		assertTrue(focusedId(main) == 11 || focusedId(main) == 12);
		for (int cell = 13; cell <= 16; cell++) {
			// The cells of page 2 still hold the layout's drawable, because no load has been asked
			// for them.
			assertNotNull(image(main, cell, R.id.item2_appbutton).getDrawable()); // the layout's: no load asked
		}
		// Crossing onto page 2 is what starts the loads of its icons.
		press(main, KeyEvent.KEYCODE_DPAD_RIGHT); // into page 2
		assertTrue(focusedId(main) == 13 || focusedId(main) == 14);
		AppHost.waitFor(() -> arrived(image(main, 13, R.id.item2_appbutton))
				&& arrived(image(main, 16, R.id.item2_appbutton)));
	}

	@Test
	public void clickingACellOpensItsAppsDetail() {
		MainActivity main = AppHost.startApp();
		AppHost.waitFor(() -> main.findViewById(2) != null);
		// Cell 2 is the first tab's second app.
		main.findViewById(2).performClick();
		App app = (App) started(main, DetailActivity.class).getSerializableExtra("app_detail");
		assertEquals("乐享K歌", app.getAppName());

		press(main, KeyEvent.KEYCODE_DPAD_RIGHT); // 影视直播
		// Cell 4 existing while cell 5 is missing tells the live tab's grid from the first tab's
		// six cells, so the click reaches the new content.
		AppHost.waitFor(() -> main.findViewById(4) != null && main.findViewById(5) == null);
		main.findViewById(2).performClick();
		app = (App) started(main, DetailActivity.class).getSerializableExtra("app_detail");
		assertEquals("星空直播", app.getAppName());
	}

	static void install(String packageName, int versionCode, boolean system) {
		PackageInfo p = new PackageInfo();
		p.packageName = packageName;
		p.versionCode = versionCode;
		p.applicationInfo = new ApplicationInfo();
		p.applicationInfo.packageName = packageName;
		p.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		shadowOf(AppHost.context().getPackageManager()).installPackage(p);
	}

	/** A user download of the first tab's app at this position: created, and queued if asked (as DetailActivity does). */
	static void download(Activity a, int position, boolean queue) {
		AppDownloadManager downloads = AppDownloadManager.getDownLoadManager(a);
		NavigationDataCacheController cache = NavigationDataCacheController.getInstance();
		String code = cache.getNavigation().get(0).getNavigationCode();
		// Waits until the first category's apps are cached, since the request needs the app at
		// this position.
		AppHost.waitFor(() -> cache.getApp(code, position) != null);
		AppDownloadRequest r = new AppDownloadRequest(cache.getApp(code, position), a.getCacheDir().getPath() + "/", 1);
		downloads.createTask(r);
		// Per the waits here, a created task reaches state 1, and a queued one reaches 11.
		AppHost.waitFor(() -> r.getState() == 1);
		if (queue) downloads.waitTask(r);
		AppHost.waitFor(() -> r.getState() == (queue ? 11 : 1));
	}

	@Test
	public void managerTabCountsUpdatesAndDownloadsAndOpensItsScreens() {
		install("com.jiguang.tv.video", 300, false); // older: counted
		install("com.tiantian.chess", 1401, false); // older: counted
		install("com.xingkong.live", 125, false); // current
		install("com.hdplayer.tv", 50, true); // older but a system app: not sent
		install("org.example.other", 1, false); // not in the store
		MainActivity main = AppHost.startApp();
		// One download is queued and one only created; the manager tab later counts "1", so only
		// the queued task is counted.
		download(main, 0, true);
		download(main, 1, false);

		// After four category tabs comes the manager tab, whose id is 1100, not 1004.
		press(main, KeyEvent.KEYCODE_DPAD_RIGHT, 4);
		assertEquals(1100, focusedId(main));
		View updates = main.findViewById(R.id.update_apps_layout);
		View downloading = main.findViewById(R.id.downloading_apps_layout);
		AppHost.waitFor(() -> updates.getVisibility() == View.VISIBLE && downloading.getVisibility() == View.VISIBLE);
		assertEquals("2", ((TextView) updates.findViewById(R.id.apps_num)).getText().toString());
		assertEquals("1", ((TextView) downloading.findViewById(R.id.apps_num)).getText().toString());

		int[] buttons = { R.id.manager_userinfo, R.id.manager_update, R.id.manager_installed, R.id.manager_downloading,
				R.id.manager_collection, R.id.manager_about };
		Class<?>[] screens = { UserManagerActivity.class, UpdateAppsActivity.class, InstalledAppsActivity.class,
				DownloadingActivity.class, CollectionListActivity.class, AboutActivity.class };
		Intent intent = null;
		// Each click's intent is taken in order; the last one, for About, is kept and launched.
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			intent = started(main, screens[i]);
		}
		checkAbout(AppHost.launch(intent));
	}

	static void back(Activity a) {
		// The back key is sent straight to the activity, without idling the looper.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	static void checkAbout(Activity about) {
		assertEquals("版本：4.2.1", ((TextView) about.findViewById(R.id.textView1)).getText().toString());
		back(about);
		// Back finishes About rather than staying on it.
		assertTrue(about.isFinishing());
	}

	@Test
	public void searchTabOpensSearchWithHotWordOrTypedKeyword() {
		MainActivity main = AppHost.startApp();
		// Five presses to the right reach the search tab, id 1101.
		press(main, KeyEvent.KEYCODE_DPAD_RIGHT, 5);
		assertEquals(1101, focusedId(main));
		ViewGroup hot = (ViewGroup) main.findViewById(R.id.search_hotcontainer);
		AppHost.waitFor(() -> hot.getChildCount() > 0);
		List<String> words = new ArrayList<>();
		TextView chess = null;
		// Hot words are laid out in rows of TextViews; only visible ones are listed, but the chess
		// word is kept for the click whatever its visibility.
		for (int i = 0; i < hot.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) hot.getChildAt(i);
			for (int j = 0; j < row.getChildCount(); j++) {
				TextView word = (TextView) row.getChildAt(j);
				if (word.getVisibility() == View.VISIBLE) words.add(word.getText().toString());
				if (word.getText().toString().equals("象棋")) chess = word;
			}
		}
		assertEquals(List.of("直播", "象棋", "K歌", "斗地主", "天气", "播放器", "赛车", "英语"), words);
		chess.performClick();
		assertEquals("象棋", started(main, SearchActivity.class).getStringExtra("search_text"));

		EditText text = (EditText) main.findViewById(R.id.search_text);
		View button = main.findViewById(R.id.search_button);
		// Surrounding spaces are trimmed: " 天气 " is sent as "天气".
		text.setText(" 天气 ");
		button.performClick();
		assertEquals("天气", started(main, SearchActivity.class).getStringExtra("search_text"));
		// Empty input shows a toast and starts no screen.
		text.setText("");
		button.performClick();
		assertEquals("搜索内容不能为空，请输入搜索关键", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());

		// leaving with nobody logged in closes the store too
		back(main);
		// With no user logged in, OK on the exit dialog still finishes the store.
		ShadowDialog.getLatestDialog().findViewById(R.id.out_dialog_button_ok).performClick();
		AppHost.waitFor(main::isFinishing);
	}

	@Test
	public void backAsksBeforeLeavingAndOkLogsTheUserOut() {
		UserInfoManager users = UserInfoManager.getInstance(AppHost.context());
		// The nano-time suffix keeps the address unique, so the server accepts a new registration
		// on every run.
		String name = "main" + System.nanoTime() + "@example.com";
		VerificationCodeRequest code = new VerificationCodeRequest("EMAIL", name, 1);
		users.verificationCodeRequest(code);
		// Registration uses the code filled in by the preceding verification-code request, and
		// leaves that user logged in.
		users.registeredUser(new Registration(
				new UserRegistration("EMAIL", name, "abc123", "abc123", code.getValidateCode(), "1.0")));
		assertEquals(name, users.getLoginedUser().getRegisterCode());

		MainActivity main = AppHost.startApp();
		back(main);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Cancel closes the dialog and keeps the store open.
		dialog.findViewById(R.id.out_dialog_button_cancel).performClick();
		assertFalse(dialog.isShowing());
		assertFalse(main.isFinishing());

		back(main);
		dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.out_dialog_button_ok).performClick();
		assertFalse(dialog.isShowing());
		AppHost.waitFor(main::isFinishing);
		assertNull(users.getLoginedUser()); // the stand-in took the logout
	}

	@Test
	public void tvHomeShowsClockAndNetworkAndOpensShareAboutAndStoreTabs() {
		download(AppHost.startApp(), 0, true); // the store has run: its tabs are known
		ConnectivityManager cm = AppHost.context().getSystemService(ConnectivityManager.class);
		// Reports a connected Wi-Fi network, so the home screen's network icon shows Wi-Fi.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
				.setPackage(AppHost.context().getPackageName());
		// The home intent is resolved within the app's package to set the component that
		// AppHost.launch loads by class name.
		home.setComponent(AppHost.context().getPackageManager().resolveActivity(home, 0).getComponentInfo()
				.getComponentName());
		TVMainActivity tv = AppHost.launch(home);
		TextView time = (TextView) tv.findViewById(R.id.time_text);
		TextView week = (TextView) tv.findViewById(R.id.week_text);
		ImageView net = (ImageView) tv.findViewById(R.id.net_image);
		AppHost.waitFor(() -> time.getText().length() > 0);
		assertTrue(time.getText().toString().matches("\\d\\d : \\d\\d"));
		assertTrue(week.getText().toString().matches("星期[日一二三四五六]  \\d\\d/\\d\\d"));
		assertEquals(R.drawable.net_wifi_icon, shadowOf(net.getDrawable()).getCreatedFromResId());
		// Clearing the network changes the icon only when the screen next checks, so the test
		// waits for it.
		shadowOf(cm).setActiveNetworkInfo(null);
		AppHost.waitFor(() -> shadowOf(net.getDrawable()).getCreatedFromResId() == R.drawable.net_connect_fail);

		tv.findViewById(R.id.home_share).performClick();
		Activity share = AppHost.launch(started(tv, ShareActivity.class));
		// The share screen's first content view is a TextView with the share text.
		View shown = ((ViewGroup) share.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(((TextView) shown).getText().toString().contains("应用商店"));
		back(share);
		assertTrue(share.isFinishing());
		tv.findViewById(R.id.home_about).performClick();
		checkAbout(AppHost.launch(started(tv, AboutActivity.class)));

		int[] buttons = { R.id.home_store, R.id.home_search, R.id.home_manager };
		String[] tabs = { "main", "search", "manager" };
		int[] focused = { 1000, 1101, 1100 };
		MainActivity[] stores = new MainActivity[3];
		// Each home button starts MainActivity with an "appstore" extra naming the tab to open,
		// and that tab then holds the focus.
		for (int i = 0; i < buttons.length; i++) {
			tv.findViewById(buttons[i]).performClick();
			Intent intent = started(tv, MainActivity.class);
			assertEquals(tabs[i], intent.getStringExtra("appstore"));
			stores[i] = AppHost.launch(intent);
			assertEquals(focused[i], focusedId(stores[i]));
		}
		AppHost.waitFor(() -> arrived(image(stores[0], 1, R.id.item_appimageView)));
		assertNotNull(stores[1].findViewById(R.id.search_hotcontainer));
		View downloading = stores[2].findViewById(R.id.downloading_apps_layout);
		AppHost.waitFor(() -> downloading.getVisibility() == View.VISIBLE);
	}

	@Test
	public void categoryAnswerAfterTheStoreClosedIsDropped() {
		// The controller is kept so the store can be paused, stopped and destroyed while its
		// request is still pending.
		ActivityController<MainActivity> store = AppHost.nextController(AppHost.welcome());
		NavigationDataCacheController cache = NavigationDataCacheController.getInstance();
		String live = cache.getNavigation().get(1).getNavigationCode();
		store.get().findViewById(1001).requestFocus(); // 影视直播: its apps are asked for
		store.pause().stop().destroy(); // the user leaves before they come
		// Waiting until the category's answer is cached shows it came back after the screen was
		// destroyed.
		AppHost.waitFor(() -> cache.getNavigationApps(live) != null);
		assertNull(ShadowToast.getTextOfLatestToast()); // no failure shown for a screen that is gone
	}

	@Test
	public void tvHomeClockStopsWhenItCloses() {
		// The TV home is built straight from its class, with no intent.
		ActivityController<TVMainActivity> home = Robolectric.buildActivity(TVMainActivity.class).setup();
		TextView time = (TextView) home.get().findViewById(R.id.time_text);
		AppHost.waitFor(() -> time.getText().length() > 0);
		home.pause().stop().destroy();
		// Idling runs whatever the destroy posted, before the text is blanked.
		shadowOf(Looper.getMainLooper()).idle();
		// The text is blanked, so any later tick would fill it again.
		time.setText("");
		long end = System.currentTimeMillis() + 3500; // past the next 3 s tick
		AppHost.waitFor(() -> System.currentTimeMillis() > end);
		assertEquals("", time.getText().toString());
	}
}
