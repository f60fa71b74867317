package com.torsazo.appstore.client2.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torsazo.appstore.client2.AppHost;
import com.torsazo.appstore.client2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every screen of the manifest opens with its resources: a missing or mistyped one throws here. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Before
	public void setUp() throws Exception {
		AppHost.reset();
	}

	/** Runs the looper a while, so that the answers a screen asks for are shown too. */
	private static void settle() {
		long end = System.currentTimeMillis() + 1500;
		AppHost.waitFor(() -> System.currentTimeMillis() > end);
	}

	@Test
	public void everyScreenOpens() {
		MainActivity main = AppHost.startApp();
		ViewGroup tabs = main.findViewById(R.id.main_navigation);
		ViewGroup content = main.findViewById(R.id.content_container);
		// Search, manager, the categories of both cell styles, back to the first one.
		for (int i = tabs.getChildCount() - 1; i >= 0; i--) {
			assertTrue(tabs.getChildAt(i).requestFocus());
			AppHost.waitFor(() -> content.getChildCount() == 1
					&& ((ViewGroup) content.findViewById(R.id.scrollcontentrelative)).getChildCount() > 0);
		}
		settle();
		((ViewGroup) content.findViewById(R.id.scrollcontentrelative)).getChildAt(0).performClick();
		Activity detail = AppHost.next(main);
		assertTrue(detail instanceof DetailActivity);
		settle();
		assertFalse(detail.isFinishing());
		for (Class<?> screen : new Class<?>[] { SearchActivity.class, CollectionListActivity.class,
				DownloadingActivity.class, InstalledAppsActivity.class, UpdateAppsActivity.class,
				UserManagerActivity.class, UserAgreementActivity.class, AboutActivity.class, ShareActivity.class,
				TVMainActivity.class }) {
			Activity a = AppHost.launch(new Intent(AppHost.context(), screen).putExtra("search_text", "影")
					.putExtra("agree", "协议"));
			settle();
			assertFalse(screen.getSimpleName(), a.isFinishing());
			if (a instanceof SearchActivity) { // its result cells are built inside a catch-all
				assertTrue(((TextView) a.findViewById(R.id.searchAppNum)).getText().toString().startsWith("已经搜索到"));
			}
		}
	}
}
