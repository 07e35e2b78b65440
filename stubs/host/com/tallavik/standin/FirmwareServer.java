package com.tallavik.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

/**
 * Small working replacement for the firmware server of servers/FirmwareChecker (host HOST): the product COP
 * service (Constants.FIRMWARE_SERVER_URL) that names the module list, the module list with the newest band
 * firmware, and that firmware file, which this server makes at start and describes with its real MD5.
 */
public class FirmwareServer implements HttpHandler
{
	public static final String HOST = "firmware.razersynapse.com";
	/** The version of the firmware this server offers. */
	public static final String VERSION = "1.1.0.0";
	private static final String BASE = "https://" + HOST;

	private final byte[] firmware;
	public final String checksum;

	public FirmwareServer()
	{
		byte[] head = ("NABU FIRMWARE " + VERSION + "\n").getBytes(StandardCharsets.US_ASCII);
		firmware = new byte[4096];
		new Random(VERSION.hashCode()).nextBytes(firmware);
		System.arraycopy(head, 0, firmware, 0, head.length);
		try {
			checksum = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(firmware)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException
	{
		String path = ex.getRequestURI().getPath().substring(HOST.length() + 1);
		String body = StandInServer.body(ex);
		if (path.equals("/1/product/get") && ex.getRequestMethod().equals("POST")) {
			int from = body.indexOf("<Platform>"), to = body.indexOf("</Platform>");
			if (from < 0 || to < from) {
				StandInServer.reply(ex, 400, "text/xml", "<COP><Status><Errno>4400</Errno><Message>Bad XML</Message></Status></COP>");
				return;
			}
			StandInServer.reply(ex, 200, "text/xml", "<COP><Product><Name>Miso</Name><Version>" + VERSION + "</Version><ModuleList><Module>"
					+ "<DownloadURL>" + BASE + "/nabu/modules.xml</DownloadURL></Module></ModuleList></Product>"
					+ body.substring(from, to + 11) + "<Status><Errno>0</Errno><Message>OK</Message></Status>"
					+ "<RequestStatus><Message>Success</Message><Errno>0</Errno><Timestamp>" + System.currentTimeMillis()
					+ "</Timestamp><Server>127.0.0.1</Server></RequestStatus></COP>");
		} else if (path.equals("/nabu/modules.xml")) {
			StandInServer.reply(ex, 200, "text/xml", "<COP><ModuleList><Module><Name>nabu firmware</Name><Version>" + VERSION
					+ "</Version><DownloadURL>" + BASE + "/nabu/firmware.bin</DownloadURL><FileName>firmware.bin</FileName>"
					+ "<FileSize>" + firmware.length + "</FileSize><Checksum>" + checksum + "</Checksum>"
					+ "<ChecksumAlgorithm>MD5</ChecksumAlgorithm><ReleaseNotes>Nabu firmware " + VERSION + "</ReleaseNotes></Module></ModuleList></COP>");
		} else if (path.equals("/nabu/firmware.bin")) {
			StandInServer.reply(ex, 200, "application/octet-stream", firmware);
		} else {
			StandInServer.reply(ex, 404, "text/plain", "Not found");
		}
	}
}
