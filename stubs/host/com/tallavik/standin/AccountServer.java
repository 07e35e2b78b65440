package com.tallavik.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.tallavik.synapsesdk.cop.CopRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Plain stand-in for the COP account server (the sign-in service of the SDK, host of CopRequest.URL).
 * It keeps accounts in memory (password, logins, UUID, tokens, user data, registration key), the verification
 * codes it issued (one to the phone of each new account) and the setting files with their timestamps, checks what the SDK posts and answers the COP XML.
 */
public class AccountServer implements HttpHandler
{
	private static final String[] FIELDS = { "razer-id", "LastName", "FirstName", "Nickname", "Gender",
			"BirthYear", "BirthMonth", "BirthDay", "unit", "weight", "height", "Language", "Locale", "Avatar" };

	private static class Account
	{
		String uuid = UUID.randomUUID().toString();
		String registrationKey = UUID.randomUUID().toString();
		String password;
		Map<String, Boolean> emails = new LinkedHashMap<String, Boolean>();
		Map<String, Boolean> phones = new LinkedHashMap<String, Boolean>();
		Map<String, String> data = new HashMap<String, String>();
	}

	private static class Setting
	{
		String name;
		String path;
		String file;
		long timestamp;
	}

	private final List<Account> accounts = new ArrayList<Account>();
	private final Map<String, String> tokens = new HashMap<String, String>();
	private final Map<String, String> codes = new HashMap<String, String>();
	private final Map<String, Setting> settings = new HashMap<String, Setting>();
	private final Map<String, String> files = new HashMap<String, String>();
	private final SecureRandom random = new SecureRandom();
	private long lastTimestamp;
	private String lastAddress;

	/** True if the server issued this token to this UUID and still accepts it. */
	public synchronized boolean isValid(String uuid, String token)
	{
		return uuid != null && uuid.equals(tokens.get(token));
	}

	/** The server no longer accepts this token, as when it expires. */
	public synchronized void revoke(String token)
	{
		tokens.remove(token);
	}

	/** The last verification code sent to this e-mail address or phone number (what the user receives). */
	public synchronized String lastCode(String address)
	{
		return codes.get(address);
	}

	/** The verification code this server sent last, to whichever address. */
	public synchronized String lastCode()
	{
		return codes.get(lastAddress);
	}

	private void send(String address)
	{
		codes.put(address, String.format("%06d", random.nextInt(1000000)));
		lastAddress = address;
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException
	{
		String path = ex.getRequestURI().getPath().substring(ex.getHttpContext().getPath().length() - 1);
		if (ex.getRequestMethod().equals("GET")) {
			String key = path.substring(path.lastIndexOf('/') + 1);
			if (path.startsWith("/data/") && files.containsKey(key)) {
				StandInServer.reply(ex, 200, "text/plain", files.get(key));
			} else if (path.startsWith("/avatar/") && account(key) != null && account(key).data.containsKey("Avatar")) {
				StandInServer.reply(ex, 200, "image/png", Base64.getMimeDecoder().decode(account(key).data.get("Avatar")));
			} else {
				StandInServer.reply(ex, 404, "text/plain", "Not found");
			}
			return;
		}
		StringBuilder out = new StringBuilder();
		int errno;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(StandInServer.body(ex).getBytes(StandardCharsets.UTF_8)));
			Node cop = doc.getDocumentElement();
			if (!cop.getNodeName().equals("COP"))
				errno = 4400;
			else if (!"0220".equals(text(cop, "ServiceCode")))
				errno = 4039;
			else
				errno = answer(path, cop, out);
		} catch (Exception e) {
			errno = 4400;
		}
		long now = errno == 0 && path.equals("/1/setting/put") ? lastTimestamp : System.currentTimeMillis();
		String xml = "<COP>\n  <Status><Errno>0</Errno><Message>OK</Message></Status>\n  <RequestStatus>\n"
				+ "    <Message>" + esc(message(errno)) + "</Message>\n    <Errno>" + errno + "</Errno>\n"
				+ "    <Timestamp>" + now + "</Timestamp>\n    <Server>127.0.0.1</Server>\n  </RequestStatus>\n"
				+ (errno == 0 ? out : "") + "</COP>\n";
		StandInServer.reply(ex, 200, "text/xml", xml);
	}

	/** Does what the request asks; writes the payload to out and returns the errno. */
	private int answer(String path, Node cop, StringBuilder out)
	{
		Node user = child(cop, "User");
		String email = text(user, "email");
		String phone = text(user, "phone");
		switch (path) {
		case "/5/login/get": {
			if (email == null && phone == null)
				return 4041;
			Account a = login(email != null ? email : phone);
			if (a == null || !a.password.equals(text(user, "password")))
				return 4114;
			String token = UUID.randomUUID().toString();
			tokens.put(token, a.uuid);
			out.append("  <User><ID>").append(a.uuid).append("</ID><Token>").append(token).append("</Token></User>\n");
			return 0;
		}
		case "/5/razerid/get":
			return checkRazerId(text(user, "razer-id"), null);
		case "/5/user/put": {
			String password = text(user, "password");
			if (password == null || password.length() < 8)
				return 4004;
			if (email == null || !email.contains("@"))
				return 4013;
			if (phone != null && !phone.matches("\\+[0-9]{6,15}"))
				return 4014;
			if (login(email) != null)
				return 4110;
			Account holder = phone == null ? null : login(phone);
			if (holder != null && !"false".equals(text(user, "phone-conflict-check")))
				return 4110;
			int errno = checkRazerId(text(user, "razer-id"), null);
			if (errno != 0 && text(user, "razer-id") != null)
				return errno;
			if (holder != null)
				holder.phones.remove(phone);
			Account a = new Account();
			a.password = password;
			a.emails.put(email, false);
			if (phone != null)
				a.phones.put(phone, false);
			readFields(user, a);
			accounts.add(a);
			if (phone != null)
				send(phone); // the new phone gets its code; ActivityPhoneVarification asks for one only without a registration key
			out.append("  <User><registration-key>").append(a.registrationKey).append("</registration-key></User>\n");
			return 0;
		}
		case "/5/loginverification/put": {
			Account a = text(user, "registration-key") != null ? byRegistrationKey(text(user, "registration-key")) : authorized(user);
			if (a == null)
				return text(user, "registration-key") != null ? 4045 : 4002;
			if (email != null ? !a.emails.containsKey(email) : phone == null || !a.phones.containsKey(phone))
				return email != null ? 4013 : 4014;
			send(email != null ? email : phone);
			return 0;
		}
		case "/5/loginverification/post": {
			String address = email != null ? email : phone;
			Account a = address == null ? null : login(address);
			if (a == null || !codes.containsKey(address) || !codes.get(address).equals(text(user, "verification-key")))
				return 4046;
			codes.remove(address);
			(email != null ? a.emails : a.phones).put(address, true);
			return 0;
		}
		}
		Account a = authorized(user);
		if (a == null)
			return 4002;
		switch (path) {
		case "/5/login/delete":
			tokens.remove(text(user, "Token"));
			return 0;
		case "/5/user/get":
			out.append("  <User>");
			for (String f : FIELDS) {
				String v = a.data.get(f);
				if (f.equals("Avatar") && v != null)
					v = CopRequest.URL + "/avatar/" + a.uuid;
				if (f.equals("unit"))
					out.append("<fitnessInfo>");
				if (v != null)
					out.append('<').append(f).append('>').append(esc(v)).append("</").append(f).append('>');
				if (f.equals("height"))
					out.append("</fitnessInfo>");
			}
			out.append("<login><emails>");
			for (Map.Entry<String, Boolean> e : a.emails.entrySet())
				out.append("<email><address>").append(esc(e.getKey())).append("</address><status>")
						.append(e.getValue() ? "verified" : "unverified").append("</status></email>");
			out.append("</emails><phones>");
			for (Map.Entry<String, Boolean> e : a.phones.entrySet())
				out.append("<phone><number>").append(esc(e.getKey())).append("</number><status>")
						.append(e.getValue() ? "verified" : "unverified").append("</status></phone>");
			out.append("</phones></login></User>\n");
			return 0;
		case "/5/user/post": {
			Node login = child(user, "login");
			if (login == null) {
				String razerId = text(user, "razer-id");
				if (razerId != null && checkRazerId(razerId, a) != 0)
					return checkRazerId(razerId, a);
				readFields(user, a);
				return 0;
			}
			String address = text(login, "email") != null ? text(login, "email") : text(login, "phone");
			boolean isEmail = text(login, "email") != null;
			Map<String, Boolean> logins = isEmail ? a.emails : a.phones;
			if ("remove".equals(text(login, "method")))
				return logins.remove(address) == null ? (isEmail ? 4207 : 4208) : 0;
			if (address == null || (isEmail ? !address.contains("@") : !address.matches("\\+[0-9]{6,15}")))
				return isEmail ? 4013 : 4014;
			if (login(address) != null && !logins.containsKey(address))
				return isEmail ? 4205 : 4206;
			if (!logins.containsKey(address))
				logins.put(address, false);
			return 0;
		}
		case "/1/setting/put": {
			Node node = child(cop, "Setting");
			String name = text(node, "Name");
			String dir = text(node, "Path");
			if (name == null || dir == null)
				return name == null ? 4023 : 4024;
			Setting s = settings.get(a.uuid + "\n" + dir + "\n" + name);
			if (s == null) {
				s = new Setting();
				s.name = name;
				s.path = dir;
				settings.put(a.uuid + "\n" + dir + "\n" + name, s);
			} else {
				files.remove(s.file);
			}
			s.file = UUID.randomUUID().toString();
			files.put(s.file, text(node, "Data") == null ? "" : text(node, "Data"));
			lastTimestamp = s.timestamp = Math.max(System.currentTimeMillis(), lastTimestamp + 1);
			return 0;
		}
		case "/1/setting/get": {
			Node node = child(cop, "Setting");
			Setting s = settings.get(a.uuid + "\n" + text(node, "Path") + "\n" + text(node, "Name"));
			if (s == null)
				return 4116;
			out.append("  <Setting><Name>").append(esc(s.name)).append("</Name><Path>").append(esc(s.path))
					.append("</Path><Data>").append(CopRequest.URL).append("/data/").append(s.file)
					.append("</Data><UpdateTimestamp>").append(s.timestamp).append("</UpdateTimestamp></Setting>\n");
			return 0;
		}
		}
		return 4404;
	}

	/** 0 if the razer-id is valid and no account other than self holds it. */
	private int checkRazerId(String razerId, Account self)
	{
		if (razerId == null || razerId.length() < 5 || razerId.length() > 24)
			return 4127;
		for (Account a : accounts)
			if (a != self && razerId.equalsIgnoreCase(a.data.get("razer-id")))
				return 4126;
		return 0;
	}

	/** Takes the user data fields that the request sends. */
	private void readFields(Node user, Account a)
	{
		Node fitness = child(user, "fitnessInfo");
		for (String f : FIELDS) {
			String v = f.equals("unit") || f.equals("weight") || f.equals("height") ? text(fitness, f) : text(user, f);
			if (v != null)
				a.data.put(f, v);
		}
	}

	private Account authorized(Node user)
	{
		String uuid = text(user, "ID");
		return isValid(uuid, text(user, "Token")) ? account(uuid) : null;
	}

	private Account account(String uuid)
	{
		for (Account a : accounts)
			if (a.uuid.equals(uuid))
				return a;
		return null;
	}

	private Account login(String address)
	{
		for (Account a : accounts)
			if (a.emails.containsKey(address) || a.phones.containsKey(address))
				return a;
		return null;
	}

	private Account byRegistrationKey(String key)
	{
		for (Account a : accounts)
			if (a.registrationKey.equals(key))
				return a;
		return null;
	}

	private static Node child(Node parent, String name)
	{
		if (parent != null)
			for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
				if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name))
					return n;
		return null;
	}

	/** The trimmed text of the child element, null when it is missing or empty. */
	private static String text(Node parent, String name)
	{
		Node n = child(parent, name);
		String v = n == null ? null : n.getTextContent().trim();
		return v == null || v.isEmpty() ? null : v;
	}

	private static String esc(String v)
	{
		return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String message(int errno)
	{
		switch (errno) {
		case 0: return "Success";
		case 4002: return "The token is invalid or expired";
		case 4004: return "The password must be 8 characters or more";
		case 4013: return "The e-mail address is not valid";
		case 4014: return "The phone number is not valid";
		case 4023: return "The setting name is not valid";
		case 4024: return "The setting path is not valid";
		case 4039: return "The service code is not valid";
		case 4041: return "The login type is not valid";
		case 4045: return "The registration key is not valid";
		case 4046: return "The verification code is not valid";
		case 4110: return "An account with this login already exists";
		case 4114: return "The login or password is incorrect";
		case 4116: return "The setting was not found";
		case 4126: return "This Razer ID is already taken";
		case 4127: return "A Razer ID has 5 to 24 characters";
		case 4205: return "This e-mail address belongs to another account";
		case 4206: return "This phone number belongs to another account";
		case 4207: return "This e-mail address is not a login of the account";
		case 4208: return "This phone number is not a login of the account";
		case 4404: return "Unknown service";
		default: return "Bad request";
		}
	}
}
