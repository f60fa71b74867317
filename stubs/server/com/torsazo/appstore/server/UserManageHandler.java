/*
 * A stand-in for the store's user-account service (app_server!userManage.action), for runs and
 * tests here; it is not the real sign-in service. It reads INPUT/COMMAND_CODE from the posted XML
 * and answers <AppStore-API><INPUT>echo</INPUT><OUTPUT><CLIENT_ID>echo</CLIENT_ID>
 * <RESULT_STATUS>1|0</RESULT_STATUS>...</OUTPUT></AppStore-API> as text/xml; charset=UTF-8.
 * Accounts live in memory, per instance, while it runs; nothing is written to disk.
 *
 * Rules: an account is keyed by REGISTER_CODE and keeps the password md5 the client sends, its
 * USER_ID ("U" + 15 hex digits of md5(REGISTER_CODE), so it stays the same even after a restart)
 * and one current TOKEN (32 hex digits, replaced at each register/login, cleared at logout).
 * A verification code is 6 random digits, one per REGISTER_CODE, used up by a good registration.
 * The agreement version is not checked (the client may send it empty). PASSWORD_RECOVER sets a new
 * temporary password of 6 random digits and returns it as PWD_MODIFY_CODE (also printed on stderr,
 * standing in for the mail a real service would send). PASSWORD_RESET keeps the current token.
 * Failures carry ERR_CODE and ERR_MESSAGE; the codes are the constants below.
 */
package com.torsazo.appstore.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

public class UserManageHandler implements HttpHandler {

    static final String INVALID_USER = "COMMAND_INVALID_USER";        // no such account
    static final String BAD_PASSWORD = "COMMAND_ERROR_PASSWOED";      // client's spelling
    static final String BAD_VALIDATE_CODE = "COMMAND_ERROR_VALIDATECODE";
    static final String PASSWORD_MISMATCH = "COMMAND_PASSWORD_MISMATCH";
    static final String USER_EXISTS = "COMMAND_USER_EXISTS";
    static final String INVALID_TOKEN = "COMMAND_INVALID_TOKEN";      // USER_ID/TOKEN not signed in
    static final String MISSING_PARAMETER = "COMMAND_MISSING_PARAMETER";
    static final String UNKNOWN_COMMAND = "COMMAND_UNKNOWN";

    static final String AGREEMENT_VERSION = "1.0";
    static final String AGREEMENT_CONTENT = "《用户服务协议》\n注册即表示您同意遵守本应用商店的服务条款，"
            + "妥善保管账号和密码，并对账号下的行为负责。";

    /** Request elements copied back into the reply's INPUT (never the passwords). */
    private static final String[] ECHO = {"COMMAND_CODE", "REGISTER_TYPE", "REGISTER_CODE"};

    private static final class Account {
        final String code, type, userId;
        String passwordMd5, token;
        Account(String code, String type, String passwordMd5) {
            this.code = code; this.type = type; this.userId = userIdFor(code); this.passwordMd5 = passwordMd5;
        }
    }

    private final Map<String, Account> accounts = new HashMap<>();      // REGISTER_CODE -> account
    private final Map<String, String> validateCodes = new HashMap<>();  // REGISTER_CODE -> code
    private final SecureRandom random = new SecureRandom();

    public UserManageHandler() {
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            Map<String, String> in;
            try (InputStream body = exchange.getRequestBody()) {
                in = parseInput(body.readAllBytes());
            } catch (Exception e) {
                send(exchange, 400, "text/plain; charset=UTF-8", "request is not AppStore-API XML");
                return;
            }
            String reply;
            synchronized (this) {
                reply = answer(in);
            }
            send(exchange, 200, "text/xml; charset=UTF-8", reply);
        }
    }

    private String answer(Map<String, String> in) {
        String code = in.getOrDefault("REGISTER_CODE", "");
        Account a = accounts.get(code);
        switch (in.getOrDefault("COMMAND_CODE", "")) {
        case "COMMAND_GENERATE_VALIDATECODE": {
            if (code.isEmpty()) return fail(in, MISSING_PARAMETER, "请输入账号");
            String validateCode = digits();
            validateCodes.put(code, validateCode);
            return ok(in, "VALIDATE_CODE", validateCode);
        }
        case "COMMAND_GET_AGREEMENT":
            return ok(in, "AGREEMENT_VERSION", AGREEMENT_VERSION, "AGREEMENT_CONTENT", AGREEMENT_CONTENT);
        case "COMMAND_MEMBER_REGISTER": {
            String password = in.getOrDefault("PASSWORD", "");
            if (code.isEmpty() || password.isEmpty()) return fail(in, MISSING_PARAMETER, "账号和密码不能为空");
            String expected = validateCodes.get(code);
            if (expected == null || !expected.equals(in.get("VALIDATE_CODE")))
                return fail(in, BAD_VALIDATE_CODE, "验证码错误，请重新获取");
            if (!password.equals(in.get("PASSWORD_CONFIRM"))) return fail(in, PASSWORD_MISMATCH, "两次输入的密码不一致");
            if (a != null) return fail(in, USER_EXISTS, "该账号已被注册");
            validateCodes.remove(code);
            a = new Account(code, in.getOrDefault("REGISTER_TYPE", ""), password);
            accounts.put(code, a);
            a.token = newToken();
            return ok(in, "USER_ID", a.userId, "TOKEN", a.token);
        }
        case "COMMAND_MEMBER_LOGIN":
            if (a == null) return fail(in, INVALID_USER, "账号不存在");
            if (!a.passwordMd5.equals(in.get("PASSWORD"))) return fail(in, BAD_PASSWORD, "密码错误");
            a.token = newToken();
            return ok(in, "USER_ID", a.userId, "TOKEN", a.token);
        case "COMMAND_MEMBER_LOGOUT":
            if ((a = signedIn(in)) == null) return fail(in, INVALID_TOKEN, "登录已失效");
            a.token = null;
            return ok(in);
        case "COMMAND_PASSWORD_RECOVER": {
            if (a == null) return fail(in, INVALID_USER, "账号不存在");
            String temporary = digits();
            a.passwordMd5 = md5(temporary);
            System.err.println("UserManageHandler: temporary password for " + code + " is " + temporary);
            return ok(in, "USER_ID", a.userId, "PWD_MODIFY_CODE", temporary);
        }
        case "COMMAND_PASSWORD_RESET": {
            if ((a = signedIn(in)) == null) return fail(in, INVALID_TOKEN, "登录已失效，请重新登录");
            if (!a.passwordMd5.equals(in.get("PASSWORD"))) return fail(in, BAD_PASSWORD, "原密码错误");
            String newPassword = in.getOrDefault("NEW_PASSWORD", "");
            if (newPassword.isEmpty() || !newPassword.equals(in.get("NEW_PASSWORD_CONFIRM")))
                return fail(in, PASSWORD_MISMATCH, "两次输入的新密码不一致");
            a.passwordMd5 = newPassword;
            return ok(in);
        }
        case "COMMAND_QUERY_LOGIN_STATUS":
            return signedIn(in) != null ? ok(in) : fail(in, INVALID_TOKEN, "未登录");
        case "COMMAND_QUERY_MEMBERINFO":
            if ((a = signedIn(in)) == null) return fail(in, INVALID_TOKEN, "未登录");
            return ok(in, "USER_ID", a.userId, "REGISTER_TYPE", a.type, "REGISTER_CODE", a.code);
        case "COMMAND_MEMBER_ISEXIST": // 1 = the account exists
            return a != null ? ok(in) : fail(in, INVALID_USER, "账号不存在");
        default:
            return fail(in, UNKNOWN_COMMAND, "不支持的命令");
        }
    }

    /** The account whose USER_ID and current TOKEN match the request, or null. */
    private Account signedIn(Map<String, String> in) {
        for (Account a : accounts.values())
            if (a.userId.equals(in.get("USER_ID")) && a.token != null && a.token.equals(in.get("TOKEN"))) return a;
        return null;
    }

    private String digits() {
        return String.format("%06d", random.nextInt(1_000_000));
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String userIdFor(String registerCode) {
        return "U" + md5(registerCode).substring(0, 15);
    }

    private static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Text of each element directly under the request's INPUT, by element name. */
    private static Map<String, String> parseInput(byte[] body) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setErrorHandler(new DefaultHandler()); // throw on fatal errors without printing them
        Element root = builder.parse(new ByteArrayInputStream(body)).getDocumentElement();
        Map<String, String> in = new HashMap<>();
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
            if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals("INPUT"))
                for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
                    if (c.getNodeType() == Node.ELEMENT_NODE) in.put(c.getNodeName(), c.getTextContent().trim());
        if (!in.containsKey("COMMAND_CODE")) throw new IllegalArgumentException("no INPUT/COMMAND_CODE");
        return in;
    }

    private static String ok(Map<String, String> in, String... outputs) {
        return reply(in, "1", outputs);
    }

    private static String fail(Map<String, String> in, String errCode, String errMessage) {
        return reply(in, "0", "ERR_CODE", errCode, "ERR_MESSAGE", errMessage);
    }

    private static String reply(Map<String, String> in, String status, String... outputs) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><AppStore-API><INPUT>");
        for (String name : ECHO) if (in.containsKey(name)) element(sb, name, in.get(name));
        sb.append("</INPUT><OUTPUT>");
        if (in.containsKey("CLIENT_ID")) element(sb, "CLIENT_ID", in.get("CLIENT_ID"));
        element(sb, "RESULT_STATUS", status);
        for (int i = 0; i + 1 < outputs.length; i += 2) element(sb, outputs[i], outputs[i + 1]);
        return sb.append("</OUTPUT></AppStore-API>").toString();
    }

    private static void element(StringBuilder sb, String name, String text) {
        sb.append('<').append(name).append('>');
        for (char ch : text.toCharArray())
            sb.append(ch == '&' ? "&amp;" : ch == '<' ? "&lt;" : ch == '>' ? "&gt;" : String.valueOf(ch));
        sb.append("</").append(name).append('>');
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
