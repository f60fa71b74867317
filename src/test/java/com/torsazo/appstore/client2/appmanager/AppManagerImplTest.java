/*
 * Checks that the app loader still tells its listeners it has finished when its filter selects no
 * app: after AppHost.reset() the SD-card filter matches nothing, and the test waits for the
 * listener's flag.
 */
package com.torsazo.appstore.client2.appmanager;

import com.torsazo.appstore.client2.AppHost;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppManagerImplTest {

	@Test
	public void loaderMatchingNoAppStillFinishes() throws Exception {
		AppHost.reset();
		AppManagerImpl manager = AppManagerImpl.getAppManager(AppHost.context());
		AtomicBoolean finished = new AtomicBoolean();
		manager.addAppLoaderEventListener(cache -> finished.set(true));
		manager.startAppLoader(AppManagerImpl.FILTER_APPS_SDCARD); // no app is on external storage
		AppHost.waitFor(finished::get);
	}
}
