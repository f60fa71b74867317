/*
 * Checks the start sequence from the welcome screen: after its one-second delay the app connects
 * to the local StoreServer and may check for a newer client. Tests set the server's connect result
 * or its client-update answer before launching, or point Configuration.DEVICE_CONNECT at a closed
 * port. They then check the dialog shown, whether the welcome screen finishes, and whether
 * MainActivity is started. AppHost.reset runs before each test and again between the two cases
 * inside one test.
 */
package com.torsazo.appstore.client2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsazo.appstore.client2.AppHost;
import com.torsazo.appstore.client2.R;
import com.torsazo.appstore.client2.controller.Configuration;
import com.torsazo.appstore.server.StoreServer;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	@Before
	public void setUp() throws Exception {
		AppHost.reset();
	}

	@Test
	public void welcomeLeadsToTabsInOrder() {
		MainActivity main = AppHost.startApp();
		LinearLayout tabs = (LinearLayout) main.findViewById(R.id.main_navigation);
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < tabs.getChildCount(); i++) {
			names.append(((TextView) tabs.getChildAt(i)).getText()).append('|');
		}
		assertEquals("精品推荐|影视直播|游戏天地|生活工具|管理|搜索|", names.toString());
		// The first category holds the focus and shows its six apps.
		assertTrue(tabs.getChildAt(0).isFocused());
		AppHost.waitFor(() -> main.findViewById(R.id.scrollcontentrelative) != null
				&& ((ViewGroup) main.findViewById(R.id.scrollcontentrelative)).getChildCount() == 6);
	}

	@Test
	public void refusedOrUnreachableStoreShowsDialog() throws Exception {
		// The server refuses the device connection, so welcome shows its failure dialog.
		StoreServer.setConnectResult(StoreServer.FAILED);
		assertDialogCloses(AppHost.welcome());

		// Resets between the cases, so the second starts without the first one's singletons or
		// server state.
		AppHost.reset();
		String connect = Configuration.DEVICE_CONNECT;
		int port;
		// The socket is closed on leaving the block, so connecting to its port fails rather than
		// reaching a server.
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		Configuration.DEVICE_CONNECT = "http://127.0.0.1:" + port + "/AppStore-Server/admin/app_server!connection.action";
		try {
			assertDialogCloses(AppHost.welcome());
		} finally {
			// DEVICE_CONNECT is a static value, so it is restored even when the check fails, or
			// later tests would use the dead port.
			Configuration.DEVICE_CONNECT = connect;
		}
	}

	private static void assertDialogCloses(Activity welcome) {
		AlertDialog[] dialog = { null };
		AppHost.waitFor(() -> (dialog[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && dialog[0].isShowing());
		assertEquals(welcome.getString(R.string.deviceRegister_fail), shadowOf(dialog[0]).getMessage());
		dialog[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Advancing by zero runs the messages that the button click posted.
		AppHost.advance(0);
		assertFalse(dialog[0].isShowing());
		assertTrue(welcome.isFinishing());
		assertNull(shadowOf(welcome).getNextStartedActivity());
	}

	@Test
	public void newerClientShowsUpdateDialog() throws Exception {
		// Offers version 422 with false, after which cancel leads on to the main screen.
		StoreServer.setClientUpdate(422, false);
		Activity welcome = AppHost.welcome();
		Button cancel = updateDialogCancel(welcome);
		assertFalse(welcome.isFinishing());
		cancel.performClick();
		assertTrue(AppHost.next(welcome) instanceof MainActivity);

		AppHost.reset();
		// With true, the cancel button reads quit and closes the app instead.
		StoreServer.setClientUpdate(422, true);
		welcome = AppHost.welcome();
		cancel = updateDialogCancel(welcome);
		assertEquals(welcome.getString(R.string.update_dialog_button_quit), cancel.getText());
		cancel.performClick();
		AppHost.advance(0);
		assertTrue(welcome.isFinishing());
		assertNull(shadowOf(welcome).getNextStartedActivity());
	}

	/** Waits for the update dialog, checks its version, size and log, and returns its cancel button. */
	private static Button updateDialogCancel(Activity welcome) {
		DialogFragment[] f = { null };
		// The update dialog is a DialogFragment tagged "WelcomeActivity"; the wait lasts until its
		// dialog is showing.
		AppHost.waitFor(() -> (f[0] = (DialogFragment) welcome.getFragmentManager().findFragmentByTag("WelcomeActivity")) != null
				&& f[0].getDialog() != null && f[0].getDialog().isShowing());
		Dialog d = f[0].getDialog();
		assertEquals("发现新版本 4.2.2，大小 3.62M",
				((TextView) d.findViewById(R.id.updatedialog_tip_new)).getText().toString());
		assertEquals("1. 优化首页加载速度\n2. 修复下载管理中的若干问题\n3. 新增应用评分",
				((TextView) d.findViewById(R.id.updatedialog_tip_detail)).getText().toString());
		return (Button) d.findViewById(R.id.update_dialog_cancle);
	}

	@Test
	public void welcomeClosedWithinItsSecondGoesNoFurther() {
		// Offline, the check after the delay shows its dialog at once.
		shadowOf(AppHost.context().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		ActivityController<WelcomeActivity> welcome = AppHost.controller(AppHost.launcher());
		// Closed at 500 ms, before the one-second delay ends; advancing past that delay then shows
		// no dialog and starts nothing.
		AppHost.advance(500);
		welcome.pause().stop().destroy();
		AppHost.advance(1000);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(welcome.get()).getNextStartedActivity());
	}
}
