/*
 * Builds the password-change request, sending the current password, the new password and its
 * confirmation as MD5 hex strings, and reads only status and error fields from the reply. The
 * constructor hashes all three passwords at once, so the fields hold hashes rather than the plain
 * passwords. If setUser is called before getInput, the user's id and token are added to the
 * request. The caller then passes the reply to setOutput, which checks CLIENT_ID against
 * getTransactionId() and maps RESULT_STATUS onto result for getResult.
 */
package com.torsazo.appstore.client2.usermanager.communication.commands;

import com.torsazo.appstore.client2.usermanager.communication.InvalidOutputException;
import com.torsazo.appstore.client2.usermanager.model.Error;
import com.torsazo.appstore.client2.usermanager.model.User;
import com.torsazo.appstore.client2.utils.Utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PasswordReset extends Transaction {
    
    private static final String TAG = "PasswordReset";
    
    /**
     * Optional and not final: it is set only through setUser, and while it is null getInput leaves
     * out USER_ID and TOKEN.
     */
    private User user;
    /**
     * Each holds the lowercase hex MD5 digest of a constructor argument, 32 characters long.
     */
    private final String password;
    private final String passwordNew;
    private final String passwordNewConfirm;
    
    private int result = RESULT_UNKNOWN;
    private final Error error = new Error();
    private int resultStatus;
    
    public PasswordReset(String password, String passwordNew, String passwordNewConfirm) { 
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // ignore
            e.printStackTrace();
        } 
        // String.getBytes() uses the platform default charset, so a password with non-ASCII
        // characters can hash differently where the default charset differs.
        digest.update(password.getBytes());
        // getHashString calls digest(), which also resets the MessageDigest, so each of the three
        // updates hashes only its own password. Without that reset, the second hash would cover
        // both password and passwordNew.
        this.password = getHashString(digest);
        digest.update(passwordNew.getBytes());
        this.passwordNew = getHashString(digest);
        // Equal inputs give equal hashes: the same new password typed twice yields identical
        // NEW_PASSWORD and NEW_PASSWORD_CONFIRM values.
        digest.update(passwordNewConfirm.getBytes());
        this.passwordNewConfirm= getHashString(digest);
    }
    
    @Override
    public Document getInput() throws Exception {
        Document document = createDocument();
        Element root = document.getDocumentElement();
        
        Element inputData = null;
        
        // 输入
        Element INPUT = document.createElement("INPUT");
        root.appendChild(INPUT);
        
        inputData = document.createElement("COMMAND_CODE");
        inputData.appendChild(document.createTextNode("COMMAND_PASSWORD_RESET"));
        INPUT.appendChild(inputData);
        
        inputData = document.createElement("REQUEST_START_TIME");
        inputData.appendChild(document.createTextNode(timestampFormat.format(new Date())));
        INPUT.appendChild(inputData);
        
        inputData = document.createElement("CLIENT_ID");
        inputData.appendChild(document.createTextNode(getTransactionId()));
        INPUT.appendChild(inputData);
        
        inputData = document.createElement("DEVICE_ID");
        inputData.appendChild(document.createTextNode(String.valueOf(Utils.deviceID)));
        INPUT.appendChild(inputData);
        
        inputData = document.createElement("PATH_NUMBER");
        inputData.appendChild(document.createTextNode("yysd002120130718"));
        INPUT.appendChild(inputData);
        
        // USER_ID goes before PASSWORD and TOKEN after NEW_PASSWORD_CONFIRM. Both appear only if
        // setUser was given a non-null User before this method runs.
        if(user != null) {
            inputData = document.createElement("USER_ID");
            inputData.appendChild(document.createTextNode(user.getUserId()));
            INPUT.appendChild(inputData);
        }
        
        inputData = document.createElement("PASSWORD");
        // The hashed value is sent, not the password as typed.
        inputData.appendChild(document.createTextNode(password));
        INPUT.appendChild(inputData);
        
        inputData = document.createElement("NEW_PASSWORD");
        inputData.appendChild(document.createTextNode(passwordNew));
        INPUT.appendChild(inputData);
        
        inputData = document.createElement("NEW_PASSWORD_CONFIRM");
        inputData.appendChild(document.createTextNode(passwordNewConfirm));
        INPUT.appendChild(inputData);
        
        if(user != null) {
            inputData = document.createElement("TOKEN");
            inputData.appendChild(document.createTextNode(user.getToken()));
            INPUT.appendChild(inputData);
        }
        
        inputData = document.createElement("TERMINAL_TYPE");
        inputData.appendChild(document.createTextNode("ANDROID_STB"));
        INPUT.appendChild(inputData);
        
        inputData = document.createElement("VERSION");
        inputData.appendChild(document.createTextNode("1.0"));
        INPUT.appendChild(inputData);
        
        return document;
    }
    
    @Override
    public void setOutput(Document output) throws Exception {
        String temp = null;
        Element root = output.getDocumentElement();
        NodeList nodes_root = root.getChildNodes();
        for(int i_root = 0, length_root = nodes_root.getLength(); i_root < length_root; i_root++) {
            Node node_root = nodes_root.item(i_root);
            if(node_root.getNodeType() == Node.ELEMENT_NODE) {
                // Only OUTPUT is parsed, and no user id or token is read back, so a User set
                // through setUser is never changed here.
                if(node_root.getNodeName().equals("OUTPUT")) {
                    NodeList nodes_output = node_root.getChildNodes();
                    for(int i_output = 0, length_output = nodes_output.getLength(); i_output < length_output; i_output++) {
                        Node node_output = nodes_output.item(i_output);
                        if(node_output.getNodeType() == Node.ELEMENT_NODE) {
                            if(node_output.getNodeName().equals("CLIENT_ID")) {
            
                                temp = node_output.getTextContent();
                                // A null or mismatched CLIENT_ID throws InvalidOutputException,
                                // and parsing stops at that element.
                                if(temp == null || !temp.equals(getTransactionId())) {
                                    throw new InvalidOutputException("mismatch of transactionId.");
                                }
                            } else if(node_output.getNodeName().equals("RESULT_STATUS")) {
                                temp = node_output.getTextContent();
                                if("".equals(temp) || temp == null) {
                                    this.resultStatus = RESULT_UNKNOWN;
                                } else {
                                    this.resultStatus = Integer.parseInt(temp);
                                }
                            } else if(node_output.getNodeName().equals("ERR_CODE")) {
                                this.error.errCode = node_output.getTextContent();
                            } else if(node_output.getNodeName().equals("ERR_MESSAGE")) {
                                this.error.errMessage = node_output.getTextContent();
                            } 
                        }
                    }
                    // Status 1 maps to RESULT_SUCCEEDED and 0 to RESULT_FAILED. A missing
                    // RESULT_STATUS leaves resultStatus at its default 0, which also gives
                    // RESULT_FAILED.
                    if (this.resultStatus == 1) {
                        this.result = RESULT_SUCCEEDED;
                    } else if (this.resultStatus == 0) {
                        this.result = RESULT_FAILED;
                    } else if (this.resultStatus == RESULT_UNKNOWN) {
                        this.result = RESULT_UNKNOWN;
                    }
                }
            }
        }
    } 

    @Override
    public int getResult() throws IllegalStateException {
        return this.result;
    }

    @Override
    public String getErrorCode() throws IllegalStateException {
        return this.error.errCode;
    }

    @Override
    public String getErrorMessage() throws IllegalStateException {
        return this.error.errMessage;
    }
    
    public User getUser() {
        return user;
    }

    /**
     * Must be called before getInput for USER_ID and TOKEN to be included; a document already
     * built is not affected.
     */
    public void setUser(User user) {
        this.user = user;
    }
    
    /**
     * Converts the digest into lowercase hex, two characters per byte. The & 0xf masks are needed
     * because bytes are signed. For 0xA3 (value -93), b >> 4 is -6, and -6 & 0xf is 10, giving
     * "a"; 0xA3 & 0xf is 3, giving "3", so the pair is "a3". Leading zeros are kept, so 0x05 gives
     * "05".
     */
    private static String getHashString(MessageDigest digest) {
        StringBuilder builder = new StringBuilder();
        // digest() completes the hash and resets the MessageDigest, ready for the next update.
        for (byte b : digest.digest()) {
            builder.append(Integer.toHexString((b >> 4) & 0xf));
            builder.append(Integer.toHexString(b & 0xf));
        }
        return builder.toString();
    }
    
}
