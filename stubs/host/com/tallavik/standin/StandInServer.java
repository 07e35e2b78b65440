package com.tallavik.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the hosts that the app and its SDK call: one HTTP server on 127.0.0.1 at a free port.
 * With the system property nabu.server pointing at it, every request arrives as /<original host><path>,
 * and the server routes on that first segment to the stand-in of that host.
 */
public class StandInServer
{
	private final HttpServer server;
	public final String url;
	public final AccountServer account = new AccountServer();
	public final UploadServer upload = new UploadServer(account);
	public final NabuApiServer nabu = new NabuApiServer(account, upload);
	public final FirmwareServer firmware = new FirmwareServer();
	public final SocialSignIn social = new SocialSignIn();

	private StandInServer() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		url = "http://127.0.0.1:" + server.getAddress().getPort();
		host("cop.sdk-vendor.example", account);
		for (String h : new String[] { UploadServer.COP_HOST, UploadServer.STORE_HOST }) host(h, upload);
		for (String h : NabuApiServer.HOSTS) host(h, nabu);
		host(FirmwareServer.HOST, firmware);
		for (String h : SocialSignIn.HOSTS) host(h, social);
		server.start();
	}

	/** Starts the server and points the nabu.server setting at it. */
	public static StandInServer start() throws IOException
	{
		StandInServer s = new StandInServer();
		System.setProperty("nabu.server", s.url);
		return s;
	}

	/** Serves the requests that the app sends to the given original host. */
	public void host(String host, HttpHandler handler)
	{
		server.createContext("/" + host + "/", handler);
	}

	public void stop()
	{
		System.clearProperty("nabu.server");
		server.stop(0);
	}

	public static String body(HttpExchange ex) throws IOException
	{
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; )
			out.write(buf, 0, n);
		return out.toString("UTF-8");
	}

	public static void reply(HttpExchange ex, int status, String contentType, byte[] data) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}

	public static void reply(HttpExchange ex, int status, String contentType, String text) throws IOException
	{
		reply(ex, status, contentType + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}
}
