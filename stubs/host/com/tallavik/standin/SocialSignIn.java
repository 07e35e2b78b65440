package com.tallavik.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plain stand-in for the Facebook and Google sign-ins of ActivitySignUp: their sign-in pages (www.facebook.com,
 * accounts.google.com) and the e-mail look-ups of FacebookEmailRequest (graph.facebook.com) and
 * GoogleEmailRequest (www.googleapis.com). A page visit signed in as a user (query parameter email) is sent on
 * to the page's redirect_uri with a new access token in the fragment; a visit not yet signed in gets the sign-in
 * form. The look-ups answer the e-mail address of the user a token was issued to.
 */
public class SocialSignIn implements HttpHandler
{
	/**
	 * A sign-in here accepts any e-mail address and checks no password or other credential, unlike
	 * the Facebook and Google sign-ins.
	 */
	public static final String[] HOSTS = { "www.facebook.com", "accounts.google.com", "graph.facebook.com", "www.googleapis.com" };

	private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();

	@Override
	public void handle(HttpExchange ex) throws IOException
	{
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		if (path.startsWith("/graph.facebook.com/") || path.startsWith("/www.googleapis.com/")) {
			String email = tokens.get(String.valueOf(q.get("access_token")));
			if (email == null)
				StandInServer.reply(ex, 401, "application/json", "{\"error\":{\"message\":\"Invalid OAuth access token.\"}}");
			else if (path.startsWith("/graph.facebook.com/me"))
				StandInServer.reply(ex, 200, "application/json", "{\"id\":\"" + Math.abs(email.hashCode()) + "\",\"email\":\"" + email + "\"}");
			else
				StandInServer.reply(ex, 200, "application/json", "{\"emails\":[{\"value\":\"" + email + "\",\"type\":\"account\"}]}");
			return;
		}
		String redirect = q.get("redirect_uri");
		if (redirect == null && q.containsKey("continue"))
			redirect = query(URI.create(q.get("continue")).getRawQuery()).get("redirect_uri");
		if (redirect == null) {
			StandInServer.reply(ex, 404, "text/plain", "Not found");
		} else if (q.get("email") == null) {
			StringBuilder form = new StringBuilder("<html><body><form method=\"get\">");
			for (Map.Entry<String, String> e : q.entrySet())
				form.append("<input type=\"hidden\" name=\"").append(e.getKey()).append("\" value=\"").append(e.getValue().replace("\"", "&quot;")).append("\">");
			StandInServer.reply(ex, 200, "text/html", form.append("E-mail <input name=\"email\"> <input type=\"submit\" value=\"Sign in\"></form></body></html>").toString());
		} else {
			String token = UUID.randomUUID().toString().replace("-", "");
			tokens.put(token, q.get("email"));
			// expires_in says 3600 seconds, but tokens here never expire.
			ex.getResponseHeaders().set("Location", redirect + (URI.create(redirect).getRawPath().isEmpty() ? "/" : "")
					+ "#access_token=" + token + "&expires_in=3600");
			StandInServer.reply(ex, 302, "text/plain", "");
		}
	}

	private static Map<String, String> query(String raw)
	{
		Map<String, String> q = new LinkedHashMap<String, String>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return q;
	}
}
