/*
 * Asks the user-manager service whether a register code of a given type already exists, as one
 * request/response transaction. getInput builds the request by adding an INPUT section to the
 * skeleton from Transaction.createDocument, and that section carries this transaction's ID.
 * setOutput walks the reply, checks that its CLIENT_ID echoes the same ID, and turns RESULT_STATUS
 * into one of the RESULT_* codes. getResult, getErrorCode and getErrorMessage only return what
 * setOutput stored, so they mean something only after setOutput has run.
 */
package com.torsazo.appstore.client2.usermanager.communication.commands;

import com.torsazo.appstore.client2.usermanager.communication.InvalidOutputException;
import com.torsazo.appstore.client2.usermanager.model.Error;
import com.torsazo.appstore.client2.utils.Utils;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RegisterCodeValidation extends Transaction {
    private static final String TAG = RegisterCodeValidation.class.getSimpleName();
    
    /**
     * Raw status number from the reply. It stays 0 when the reply has no RESULT_STATUS element,
     * and setOutput then maps that 0 to RESULT_FAILED.
     */
    private int resultStatus;
    /**
     * Starts as RESULT_UNKNOWN and changes only when setOutput finds an OUTPUT element in the
     * reply.
     */
    private int result = RESULT_UNKNOWN;
    /**
     * Filled from ERR_CODE and ERR_MESSAGE; when the reply omits them, the fields keep whatever
     * Error starts with.
     */
    private final Error error = new Error();
    
    private final String registerCode;
    private final String registerType;
    
    /**
     * Both values are stored as given and sent verbatim as REGISTER_TYPE and REGISTER_CODE;
     * nothing in this class checks them.
     */
    public RegisterCodeValidation(String registerType, String registerCode) throws IllegalArgumentException {
        this.registerCode = registerCode;
        this.registerType = registerType;
    }

    @Override
    public Document getInput() throws Exception {
        // Starts from the shared root with its API NAME and VERSION block already present, so only
        // the INPUT section is added here.
        Document document = createDocument();
        
        Element root = document.getDocumentElement();
        
        Element input = document.createElement("INPUT");
        root.appendChild(input);
        
        Element inputData = document.createElement("COMMAND_CODE");
        // The command code tells the service which operation this INPUT is for.
        inputData.appendChild(document.createTextNode("COMMAND_MEMBER_ISEXIST"));
        input.appendChild(inputData);
        
        inputData = document.createElement("REQUEST_START_TIME");
        // The shared pattern yields 17 digits down to milliseconds, taken when getInput runs
        // rather than when the object was built.
        inputData.appendChild(document.createTextNode(timestampFormat.format(new Date())));
        input.appendChild(inputData);
        
        inputData = document.createElement("CLIENT_ID");
        // Uses the ID fixed at construction; setOutput rejects a reply whose CLIENT_ID differs
        // from it.
        inputData.appendChild(document.createTextNode(getTransactionId()));
        input.appendChild(inputData);
        
        inputData = document.createElement("DEVICE_ID");
        inputData.appendChild(document.createTextNode(String.valueOf(Utils.deviceID)));
        input.appendChild(inputData);
        
        inputData = document.createElement("PATH_NUMBER");
        // Fixed value, sent unchanged by each command class here.
        inputData.appendChild(document.createTextNode("yysd002120130718"));
        input.appendChild(inputData);
        
        inputData = document.createElement("REGISTER_TYPE");
        inputData.appendChild(document.createTextNode(registerType));
        input.appendChild(inputData);
        
        inputData = document.createElement("REGISTER_CODE");
        inputData.appendChild(document.createTextNode(registerCode));
        input.appendChild(inputData);
        
        inputData = document.createElement("VERSION");
        inputData.appendChild(document.createTextNode("1.0"));
        input.appendChild(inputData);
        
        return document;
    }

    @Override
    public void setOutput(Document output) throws Exception {
        Element root = output.getDocumentElement();
        NodeList childNodes_root = root.getChildNodes();
        int length_root = childNodes_root.getLength();
        // The node-type test skips non-element children, such as whitespace text between tags.
        for (int i_root = 0; i_root < length_root; i_root++) {
            Node node_root = childNodes_root.item(i_root);
            if (node_root.getNodeType() == Node.ELEMENT_NODE) {
                if (node_root.getNodeName().equals("API")) {
                    NodeList childNodes_api = node_root.getChildNodes();
                    int length_api = childNodes_api.getLength();
                    for (int i_api = 0; i_api < length_api; i_api++) {
                        Node node_api = childNodes_api.item(i_api);
                        if (node_api.getNodeType() == Node.ELEMENT_NODE) {
                            // API children are recognised but have no effect on the parsed result.
                            if (node_api.getNodeName().equals("NAME")) {
                                // NOT DO ANYTHING SO FAR
                            } else if (node_api.getNodeName().equals("VERSION")) {
                                // NOT DO ANYTHING SO FAR
                            }
                        }
                    }
                } else if (node_root.getNodeName().equals("OUTPUT")) {
                    NodeList childNodes_output = node_root.getChildNodes();
                    int length_output = childNodes_output.getLength();
                    for (int i_output = 0; i_output < length_output; i_output++) {
                        Node node_output = childNodes_output.item(i_output);
                        if (node_output.getNodeType() == Node.ELEMENT_NODE) {
                            if (node_output.getNodeName().equals("CLIENT_ID")) {
                                String temp = node_output.getTextContent();
                                // The check throws InvalidOutputException on a mismatch. Fields
                                // read from earlier OUTPUT children stay set, but the
                                // status-to-result mapping below is skipped, so result keeps its
                                // old value.
                                if (temp == null || !temp.equals(getTransactionId())) {
                                    throw new InvalidOutputException("mismatch of transactionId.");
                                }
                            } else if (node_output.getNodeName().equals("RESULT_STATUS")) {
                                String temp = node_output.getTextContent();
                                // Empty text counts as unknown. Non-numeric text makes
                                // Integer.parseInt throw NumberFormatException out of setOutput.
                                if (!"".equals(temp) && temp != null) {
                                    resultStatus = Integer.parseInt(temp);
                                } else {
                                    resultStatus = RESULT_UNKNOWN;
                                }
                            } else if (node_output.getNodeName().equals("ERR_CODE")) {
                                error.errCode = node_output.getTextContent();
                            } else if (node_output.getNodeName().equals("ERR_MESSAGE")) {
                                error.errMessage = node_output.getTextContent();
                            }
                        }
                    }
                    // Server status 1 maps to RESULT_SUCCEEDED, which is 0, and status 0 maps to
                    // RESULT_FAILED, which is 1. For example, RESULT_STATUS "1" gives getResult()
                    // == 0. Any other number, such as 2, leaves result at its previous value.
                    if (resultStatus == 1) {
                        result = RESULT_SUCCEEDED;
                    } else if (resultStatus == 0) {
                        result = RESULT_FAILED;
                    } else if (resultStatus == RESULT_UNKNOWN) {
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

}
