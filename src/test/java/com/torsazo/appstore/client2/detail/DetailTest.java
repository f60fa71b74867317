/*
 * Drives the detail screen end to end against the store server: opening an app from the main grid,
 * its facts and download-button state, the screenshot gallery, the description popup,
 * recommendations, rating, favourites, and opening an installed app. Helpers wait on conditions
 * through AppHost.waitFor, and until also advances the clock between checks so that images loaded
 * after drawing can arrive. setUp empties the static favourites list and turns touch mode off.
 * Each test therefore starts with no favourites, and focus behaves as it does under a remote.
 */
package com.torsazo.appstore.client2.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import com.torsazo.appstore.client2.AppHost;
import com.torsazo.appstore.client2.MainApplication;
import com.torsazo.appstore.client2.R;
import com.torsazo.appstore.client2.activities.DetailActivity;
import com.torsazo.appstore.client2.activities.MainActivity;
import com.torsazo.appstore.client2.api.model.bean.App;
import com.torsazo.appstore.client2.view.RelativeLayoutDetailPop;

import java.util.LinkedList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DetailTest {

	@Before
	public void setUp() throws Exception {
		AppHost.reset();
		MainApplication.collectionPubApps = new LinkedList<App>(); // the app's static favourites cache
		ShadowInstrumentation.getInstrumentation().setInTouchMode(false); // a TV remote, no touch screen
	}

	/** Waits with the looper clock running, for frames: Picasso's fit() loads once the view is drawn. */
	static void until(BooleanSupplier condition) {
		AppHost.waitFor(() -> {
			// Advancing 16 ms per poll, about one frame at 60 Hz, gives each check a drawing pass
			// before the condition is read again.
			AppHost.advance(16);
			return condition.getAsBoolean();
		});
	}

	/** An image that Picasso has filled in (the layouts' placeholder is app_bg). */
	static boolean loaded(ImageView v) {
		// A drawable still created from app_bg is the placeholder; a drawable of any other origin
		// counts as loaded.
		return v.getDrawable() != null && shadowOf(v.getDrawable()).getCreatedFromResId() != R.drawable.app_bg;
	}

	/** Clicks the main grid's cell (1 = first app of the first tab) and waits for the detail to fill in. */
	static DetailActivity openCell(MainActivity main, int cell) {
		ViewGroup content = main.findViewById(R.id.content_container);
		// A one-slot array lets the waiting lambda pass the found view out, because a lambda
		// cannot assign a local variable.
		View[] v = new View[1];
		// Cells are looked up by an id equal to their position, so cell 1 is the view whose id is
		// 1; the grid may not be built yet, hence the wait.
		AppHost.waitFor(() -> (v[0] = content.findViewById(cell)) != null);
		v[0].performClick();
		return opened(main);
	}

	/** The detail that the given activity starts, once the recommendation reply has filled it in. */
	static DetailActivity opened(Activity from) {
		DetailActivity detail = AppHost.next(from);
		// The download button gets its click listener only once the detail is filled in, so having
		// listeners is the sign that the screen is ready.
		AppHost.waitFor(() -> detail.findViewById(R.id.detail_download_btn_new).hasOnClickListeners());
		return detail;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static int background(Activity a, int id) {
		return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
	}

	static App shown(Activity a) {
		// Reads the app_detail extra of the starting intent, which is what the opener passed, not
		// what the screen displays.
		return (App) a.getIntent().getSerializableExtra("app_detail");
	}

	@Test
	public void factsAndDownloadState() {
		// Registering this package at version 88 before start makes cell 2's app count as
		// installed, so its button shows dakai rather than download.
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.lexiang.ktv";
		installed.versionCode = 88;
		shadowOf(AppHost.context().getPackageManager()).installPackage(installed);
		MainActivity main = AppHost.startApp();

		// The values below come from the store server's reply for cell 1's app, and the title bar
		// repeats the name.
		DetailActivity d = openCell(main, 1);
		assertEquals("极光影视", text(d, R.id.detail_name_new));
		assertEquals("极光影视", text(d, R.id.text_title));
		assertEquals("3.1.0", text(d, R.id.detail_version_new));
		assertEquals("12840", text(d, R.id.detail_downloadTimes_new));
		assertEquals("2014-05-20", text(d, R.id.detail_update_new));
		assertEquals("极光网络科技", text(d, R.id.detail_author_new));
		assertEquals("18.6M", text(d, R.id.detail_size_new));
		assertTrue(text(d, R.id.detail_content_new1).startsWith("海量高清电影"));
		// Compared with zero tolerance, so a rank of 4.5 must reach the bar exactly.
		assertEquals(4.5f, ((RatingBar) d.findViewById(R.id.detail_rate_new)).getRating(), 0);
		ImageView icon = d.findViewById(R.id.image_new);
		until(() -> loaded(icon));
		assertEquals(R.drawable.download, background(d, R.id.detail_download_btn_new)); // free
		d.finish();

		DetailActivity ktv = openCell(main, 2);
		assertEquals("乐享K歌", text(ktv, R.id.detail_name_new));
		assertEquals(R.drawable.dakai, background(ktv, R.id.detail_download_btn_new)); // open
	}

	@Test
	public void screenshotsOpenGalleryAndDescriptionPopup() {
		DetailActivity d = openCell(AppHost.startApp(), 1);
		ViewGroup strip = d.findViewById(R.id.detail_image_layout);
		// The strip holds a single container, and that container's three children are the
		// screenshots.
		assertEquals(1, strip.getChildCount());
		ViewGroup pages = (ViewGroup) strip.getChildAt(0);
		assertEquals(3, pages.getChildCount());
		ImageView second = (ImageView) pages.getChildAt(1);
		until(() -> loaded(second));

		second.performClick();
		// getLatestPopupWindow returns the most recently shown popup, so it is read right after
		// the click that opens it.
		PopupWindow gallery = shadowOf(d.getApplication()).getLatestPopupWindow();
		assertTrue(gallery.isShowing());
		RelativeLayoutDetailPop pop = (RelativeLayoutDetailPop) ((ViewGroup) gallery.getContentView()).getChildAt(0);
		assertEquals(4, pop.getChildCount()); // the placeholder and the three screenshots
		gallery.dismiss();

		d.findViewById(R.id.detail_content_layout).performClick();
		PopupWindow description = shadowOf(d.getApplication()).getLatestPopupWindow();
		assertTrue(description.isShowing());
		// The popup's textView1 carries the app name and textView2 its description.
		assertEquals("极光影视", ((TextView) description.getContentView().findViewById(R.id.textView1)).getText().toString());
		assertTrue(((TextView) description.getContentView().findViewById(R.id.textView2)).getText().toString()
				.startsWith("海量高清电影"));
	}

	static String recommended(Activity d, int slot) {
		ViewGroup cell = d.findViewById(slot);
		// A slot left hidden fails here first, before its icon is waited for.
		assertEquals(View.VISIBLE, cell.getVisibility());
		// In a recommendation cell, child 0 is the icon and child 1 is the name.
		ImageView icon = (ImageView) cell.getChildAt(0);
		until(() -> loaded(icon));
		return ((TextView) cell.getChildAt(1)).getText().toString();
	}

	@Test
	public void recommendationsOpenTheirDetail() {
		DetailActivity d = openCell(AppHost.startApp(), 1);
		int[] slots = { R.id.recommend_app1, R.id.recommend_app2, R.id.recommend_app3, R.id.recommend_app4,
				R.id.recommend_app5, R.id.recommend_app6 };
		StringBuilder names = new StringBuilder();
		// Each name is followed by a bar, so six slots give six names, each ending in |.
		for (int slot : slots) names.append(recommended(d, slot)).append('|');
		// the stand-in's first six apps sharing a tab with the shown one, then the rest
		assertEquals("星空直播|HD高清播放器|乐享K歌|消灭方块|欢乐斗地主TV|墨云天气|", names.toString());

		d.findViewById(R.id.recommend_app3).performClick();
		// Clicking a recommendation finishes the current detail and starts one for the chosen app,
		// which is checked by its own version, 1.8.8.
		assertTrue(d.isFinishing());
		DetailActivity next = opened(d);
		assertEquals("乐享K歌", text(next, R.id.detail_name_new));
		assertEquals("1.8.8", text(next, R.id.detail_version_new));
	}

	@Test
	public void ratingSendsTheChosenStars() {
		DetailActivity d = openCell(AppHost.startApp(), 1);
		d.findViewById(R.id.marking_btn_new).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		View star5 = dialog.findViewById(R.id.star05);
		// Focus can only be requested once the star is attached to a window, hence the wait for
		// its window token.
		AppHost.waitFor(() -> star5.getWindowToken() != null);
		assertTrue(star5.requestFocus()); // the user moves to the fifth star
		// The focus_star05 overlay becoming visible shows that focus actually reached the fifth
		// star.
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.focus_star05).getVisibility());
		dialog.findViewById(R.id.confrim_rank_app).performClick();
		// Confirming closes the dialog at once; the success toast comes only after the store
		// answers, hence the wait that follows.
		assertTrue(!dialog.isShowing());
		String success = d.getString(R.string.rank_app_result_success);
		AppHost.waitFor(() -> success.equals(ShadowToast.getTextOfLatestToast()));

		// The store now averages 4.5 and 5: its next answer for the app carries 4.8. The first
		// recommendation (星空直播) shares a tab with the rated app, whose detail opens from there.
		d.findViewById(R.id.recommend_app1).performClick();
		DetailActivity live = opened(d);
		// The rated app is first among 星空直播's recommendations, so the way back to its detail runs
		// through that slot.
		assertEquals("极光影视", recommended(live, R.id.recommend_app1));
		live.findViewById(R.id.recommend_app1).performClick();
		DetailActivity again = opened(live);
		assertEquals("4.8", shown(again).getRank());
		// The bar shows 5 for a rank of 4.8, so the value is rounded on its way to the RatingBar.
		assertEquals(5f, ((RatingBar) again.findViewById(R.id.detail_rate_new)).getRating(), 0);
	}

	/**
	 * Clicks the favourite toggle, waits for the toast that names the expected outcome and checks
	 * the icon. It then clears the toasts so that the next call's wait cannot match this toast.
	 */
	static void toggleFavourite(Activity d, int toast, int icon) {
		d.findViewById(R.id.collection).performClick();
		String text = d.getString(toast);
		AppHost.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(icon, background(d, R.id.collection));
		ShadowToast.reset();
	}

	/** The favourites screen from the manager tab, once the store's list has replaced the cached one. */
	static Activity openFavourites(MainActivity main) {
		List<App> cached = MainApplication.collectionPubApps;
		main.findViewById(R.id.manager_collection).performClick();
		Activity list = AppHost.next(main);
		// The comparison is by identity, so replacing the list object marks the refresh even when
		// the new contents are equal.
		AppHost.waitFor(() -> MainApplication.collectionPubApps != cached);
		return list;
	}

	@Test
	public void favouritesFromDetailAndTheirScreen() {
		MainActivity main = AppHost.startApp();
		List<App> none = MainApplication.collectionPubApps;
		DetailActivity d = openCell(main, 1);
		AppHost.waitFor(() -> MainApplication.collectionPubApps != none); // the store's favourites, fetched on opening
		// The icon starts unmarked; the three toggles below add, remove and add again, which
		// leaves it marked.
		assertEquals(R.drawable.collection, background(d, R.id.collection));
		toggleFavourite(d, R.string.collection_success, R.drawable.collectioned);
		toggleFavourite(d, R.string.cancel_collect_success, R.drawable.collection);
		toggleFavourite(d, R.string.collection_success, R.drawable.collectioned);
		d.finish();
		// A second favourite, from cell 2, so the favourites screen holds two items.
		toggleFavourite(openCell(main, 2), R.string.collection_success, R.drawable.collectioned);

		main.findViewById(1100).requestFocus(); // the manager tab
		Activity list = openFavourites(main);
		ViewGroup grid = list.findViewById(R.id.scrollcollectionrelative);
		assertEquals(2, grid.getChildCount());
		until(() -> loaded((ImageView) ((ViewGroup) grid.getChildAt(1)).getChildAt(0)));
		// Items on the favourites screen take ids from 3000 in list order, so 3000 is the first
		// favourite and 3001 the second.
		assertEquals("极光影视", ((TextView) ((ViewGroup) list.findViewById(3000)).getChildAt(1)).getText().toString());
		assertEquals("乐享K歌", ((TextView) ((ViewGroup) list.findViewById(3001)).getChildAt(1)).getText().toString());

		list.findViewById(3001).performClick();
		PopupWindow pop = shadowOf(list.getApplication()).getLatestPopupWindow();
		pop.getContentView().findViewById(R.id.relativeLayout1).performClick(); // open
		DetailActivity ktv = opened(list);
		assertEquals("乐享K歌", text(ktv, R.id.detail_name_new));
		// A detail opened from the favourites popup already shows the marked favourite icon.
		assertEquals(R.drawable.collectioned, background(ktv, R.id.collection));
		ktv.finish();
		pop.dismiss();

		list.findViewById(3000).performClick();
		PopupWindow remove = shadowOf(list.getApplication()).getLatestPopupWindow();
		remove.getContentView().findViewById(R.id.relativeLayout2).performClick(); // remove
		AppHost.waitFor(() -> !remove.isShowing());
		// Removing an item closes the popup and rebuilds the grid, leaving the remaining app alone
		// at index 0.
		assertEquals(1, grid.getChildCount());
		assertEquals("乐享K歌", ((TextView) ((ViewGroup) grid.getChildAt(0)).getChildAt(1)).getText().toString());

		// the store's list now holds only that app
		assertEquals(1, ((ViewGroup) openFavourites(main).findViewById(R.id.scrollcollectionrelative)).getChildCount());
	}

	@Test
	public void openWithoutLaunchActivityStaysOnDetail() {
		PackageInfo installed = new PackageInfo(); // installed, with no launcher activity
		installed.packageName = "com.lexiang.ktv";
		installed.versionCode = 88;
		shadowOf(AppHost.context().getPackageManager()).installPackage(installed);
		DetailActivity ktv = openCell(AppHost.startApp(), 2);
		assertEquals(R.drawable.dakai, background(ktv, R.id.detail_download_btn_new));
		ktv.findViewById(R.id.detail_download_btn_new).performClick();
		// Idling the main looper runs the work the click posted; with no launch activity to start,
		// nothing is started and the detail stays open.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(ktv).getNextStartedActivity());
		assertFalse(ktv.isFinishing());
	}

	@Test
	public void favouritesScreenShowsTheStoresListWhenItsCacheWasEmpty() {
		MainActivity main = AppHost.startApp();
		for (int cell = 1; cell <= 3; cell++) {
			DetailActivity d = openCell(main, cell);
			toggleFavourite(d, R.string.collection_success, R.drawable.collectioned);
			d.finish();
		}
		MainApplication.collectionPubApps = new LinkedList<App>(); // not yet in step with the store

		main.findViewById(1100).requestFocus(); // the manager tab
		Activity list = openFavourites(main);
		ViewGroup grid = list.findViewById(R.id.scrollcollectionrelative);
		// The grid holds all three favourites the store returned, even though the local cache was
		// empty when the screen opened.
		assertEquals(3, grid.getChildCount());
		assertEquals(View.VISIBLE, list.findViewById(R.id.scrollview).getVisibility());
		View last = list.findViewById(3002); // alone in the second column
		// The wait for a positive right edge makes sure layout has run before the third item's
		// bounds are compared with the grid's width.
		until(() -> last.getRight() > 0);
		assertTrue(last.getRight() <= grid.getWidth());
	}
}
