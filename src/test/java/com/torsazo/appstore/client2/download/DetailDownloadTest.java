package com.torsazo.appstore.client2.download;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;

import com.torsazo.appstore.client2.AppHost;
import com.torsazo.appstore.client2.R;
import com.torsazo.appstore.client2.activities.DetailActivity;
import com.torsazo.appstore.client2.activities.MainActivity;
import com.torsazo.appstore.client2.view.TextProgressBar;
import com.torsazo.appstore.server.StoreServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetailDownloadTest {

	@Before
	public void setUp() throws Exception {
		AppHost.reset();
	}

	static int background(View v) {
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	@Test
	public void downloadPauseResumeInstallOpen() throws Exception {
		MainActivity main = AppHost.startApp();
		View content = main.findViewById(R.id.content_container);
		AppHost.waitFor(() -> content.findViewById(1) != null);
		content.findViewById(1).performClick();
		DetailActivity detail = AppHost.next(main);
		ImageButton button = detail.findViewById(R.id.detail_download_btn_new);
		AppHost.waitFor(button::hasOnClickListeners);
		button.performClick();
		AppDownloadManager dm = AppDownloadManager.getDownLoadManager(detail);
		AppDownloadRequest[] req = new AppDownloadRequest[1];
		AppHost.waitFor(() -> (req[0] = dm.getAppRequestByPackageName("com.jiguang.tv.video")) != null
				&& req[0].getState() == 2);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.progressBar_layout).getVisibility());
		synchronized (StoreServer.class) { // the stand-in holds the APK back meanwhile
			button.performClick();
			AppHost.waitFor(() -> req[0].getState() == 4);
			AppHost.waitFor(() -> background(button) == R.drawable.download_continue);
		}
		button.performClick();
		assertEquals(R.drawable.zanting, background(button));
		AppHost.waitFor(() -> background(button) == R.drawable.anzhuang);
		TextProgressBar bar = detail.findViewById(R.id.detail_download_progressBar_new);
		assertEquals(529, bar.getMax());
		assertEquals(bar.getMax(), bar.getProgress());
		assertEquals("529byte/529byte", bar.getText());
		Installer.started(); // a finished user download opens the installer by itself
		button.performClick();
		Intent view = Installer.started();
		assertEquals("/data/data/com.torsazo.appstore.client2/com.jiguang.tv.video.apk", view.getData().getPath());
		assertEquals(310, Installer.installFrom(view).mVersionCode);
		AppHost.waitFor(() -> background(button) == R.drawable.dakai);
		button.performClick();
		assertEquals("com.jiguang.tv.video.Main", Installer.started().getComponent().getClassName());
	}
}
