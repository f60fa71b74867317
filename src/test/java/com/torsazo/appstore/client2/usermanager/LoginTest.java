/*
 * Builds a Login command and checks both halves of its exchange without a network. It checks the
 * request document it produces, then the result, user and error it reads from hand-written replies
 * passed to setOutput.
 */
package com.torsazo.appstore.client2.usermanager;

import static org.junit.Assert.assertEquals;

import com.torsazo.appstore.client2.usermanager.communication.commands.Login;
import com.torsazo.appstore.client2.usermanager.communication.commands.Transaction;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;

/** A user command: Login's request document and the reply read into its User and Error. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private static String text(Document d, String name) {
		// item(0) is null when the tag is absent, so a missing element fails with a
		// NullPointerException rather than an assertion.
		return d.getElementsByTagName(name).item(0).getTextContent();
	}

	private static Document xml(String s) throws Exception {
		// The reply is encoded as UTF-8 bytes so the Chinese error message parses intact.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void requestAndRepliesAreRead() throws Exception {
		Login login = new Login("EMAIL", "a@b.c", "abc");
		Document in = login.getInput();
		assertEquals("COMMAND_MEMBER_LOGIN", text(in, "COMMAND_CODE"));
		assertEquals("a@b.c", text(in, "REGISTER_CODE"));
		// The password is not carried as typed: the request holds a 32-hex-digit digest in its
		// place.
		assertEquals("9098b617171e5464c43a69093fed6963", text(in, "PASSWORD"));

		login.setOutput(xml("<AppStore-API><INPUT><REGISTER_CODE>a@b.c</REGISTER_CODE><REGISTER_TYPE>EMAIL</REGISTER_TYPE>"
				+ "</INPUT><OUTPUT><CLIENT_ID>" + login.getTransactionId() + "</CLIENT_ID><RESULT_STATUS>1</RESULT_STATUS>"
				+ "<USER_ID>U9</USER_ID><TOKEN>TK</TOKEN></OUTPUT></AppStore-API>"));
		assertEquals(Transaction.RESULT_SUCCEEDED, login.getResult());
		assertEquals("U9", login.getUser().getUserId());
		assertEquals("TK", login.getUser().getToken());
		assertEquals("a@b.c", login.getUser().getRegisterCode());
		// A successful reply leaves the user with state 1 and the register code taken from the
		// reply's INPUT block.
		assertEquals(1, login.getUser().getUserState());

		Login wrong = new Login("EMAIL", "a@b.c", "x");
		// RESULT_STATUS 0 with ERR_CODE and ERR_MESSAGE maps to RESULT_FAILED and the two error
		// getters, with the code string kept exactly as sent.
		wrong.setOutput(xml("<AppStore-API><OUTPUT><RESULT_STATUS>0</RESULT_STATUS><ERR_CODE>COMMAND_ERROR_PASSWOED"
				+ "</ERR_CODE><ERR_MESSAGE>密码错误</ERR_MESSAGE></OUTPUT></AppStore-API>"));
		assertEquals(Transaction.RESULT_FAILED, wrong.getResult());
		assertEquals("COMMAND_ERROR_PASSWOED", wrong.getErrorCode());
		assertEquals("密码错误", wrong.getErrorMessage());
	}
}
