/*
 * Login-status query for an existing User. getInput sends that user's USER_ID and TOKEN with the
 * same device, PATH_NUMBER and terminal fields as the login request. setOutput reads only the
 * status and error fields from the reply. The User passed in is only read here, so getUser returns
 * the caller's own object unchanged.
 */
package com.torsazo.appstore.client2.usermanager.communication.commands;

import com.torsazo.appstore.client2.usermanager.communication.InvalidOutputException;
import com.torsazo.appstore.client2.usermanager.model.User;
import com.torsazo.appstore.client2.utils.Utils;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LoginStateQuery extends Transaction {
	
	private static final String TAG = "LoginStateQuery";
	
	/**
	 * Shared with the caller; getInput reads its id and token at call time, so changes to the User
	 * show up in the next request.
	 */
	private final User user;

	private int result = RESULT_UNKNOWN;
	private final com.torsazo.appstore.client2.usermanager.model.Error error = new com.torsazo.appstore.client2.usermanager.model.Error();
	/**
	 * Defaults to 0, so an OUTPUT without RESULT_STATUS yields RESULT_FAILED.
	 */
	private int resultStatus;
	
	
	public LoginStateQuery(User user)
	{
		this.user = user;
	}
	


	/**
	 * Same layout as the login request, except for COMMAND_CODE and the USER_ID and TOKEN pair
	 * that replace the register fields and password. CLIENT_ID again carries getTransactionId for
	 * the reply check.
	 */
	public Document getInput() throws Exception {
        final Document doc = createDocument();
        final Element root = doc.getDocumentElement();
        final Element api_input = doc.createElement("INPUT");
        root.appendChild(api_input);
        Element tempEl = doc.createElement("COMMAND_CODE");
        tempEl.appendChild(doc.createTextNode("COMMAND_QUERY_LOGIN_STATUS"));
        api_input.appendChild(tempEl);
        tempEl = doc.createElement("REQUEST_START_TIME");
        tempEl.appendChild(doc.createTextNode(timestampFormat.format(new Date())));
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
        tempEl = doc.createElement("USER_ID");
        tempEl.appendChild(doc.createTextNode(user.getUserId()));
        api_input.appendChild(tempEl);
        tempEl = doc.createElement("TOKEN");
        tempEl.appendChild(doc.createTextNode(user.getToken()));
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
	 * Unlike Login, the reply's INPUT echo is not read, and OUTPUT fields such as USER_ID or TOKEN
	 * are skipped, so the User keeps its existing values.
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
                            if (subNode.getNodeName().equals("NAME")){

                            } else if (subNode.getNodeName().equals("VERSION")){

                            }
                        }
                    }
                } else if (node.getNodeName().equals("OUTPUT")) {
                    NodeList subNodes = node.getChildNodes();
                    int subLength = subNodes.getLength();
                    for (int j = 0; j < subLength; ++j) {
                        Node subNode = subNodes.item(j);
                        if (subNode.getNodeType() == Node.ELEMENT_NODE) {
                        	if (subNode.getNodeName().equals("CLIENT_ID")){
                        		// A missing or mismatched CLIENT_ID throws InvalidOutputException,
                        		// which communicate reports as code 2; any ERR_CODE or ERR_MESSAGE
                        		// read before it stays stored.
                        		String temp = subNode.getTextContent();
								if (temp == null
										|| !temp.equals(getTransactionId())) {
									throw new InvalidOutputException(
											"mismatch of transactionId.");
								}
                        	} else if (subNode.getNodeName().equals("RESULT_STATUS")){
                        		String temp = subNode.getTextContent();
        						if ("".equals(temp) || temp == null) {
        							resultStatus = RESULT_UNKNOWN;
        						} else {
        							// Non-numeric status text makes parseInt throw
        							// NumberFormatException, which also surfaces as code 2.
        							resultStatus = Integer.parseInt(temp);
        						}
                        	} else if (subNode.getNodeName().equals("ERR_CODE")){
                        		error.errCode = subNode.getTextContent();
                        	} else if (subNode.getNodeName().equals("ERR_MESSAGE")){
                        		error.errMessage = subNode.getTextContent();
                        	}
                        }
                    }

                    // Maps 1 to RESULT_SUCCEEDED and 0 to RESULT_FAILED. Unlike Login, no user
                    // state is set, and other values, such as 2, leave result as it was.
                    if (resultStatus == 1)
                    {
                    	result = RESULT_SUCCEEDED;
                    }
                    else if (resultStatus == 0)
                    {
                    	result = RESULT_FAILED;
                    	
                    }
                    else if (resultStatus == RESULT_UNKNOWN)
                    {
                    	result = RESULT_UNKNOWN;
                    	
                    }
                }
            }
        }


	}

	/**
	 * Stays RESULT_UNKNOWN until setOutput has mapped a status of 1, 0 or an empty one.
	 */
	public int getResult() {
		return result;
	}
	
	public String getErrorCode() {
		return error.errCode;
	}

	public String getErrorMessage() {
		return error.errMessage;
	}

	public User getUser()
	{
		return user;
	}
}
