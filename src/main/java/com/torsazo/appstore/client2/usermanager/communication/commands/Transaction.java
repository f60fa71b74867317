/*
 * Base for the user-manager request/response commands. Each instance draws a random zero-padded
 * transaction ID. createDocument builds the shared XML skeleton that subclasses extend in
 * getInput, and getUri names the endpoint. Subclasses parse replies in setOutput and expose the
 * outcome through the result getters.
 */
package com.torsazo.appstore.client2.usermanager.communication.commands;

import com.torsazo.appstore.client2.controller.Configuration;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class Transaction {
	
    private static final String TAG = Transaction.class.getSimpleName();

    public static final String ERROR_CODE_UNKNOWN = "ERROR_CODE_UNKNOWN";

    /**
     * RESULT_SUCCEEDED is 0 and RESULT_FAILED is 1, the reverse of the 1 and 0 status numbers that
     * subclasses read from replies.
     */
    public static final int RESULT_UNKNOWN = -1;

    public static final int RESULT_SUCCEEDED = 0;

    public static final int RESULT_FAILED = 1;

    /**
     * Yields 17 digits down to milliseconds and is shared by every subclass.
     */
    public static final DateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");

    public static final DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

    /**
     * Overwritten on each construction, so it holds only the last raw number drawn.
     */
    private static long globalTransactionId;

    private static final NumberFormat numberFormat;
	
	static {
        globalTransactionId = 0;

        // The 32-zero pattern pads every ID to exactly 32 characters.
        numberFormat = new DecimalFormat("00000000000000000000000000000000");
    };

    private static final String generateTransactionId() {
        // nextInt(999999999) returns 0 to 999999998. For example, 12345 is formatted as 27 zeros
        // followed by 12345.
        globalTransactionId = new Random().nextInt(999999999);

        return numberFormat.format(globalTransactionId);
    }

    private final String transactionId;

    public Transaction() {
        // Fixed for the object's life, so the CLIENT_ID written by getInput and the one checked by
        // setOutput are the same value.
        transactionId = generateTransactionId();
    }

    public final String getTransactionId() {
        return transactionId;
    }
	
	public Document createDocument() throws Exception {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        final DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        final Document document = documentBuilder.newDocument();

        // Subclasses find this element through getDocumentElement and append their INPUT section
        // to it, after API.
        Element root = document.createElement("AppStore-API");
        document.appendChild(root);

        Element api = document.createElement("API");
        root.appendChild(api);

        Element name = document.createElement("NAME");
        name.appendChild(document.createTextNode("ANDROID_STB"));
        api.appendChild(name);

        Element version = document.createElement("VERSION");
        version.appendChild(document.createTextNode("1.0"));
        api.appendChild(version);

        return document;
    }
	
	public String getUri() {
        return Configuration.USER_MANAGER;
    }

	public abstract Document getInput() throws Exception;
	
	public abstract void setOutput(Document output) throws Exception; 

    public abstract int getResult() throws IllegalStateException;

    public abstract String getErrorCode() throws IllegalStateException;

    public abstract String getErrorMessage() throws IllegalStateException;

}
