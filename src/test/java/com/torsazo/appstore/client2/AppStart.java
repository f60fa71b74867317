package com.torsazo.appstore.client2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torsazo.appstore.client2.activities.MainActivity;
import com.torsazo.appstore.client2.api.model.bean.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start (README, "Start"): the store stand-in, then the app from its launcher
 * intent through the welcome flow into the main screen, whose tabs and first tab's apps it prints.
 * Not a test: run with mvn -B -ntp test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		AppHost.reset();
		MainActivity main = AppHost.startApp();
		ViewGroup tabs = main.findViewById(R.id.main_navigation);
		AppHost.waitFor(() -> main.findViewById(R.id.scrollcontentrelative) != null
				&& ((ViewGroup) main.findViewById(R.id.scrollcontentrelative)).getChildCount() > 0);
		ViewGroup cells = main.findViewById(R.id.scrollcontentrelative);
		StringBuilder out = new StringBuilder("\n==== Main screen ====\nTabs:");
		for (int i = 0; i < tabs.getChildCount(); i++) {
			out.append(i == 0 ? " " : " | ").append(((TextView) tabs.getChildAt(i)).getText());
		}
		out.append("\n").append(((TextView) tabs.getChildAt(0)).getText()).append(":");
		// A cell shows the app's icon; the app it stands for is the one that a click on it opens.
		for (int i = 0; i < cells.getChildCount(); i++) {
			cells.getChildAt(i).performClick();
			Intent detail = shadowOf(main).getNextStartedActivity();
			out.append(i == 0 ? " " : ", ").append(((App) detail.getSerializableExtra("app_detail")).getAppName());
		}
		System.out.println(out.append("\n=====================\n"));
	}
}
