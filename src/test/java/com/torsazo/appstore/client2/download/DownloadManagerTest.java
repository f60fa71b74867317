/*
 * Tests AppDownloadManager on two edge cases: opening an app database stored at version 1, and
 * creating a task whose size request never gets an answer.
 */
package com.torsazo.appstore.client2.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.torsazo.appstore.client2.AppHost;
import com.torsazo.appstore.client2.api.model.bean.App;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

	@Before
	public void setUp() throws Exception {
		AppHost.reset();
	}

	@Test
	public void appInfoDatabaseOfVersion1IsUpgraded() throws Exception {
		Context c = AppHost.context();
		File file = c.getDatabasePath("appdowninfo.db");
		file.getParentFile().mkdirs();
		// Builds the old database by hand, one table with only _id and pkg_name, and stamps it as
		// version 1, so the manager's database helper must upgrade it before its query can return
		// an empty list.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		old.execSQL("CREATE TABLE appinfo_items (_id INTEGER PRIMARY KEY AUTOINCREMENT, pkg_name VARCHAR(30))");
		old.setVersion(1);
		old.close();
		assertTrue(AppDownloadManager.getDownLoadManager(c).getAllAppDownloadRequest(AppDownloadRequest.TYPE_ALL).isEmpty());
	}

	@Test
	public void sizeProbeOfAServerThatNeverAnswersGivesUp() throws Exception {
		// With a backlog of 1 on loopback, the operating system completes the connection, but this
		// socket never accepts, reads or writes, so the size request is left waiting until it
		// gives up.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			App app = new App();
			app.setPackageName("com.silent.app");
			app.setDownloadUri("http://127.0.0.1:" + silent.getLocalPort() + "/com.silent.app.apk");
			AppDownloadManager dm = AppDownloadManager.getDownLoadManager(AppHost.context());
			AtomicInteger created = new AtomicInteger();
			dm.addDownloadEventListener((r, action, err) -> {
				// Only action 1 is recorded, and its result is stored; 0 is the unset value, so
				// the wait ends at the first non-zero result.
				if (action == 1) created.set(err);
			});
			dm.createTask(new AppDownloadRequest(app, Files.createTempDirectory("probe") + "/", AppDownloadRequest.TYPE_USER));
			AppHost.waitFor(() -> created.get() != 0);
			assertEquals(GeneralDownloadManager.STATE_ERR_TASK_GET_SIZE, created.get());
		}
	}
}
