package com.tallavik.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Small working replacement for the upload chain of servers/FileUploader: the COP service that hands out an
 * upload ticket (Constants.COP_SERVER_URL, host COP_HOST) to a user the account stand-in signed in, and the
 * storage that takes a browser-style multipart POST with that ticket (host STORE_HOST) and keeps the file.
 */
public class UploadServer implements HttpHandler
{
	public static final String COP_HOST = "cop.razersynapse.com";
	public static final String STORE_HOST = "upload.razersynapse.com";
	private static final String BUCKET = "nabu-data";
	private static final String ACCESS_KEY = "NABUSTANDIN";
	private static final int MAX_LENGTH = 1 << 20;

	private final AccountServer account;
	/** key → {uuid, policy, signature} of an unused ticket */
	private final Map<String, String[]> tickets = new HashMap<String, String[]>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final Map<String, String> owners = new HashMap<String, String>();

	public UploadServer(AccountServer account)
	{
		this.account = account;
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException
	{
		byte[] body = ex.getRequestBody().readAllBytes();
		if (ex.getHttpContext().getPath().equals("/" + COP_HOST + "/"))
			ticket(ex, body);
		else
			store(ex, body);
	}

	/** U1: a ticket for one file, for the user in the COP body. */
	private void ticket(HttpExchange ex, byte[] body) throws IOException
	{
		String uuid = null, token = null;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(body));
			uuid = doc.getElementsByTagName("ID").item(0).getTextContent();
			token = doc.getElementsByTagName("Token").item(0).getTextContent();
		} catch (Exception e) {
			// no user: refused below
		}
		StringBuilder xml = new StringBuilder("<COP><Status><Errno>0</Errno><Message>OK</Message></Status>");
		boolean ok = account.isValid(uuid, token);
		xml.append("<RequestStatus><Message>").append(ok ? "Success" : "Invalid token").append("</Message><Errno>")
				.append(ok ? 0 : 4002).append("</Errno><Timestamp>").append(System.currentTimeMillis())
				.append("</Timestamp><Server>127.0.0.1</Server></RequestStatus>");
		if (ok) {
			String key = uuid + "/" + UUID.randomUUID() + ".bin";
			String policy = UUID.randomUUID().toString(), signature = UUID.randomUUID().toString();
			tickets.put(key, new String[] { uuid, policy, signature });
			xml.append("<Upload><URL>https://").append(STORE_HOST).append('/').append(BUCKET).append("/</URL><Key>").append(key)
					.append("</Key><AWSAccessKeyId>").append(ACCESS_KEY).append("</AWSAccessKeyId><Policy>").append(policy)
					.append("</Policy><Signature>").append(signature).append("</Signature><ContentType>application/octet-stream")
					.append("</ContentType><MaxContentLength>").append(MAX_LENGTH).append("</MaxContentLength>")
					.append("<SuccessActionStatus>201</SuccessActionStatus></Upload>");
		}
		StandInServer.reply(ex, 200, "text/xml", xml.append("</COP>").toString());
	}

	/** U2: the multipart form of a ticket, the file last. */
	private void store(HttpExchange ex, byte[] body) throws IOException
	{
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		Map<String, String> parts = new HashMap<String, String>();
		if (type.contains("boundary=")) {
			// ISO-8859-1 keeps each byte as one char, so the file comes back byte for byte
			String all = new String(body, StandardCharsets.ISO_8859_1);
			for (String part : all.split("--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0])) {
				int head = part.indexOf("\r\n\r\n"), name = part.indexOf("name=\"");
				if (head > 0 && name > 0 && name < head && part.endsWith("\r\n"))
					parts.put(part.substring(name + 6, part.indexOf('"', name + 6)), part.substring(head + 4, part.length() - 2));
			}
		}
		String key = parts.get("key");
		String[] t = tickets.get(key);
		String file = parts.get("file");
		// The policy and signature only have to equal the random ones handed out with the ticket.
		// S3's browser POST instead checks the signature over the policy with the secret key.
		if (t == null || !ACCESS_KEY.equals(parts.get("AWSAccessKeyId")) || !t[1].equals(parts.get("policy"))
				|| !t[2].equals(parts.get("signature")) || file == null || file.length() > MAX_LENGTH) {
			StandInServer.reply(ex, 403, "text/xml", "<Error><Code>AccessDenied</Code></Error>");
			return;
		}
		tickets.remove(key);
		files.put(key, file.getBytes(StandardCharsets.ISO_8859_1));
		owners.put(key, t[0]);
		StandInServer.reply(ex, Integer.parseInt(parts.getOrDefault("success_action_status", "201")), "text/xml",
				"<PostResponse><Location>https://" + STORE_HOST + "/" + BUCKET + "/" + key + "</Location><Bucket>" + BUCKET
						+ "</Bucket><Key>" + key + "</Key><ETag>\"" + md5(key) + "\"</ETag></PostResponse>");
	}

	/** The bytes kept under this key, or null. */
	public synchronized byte[] file(String key)
	{
		return files.get(key);
	}

	/** The UUID of the user who uploaded this key, or null. */
	public synchronized String owner(String key)
	{
		return owners.get(key);
	}

	/** The MD5 hex of the file kept under this key, or null. */
	public synchronized String md5(String key)
	{
		if (!files.containsKey(key))
			return null;
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(files.get(key))));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
