/*
 * Drives downloads through the app's screens against the store server: the detail button's pause,
 * resume, install and open cycle, and the downloading, installed and updates screens. It also
 * covers silent forced actions, the client update offered at welcome, and packages that fail
 * verification. Helpers open screens and wait on the request's state number. Hold keeps a download
 * running by holding the StoreServer class lock on another thread until release(), so pauses and
 * lists can be checked mid-download. Installer, AppHost and StoreServer carry the package,
 * activity and server state that the tests set and read.
 */
package com.torsazo.appstore.client2.download;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageParser;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torsazo.appstore.client2.AppHost;
import com.torsazo.appstore.client2.R;
import com.torsazo.appstore.client2.activities.DetailActivity;
import com.torsazo.appstore.client2.activities.DownloadingActivity;
import com.torsazo.appstore.client2.activities.InstalledAppsActivity;
import com.torsazo.appstore.client2.activities.MainActivity;
import com.torsazo.appstore.client2.activities.UpdateAppsActivity;
import com.torsazo.appstore.client2.appmanager.AppManagerImpl;
import com.torsazo.appstore.client2.appmanager.LocalAppsManager;
import com.torsazo.appstore.client2.utils.ToastUtil;
import com.torsazo.appstore.client2.view.TextProgressBar;
import com.torsazo.appstore.server.StoreServer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
	/**
	 * The downloads directory: finished packages appear here as package name plus .apk, and
	 * partial ones with .apk.tmp.
	 */
	static final String APKS = "/data/data/com.torsazo.appstore.client2/";

	@Before
	public void setUp() throws Exception {
		AppHost.reset();
	}

	static Application app() {
		return (Application) AppHost.context();
	}

	static int background(View v) {
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	static DetailActivity openDetail(MainActivity main, int cell) {
		View content = main.findViewById(R.id.content_container);
		AppHost.waitFor(() -> content.findViewById(cell) != null);
		content.findViewById(cell).performClick();
		DetailActivity detail = AppHost.next(main);
		AppHost.waitFor(((View) detail.findViewById(R.id.detail_download_btn_new))::hasOnClickListeners);
		return detail;
	}

	/** Clicks download on the detail screen and waits for the task to run. */
	static AppDownloadRequest download(DetailActivity detail, String pkg) {
		detail.findViewById(R.id.detail_download_btn_new).performClick();
		AppDownloadManager dm = AppDownloadManager.getDownLoadManager(detail);
		AppDownloadRequest[] req = new AppDownloadRequest[1];
		// Polls the manager for the package's request; the array carries the found request out of
		// the lambda, and the wait ends at state 2.
		AppHost.waitFor(() -> (req[0] = dm.getAppRequestByPackageName(pkg)) != null && req[0].getState() == 2);
		return req[0];
	}

	/** Opens a screen of the manage tab. */
	static <T extends Activity> T manage(MainActivity main, int button) {
		return DownloadsTest.<T>open(main, button).get();
	}

	/** Opens a screen of the manage tab with its controller, to stop and restart it as a system screen covering it does. */
	static <T extends Activity> ActivityController<T> open(MainActivity main, int button) {
		// Id 1100 is the manage tab; its buttons may appear only after the tab takes focus, hence
		// the wait for the button.
		main.findViewById(1100).requestFocus();
		AppHost.waitFor(() -> main.findViewById(button) != null);
		main.findViewById(button).performClick();
		return AppHost.nextController(main);
	}

	/** Whether the download manager tells this listener its events. */
	static boolean hears(DownloadEventListener l) {
		try {
			// Reads the private listener list by reflection, so a test can tell when a screen has
			// registered before it releases a hold.
			Field f = AppDownloadManager.class.getDeclaredField("mAppDownloadEventListeners");
			f.setAccessible(true);
			return ((List<?>) f.get(AppDownloadManager.getDownLoadManager(app()))).contains(l);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** A list item's name (child 1 in every list layout). */
	static String name(View item) {
		return ((TextView) ((ViewGroup) item).getChildAt(1)).getText().toString();
	}

	static int state(ViewGroup item) {
		// The resource id of the state icon's drawable tells which state the item shows, such as
		// download_pause or download_start.
		return shadowOf(((ImageView) item.findViewById(R.id.download_state)).getDrawable()).getCreatedFromResId();
	}

	static View popup(int id) {
		// Reads from the most recently shown popup, so each call must follow the click that opens
		// that popup.
		return shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(id);
	}

	/**
	 * From a download's start until release() the stand-in answers nothing, so the task stays
	 * running: a thread of its own takes the stand-in's lock before the task's thread asks.
	 */
	static final class Hold implements DownloadEventListener {
		/**
		 * held tells the listener that the locker thread owns the lock; released lets that thread
		 * leave the lock.
		 */
		final Semaphore held = new Semaphore(0), released = new Semaphore(0);
		/**
		 * Only the first action 2 engages the hold; later events pass straight through, so one
		 * Hold blocks one download.
		 */
		boolean engaged;
		/** A package the stand-in serves cut short from the hold on, as a dropped connection ends it. */
		String cut;

		Hold(Activity a) {
			AppDownloadManager.getDownLoadManager(a).addDownloadEventListener(this);
		}

		@Override
		public void onReceiveDownloadEvent(AppDownloadRequest r, int action, int result) {
			if (action == 2 && !engaged) {
				engaged = true;
				// The file is cut short before the lock is taken, so when release() lets the
				// server answer, it sends the shortened file.
				if (cut != null) {
					StoreServer.cutApkShort(cut);
				}
				new Thread(() -> {
					synchronized (StoreServer.class) {
						held.release();
						released.acquireUninterruptibly();
					}
				}).start();
				// The listener returns only after the locker thread owns the lock, so the task
				// thread's request to the server is sure to block until release().
				held.acquireUninterruptibly();
			}
		}

		void release() {
			released.release();
		}
	}

	@Test
	public void detailDownloadPauseResumeInstallOpen() throws Exception {
		MainActivity main = AppHost.startApp();
		DetailActivity detail = openDetail(main, 1);
		ImageButton button = detail.findViewById(R.id.detail_download_btn_new);
		Hold hold = new Hold(detail);
		AppDownloadRequest req = download(detail, "com.jiguang.tv.video");
		// A click while running pauses the task: it reaches state 4 and the button turns to
		// download_continue, while the hold still blocks the server.
		button.performClick();
		AppHost.waitFor(() -> req.getState() == 4);
		assertEquals(R.drawable.download_continue, background(button));
		// The hold is released before resuming so the next attempt can get its bytes; the button
		// turns to zanting right after the click, before any data arrives.
		hold.release();
		button.performClick();
		assertEquals(R.drawable.zanting, background(button));
		AppHost.waitFor(() -> background(button) == R.drawable.anzhuang);
		TextProgressBar bar = detail.findViewById(R.id.detail_download_progressBar_new);
		assertEquals(529, bar.getMax());
		// The finished bar is full, with max and progress both 529, and its text repeats that
		// count as bytes.
		assertEquals(bar.getMax(), bar.getProgress());
		assertEquals("529byte/529byte", bar.getText());
		// The call consumes that automatic installer intent, so the next call returns the one the
		// click starts.
		Installer.started(); // a finished user download opens the installer by itself
		button.performClick();
		Intent view = Installer.started();
		assertEquals(APKS + "com.jiguang.tv.video.apk", view.getData().getPath());
		// installFrom installs the package the intent points at; the button turns to dakai once
		// the app sees the install.
		assertEquals(310, Installer.installFrom(view).mVersionCode);
		AppHost.waitFor(() -> background(button) == R.drawable.dakai);
		button.performClick();
		// Opening the installed app starts its launch activity.
		assertEquals("com.jiguang.tv.video.Main", Installer.started().getComponent().getClassName());
	}

	@Test
	public void downloadingScreenPausesResumesDeletes() throws Exception {
		MainActivity main = AppHost.startApp();
		DetailActivity detail = openDetail(main, 2);
		Hold hold = new Hold(detail);
		AppDownloadRequest ktv = download(detail, "com.lexiang.ktv");
		detail.findViewById(R.id.detail_download_btn_new).performClick();
		AppHost.waitFor(() -> ktv.getState() == 4);
		// ktv is paused while held and then released, so its later resume downloads without a
		// hold.
		hold.release();
		detail.finish();
		detail = openDetail(main, 3);
		Hold hold2 = new Hold(detail);
		// hold2 keeps com.funbox.blocks running, so the downloading screen shows one paused item
		// and one running item.
		AppDownloadRequest blocks = download(detail, "com.funbox.blocks");
		detail.finish();
		try {
			DownloadingActivity screen = manage(main, R.id.manager_downloading);
			ViewGroup list = screen.findViewById(R.id.scrollrelativedownloading);
			AppHost.waitFor(() -> list.getChildCount() == 2);
			// Items on the downloading screen take ids from 1 in list order.
			ViewGroup ktvItem = list.findViewById(1), blocksItem = list.findViewById(2);
			assertEquals("乐享K歌", name(ktvItem));
			assertEquals("0byte/0byte", ((TextProgressBar) ktvItem.getChildAt(2)).getText());
			assertEquals(R.drawable.download_pause, state(ktvItem));
			assertEquals("消灭方块", name(blocksItem));
			assertEquals(R.drawable.download_start, state(blocksItem));
			blocksItem.performClick();
			// The popup's first button names the action for the item's state: 暂停 for a running
			// task, 开始 for a paused one.
			assertEquals("暂停", ((Button) popup(R.id.button1)).getText());
			popup(R.id.relativeLayout1).performClick();
			AppHost.waitFor(() -> blocks.getState() == 4);
			assertEquals(R.drawable.download_pause, state(blocksItem));
			hold2.release();
			ktvItem.performClick();
			assertEquals("开始", ((Button) popup(R.id.button1)).getText());
			popup(R.id.relativeLayout1).performClick();
			AppHost.waitFor(() -> ktv.getState() == 8 && list.getChildCount() == 1); // finished ones leave the list
			assertEquals("消灭方块", name(list.getChildAt(0)));
			list.getChildAt(0).performClick();
			// relativeLayout2 in the item popup deletes the task.
			popup(R.id.relativeLayout2).performClick();
			AppHost.waitFor(() -> list.getChildCount() == 0);
			assertFalse(shadowOf(app()).getLatestPopupWindow().isShowing()); // its entry named the task by its old place
			// After deletion the request is in state 7, the manager no longer finds it by package,
			// and its partial .apk.tmp file is gone.
			assertEquals(7, blocks.getState());
			assertNull(AppDownloadManager.getDownLoadManager(screen).getAppRequestByPackageName("com.funbox.blocks"));
			assertFalse(new File(APKS + "com.funbox.blocks.apk.tmp").exists());
		} finally {
			// Releasing again in finally means a failed assertion never leaves the locker thread
			// holding the StoreServer lock; an extra release only adds a permit.
			hold2.release();
		}
	}

	@Test
	public void installedScreenOpensAndUninstalls() throws Exception {
		// Installed before start so the installed screen lists both apps; its items take ids from
		// 3000.
		Installer.install("com.xingkong.live", 125, "1.2.5", "星空直播", 9000);
		Installer.install("com.hdplayer.tv", 56, "2.0.6", "HD高清播放器", 6000);
		MainActivity main = AppHost.startApp();
		ActivityController<InstalledAppsActivity> screen = open(main, R.id.manager_installed);
		ViewGroup list = screen.get().findViewById(R.id.scrollcontentrelative);
		assertEquals(2, list.getChildCount());
		ViewGroup live = list.findViewById(3000);
		assertEquals("星空直播", name(live));
		live.performClick();
		popup(R.id.relativeLayout1).performClick();
		assertEquals("com.xingkong.live.Main", Installer.started().getComponent().getClassName());
		live.performClick();
		popup(R.id.relativeLayout2).performClick();
		Intent delete = Installer.started();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		// Stopping and restarting the screen around the removal lets it refresh on restart, as it
		// does when the system uninstaller returns.
		screen.pause().stop(); // the uninstaller covers the screen
		Installer.remove(delete.getData().getSchemeSpecificPart());
		screen.restart().resume();
		AppHost.waitFor(() -> list.getChildCount() == 1);
		assertEquals("HD高清播放器", name(list.getChildAt(0)));
	}

	@Test
	public void updatesScreenUpdatesOneThenAll() throws Exception {
		Installer.install("com.jiguang.tv.video", 300, "3.0.0", "极光影视", 9000);
		Installer.install("com.lexiang.ktv", 80, "1.8.0", "乐享K歌", 9000);
		Installer.install("com.xingkong.live", 125, "1.2.5", "星空直播", 9000);
		MainActivity main = AppHost.startApp();
		ActivityController<UpdateAppsActivity> screen = open(main, R.id.manager_update);
		ViewGroup list = screen.get().findViewById(R.id.scrollrelativeupdate);
		AppHost.waitFor(() -> list.getChildCount() == 3); // update all, then the two with newer versions
		// Items on the updates screen are tagged with their package name.
		ViewGroup video = list.findViewWithTag("com.jiguang.tv.video");
		assertEquals("极光影视", name(video));
		assertNotNull(list.findViewWithTag("com.lexiang.ktv"));
		video.performClick();
		assertEquals("更新", ((Button) popup(R.id.button1)).getText());
		popup(R.id.relativeLayout1).performClick();
		TextProgressBar bar = (TextProgressBar) video.getChildAt(2);
		// This text marks a finished download whose installer has not yet run.
		AppHost.waitFor(() -> "下载完成，等待安装".equals(bar.getText()));
		assertEquals(529, bar.getMax());
		Intent installer = Installer.started();
		// The install happens while the screen is stopped, so the screen must notice it only when
		// it restarts.
		screen.pause().stop(); // the installer covers the screen
		assertEquals(310, Installer.installFrom(installer).mVersionCode);
		screen.restart().resume();
		AppHost.waitFor(() -> list.getChildCount() == 2 && list.findViewWithTag("com.jiguang.tv.video") == null);
		list.findViewById(1).performClick(); // update all: the screen hears of the download and install again
		// Update all downloads the remaining app, whose installer intent is installed at version
		// 88, leaving only the update-all item in the list.
		assertEquals(88, Installer.installFrom(Installer.started()).mVersionCode);
		AppHost.waitFor(() -> list.getChildCount() == 1);
		assertEquals(88, Installer.installed("com.lexiang.ktv").versionCode);
	}

	/** LocalAppsManager's holder keeps the JVM's first instance, tied to that test's managers: point it at this test's. */
	static void relinkLocalAppsManager() throws Exception {
		LocalAppsManager lam = LocalAppsManager.getInstance();
		AppDownloadManager dm = AppDownloadManager.getDownLoadManager(AppHost.context());
		Field d = LocalAppsManager.class.getDeclaredField("mDownloadManager"),
				a = LocalAppsManager.class.getDeclaredField("mAppManager");
		d.setAccessible(true);
		a.setAccessible(true);
		d.set(lam, dm);
		a.set(lam, AppManagerImpl.getAppManager(AppHost.context()));
		// Registering the singleton as a listener as well lets it hear this test's download
		// events.
		dm.addDownloadEventListener(lam);
	}

	@Test
	public void forcedActionsRunSilently() throws Exception {
		relinkLocalAppsManager();
		Installer.install("com.jiguang.tv.video", 300, "3.0.0", "极光影视", 9000);
		Installer.install("com.xingkong.live", 125, "1.2.5", "星空直播", 9000);
		// Each forced action is set for a store id before start, and the checks below go by
		// package name.
		StoreServer.setForced("forceUpdate", "ff8080814429580d01442afe929b0001");
		StoreServer.setForced("forceInstall", "ff8080814429580d01442afe929b0004");
		StoreServer.setForced("forceUninstall", "ff8080814429580d01442afe929b0002");
		MainActivity main = AppHost.startApp();
		main.findViewById(1100).requestFocus(); // the manage tab asks the store about the local apps
		Map<String, ?> deletes = Installer.pendingDeletes();
		// The forced uninstall appears as a pending delete for com.xingkong.live, and the removal
		// is then completed by hand.
		AppHost.waitFor(() -> deletes.containsKey("com.xingkong.live"));
		Installer.remove("com.xingkong.live");
		// installSession completes the forced update and the forced install through installer
		// sessions.
		Installer.installSession("com.jiguang.tv.video", 310, "3.1.0");
		Installer.installSession("com.lexiang.ktv", 88, "1.8.8");
		assertNull(shadowOf(app()).getNextStartedActivity()); // no screen
		assertEquals(2, ShadowLog.getLogsForTag(AppManagerImpl.TAG).stream() // the observer heard of success
				.filter(l -> l.msg.endsWith("INSTALL_SUCCEEDED")).count());
	}

	/** The start with a client update on offer: confirms it in the update dialog. */
	static DialogFragment confirmClientUpdate(boolean forced) throws Exception {
		relinkLocalAppsManager();
		StoreServer.setClientUpdate(422, forced);
		Activity welcome = AppHost.welcome();
		DialogFragment[] f = new DialogFragment[1];
		AppHost.waitFor(() -> (f[0] = (DialogFragment) welcome.getFragmentManager().findFragmentByTag("WelcomeActivity")) != null
				&& f[0].getDialog() != null);
		f[0].getDialog().findViewById(R.id.update_dialog_confirm).performClick();
		return f[0];
	}

	static void clientInstallerStarts() throws Exception {
		// The installer intent must point at this app's own package at version 422, the update
		// offered.
		PackageParser.Package client = Installer.read(Installer.started());
		assertEquals(AppHost.context().getPackageName(), client.packageName);
		assertEquals(422, client.mVersionCode);
	}

	@Test
	public void enforcedClientUpdateShowsProgressThenInstalls() throws Exception {
		Dialog dialog = confirmClientUpdate(true).getDialog();
		TextView text = dialog.findViewById(R.id.update_progress_text);
		// A forced update keeps the dialog open with progress; the wait ends at the done text, and
		// the bar must then read 100.
		AppHost.waitFor(() -> "下载完成".equals(text.getText().toString()));
		assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.update_progress_bar)).getProgress());
		clientInstallerStarts();
	}

	@Test
	public void clientUpdateDownloadsWhileTheStartGoesOn() throws Exception {
		// With an optional update, confirming lets the welcome screen go on to MainActivity while
		// the download continues.
		assertTrue(AppHost.next(confirmClientUpdate(false).getActivity()) instanceof MainActivity);
		clientInstallerStarts();
	}

	@Test
	public void brokenPackageIsRetriedReportedAndDropped() throws Exception {
		// A package no other test downloads: Robolectric keeps what it parsed at a path.
		StoreServer.cutApkShort("com.kids.english");
		MainActivity main = AppHost.startApp();
		DetailActivity detail = openDetail(main, 6);
		AppDownloadRequest req = download(detail, "com.kids.english");
		// The task ends at state 7 after its retries, and the detail then hides its progress bar.
		AppHost.waitFor(() -> req.getState() == 7);
		AppHost.waitFor(() -> detail.findViewById(R.id.progressBar_layout).getVisibility() == View.GONE);
		assertEquals(3, ShadowToast.shownToastCount()); // three retries, then the task goes
		assertEquals("少儿英语乐园 安装包校验失败，请重新下载", ShadowToast.getTextOfLatestToast());
		// Nothing of the task remains: the button offers a fresh download, the manager no longer
		// knows it, the .apk is deleted and no installer starts.
		assertEquals(R.drawable.download, background(detail.findViewById(R.id.detail_download_btn_new)));
		assertNull(AppDownloadManager.getDownLoadManager(detail).getAppRequestByPackageName("com.kids.english"));
		assertFalse(new File(APKS + "com.kids.english.apk").exists());
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void updatesScreenReportsABrokenPackage() throws Exception {
		Field toast = ToastUtil.class.getDeclaredField("toast");
		toast.setAccessible(true);
		// ToastUtil keeps its toast in a static field, and clearing it here makes the toast this
		// test waits for a new one.
		toast.set(null, null); // as in a freshly started app
		Installer.install("com.kids.english", 5, "1.0.5", "少儿英语乐园", 9000);
		StoreServer.cutApkShort("com.kids.english");
		Activity screen = manage(AppHost.startApp(), R.id.manager_update);
		ViewGroup list = screen.findViewById(R.id.scrollrelativeupdate);
		AppHost.waitFor(() -> list.findViewWithTag("com.kids.english") != null);
		list.findViewWithTag("com.kids.english").performClick();
		popup(R.id.relativeLayout1).performClick();
		AppDownloadManager dm = AppDownloadManager.getDownLoadManager(screen);
		AppHost.waitFor(() -> "少儿英语乐园 安装包校验失败，请重新下载".equals(ShadowToast.getTextOfLatestToast())
				&& dm.getAppRequestByPackageName("com.kids.english") == null); // retried, then dropped
		// The screen stays open after the failure is reported.
		assertFalse(screen.isFinishing());
	}

	@Test
	public void downloadingScreenBearsTheFailureOfAForcedDownload() throws Exception {
		relinkLocalAppsManager();
		StoreServer.setForced("forceInstall", "ff8080814429580d01442afe929b0004"); // com.lexiang.ktv: no item there
		MainActivity main = AppHost.startApp();
		Hold hold = new Hold(main);
		// The hold engages on the forced download's first action 2 and cuts its file short, so
		// after release the transfer breaks off.
		hold.cut = "com.lexiang.ktv";
		DownloadingActivity screen = manage(main, R.id.manager_downloading);
		// The hold is released only once the downloading screen listens, so that screen receives
		// the failure of a task it has no item for.
		AppHost.waitFor(() -> hears(screen));
		hold.release();
		AppHost.waitFor(() -> screen.getString(R.string.net_connect_fail).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(6, AppDownloadManager.getDownLoadManager(screen).getAppRequestByPackageName("com.lexiang.ktv").getState()); // stopped
		assertFalse(screen.isFinishing());
	}

	@Test
	public void updatesScreenBearsAFinishedDownloadWithoutATile() throws Exception {
		relinkLocalAppsManager();
		Installer.install("com.jiguang.tv.video", 300, "3.0.0", "极光影视", 9000);
		StoreServer.setForced("forceInstall", "ff8080814429580d01442afe929b0004"); // com.lexiang.ktv: not installed, no tile
		Activity screen = manage(AppHost.startApp(), R.id.manager_update);
		ViewGroup list = screen.findViewById(R.id.scrollrelativeupdate);
		AppHost.waitFor(() -> list.findViewWithTag("com.jiguang.tv.video") != null); // the screen listens
		// The forced package finishes installing while the updates screen listens, although that
		// screen has no tile for it.
		Installer.installSession("com.lexiang.ktv", 88, "1.8.8"); // its download finished
		AppHost.advance(0);
		// The screen keeps its existing tile and stays open.
		assertNotNull(list.findViewWithTag("com.jiguang.tv.video"));
		assertFalse(screen.isFinishing());
	}
}
