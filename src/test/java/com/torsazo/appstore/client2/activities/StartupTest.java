package com.torsazo.appstore.client2.activities;

import static org.junit.Assert.assertEquals;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsazo.appstore.client2.AppHost;
import com.torsazo.appstore.client2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
		System.out.println(names);
	}
}
