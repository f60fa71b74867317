package com.torsazo.appstore.client2.usermanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.torsazo.appstore.client2.AppHost;
import com.torsazo.appstore.client2.R;
import com.torsazo.appstore.client2.activities.MainActivity;
import com.torsazo.appstore.client2.activities.UserAgreementActivity;
import com.torsazo.appstore.client2.activities.UserManagerActivity;
import com.torsazo.appstore.client2.usermanager.model.User;
import com.torsazo.appstore.client2.usermanager.service.UserInfoManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Accounts from the manager tab's user button, against the sign-in stand-in (accounts live per JVM, so each test has its own names). */
@RunWith(RobolectricTestRunner.class)
public class UserAccountsTest {

	/**
	 * Kept for the test that leaves the store with the back key and the exit dialog.
	 */
	private MainActivity main;
	private UserManagerActivity ua;

	@Before
	public void setUp() throws Exception {
		AppHost.reset();
		main = AppHost.startApp();
		main.findViewById(1100).requestFocus(); // the manager tab
		// The tab's content is built after focus moves, so the user button may not exist yet.
		AppHost.waitFor(() -> main.findViewById(R.id.manager_userinfo) != null);
		main.findViewById(R.id.manager_userinfo).performClick();
		ua = AppHost.next(main);
	}

	private void menu(String label) { // 登录, 注册 or 找回密码 (a focused button is brought to the front, so not by index)
		ViewGroup buttons = (ViewGroup) ua.findViewById(R.id.usermanager_mainbuttons);
		// Every child whose text matches is clicked; an unknown label clicks nothing and fails
		// only at a later step.
		for (int i = 0; i < buttons.getChildCount(); i++)
			if (label.equals(((TextView) buttons.getChildAt(i)).getText().toString())) buttons.getChildAt(i).performClick();
	}

	private void type(int id, String text) {
		((EditText) ua.findViewById(id)).setText(text);
	}

	private void click(int id) {
		// Without the reset, a toast left by an earlier step with the same text would satisfy the
		// check at once.
		ShadowToast.reset();
		ua.findViewById(id).performClick();
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private void waitToast(int res) {
		AppHost.waitFor(() -> ua.getString(res).equals(toast()));
	}

	private User stored() {
		return UserInfoManager.getInstance(ua).getLoginedUser();
	}

	private void waitLoggedIn(String name) {
		// The logged-in view appears only after the service replies; the name is then checked both
		// on screen and in the stored user.
		AppHost.waitFor(() -> ua.findViewById(R.id.userlogin_already_username) != null);
		assertEquals(name, ((TextView) ua.findViewById(R.id.userlogin_already_username)).getText().toString());
		assertEquals(name, stored().getRegisterCode());
	}

	private void waitMenu() {
		AppHost.waitFor(() -> ua.findViewById(R.id.usermanager_mainbuttons) != null);
	}

	/** The code the service sends to the phone or mailbox; the screen keeps it to compare. */
	private String sentCode() {
		try {
			// The field is looked up by name, so renaming it in UserManagerActivity turns every
			// caller into an AssertionError.
			Field f = UserManagerActivity.class.getDeclaredField("mverificationcodecontent");
			f.setAccessible(true);
			return (String) f.get(ua);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private void register(String name, String pswd) {
		menu("注册");
		type(R.id.userregister_name, name);
		click(R.id.userregister_getcode);
		// The code is set only once the service has replied to the request.
		AppHost.waitFor(() -> sentCode() != null);
		agree(true);
		type(R.id.userregister_pswd, pswd);
		type(R.id.userregister_pswdagain, pswd);
		type(R.id.userregister_code, sentCode());
		click(R.id.userregister_registerlogin);
		waitLoggedIn(name);
	}

	/** Opens the agreement, ticks its box or not, and hands its answer back as the platform does. */
	private void agree(boolean tick) {
		click(R.id.userregister_accountpro);
		UserAgreementActivity agreement = AppHost.next(ua);
		assertTrue(((TextView) agreement.findViewById(R.id.usermanager_agreecontent)).getText().toString().contains("用户服务协议"));
		((CheckBox) agreement.findViewById(R.id.usermanager_agreecheckBox)).setChecked(tick);
		agreement.findViewById(R.id.usermanager_agreebtn).performClick();
		assertTrue(agreement.isFinishing());
		// Robolectric does not hand the finished activity's result back by itself; without this
		// call ua would never learn the answer.
		shadowOf(ua).receiveResult(agreement.getIntent(), shadowOf(agreement).getResultCode(), shadowOf(agreement).getResultIntent());
	}

	private void login(String name, String pswd) {
		type(R.id.userlogin_name, name);
		type(R.id.userlogin_pswd, pswd);
		click(R.id.userlogin_login);
	}

	private void logout() {
		click(R.id.userlogin_already_logout);
		waitMenu();
		// Logging out clears the stored logged-in user.
		assertNull(stored());
	}

	@Test
	public void registerWithMobileNumber() {
		register("13912340001", "pw1");
		// An eleven-digit number registers with type PHONE.
		assertEquals("PHONE", stored().getRegisterType());
		assertEquals(1, UserInfoManager.getInstance(ua).getAllUsers().size());
	}

	@Test
	public void registerRefusals() {
		menu("注册");
		type(R.id.userregister_name, "reg2@example.com");
		click(R.id.userregister_getcode);
		AppHost.waitFor(() -> sentCode() != null);
		type(R.id.userregister_pswd, "a");
		type(R.id.userregister_pswdagain, "b");
		type(R.id.userregister_code, sentCode());
		click(R.id.userregister_registerlogin);
		// Mismatched passwords are refused on the screen, so the toast is already there without
		// waiting.
		assertEquals(ua.getString(R.string.userpswdtips2), toast());
		type(R.id.userregister_pswdagain, "a");
		// A code with an extra character in front is refused as a wrong verification code.
		type(R.id.userregister_code, "x" + sentCode());
		click(R.id.userregister_registerlogin);
		assertEquals(ua.getString(R.string.userverifycode), toast());
		type(R.id.userregister_code, sentCode());
		click(R.id.userregister_registerlogin); // the agreement not opened
		// Each refusal for the agreement comes later than the checks before it, so it is awaited;
		// unopened and unticked give the same message.
		waitToast(R.string.check_account_agreement);
		agree(false);
		click(R.id.userregister_registerlogin);
		waitToast(R.string.check_account_agreement);
		assertNull(stored());
		agree(true);
		click(R.id.userregister_registerlogin);
		waitLoggedIn("reg2@example.com");
		logout();
		menu("注册"); // the same name again: the service's own message
		type(R.id.userregister_name, "reg2@example.com");
		// The field still holds the earlier code, so the wait below looks for a different one.
		String used = sentCode();
		click(R.id.userregister_getcode);
		AppHost.waitFor(() -> !used.equals(sentCode()));
		type(R.id.userregister_pswd, "a");
		type(R.id.userregister_pswdagain, "a");
		type(R.id.userregister_code, sentCode());
		click(R.id.userregister_registerlogin);
		// This refusal comes from the service, not the screen, and nothing is stored.
		AppHost.waitFor(() -> "该账号已被注册".equals(toast()));
		assertNull(stored());
	}

	@Test
	public void logoutThenLoginRefusesBadNamesAndWrongPassword() {
		register("login@example.com", "pw1");
		logout();
		menu("登录");
		// refused by the screen itself: the toast comes at once, before any request
		String[] names = { "", "abc", "12345678901", "a@b", "login@example.com" };
		// Paired by index: "" gives usernameempty; "abc", "12345678901" and "a@b" give
		// usernametips with a password; the valid email with an empty password gives
		// userpswdtips1.
		int[] tips = { R.string.usernameempty, R.string.usernametips, R.string.usernametips, R.string.usernametips,
				R.string.userpswdtips1 };
		for (int i = 0; i < names.length; i++) {
			login(names[i], i < 4 ? "pw1" : "");
			assertEquals(names[i], ua.getString(tips[i]), toast());
		}
		login("login@example.com", "wrong");
		// A wrong password goes to the service, so the toast is awaited, and the login form stays
		// up.
		waitToast(R.string.login_fail);
		assertNotNull(ua.findViewById(R.id.userlogin_name));
		assertNull(stored());
		login("login@example.com", "pw1");
		waitLoggedIn("login@example.com");
	}

	@Test
	public void logoutOnLeavingTheStore() {
		register("13912340003", "pw3");
		// Going home finishes the user screen; the back key on main then brings up the exit
		// dialog, confirmed below.
		click(R.id.userlogin_already_gohome);
		assertTrue(ua.isFinishing());
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowDialog.getLatestDialog().findViewById(R.id.out_dialog_button_ok).performClick();
		AppHost.waitFor(main::isFinishing);
		assertNull(stored());
		// The account stays in the list after leaving, with its state set to 0.
		assertEquals(0, UserInfoManager.getInstance(ua).getAllUsers().get(0).getUserState());
	}

	@Test
	public void recoverThenChangePassword() {
		register("recover@example.com", "pw4");
		logout();
		menu("找回密码");
		type(R.id.userfindpswd_name, "nobody@example.com");
		click(R.id.userfindpswd_sendpswd);
		AppHost.waitFor(() -> "账号不存在".equals(toast()));
		PrintStream err = System.err;
		ByteArrayOutputStream mail = new ByteArrayOutputStream(); // the stand-in's mail goes to stderr
		// Stderr is captured only while the recovery request runs and is restored in finally even
		// if the wait fails.
		System.setErr(new PrintStream(mail, true));
		try {
			type(R.id.userfindpswd_name, "recover@example.com");
			click(R.id.userfindpswd_sendpswd);
			waitMenu();
		} finally {
			System.setErr(err);
		}
		// The recovered password is the six digits that follow the address in the captured mail
		// text.
		Matcher m = Pattern.compile("recover@example.com is (\\d{6})").matcher(mail.toString());
		assertTrue(m.find());
		menu("登录");
		login("recover@example.com", "pw4");
		// After recovery the old password is refused.
		waitToast(R.string.login_fail);
		login("recover@example.com", m.group(1));
		waitLoggedIn("recover@example.com");

		click(R.id.userlogin_already_midifypswd);
		type(R.id.usermodifypswd_oripwd, "bad");
		type(R.id.usermodifypswd_newpwd, "pw5");
		type(R.id.usermodifypswd_confirmpwd, "pw5");
		click(R.id.usermodifypswd_send);
		// A wrong original password is refused by the service and the stored password is left as
		// it was.
		AppHost.waitFor(() -> "原密码错误".equals(toast()));
		type(R.id.usermodifypswd_oripwd, m.group(1));
		click(R.id.usermodifypswd_send);
		AppHost.waitFor(() -> "密码修改成功，请重新登陆".equals(toast()));
		// A successful change logs the user out and returns to the menu; only the new password is
		// accepted afterwards.
		waitMenu();
		menu("登录");
		login("recover@example.com", m.group(1));
		waitToast(R.string.login_fail);
		assertNull(stored());
		login("recover@example.com", "pw5");
		waitLoggedIn("recover@example.com");
	}
}
