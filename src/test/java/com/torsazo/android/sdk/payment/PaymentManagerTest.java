/*
 * Robolectric tests for PaymentManager, the SDK's singleton entry point. They cover binding to an
 * installed payment plug-in, paying and registering callbacks through a binder, refusing calls
 * when unbound, and offering to install the plug-in when no service answers the bind action. setUp
 * wipes the singleton's fields by reflection, so each test starts unbound with no clients. A
 * thread-safe list records every state change as previous>current, which the tests wait on.
 */
package com.torsazo.android.sdk.payment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.torsazo.android.payment.IPaymentManagerServiceCallback;
import com.torsazo.android.payment.PaymentEvent;
import com.torsazo.android.payment.server.PaymentService;
import com.torsazo.appstore.client2.AppHost;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PaymentManagerTest {

	/**
	 * Intent action that the SDK binds with and that the plug-in service is registered to answer.
	 */
	private static final String ACTION = "com.torsazo.android.payment.ACCESS_PAYMENT";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> changes = new CopyOnWriteArrayList<String>();
	/**
	 * Each change is stored as the two state numbers joined by ">", matching how the assertions
	 * build their expected strings.
	 */
	private final PaymentManagerClient client = (previous, current) -> changes.add(previous + ">" + current);
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		AppHost.reset();
		// The holder singleton keeps the previous test's Application, state and clients.
		Field holder = Class.forName(PaymentManager.class.getName() + "$PaymentManagerHolder").getDeclaredField("INSTANCE");
		holder.setAccessible(true);
		PaymentManager pm = (PaymentManager) holder.get(null);
		// Resets the four named fields: state goes back to STATE_UNBOUND and the others to null.
		// Renaming any of these fields in PaymentManager breaks this reflection.
		for (String name : new String[] { "context", "currentActivityContext", "paymentManagerService", "state" }) {
			Field f = PaymentManager.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(pm, name.equals("state") ? (Object) PaymentManager.STATE_UNBOUND : null);
		}
		Field clients = PaymentManager.class.getDeclaredField("paymentManagerClients");
		clients.setAccessible(true);
		((Set<?>) clients.get(pm)).clear();
		// bind takes an Activity, and the plug-in test reads the dialogs and started activities of
		// this one.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void bindPayUnbind() throws Exception {
		PaymentService service = new PaymentService();
		// The payment service runs in its own app's process; the SDK reaches it through a binder proxy.
		IBinder remote = new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				return service.transact(code, data, reply, flags);
			}
		};
		// The plug-in is installed: its service answers the action, and binding to it gives the stand-in.
		ComponentName plugin = new ComponentName("com.torsazo.android.payment", "com.torsazo.android.payment.PaymentService");
		// Registers the plug-in component and an intent filter for ACTION so the SDK's lookup
		// finds it, then maps the package-scoped bind Intent to the forwarding binder.
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(plugin);
		shadowOf(app.getPackageManager()).addIntentFilterForService(plugin, new IntentFilter(ACTION));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(ACTION).setPackage(plugin.getPackageName()), plugin, remote);
		PaymentManager pm = PaymentManager.getInstance(app, client);
		assertEquals("success", pm.bind(activity));
		// Binding completes later, so the test waits for the BINDING to BOUND change before
		// calling the service.
		AppHost.waitFor(() -> changes.contains(PaymentManager.STATE_BINDING + ">" + PaymentManager.STATE_BOUND));

		IPaymentManagerServiceCallback callback = new IPaymentManagerServiceCallback.Stub() {};
		assertTrue(pm.registerPaymentManagerServiceCallback(callback));
		// The service records the callback under the SDK flag string that the manager sends.
		assertEquals("TorsaZoLefuPaymentSDK", service.callbacks.get(callback));
		// pay passes the service's result through, and the service receives the app's own package
		// name ahead of the order and remark.
		assertEquals(PaymentEvent.RESULT_FAILED, pm.pay("order-1", "a film"));
		assertArrayEquals(new String[] { app.getPackageName(), "order-1", "a film" }, service.payments.get(0));
		assertTrue(pm.unregisterPaymentManagerServiceCallback(callback));
		assertTrue(service.callbacks.isEmpty());

		// After unbind, the state goes from BOUND to DESTROYED and no service connection remains.
		// getInstance then returns a manager whose pay gives -100, and the second payment never
		// reaches the service.
		pm.unbind();
		AppHost.waitFor(() -> changes.contains(PaymentManager.STATE_BOUND + ">" + PaymentManager.STATE_DESTROYED));
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
		assertEquals(-100, PaymentManager.getInstance(app, client).pay("order-2", "a film"));
		assertEquals(1, service.payments.size());
	}

	@Test
	public void payBeforeBindIsNotBound() {
		try {
			// getInstance accepts only the Application and throws IllegalArgumentException for an
			// Activity.
			PaymentManager.getInstance(activity, client);
			fail("an Activity is not the Application");
		} catch (IllegalArgumentException expected) {
		}
		PaymentManager pm = PaymentManager.getInstance(app, client);
		// Without a bind, pay returns -100 and callback registration returns false.
		assertEquals(-100, pm.pay("order-1", "a film"));
		assertFalse(pm.registerPaymentManagerServiceCallback(new IPaymentManagerServiceCallback.Stub() {}));
	}

	@Test
	public void noPaymentServiceOffersThePlugIn() throws Exception {
		PaymentManager pm = PaymentManager.getInstance(app, client);
		// With no service answering ACTION, bind returns the plug-in download address and shows an
		// install dialog.
		assertEquals("http://downloads.example/android/plugin.apk", pm.bind(activity));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("安装支付插件", shadowOf(dialog).getTitle());
		// The negative button dismisses the dialog; idling the main looper lets the dismissal run
		// before isShowing is checked.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());

		pm.bind(activity);
		// The positive button leads to a view Intent on a local APK that appears later, so the
		// test polls with AppHost.waitFor until an activity has been started.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent[] install = new Intent[1];
		AppHost.waitFor(() -> (install[0] = shadowOf(activity).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		// The local archive must parse as the plug-in's package.
		assertEquals("com.torsazo.android.payment",
				app.getPackageManager().getPackageArchiveInfo(install[0].getData().getPath(), 0).packageName);
		// Kept where the installer can read it, and no other app can write it.
		assertFalse(Files.getPosixFilePermissions(Path.of(install[0].getData().getPath()))
				.contains(PosixFilePermission.OTHERS_WRITE));
	}
}
