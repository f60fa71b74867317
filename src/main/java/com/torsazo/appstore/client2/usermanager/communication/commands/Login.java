/*
 * Login transaction. The constructor stores the register type and code and keeps only an MD5 hex
 * digest of the password. getInput builds the request XML that communicate posts, and setOutput
 * reads the reply into a fresh User and an Error. The getters return only what setOutput stored,
 * so they mean something only after an exchange has succeeded.
 */
package com.torsazo.appstore.client2.usermanager.communication.commands;

import com.torsazo.appstore.client2.usermanager.communication.InvalidOutputException;
import com.torsazo.appstore.client2.usermanager.model.User;
import com.torsazo.appstore.client2.utils.Utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Login extends Transaction {

	private static final String TAG = "Login";

	private final String registerType;
	private final String registerCode;
	private final String password;

	/**
	 * Changes only when setOutput processes an OUTPUT element.
	 */
	private int result = RESULT_UNKNOWN;
	private final User user = new User();
	private final com.torsazo.appstore.client2.usermanager.model.Error error = new com.torsazo.appstore.client2.usermanager.model.Error();
	/**
	 * Defaults to 0, so a reply whose OUTPUT has no RESULT_STATUS child is mapped to
	 * RESULT_FAILED.
	 */
	private int resultStatus;

	public Login(String registerType, String registerCode, String password) {
		this.registerType = registerType;
		this.registerCode = registerCode;
		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// The hash covers password.getBytes() in the platform default charset, so non-ASCII
		// passwords hash according to that charset.
		digest.update(password.getBytes());
		this.password = getHashString(digest);
	}

	/**
	 * Appends fixed-order children under INPUT, below the root returned by createDocument.
	 * REQUEST_START_TIME formats the current time with timestampFormat, and CLIENT_ID carries the
	 * transaction id that setOutput later checks against the reply.
	 */
	public Document getInput() throws Exception {
		Document doc = createDocument();
		Element root = doc.getDocumentElement();
		Element api_input = doc.createElement("INPUT");
		root.appendChild(api_input);
		Element tempEl = doc.createElement("COMMAND_CODE");
		tempEl.appendChild(doc.createTextNode("COMMAND_MEMBER_LOGIN"));
		api_input.appendChild(tempEl);
		tempEl = doc.createElement("REQUEST_START_TIME");
		tempEl.appendChild(doc.createTextNode(timestampFormat
				.format(new Date())));
		api_input.appendChild(tempEl);
		tempEl = doc.createElement("CLIENT_ID");
		tempEl.appendChild(doc.createTextNode(getTransactionId()));
		api_input.appendChild(tempEl);
		tempEl = doc.createElement("DEVICE_ID");
		tempEl.appendChild(doc.createTextNode(String.valueOf(Utils.deviceID)));
		api_input.appendChild(tempEl);
		tempEl = doc.createElement("PATH_NUMBER");
		tempEl.appendChild(doc.createTextNode("yysd002120130718"));
		api_input.appendChild(tempEl);
		tempEl = doc.createElement("REGISTER_TYPE");
		tempEl.appendChild(doc.createTextNode(registerType));
		api_input.appendChild(tempEl);
		tempEl = doc.createElement("REGISTER_CODE");
		tempEl.appendChild(doc.createTextNode(registerCode));
		api_input.appendChild(tempEl);

		// Only the hex digest goes into the request, never the plain password.
		tempEl = doc.createElement("PASSWORD");
		tempEl.appendChild(doc.createTextNode(password));
		api_input.appendChild(tempEl);

		tempEl = doc.createElement("TERMINAL_TYPE");
		tempEl.appendChild(doc.createTextNode("ANDROID_STB"));
		api_input.appendChild(tempEl);
		tempEl = doc.createElement("VERSION");
		tempEl.appendChild(doc.createTextNode("1.0"));
		api_input.appendChild(tempEl);

		return doc;

	}

	/**
	 * Walks the root's direct element children in document order. API children are matched but
	 * ignored, the INPUT echo fills registerCode and registerType, and OUTPUT fills the status,
	 * error and user fields.
	 */
	public void setOutput(Document outputDocument) throws Exception {
		final Element root = outputDocument.getDocumentElement();
		final NodeList nodes = root.getChildNodes();
		int length = nodes.getLength();
		for (int i = 0; i < length; ++i) {
			final Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (node.getNodeName().equals("API")) {
					NodeList subNodes = node.getChildNodes();
					int subLength = subNodes.getLength();
					for (int j = 0; j < subLength; ++j) {
						Node subNode = subNodes.item(j);
						if (subNode.getNodeType() == Node.ELEMENT_NODE) {
							if (subNode.getNodeName().equals("NAME")) {

							} else if (subNode.getNodeName().equals("VERSION")) {

							}
						}
					}
				} else if (node.getNodeName().equals("INPUT")) {
					NodeList subNodes = node.getChildNodes();
					int subLength = subNodes.getLength();
					for (int j = 0; j < subLength; ++j) {
						Node subNode = subNodes.item(j);
						if (subNode.getNodeType() == Node.ELEMENT_NODE) {
							if (subNode.getNodeName().equals("REGISTER_CODE")) {
								user.registerCode = subNode.getTextContent();
							} else if (subNode.getNodeName().equals(
									"REGISTER_TYPE")) {
								user.registerType = subNode.getTextContent();
							}
						}
					}
				} else if (node.getNodeName().equals("OUTPUT")) {
					NodeList subNodes = node.getChildNodes();
					int subLength = subNodes.getLength();
					for (int j = 0; j < subLength; ++j) {
						Node subNode = subNodes.item(j);
						if (subNode.getNodeType() == Node.ELEMENT_NODE) {
							if (subNode.getNodeName().equals("CLIENT_ID")) {
								// A missing or different CLIENT_ID aborts parsing; communicate
								// reports it as code 2. Any OUTPUT fields read before this element
								// stay stored on user and error.
								String temp = subNode.getTextContent();
								if (temp == null
										|| !temp.equals(getTransactionId())) {
									throw new InvalidOutputException(
											"mismatch of transactionId.");
								}
							} else if (subNode.getNodeName().equals(
									"RESULT_STATUS")) {
								String temp = subNode.getTextContent();
								if ("".equals(temp) || temp == null) {
									resultStatus = RESULT_UNKNOWN;
								} else {
									// parseInt throws NumberFormatException for text such as "ok",
									// which also ends up as code 2.
									resultStatus = Integer.parseInt(temp);
								}
							} else if (subNode.getNodeName().equals("ERR_CODE")) {
								error.errCode = subNode.getTextContent();
							} else if (subNode.getNodeName().equals(
									"ERR_MESSAGE")) {
								error.errMessage = subNode.getTextContent();
							} else if (subNode.getNodeName().equals("USER_ID")) {
								user.userId = subNode.getTextContent();
							} else if (subNode.getNodeName().equals("TOKEN")) {
								user.token = subNode.getTextContent();
							}
						}
					}

					// Runs after each OUTPUT element. A status of 1 gives RESULT_SUCCEEDED with
					// userState 1, and 0 gives RESULT_FAILED with userState 0. RESULT_UNKNOWN
					// stays unknown with userState 0, and any other number, such as 2, leaves both
					// untouched.
					if (resultStatus == 1) {
						result = RESULT_SUCCEEDED;
						user.userState = 1;
					} else if (resultStatus == 0) {
						result = RESULT_FAILED;
						user.userState = 0;
					} else if (resultStatus == RESULT_UNKNOWN) {
						result = RESULT_UNKNOWN;
						user.userState = 0;
					}
				}
			}
		}

	}

	public int getResult() {
		return result;
	}

	public String getErrorCode() {
		return error.errCode;
	}

	public String getErrorMessage() {
		return error.errMessage;
	}

	public User getUser() {
		return user;
	}

	/**
	 * Hex-encodes the 16-byte digest as 32 lowercase characters, high nibble first. For example,
	 * byte -85 (0xAB) gives (b >> 4) & 0xf = 10, which is "a", and b & 0xf = 11, which is "b"; the
	 * mask undoes sign extension. Calling digest() also resets the MessageDigest.
	 */
	private static String getHashString(MessageDigest digest) {
		StringBuilder builder = new StringBuilder();
		for (byte b : digest.digest()) {
			builder.append(Integer.toHexString((b >> 4) & 0xf));
			builder.append(Integer.toHexString(b & 0xf));
		}
		return builder.toString();
	}
}
