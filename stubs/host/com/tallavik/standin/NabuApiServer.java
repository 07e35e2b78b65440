package com.tallavik.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Small working replacement for the Nabu web API and its token service (servers/*Request): the hosts in HOSTS.
 * It keeps in memory what the app sends (band associations, device tokens, app and data permissions, social
 * settings, handshakes, pulses, upload notices, issued and revoked tokens) and answers from it. The Emily calls
 * must carry a UUID and token that the account stand-in issued; the app catalogue is the server's own list.
 * The web page that connects a Facebook or Twitter account sends a signed-in user on to its callback page.
 */
public class NabuApiServer implements HttpHandler
{
	public static final String[] HOSTS = { "api.service.example", "nabu.razersynapse.com", "misoapps.razersynapse.com",
			"oauth2.fitband.example", "auth.service.example", "oauth2.razersynapse.com" };
	private static final Pattern EMILY = Pattern.compile("Emily uuid=\"([^\"]*)\" token=\"([^\"]*)\"");

	private static class Grant
	{
		String uuid, clientId, scope, accessToken;
	}

	private final AccountServer account;
	private final UploadServer upload;
	private final ObjectMapper json = new ObjectMapper();
	/** Each app's cover art by its path: a plain square of the app's own colour. */
	private final Map<String, byte[]> coverArt = new HashMap<String, byte[]>();
	private final Map<String, String> bandOwners = new HashMap<String, String>();
	private final Map<String, Map<String, Object>> appPermissions = new HashMap<String, Map<String, Object>>();
	private final Map<String, Map<String, Object>> dataPermissions = new HashMap<String, Map<String, Object>>();
	private final Map<String, Map<String, Object>> socialSettings = new HashMap<String, Map<String, Object>>();
	private final Map<String, Grant> grants = new HashMap<String, Grant>();
	/** What the app sent: handshakes and pulses as {uuid, band_id1, band_id2}, device tokens as {uuid, token, store}. */
	public final List<String[]> handshakes = new ArrayList<String[]>();
	public final List<String[]> pulses = new ArrayList<String[]>();
	public final List<String[]> deviceTokens = new ArrayList<String[]>();
	/** The upload notices, each the form the app posted. */
	public final List<Map<String, String>> uploadNotices = new ArrayList<Map<String, String>>();

	public NabuApiServer(AccountServer account, UploadServer upload)
	{
		this.account = account;
		this.upload = upload;
		int[] colours = { 0x44D62C, 0x1E88E5, 0x3949AB };
		for (int app = 0; app < colours.length; app++) {
			BufferedImage art = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
			for (int i = 0; i < 48 * 48; i++)
				art.setRGB(i % 48, i / 48, colours[app]);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			try {
				ImageIO.write(art, "png", png);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			coverArt.put("/art/" + (app + 1) + ".png", png.toByteArray());
		}
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException
	{
		String host = ex.getHttpContext().getPath().replace("/", "");
		String path = ex.getRequestURI().getPath().substring(host.length() + 1);
		String method = ex.getRequestMethod();
		String body = StandInServer.body(ex);
		Map<String, String> form = form(method.equals("GET") ? ex.getRequestURI().getRawQuery() : body);
		Matcher m;

		if (host.equals("misoapps.razersynapse.com")) {
			if (path.equals("/apps"))
				json(ex, 200, catalogue());
			else if (coverArt.containsKey(path))
				StandInServer.reply(ex, 200, "image/png", coverArt.get(path));
			else
				error(ex, 404, "not_found");
			return;
		}
		if (path.equals("/token") || path.equals("/misoauth")) {
			token(ex, form);
			return;
		}
		if (path.equals("/revoke")) {
			Grant g = grants.remove(form.get("refresh_token"));
			StandInServer.reply(ex, 200, "application/json", g == null ? "{\"status\":0}" : "{\"status\":1}");
			return;
		}

		if ((m = Pattern.compile("/auth/(facebook|twitter)(/callback)?").matcher(path)).matches()) {
			boolean signedIn = account.isValid(form.get("uuid"), form.get("token"));
			if (m.group(2) == null && signedIn)
				ex.getResponseHeaders().set("Location", "https://" + host + "/auth/" + m.group(1) + "/callback");
			StandInServer.reply(ex, m.group(2) != null ? 200 : signedIn ? 302 : 401, "text/html", "");
			return;
		}

		String uuid = user(ex);
		if (uuid == null) {
			error(ex, 401, "invalid_token");
			return;
		}
		if ((m = Pattern.compile("/api/band/([^/]+)\\.json").matcher(path)).matches()) {
			String band = m.group(1), owner = bandOwners.get(band);
			if (method.equals("PUT") && (owner == null || owner.equals(uuid))) {
				bandOwners.put(band, uuid);
				json(ex, 200, status(1));
			} else if (method.equals("DELETE") && uuid.equals(owner)) {
				bandOwners.remove(band);
				json(ex, 200, status(1));
			} else {
				error(ex, owner == null ? 404 : 409, owner == null ? "band_not_associated" : "band_associated_to_another_user");
			}
		} else if ((m = Pattern.compile("/api/band/([^/]+)/check\\.json").matcher(path)).matches()) {
			String owner = bandOwners.get(m.group(1));
			Map<String, Object> r = new LinkedHashMap<String, Object>();
			r.put("band_status", owner == null ? 0 : owner.equals(uuid) ? 1 : 2);
			r.put("message", owner == null ? "Band is free" : owner.equals(uuid) ? "Band is yours" : "Band belongs to another user");
			json(ex, 200, r);
		} else if (path.equals("/api/band.json")) {
			List<String> bands = new ArrayList<String>();
			for (Map.Entry<String, String> e : bandOwners.entrySet())
				if (e.getValue().equals(uuid))
					bands.add(e.getKey());
			json(ex, 200, bands);
		} else if (path.equals("/api/device_token") && method.equals("POST")) {
			deviceTokens.add(new String[] { uuid, form.get("device_token"), form.get("store") });
			json(ex, 200, status(1));
		} else if (path.equals("/api/app_permission.json")) {
			listSetting(ex, method, body, appPermissions, uuid, "status");
		} else if (path.equals("/api/app_data_permission.json") && method.equals("POST")) {
			listSetting(ex, method, body, dataPermissions, uuid, "permissions");
		} else if ((m = Pattern.compile("/api/app_data_permission/(.+)\\.json").matcher(path)).matches()) {
			Object permissions = mine(dataPermissions, uuid).get(m.group(1));
			List<Object> r = new ArrayList<Object>();
			if (permissions != null)
				r.add(entry(m.group(1), "permissions", permissions));
			json(ex, 200, r);
		} else if ((m = Pattern.compile("/api/setting/(.+)\\.json").matcher(path)).matches()) {
			if (!m.group(1).equals(uuid))
				error(ex, 403, "access_denied");
			else
				listSetting(ex, method, body, socialSettings, uuid, "status");
		} else if (path.equals("/api/handshake") && method.equals("POST")) {
			handshakes.add(new String[] { uuid, form.get("band_id1"), form.get("band_id2") });
			Map<String, Object> r = new LinkedHashMap<String, Object>();
			r.put("handshake_id", handshakes.size());
			r.put("status", 1);
			json(ex, 200, r);
		} else if (path.equals("/api/pulse.json") && method.equals("POST")) {
			pulses.add(new String[] { uuid, form.get("band_id1"), form.get("band_id2") });
			json(ex, 200, status(1));
		} else if (path.equals("/api/upload.json") && method.equals("POST")) {
			String etag = form.get("etag") == null ? "" : form.get("etag").replace("\"", "");
			if (!uuid.equals(upload.owner(form.get("key"))) || !etag.equals(upload.md5(form.get("key")))) {
				error(ex, 400, "unknown_upload");
			} else {
				uploadNotices.add(form);
				json(ex, 200, status(1));
			}
		} else {
			error(ex, 404, "not_found");
		}
	}

	/** GET answers the caller's list of {app_id, field}; POST and PUT merge the JSON array sent into it. */
	private void listSetting(HttpExchange ex, String method, String body, Map<String, Map<String, Object>> store,
			String uuid, String field) throws IOException
	{
		Map<String, Object> mine = mine(store, uuid);
		if (method.equals("GET")) {
			List<Object> r = new ArrayList<Object>();
			for (Map.Entry<String, Object> e : mine.entrySet())
				r.add(entry(e.getKey(), field, e.getValue()));
			json(ex, 200, r);
			return;
		}
		JsonNode sent;
		try {
			sent = json.readTree(body);
		} catch (IOException e) {
			sent = null;
		}
		if (sent == null || !sent.isArray()) {
			error(ex, 400, "invalid_request");
			return;
		}
		for (JsonNode item : sent)
			if (item.hasNonNull("app_id") && item.has(field))
				mine.put(item.get("app_id").asText(), json.convertValue(item.get(field), Object.class));
		json(ex, 200, status(1));
	}

	/** The OAuth grants: password (Nabu account), refresh_token, and miso_utility (a third-party app). */
	private void token(HttpExchange ex, Map<String, String> form) throws IOException
	{
		String type = String.valueOf(form.get("grant_type"));
		Grant from = grants.get(form.get("refresh_token"));
		Grant g = new Grant();
		String refresh = UUID.randomUUID().toString();
		if (type.equals("password") && account.isValid(form.get("uuid"), form.get("token"))) {
			g.uuid = form.get("uuid");
		} else if (type.equals("miso_utility") && from != null && form.get("client_id") != null) {
			g.uuid = from.uuid;
		} else if (type.equals("refresh_token") && from != null && from.clientId.equals(form.get("client_id"))) {
			g = from;
			refresh = form.get("refresh_token");
		} else {
			Map<String, Object> r = new LinkedHashMap<String, Object>();
			r.put("error", 400);
			r.put("error_description", "invalid_grant");
			json(ex, 400, r);
			return;
		}
		if (g != from) {
			g.clientId = String.valueOf(form.get("client_id"));
			g.scope = form.get("scope") == null ? "" : form.get("scope");
		}
		g.accessToken = UUID.randomUUID().toString();
		grants.put(refresh, g);
		Map<String, Object> t = new LinkedHashMap<String, Object>();
		t.put("access_token", g.accessToken);
		t.put("token_type", "bearer");
		t.put("refresh_token", refresh);
		t.put("expires_in", 3600);
		t.put("scope", g.scope);
		json(ex, 200, t);
	}

	/** The user a band is associated with, or null. */
	public synchronized String owner(String band)
	{
		return bandOwners.get(band);
	}

	/** True while this refresh token stands (issued and not revoked). */
	public synchronized boolean isGranted(String refreshToken)
	{
		return grants.containsKey(refreshToken);
	}

	/** The social settings this user sent: each app id with its status. */
	public synchronized Map<String, Object> socialSettings(String uuid)
	{
		return new HashMap<String, Object>(mine(socialSettings, uuid));
	}

	private List<Object> catalogue()
	{
		String[][] apps = {
				{ "1", "test", "Google Play", "fitness", "Fitness", "Your steps, distance and calories.", "com.example.nabu.fitness" },
				{ "2", "runner", "Google Play", "fitness notification", "Runner", "Runs and routes with band alerts.", "com.example.nabu.runner" },
				{ "3", "facebook", "virtual", "notification", "Facebook", "Facebook alerts on the band.", "" } };
		List<Object> r = new ArrayList<Object>();
		for (String[] a : apps) {
			Map<String, Object> app = new LinkedHashMap<String, Object>();
			app.put("id", a[0]);
			app.put("client_id", a[1]);
			app.put("store", a[2]);
			app.put("scope", a[3]);
			app.put("download_url", a[6].isEmpty() ? "" : "https://play.google.com/store/apps/details?id=" + a[6]);
			app.put("configurable", a[3]);
			app.put("name", a[4]);
			app.put("description", a[5]);
			app.put("cover_art", "https://misoapps.razersynapse.com/art/" + a[0] + ".png");
			app.put("url_scheme", a[1] + "://");
			app.put("app_id", a[6]);
			r.add(app);
		}
		return r;
	}

	/** The UUID of a valid Emily Authorization, else null. */
	private String user(HttpExchange ex)
	{
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		Matcher m = EMILY.matcher(auth == null ? "" : auth);
		return m.matches() && account.isValid(m.group(1), m.group(2)) ? m.group(1) : null;
	}

	private static Map<String, Object> mine(Map<String, Map<String, Object>> store, String uuid)
	{
		if (!store.containsKey(uuid))
			store.put(uuid, new LinkedHashMap<String, Object>());
		return store.get(uuid);
	}

	private static Map<String, Object> entry(String appId, String field, Object value)
	{
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("app_id", appId);
		r.put(field, value);
		return r;
	}

	private static Map<String, Object> status(int status)
	{
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("status", status);
		return r;
	}

	static Map<String, String> form(String encoded)
	{
		Map<String, String> r = new LinkedHashMap<String, String>();
		for (String kv : encoded == null ? new String[0] : encoded.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0)
				r.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
		return r;
	}

	private void json(HttpExchange ex, int status, Object value) throws IOException
	{
		StandInServer.reply(ex, status, "application/json", json.writeValueAsString(value));
	}

	private void error(HttpExchange ex, int status, String message) throws IOException
	{
		List<Object> r = new ArrayList<Object>();
		Map<String, Object> e = new LinkedHashMap<String, Object>();
		e.put("code", String.valueOf(status));
		e.put("message", message);
		r.add(e);
		json(ex, status, r);
	}
}
