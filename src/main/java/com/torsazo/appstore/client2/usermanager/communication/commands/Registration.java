/*
 * Registers a new member with the user-manager service as one request/response transaction.
 * getInput copies the fields of the UserRegistration given to the constructor into an INPUT
 * section. Required fields are always sent, and optional ones only when they are set. setOutput
 * reads the reply, checks its CLIENT_ID against this transaction's ID, and fills both the result
 * code and a User holding the register code and type, user ID, token and state. getUser and the
 * result getters only return what setOutput stored, so they are read after it has run.
 */
package com.torsazo.appstore.client2.usermanager.communication.commands;

import com.torsazo.appstore.client2.usermanager.communication.InvalidOutputException;
import com.torsazo.appstore.client2.usermanager.model.Error;
import com.torsazo.appstore.client2.usermanager.model.User;
import com.torsazo.appstore.client2.usermanager.model.UserRegistration;
import com.torsazo.appstore.client2.utils.Utils;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class Registration extends Transaction {
    private static final String TAG = Registration.class.getSimpleName();
    
    /**
     * Raw status number from the reply. It stays 0 if no RESULT_STATUS element arrives, which maps
     * to RESULT_FAILED.
     */
    private int resultStatus;
    /**
     * Stays RESULT_UNKNOWN unless the reply contains an OUTPUT element.
     */
    private int result = RESULT_UNKNOWN;
    /**
     * Created empty and filled only by setOutput. getUser hands out this same object, so holders
     * see every later update.
     */
    private final User user = new User();
    private final Error error = new Error();
    /**
     * getInput reads it on each call, so changes made to it before that call end up in the
     * request.
     */
    private final UserRegistration userRegistration;
    
    /**
     * 
     * @param userRegistration 用户注册信息
     */
    public Registration(UserRegistration userRegistration) {
        // No null check happens here; a null argument fails only when getInput first reads from
        // it.
        this.userRegistration = userRegistration;
    }

    @Override
    public Document getInput() throws Exception {
        // Begins with the shared AppStore-API root and API block; the rest of this method only
        // builds the INPUT section.
        Document document = createDocument();
        
        Element root = document.getDocumentElement();
        
        // INPUT
        Element input = document.createElement("INPUT");
        root.appendChild(input);
        
        Element inputData = document.createElement("COMMAND_CODE");
        // Selects the registration operation on the service side.
        inputData.appendChild(document.createTextNode("COMMAND_MEMBER_REGISTER"));
        input.appendChild(inputData);
        
        inputData = document.createElement("REQUEST_START_TIME");
        // 17-digit timestamp taken at build time, not at construction.
        inputData.appendChild(document.createTextNode(timestampFormat.format(new Date())));
        input.appendChild(inputData);
        
        inputData = document.createElement("CLIENT_ID");
        // setOutput later requires the reply to echo this exact ID.
        inputData.appendChild(document.createTextNode(getTransactionId()));
        input.appendChild(inputData);
        
        inputData = document.createElement("DEVICE_ID");
        inputData.appendChild(document.createTextNode(String.valueOf(Utils.deviceID)));
        input.appendChild(inputData);
        
        inputData = document.createElement("PATH_NUMBER");
        // Same fixed value that each command class here sends.
        inputData.appendChild(document.createTextNode("yysd002120130718"));
        input.appendChild(inputData);
        
        inputData = document.createElement("REGISTER_TYPE");
        // From here on, required fields are appended with no null or empty check, unlike the
        // optional blocks further down.
        inputData.appendChild(document.createTextNode(userRegistration.getRegisterType()));
        input.appendChild(inputData);
        
        inputData = document.createElement("REGISTER_CODE");
        inputData.appendChild(document.createTextNode(userRegistration.getRegisterCode()));
        input.appendChild(inputData);
        
        inputData = document.createElement("PASSWORD");
        // Both password fields are sent exactly as given; this class never compares them.
        inputData.appendChild(document.createTextNode(userRegistration.getPassword()));
        input.appendChild(inputData);
        
        inputData = document.createElement("PASSWORD_CONFIRM");
        inputData.appendChild(document.createTextNode(userRegistration.getPasswordConfirm()));
        input.appendChild(inputData);
        
        // Omitted when null or empty, so an empty string behaves the same as an absent value.
        if (userRegistration.getValidateSerial() != null && !"".equals(userRegistration.getValidateSerial())) {
            inputData = document.createElement("VALIDATE_SERIAL");
            inputData.appendChild(document.createTextNode(userRegistration.getValidateSerial()));
            input.appendChild(inputData);
        }
        
        inputData = document.createElement("VALIDATE_CODE");
        // Sent even when VALIDATE_SERIAL was left out above.
        inputData.appendChild(document.createTextNode(userRegistration.getValidateCode()));
        input.appendChild(inputData);
        
        inputData = document.createElement("AGREEMENT_TYPE");
        // Fixed value; the same constant goes out as TERMINAL_TYPE below and as the API NAME from
        // createDocument.
        inputData.appendChild(document.createTextNode("ANDROID_STB"));
        input.appendChild(inputData);
        
        inputData = document.createElement("AGREEMENT_VERSION");
        inputData.appendChild(document.createTextNode(userRegistration.getAgreementVersion()));
        input.appendChild(inputData);
        
        // OPTIONAL
        if (userRegistration.getStbId() != null && !"".equals(userRegistration.getStbId())) {
            // Each optional string field below follows the same rule: the element appears only
            // when the value is non-null and non-empty.
            inputData = document.createElement("STB_ID");
            inputData.appendChild(document.createTextNode(userRegistration.getStbId()));
            input.appendChild(inputData);
        }
        
        // OPTIONAL
        if (userRegistration.getIccardId() != null && !"".equals(userRegistration.getIccardId())) {
            inputData = document.createElement("ICCARD_ID");
            inputData.appendChild(document.createTextNode(userRegistration.getIccardId()));
            input.appendChild(inputData);
        }
        
        // OPTIONAL
        if (userRegistration.getRealName() != null && !"".equals(userRegistration.getRealName())) {
            inputData = document.createElement("REAL_NAME");
            inputData.appendChild(document.createTextNode(userRegistration.getRealName()));
            input.appendChild(inputData);
        }
        
        // OPTIONAL
        if (userRegistration.getNickNAME() != null && !"".equals(userRegistration.getNickNAME())) {
            inputData = document.createElement("NICK_NAME");
            inputData.appendChild(document.createTextNode(userRegistration.getNickNAME()));
            input.appendChild(inputData);
        }
        
        // OPTIONAL
        if (userRegistration.getSex() != null && !"".equals(userRegistration.getSex())) {
            inputData = document.createElement("SEX");
            inputData.appendChild(document.createTextNode(userRegistration.getSex()));
            input.appendChild(inputData);
        }
        
        // OPTIONAL
        if (userRegistration.getUserAddress() != null && !"".equals(userRegistration.getUserAddress())) {
            inputData = document.createElement("USER_ADDRESS");
            inputData.appendChild(document.createTextNode(userRegistration.getUserAddress()));
            input.appendChild(inputData);
        }
        
        // OPTIONAL
        if (userRegistration.getMobilePhone() != null && !"".equals(userRegistration.getMobilePhone())) {
            inputData = document.createElement("MOBILE_PHONE");
            inputData.appendChild(document.createTextNode(userRegistration.getMobilePhone()));
            input.appendChild(inputData);
        }
        
        // OPTIONAL
        if (userRegistration.getZipNo() != null && !"".equals(userRegistration.getZipNo())) {
            inputData = document.createElement("ZIP_NO");
            inputData.appendChild(document.createTextNode(userRegistration.getZipNo()));
            input.appendChild(inputData);
        }
        
        // OPTIONAL
        if (userRegistration.getAllowPhoneLogin() != null) {
            // This field and the two below test only for null, so any present value is sent.
            // String concatenation with "" turns it into its text form.
            inputData = document.createElement("ALLOW_PHONE_LOGIN");
            inputData.appendChild(document.createTextNode("" + userRegistration.getAllowPhoneLogin()));
            input.appendChild(inputData);
        }
        
        // OPTIONAL
        if (userRegistration.getAllowEmailLogin() != null) {
            inputData = document.createElement("ALLOW_EMAIL_LOGIN");
            inputData.appendChild(document.createTextNode("" + userRegistration.getAllowEmailLogin()));
            input.appendChild(inputData);
        }
        
        // OPTIONAL
        if (userRegistration.getSkbType() != null) {
            inputData = document.createElement("SKB_TYPE");
            inputData.appendChild(document.createTextNode("" + userRegistration.getSkbType()));
            input.appendChild(inputData);
        }
        
        inputData = document.createElement("TERMINAL_TYPE");
        // Sent on every registration, whatever the UserRegistration holds.
        inputData.appendChild(document.createTextNode("ANDROID_STB"));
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
        // Walks only the root's direct children; each recognised section is handled in its own
        // branch, in document order.
        for (int i_root = 0; i_root < length_root; i_root++) {
            Node node_root = childNodes_root.item(i_root);
            if (node_root.getNodeType() == Node.ELEMENT_NODE) {
                if (node_root.getNodeName().equals("API")) {
                    NodeList childNodes_api = node_root.getChildNodes();
                    int length_api = childNodes_api.getLength();
                    for (int i_api = 0; i_api < length_api; i_api++) {
                        Node node_api = childNodes_api.item(i_api);
                        if (node_api.getNodeType() == Node.ELEMENT_NODE) {
                            if (node_api.getNodeName().equals("NAME")) {
                                // NOT DO ANYTHING SO FAR
                            } else if (node_api.getNodeName().equals("VERSION")) {
                                // NOT DO ANYTHING SO FAR
                            }
                        }
                    }
                } else if (node_root.getNodeName().equals("INPUT")) {
                	// 标记注册输入的类型和编码
                    NodeList childNodes_input = node_root.getChildNodes();
                    // The reply's INPUT section, when present, is the only source of registerCode
                    // and registerType on the User; they are not copied from userRegistration.
                    int length_input = childNodes_input.getLength();
                    for (int i_input = 0; i_input < length_input; i_input++) {
                        Node node_input = childNodes_input.item(i_input);
                        if (node_input.getNodeType() == Node.ELEMENT_NODE) {
                        	// Elements with other names in that section are ignored.
                        	if(node_input.getNodeName().equals("REGISTER_CODE")) {
                                user.registerCode = node_input.getTextContent();
                            } else if(node_input.getNodeName().equals("REGISTER_TYPE")) {
                                user.registerType = node_input.getTextContent();
                            }
                        }
                    }
                } else if (node_root.getNodeName().equals("OUTPUT")) {
                	// 检查注册是否成功
                    NodeList childNodes_output = node_root.getChildNodes();
                    int length_output = childNodes_output.getLength();
                    for (int i_output = 0; i_output < length_output; i_output++) {
                        Node node_output = childNodes_output.item(i_output);
                        if (node_output.getNodeType() == Node.ELEMENT_NODE) {
                            if (node_output.getNodeName().equals("CLIENT_ID")) {
                                String temp = node_output.getTextContent();
                                // A mismatched or missing ID throws InvalidOutputException. The
                                // throw skips the mapping below, so result and userState keep
                                // their earlier values.
                                if (temp == null || !temp.equals(getTransactionId())) {                                   
                                    throw new InvalidOutputException(
                                            "mismatch of transactionId.");
                                }
                            } else if (node_output.getNodeName().equals("RESULT_STATUS")) {
                                String temp = node_output.getTextContent();
                                // Empty text maps to RESULT_UNKNOWN; non-numeric text makes
                                // Integer.parseInt throw NumberFormatException.
                                if (!"".equals(temp) && temp != null) {
                                    resultStatus = Integer.parseInt(temp);
                                } else {
                                    resultStatus = RESULT_UNKNOWN;
                                }
                            } else if (node_output.getNodeName().equals("ERR_CODE")) {
                                error.errCode = node_output.getTextContent();
                            } else if (node_output.getNodeName().equals("ERR_MESSAGE")) {
                                error.errMessage = node_output.getTextContent();
                            } else if (node_output.getNodeName().equals("USER_ID")){
                                // USER_ID and TOKEN are stored whatever RESULT_STATUS says, so a
                                // failed reply that carries them still fills the User.
                                user.userId = node_output.getTextContent();
                            } else if(node_output.getNodeName().equals("TOKEN")) {
                            	user.token = node_output.getTextContent();// 令牌
                            }                           
                        }
                    }
                    // Status 1 gives result RESULT_SUCCEEDED (0) and userState 1. Status 0 or an
                    // empty status gives RESULT_FAILED (1) or RESULT_UNKNOWN (-1), each with
                    // userState 0. Any other number, such as 3, leaves both result and userState
                    // unchanged.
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
     * Returns the held object itself, so a later setOutput call also changes what earlier callers
     * hold.
     */
    public User getUser() {
        return user;
    }
}
