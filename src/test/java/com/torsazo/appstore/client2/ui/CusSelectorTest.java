/*
 * Checks that a CusSelector given three items and one D-pad down key press reports item position
 * 2.
 */
package com.torsazo.appstore.client2.ui;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import com.torsazo.appstore.client2.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CusSelectorTest {

	@Test
	public void selectorMovesDown() {
		CusSelector selector = new CusSelector(AppHost.context());
		selector.setItemCount(3);
		// The key event is passed to onKeyDown directly, not dispatched through a window.
		selector.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
		assertEquals(2, selector.getItemPos());
	}
}
