/*
 * Asks the server to generate a validation code for an account being registered. getInput turns
 * the constructor's register type, register code and message type into an INPUT element, alongside
 * fixed command, terminal and version values. setOutput parses the server's reply: it checks the
 * echoed CLIENT_ID against this transaction's id, stores the status, validation code and error
 * fields, and derives result. getResult, getValidateCode and the error getters give meaningful
 * values only after setOutput has run. Before that, result is RESULT_UNKNOWN and validateCode is
 * null.
 */
package com.torsazo.appstore.client2.usermanager.communication.commands;

import com.torsazo.appstore.client2.usermanager.communication.InvalidOutputException;
import com.torsazo.appstore.client2.utils.Utils;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VerificationCodeRequest extends Transaction {
	
	@SuppressWarnings("unused")
	private static final String TAG = "VerificationCodeRequest";
	
	/**
	 * Stays RESULT_UNKNOWN until setOutput finds an OUTPUT element; only the status values 1, 0
	 * and RESULT_UNKNOWN change it.
	 */
	private int result = RESULT_UNKNOWN;
	
	private final com.torsazo.appstore.client2.usermanager.model.Error error = new com.torsazo.appstore.client2.usermanager.model.Error();
	
	private final String registerType,registerCode;
	private final int messageType;
	
	/**
	 * Left at the int default 0 when the reply has no RESULT_STATUS element, which setOutput then
	 * maps to RESULT_FAILED.
	 */
	private int resultStatus;
	private String validateCode;
	
	public VerificationCodeRequest(String registerType, String registerCode, int messageType){
		this.registerType = registerType;
		this.registerCode = registerCode;
		this.messageType = messageType;
	}

	@Override
	public Document getInput() throws Exception {
		// createDocument comes from Transaction; every request element hangs under a single INPUT
		// child of its root.
		Document document = createDocument();
		Element rootElement = document.getDocumentElement();
		Element inputElement = document.createElement("INPUT");
		rootElement.appendChild(inputElement);
		
	    Element commandElement = document.createElement("COMMAND_CODE");
	    commandElement.appendChild(document.createTextNode("COMMAND_GENERATE_VALIDATECODE"));
	    inputElement.appendChild(commandElement);
	    
	    Element requestStartTime = document.createElement("REQUEST_START_TIME");
	    // Stamped when getInput runs, so building the document again gives a new time.
	    requestStartTime.appendChild(document.createTextNode(timestampFormat.format(new Date())));
	    inputElement.appendChild(requestStartTime);
	    
	    Element clientIdElement = document.createElement("CLIENT_ID");
	    // The server echoes this id back as CLIENT_ID, and setOutput rejects the reply if it
	    // differs.
	    clientIdElement.appendChild(document.createTextNode(getTransactionId()));
	    inputElement.appendChild(clientIdElement);

	    Element deviceIdElement = document.createElement("DEVICE_ID");
	    deviceIdElement.appendChild(document.createTextNode(String.valueOf(Utils.deviceID)));
	    inputElement.appendChild(deviceIdElement);
	    
	    Element pathNumber = document.createElement("PATH_NUMBER");
	    pathNumber.appendChild(document.createTextNode("yysd002120130718"));
	    inputElement.appendChild(pathNumber);
	    
	    /**
	     * 注册类型
	     */
	    Element registerTypeElement = document.createElement("REGISTER_TYPE");
	    registerTypeElement.appendChild(document.createTextNode(registerType));
	    inputElement.appendChild(registerTypeElement);
	    
	    /**
	     * 注册账号
	     */
	    Element registerCodeElement = document.createElement("REGISTER_CODE");
	    registerCodeElement.appendChild(document.createTextNode(registerCode));
	    inputElement.appendChild(registerCodeElement);
	    
	    /**
	     * 消息类型
	     */
	    Element messageTypeElement = document.createElement("MESSAGE_TYPE");
	    // Sent as the decimal form of the int, e.g. 2 becomes "2".
	    messageTypeElement.appendChild(document.createTextNode(messageType+""));
	    inputElement.appendChild(messageTypeElement);
	    
	    Element terminalType = document.createElement("TERMINAL_TYPE");
	    terminalType.appendChild(document.createTextNode("ANDROID_STB"));
	    inputElement.appendChild(terminalType);
	    
	    Element version = document.createElement("VERSION");
	    version.appendChild(document.createTextNode("1.0"));
	    inputElement.appendChild(version);
	    
	    return document;
	}

	@Override
	public void setOutput(Document document) throws Exception {
		Element rootElement = document.getDocumentElement();
		NodeList nodes = rootElement.getChildNodes();
		// Only direct children of the root are examined; API entries are walked but their NAME and
		// VERSION values are not kept.
		for(int i=0,len = nodes.getLength();i<len;i++){
			Node node = nodes.item(i);
			if(node.getNodeType()==Node.ELEMENT_NODE){
				if(node.getNodeName().equals("API")){
					NodeList apiNodes = node.getChildNodes();
					for(int ii = 0,jj=apiNodes.getLength();ii<jj;ii++){
						Node apiNode = apiNodes.item(ii);
						if(apiNode.getNodeType()==Node.ELEMENT_NODE){
							if(apiNode.getNodeName().equals("NAME")){
							}else if(apiNode.getNodeName().equals("VERSION")){
							}
						}
					}
				}else if(node.getNodeName().equals("OUTPUT")){
					NodeList outputNodes = node.getChildNodes();
					for(int ii=0,jj=outputNodes.getLength();ii<jj;ii++){
						Node outputNode = outputNodes.item(ii);
						if(outputNode.getNodeType()==Node.ELEMENT_NODE){
							if(outputNode.getNodeName().equals("CLIENT_ID")){
								String temp = outputNode.getTextContent();
								// A differing CLIENT_ID aborts parsing with
								// InvalidOutputException; fields already read from earlier OUTPUT
								// children keep their values, and a reply without CLIENT_ID is not
								// checked at all.
								if(temp==null||!temp.equals(getTransactionId())){
									throw new InvalidOutputException("mismatch of transactionId.");
								}
							}else if(outputNode.getNodeName().equals("RESULT_STATUS")){
								String temp = outputNode.getTextContent();
								// Empty text maps to RESULT_UNKNOWN; any other non-numeric text
								// makes parseInt throw NumberFormatException out of setOutput.
								if("".equals(temp)||temp==null){
									resultStatus = RESULT_UNKNOWN;
								}else{
									resultStatus = Integer.parseInt(temp);
								}
							}else if(outputNode.getNodeName().equals("VALIDATE_CODE")){
								validateCode = outputNode.getTextContent();
							}else if(outputNode.getNodeName().equals("ERR_CODE")){
								error.errCode = outputNode.getTextContent();
							}else if(outputNode.getNodeName().equals("ERR_MESSAGE")){
								error.errMessage = outputNode.getTextContent();
							}
						}
					}
					// Evaluated after all OUTPUT children, so element order inside OUTPUT does not
					// matter; e.g. RESULT_STATUS 1 gives RESULT_SUCCEEDED, while a value such as 5
					// leaves result as it was.
					if(resultStatus==1){
						result = RESULT_SUCCEEDED;
					}else if(resultStatus==0){
						result = RESULT_FAILED;
					}else if(resultStatus==RESULT_UNKNOWN){
						result = RESULT_UNKNOWN;
					}
				}
			}
		}
		
	}

	@Override
	public int getResult() {
		return result;
	}

	@Override
	public String getErrorCode() {
		return error.errCode;
	}

	@Override
	public String getErrorMessage() {
		return error.errMessage;
	}

	/**
	 * Null until a reply with a VALIDATE_CODE element has been passed to setOutput.
	 */
	public String getValidateCode() {
		return validateCode;
	}
	
	

}
