/*
 * Drives the store's search through real activities on the Robolectric looper, with no touch mode
 * as on a TV remote. A keyword typed on the main screen opens SearchActivity, and a reply there is
 * marked by the result-count hint becoming visible. results() then reads the hint and the grid's
 * cell names back as one string. The tests cover a keyword leading on to a detail screen, a hot
 * word followed by further searches from the same screen, an empty keyword, and focus moved before
 * the first answer arrives.
 */
package com.torsazo.appstore.client2.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsazo.appstore.client2.AppHost;
import com.torsazo.appstore.client2.R;
import com.torsazo.appstore.client2.activities.DetailActivity;
import com.torsazo.appstore.client2.activities.MainActivity;
import com.torsazo.appstore.client2.activities.SearchActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@Before
	public void setUp() throws Exception {
		AppHost.reset();
		ShadowInstrumentation.getInstrumentation().setInTouchMode(false); // a TV remote, no touch screen
	}

	static MainActivity searchTab() {
		MainActivity main = AppHost.startApp();
		// Tabs follow focus, as on a remote; search() then looks up the field and button on this
		// same activity.
		main.findViewById(1101).requestFocus();
		return main;
	}

	/** Types into the screen's field and presses its button; waits for the reply when one is due. */
	static void search(Activity a, String keyword) {
		((EditText) a.findViewById(R.id.search_text)).setText(keyword);
		a.findViewById(R.id.search_button).performClick();
		// From the main screen the reply lands in a new SearchActivity, and an empty keyword gets
		// a toast instead of a reply, so only a non-empty search on SearchActivity waits here.
		if (a instanceof SearchActivity && !keyword.isEmpty()) replied(a);
	}

	static void replied(Activity search) {
		View hint = search.findViewById(R.id.searchAppNum);
		// This returns at once if the hint is still visible from an earlier reply on the same
		// screen.
		AppHost.waitFor(() -> hint.getVisibility() == View.VISIBLE);
	}

	/** The hint and the grid's names, e.g. "已经搜索到1个结果:天天象棋|". */
	static String results(Activity search) {
		ViewGroup grid = search.findViewById(R.id.scrollcontentrelative);
		StringBuilder s = new StringBuilder(((TextView) search.findViewById(R.id.searchAppNum)).getText()).append(':');
		// Child 1 of each cell holds the name, so two cells give "hint:name0|name1|", read from
		// cells 3000 and 3001.
		for (int i = 0; i < grid.getChildCount(); i++) // cells 3000, 3001, ... (focus brings one to the front)
			s.append(((TextView) ((ViewGroup) grid.findViewById(3000 + i)).getChildAt(1)).getText()).append('|');
		return s.toString();
	}

	@Test
	public void keywordFromSearchTabListsMatchesThatOpenDetail() {
		MainActivity main = searchTab();
		search(main, "极");
		// search() did not wait on the main screen, so the new screen is fetched here and its
		// reply awaited.
		SearchActivity search = AppHost.next(main);
		replied(search);
		assertEquals("极", ((TextView) search.findViewById(R.id.search_text_title)).getText().toString());
		assertEquals("已经搜索到2个结果:极光影视|极速赛车|", results(search));
		// Cell 3001 is the second result; its child 0 is the icon, which starts out as the app_bg
		// placeholder.
		ImageView icon = (ImageView) ((ViewGroup) search.findViewById(3001)).getChildAt(0);
		AppHost.waitFor(() -> {
			AppHost.advance(16); // frames: Picasso's fit() loads once the cell is drawn
			return icon.getDrawable() != null && shadowOf(icon.getDrawable()).getCreatedFromResId() != R.drawable.app_bg;
		});

		// The detail screen fills in the name after it opens, hence the wait rather than an
		// assertion.
		search.findViewById(3001).performClick();
		DetailActivity detail = AppHost.next(search);
		AppHost.waitFor(() -> "极速赛车".equals(((TextView) detail.findViewById(R.id.detail_name_new)).getText().toString()));
	}

	@Test
	public void hotWordThenNewSearchesFromTheScreen() {
		MainActivity main = searchTab();
		TextView[] word = new TextView[1];
		// Hot words arrive later, so each poll searches the container again until a TextView
		// reading exactly this word appears.
		AppHost.waitFor(() -> (word[0] = findText(main.findViewById(R.id.search_hotcontainer), "象棋")) != null);
		word[0].performClick();
		SearchActivity search = AppHost.next(main);
		replied(search);
		assertEquals("已经搜索到1个结果:天天象棋|", results(search));

		search.findViewById(R.id.search_text).requestFocus(); // the user moves to the field
		search(search, "没有这个应用");
		// A keyword with no matches still gets a reply: a zero count and an empty grid, so nothing
		// follows the colon.
		assertEquals("已经搜索到0个结果:", results(search));
		assertEquals("没有这个应用", ((TextView) search.findViewById(R.id.search_text_title)).getText().toString());
		search(search, "播放");
		assertEquals("已经搜索到1个结果:HD高清播放器|", results(search));

		ShadowToast.reset();
		// An empty keyword is refused on the screen: only a toast appears, and the previous hint
		// and results stay as they were.
		search(search, "");
		AppHost.waitFor(() -> "搜索内容不能为空，请输入搜索关键字".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("已经搜索到1个结果:HD高清播放器|", results(search));
	}

	static TextView findText(View v, String text) {
		// Depth-first and pre-order: the first matching TextView wins, and null comes back when
		// none matches.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView t = findText(((ViewGroup) v).getChildAt(i), text);
				if (t != null) return t;
			}
		return null;
	}

	@Test
	public void fieldTakesFocusBeforeTheFirstAnswer() {
		ActivityController<SearchActivity> screen = Robolectric.buildActivity(SearchActivity.class,
				new Intent(AppHost.context(), SearchActivity.class).putExtra("search_text", "播放"))
				.create().start().postCreate(null).resume(); // the looper has not run: no answer yet
		SearchActivity search = screen.get();
		assertTrue(search.findViewById(R.id.search_text).requestFocus()); // the user moves to the field
		// The window becomes visible only after the field has taken focus, so the first answer
		// reaches a screen whose focus has already moved.
		screen.visible();
		replied(search);
		assertEquals("已经搜索到1个结果:HD高清播放器|", results(search));
	}
}
