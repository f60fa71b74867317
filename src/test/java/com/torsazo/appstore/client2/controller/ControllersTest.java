/*
 * Covers two controllers, each test starting from AppHost.reset(): the welcome screen's update
 * check when the app starts a second time in one process, and the lookup of app lists by list
 * position in NavigationDataCacheController.
 */
package com.torsazo.appstore.client2.controller;

import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.DialogFragment;

import com.torsazo.appstore.client2.AppHost;
import com.torsazo.appstore.client2.api.model.bean.App;
import com.torsazo.appstore.client2.api.model.bean.Navigation;
import com.torsazo.appstore.server.StoreServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControllersTest {

	@Before
	public void setUp() throws Exception {
		AppHost.reset();
	}

	/** The app started again in the same process: its new welcome screen gets the update check's answer. */
	@Test
	public void secondWelcomeGetsUpdateDialog() {
		AppHost.startApp();
		// The update offer is set only after the first start, so only the second welcome screen's
		// check can see it.
		StoreServer.setClientUpdate(422, false);
		Activity second = AppHost.welcome();
		AppHost.waitFor(() -> {
			DialogFragment f = (DialogFragment) second.getFragmentManager().findFragmentByTag("WelcomeActivity");
			// The dialog counts as shown only once the fragment found by the WelcomeActivity tag
			// has built its Dialog and that Dialog is showing.
			return f != null && f.getDialog() != null && f.getDialog().isShowing();
		});
	}

	/** Apps by list position follow the sorted navigations, from position 0 on. */
	@Test
	public void navigationAppsByPosition() {
		NavigationDataCacheController cache = NavigationDataCacheController.getInstance();
		List<Navigation> navs = new ArrayList<Navigation>();
		List<List<App>> apps = new ArrayList<List<App>>();
		for (String code : new String[] { "c", "b", "a" }) {
			Navigation nav = new Navigation();
			nav.setNavigationCode(code);
			nav.setName(code);
			// Orders rise with insertion, from 1 for c to 3 for a, so sorting by order keeps c, b,
			// a; position 0 must return c's list, where a sort by code would put a first.
			nav.setOrder(navs.size() + 1);
			navs.add(nav);
			List<App> list = new ArrayList<App>();
			list.add(new App());
			apps.add(list);
			cache.putNavigationApps(code, list);
		}
		cache.putNavigation(navs);
		for (int i = 0; i < 3; i++) {
			assertSame(apps.get(i), cache.getNavigationApps(i));
		}
	}
}
