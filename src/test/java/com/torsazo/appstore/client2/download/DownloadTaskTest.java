/*
 * Runs a DownloadTask directly, with no manager, against URLs the store server serves, and reads
 * its outcome through IDownloadTaskCallback. Events keeps each callback's last progress value. It
 * also turns a stop or finish event into an "action,result" string and counts down a latch, so a
 * test can block until the task ends.
 */
package com.torsazo.appstore.client2.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torsazo.appstore.client2.AppHost;
import com.torsazo.appstore.server.StoreServer;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A download task on its own, fetching from the store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
	String dir;

	@Before
	public void setUp() throws Exception {
		AppHost.reset();
		// A fresh temporary directory per test keeps the files of one test out of the next.
		dir = Files.createTempDirectory("task").toString();
	}

	/** Records the last progress and the event that ends the task (stop or finish). */
	static final class Events implements IDownloadTaskCallback {
		/**
		 * -1 marks that no progress report has arrived yet.
		 */
		volatile int completed = -1;
		volatile String end;
		final CountDownLatch ended = new CountDownLatch(1);

		@Override
		public void notifyProgress(long id, int total, int completed, int avgSpeed, int remainTimes, boolean freshDB) {
			this.completed = completed;
		}

		@Override
		public void notifyEvent(long id, int action, int result) {
			// Only stop and finish count as an end; a later ending event would overwrite end, but
			// the latch opens on the first.
			if (action == DOWNLOADTASK_ACTION_STOP || action == DOWNLOADTASK_ACTION_FINISH) {
				end = action + "," + result;
				ended.countDown();
			}
		}

		String awaitEnd() throws InterruptedException {
			// The 30-second bound makes a task that never ends fail the test instead of hanging
			// it.
			assertTrue("no end", ended.await(30, TimeUnit.SECONDS));
			return end;
		}
	}

	/**
	 * Fetches the whole file once to learn its length, which is then given to the task as the
	 * total.
	 */
	static int size(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes().length;
		}
	}

	@Test
	public void everyCallbackHearsTheProgress() throws Exception {
		String url = "http://downloads.example/apk/com.jiguang.tv.video.apk";
		int size = size(url);
		// Starting at offset 0 with the real length, a complete download must leave completed
		// equal to size in every registered callback.
		DownloadTask task = new DownloadTask(1, url, size, 0, dir + "/video.apk");
		Events first = new Events(), second = new Events();
		task.registerDownloadTaskCallback(first);
		task.registerDownloadTaskCallback(second);
		task.start();
		assertEquals("7,0", first.awaitEnd());
		second.awaitEnd();
		assertEquals(size, first.completed);
		assertEquals(size, second.completed);
	}

	@Test
	public void resumingFromAServerThatSendsTheWholeFileFails() throws Exception {
		String url = "http://download.appstore.example" + StoreServer.CLIENT_UPDATE_PATH; // served without ranges
		// Offset 10 makes the task resume from byte 10 of a file that this path serves only whole.
		DownloadTask task = new DownloadTask(2, url, size(url), 10, dir + "/update.json");
		Events events = new Events();
		task.registerDownloadTaskCallback(events);
		task.start();
		assertEquals("6,1", events.awaitEnd()); // stopped for the network, not finished with bytes from 0 at 10
	}
}
