/*
 * Calls each processor, the upload chain and FirmwareChecker as the app does, against a server
 * started fresh for each test, and checks both the callback the app would get and what the server
 * recorded. Callbacks are caught by hear, which builds a java.lang.reflect.Proxy for the callback
 * interface and records the first method called with its first argument. It keeps running
 * Robolectric's main looper until that call arrives. setUp registers and signs in one account, so
 * requests carry that user's id and token, and tearDown signs out and stops the server. Tests that
 * need an unreachable address set the nabu.server system property.
 */
package com.tallavik.android.nabu.servers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.tallavik.android.nabu.listeners.*;
import com.tallavik.android.nabu.models.AppDataPermission;
import com.tallavik.android.nabu.models.AppPermission;
import com.tallavik.android.nabu.models.BandAssociateStatus;
import com.tallavik.android.nabu.models.DataPermission;
import com.tallavik.android.nabu.models.Device;
import com.tallavik.android.nabu.models.NabuApplication;
import com.tallavik.android.nabu.models.SnsAppList;
import com.tallavik.android.nabu.models.SnsApplication;
import com.tallavik.android.nabu.models.Token;
import com.tallavik.android.nabu.processors.*;
import com.tallavik.android.nabu.utilities.Constants;
import com.tallavik.android.nabu.utilities.FileUtils;
import com.tallavik.android.nabu.utilities.NabuImageLoader;
import com.tallavik.android.nabu.volley.MyVolley;
import com.tallavik.android.nabu.xml.XMLUtils;
import com.tallavik.android.nabu.xml.models.BandSettings;
import com.tallavik.android.nabu.xml.models.Module;
import com.tallavik.standin.FirmwareServer;
import com.tallavik.standin.StandInServer;
import com.tallavik.synapsesdk.LoginType;
import com.tallavik.synapsesdk.RazerUser;
import com.tallavik.synapsesdk.SignupRequest;
import com.tallavik.synapsesdk.SynapseSDK;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.simpleframework.xml.core.Persister;

/** The jobs of the Nabu server API, the upload chain and the firmware server, as the app calls them, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NabuServerTest
{
	/**
	 * The serial used as the band id in every request, so server records can be matched against
	 * it.
	 */
	private static final String BAND = "NABU0001";

	private StandInServer server;
	private Context ctx;
	/**
	 * The signed-in user, whose id the server is expected to store with pulses, handshakes and
	 * device tokens.
	 */
	private RazerUser user;

	@Before
	public void setUp() throws Exception
	{
		// Started before signing up so that registration and login reach this server.
		server = StandInServer.start();
		ctx = RuntimeEnvironment.getApplication();
		SynapseSDK sdk = SynapseSDK.GetInstance();
		sdk.Register(new SignupRequest("runner01", "ann@example.com", "+15551234567", "secret123"));
		sdk.Login("ann@example.com", "secret123", LoginType.Email, true);
		user = sdk.GetCurrentUser();
	}

	@After
	public void tearDown()
	{
		// Signing out first keeps the SDK instance from carrying this user into the next test.
		SynapseSDK.GetInstance().Logout();
		server.stop();
	}

	/** Records the first callback method called and its argument. */
	private static class Heard implements InvocationHandler
	{
		/**
		 * The name of the first callback method called. It is volatile because waitFor polls it on
		 * the test thread while the callback may arrive on another thread.
		 */
		volatile String method;
		/**
		 * The first argument of that call, or null for a method with no arguments. It is assigned
		 * before method, so a reader that sees method set also sees this value.
		 */
		volatile Object value;

		@Override
		public Object invoke(Object proxy, Method m, Object[] args)
		{
			// equals, hashCode and toString from Object are answered here, so the proxy can be
			// compared, hashed or printed without counting as a callback. equals is identity, and
			// every proxy hashes to 0.
			if (m.getDeclaringClass() == Object.class)
				return m.getName().equals("equals") ? proxy == args[0] : m.getName().equals("hashCode") ? 0 : "Heard";
			// Only the first callback is kept. Any later call leaves both fields unchanged.
			if (method == null) {
				value = args == null ? null : args[0];
				method = m.getName();
			}
			// Every callback gets null as its result, so this works only for interfaces whose
			// methods return void or an object type.
			return null;
		}
	}

	/** Makes the call with a callback of the given type, runs the main looper until it is called, checks which method. */
	private <C> Object hear(String expected, Class<C> type, Consumer<C> call) throws InterruptedException
	{
		Heard h = new Heard();
		// The proxy implements only the requested interface and is handed to the call as the app's
		// callback.
		call.accept(type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, h)));
		// waitFor gives up after ten seconds without throwing. If nothing was heard, the assertion
		// below then fails with method still null.
		waitFor(() -> h.method != null);
		// The recorded argument is used as the failure message, so a wrong path shows what it
		// carried. The argument is also returned for the test's own checks.
		assertEquals(String.valueOf(h.value), expected, h.method);
		return h.value;
	}

	private <C> Object ok(Class<C> type, Consumer<C> call) throws InterruptedException
	{
		// Expects the success path and returns its first argument, for example true for the band
		// calls or the parsed list for queries.
		return hear("onRequestSuccess", type, call);
	}

	private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException
	{
		// Idles the main looper, where responses are delivered, every 5 ms until the condition
		// holds or 10000 ms pass. It returns silently on timeout.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(5))
			shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void bandIsAssociatedLookedUpAndLetGo() throws Exception
	{
		// Associating yields true. The query then lists exactly this band, and its status is 1.
		assertEquals(true, ok(BandRequestCallback.class, cb -> new BandAssociateProcessor(ctx).request(ctx, BAND, cb)));
		assertEquals(Arrays.asList(BAND), ok(AssociatedBandQueryCallback.class, cb -> new AssociatedBandQueryProcessor(ctx).request(ctx, cb)));
		BandAssociateStatus status = (BandAssociateStatus) ok(BandAssociatedStatusCallback.class,
				cb -> new BandAssociateStatusProcessor(ctx).request(ctx, BAND, cb));
		assertEquals(1, status.bandStatus);

		// Disassociation is confirmed by the same query now returning an empty list, so these
		// calls depend on running in this order against one server.
		assertEquals(true, ok(BandRequestCallback.class, cb -> new BandDisociateProcessor(ctx).request(ctx, BAND, cb)));
		assertEquals(Arrays.asList(), ok(AssociatedBandQueryCallback.class, cb -> new AssociatedBandQueryProcessor(ctx).request(ctx, cb)));
	}

	@Test
	public void socialSettingsAreSavedAndReadBack() throws Exception
	{
		// Two apps with status 1 and 0. Reading them back must give the same order and the same
		// status for each.
		List<SnsApplication> apps = Arrays.asList(new SnsApplication("facebook", 1), new SnsApplication("twitter", 0));
		assertEquals(true, ok(NabuAddSettingCallback.class, cb -> new NabuAddSettingProcessor(ctx).request(ctx, user.GetId(), apps, cb)));

		SnsAppList read = (SnsAppList) ok(NabuQuerySettingCallback.class, cb -> new NabuQuerySettingProcessor(ctx).request(ctx, user.GetId(), cb));
		assertEquals("[SnsApplication [appId=facebook, status=1], SnsApplication [appId=twitter, status=0]]", read.appList.toString());
	}

	@Test
	public void bandSettingsAreSavedAndReadOnTheAccount() throws Exception
	{
		BandSettings settings = new BandSettings();
		settings.SerialNumber = BAND;
		settings.BandName = "Ann's Nabu";
		settings.Brightness = BandSettings.High;
		// The settings are turned into XML text by XMLUtils.parseXML and stored under the
		// account's Devices\Nabu\Settings folder, using the serial as the file name.
		SynapseSDK.GetInstance().SetSetting("Devices\\Nabu\\Settings", BAND + ".xml", new XMLUtils().parseXML(settings));

		// Clearing the preferences named by the account's email removes the local copy, so
		// GetSetting has to fetch the file from the server.
		ctx.getSharedPreferences("ann@example.com", 0).edit().clear().commit();
		String xml = SynapseSDK.GetInstance().GetSetting("Devices\\Nabu\\Settings", BAND + ".xml").GetString();
		// Simple XML's non-strict read skips elements that BandSettings does not map.
		BandSettings read = new Persister().read(BandSettings.class, xml, false);
		assertEquals("Ann's Nabu", read.BandName);
		assertEquals(BandSettings.High, read.Brightness);
	}

	@Test
	public void appAndDataPermissionsAreGrantedAndQueried() throws Exception
	{
		AppPermission app = new AppPermission();
		app.appId = "com.example.nabu.runner";
		app.status = 1;
		// Grants the app, after which the query must show status 1 on its first entry.
		assertEquals(true, ok(AppPermissionSettingCallback.class,
				cb -> new AppPermissionSettingProcessor(ctx).request(ctx, Arrays.asList(app), cb)));
		List<?> apps = (List<?>) ok(AppPermissionQuerySettingCallback.class, cb -> new AppPermissionQuerySettingProcessor(ctx).request(ctx, cb));
		assertEquals(1, ((AppPermission) apps.get(0)).status);

		AppDataPermission data = new AppDataPermission();
		data.appId = "com.example.nabu.runner";
		// A single DataPermission for steps with status 1 is granted. The query by app id must
		// return it in its first entry's list.
		data.list = Arrays.asList(new DataPermission());
		data.list.get(0).dataType = "steps";
		data.list.get(0).status = 1;
		assertEquals(true, ok(DataPermissionSettingCallback.class,
				cb -> new DataPermissionSettingProcessor(ctx).request(ctx, Arrays.asList(data), cb)));
		List<?> read = (List<?>) ok(DataPermissionQuerySettingCallback.class,
				cb -> new DataPermissionQuerySettingProcessor(ctx).request(ctx, "com.example.nabu.runner", cb));
		DataPermission steps = ((AppDataPermission) read.get(0)).list.get(0);
		assertEquals("steps", steps.dataType);
		assertEquals(1, steps.status);
	}

	@Test
	public void pulseIsSent() throws Exception
	{
		// The two codes are sent joined by a comma. The server records user id, band and "B2,B3"
		// as one entry.
		assertEquals(true, ok(PulseRequestCallback.class, cb -> new PulseProcessor(ctx).request(ctx, BAND, new String[] { "B2", "B3" }, cb)));
		assertArrayEquals(new String[] { user.GetId(), BAND, "B2,B3" }, server.nabu.pulses.get(0));
	}

	@Test
	public void handshakeIsUploaded() throws Exception
	{
		// A handshake is stored as the same three-part entry but with a single code.
		assertEquals(true, ok(HandShakeRequestCallback.class, cb -> new HandShakeProcessor(ctx).request(ctx, BAND, "B2", cb)));
		assertArrayEquals(new String[] { user.GetId(), BAND, "B2" }, server.nabu.handshakes.get(0));
	}

	@Test
	public void deviceTokenIsRegistered() throws Exception
	{
		assertEquals(true, ok(DeviceTokenRequestCallback.class, cb -> new DeviceTokenProcessor(ctx).request(ctx, "gcm-42", "Google Play", cb)));
		assertArrayEquals(new String[] { user.GetId(), "gcm-42", "Google Play" }, server.nabu.deviceTokens.get(0));
	}

	@Test
	public void thirdPartyTokenIsIssuedRefreshedAndRevoked() throws Exception
	{
		// The account's own token pair is fetched first. Its refresh token then authorizes a
		// client called runner with the fitness scope.
		Token own = (Token) ok(TokenCallback.class, cb -> new TokenProcessor(ctx).request(ctx, user.GetId(), user.GetToken(), cb));
		Token client = (Token) ok(AuthorizeRequestCallback.class,
				cb -> new AuthorizeProcessor(ctx).authorize(ctx, own.refreshToken, "runner", "fitness", cb));
		assertEquals("fitness", client.scope);

		Token refreshed = (Token) ok(TokenRefreshCallback.class, cb -> new TokenRefreshProcessor(ctx).request(ctx, "runner", client.refreshToken, cb));
		// A refresh must issue an access token different from the one it replaces.
		assertNotEquals(client.accessToken, refreshed.accessToken);

		// Once revoked, the server no longer grants the refresh token, and a further refresh
		// reaches onRequestFailed with "SERVER ERROR".
		assertEquals(true, ok(RevokeTokenRequestCallback.class, cb -> new RevokeTokenProcessor(ctx).request(ctx, client.refreshToken, cb)));
		assertFalse(server.nabu.isGranted(client.refreshToken));
		assertEquals("SERVER ERROR", hear("onRequestFailed", TokenRefreshCallback.class,
				cb -> new TokenRefreshProcessor(ctx).request(ctx, "runner", client.refreshToken, cb)));
	}

	/**
	 * Builds the Device that FirmwareChecker receives. Only the version changes between checks.
	 */
	private Device band(String version)
	{
		Device d = new Device();
		d.deviceId = BAND;
		d.sku = "RZ18-0001";
		d.modelNumber = "Nabu1.0";
		d.version = version;
		return d;
	}

	@Test
	public void newFirmwareIsFoundAndDownloadedWithItsChecksum() throws Exception
	{
		// A band already on FirmwareServer.VERSION hears onCurrentLatestVersion.
		hear("onCurrentLatestVersion", FirmwareChecker.FirmwareCheckCallback.class,
				cb -> new FirmwareChecker(ctx, cb, FirmwareServer.VERSION).checkFirmware(band(FirmwareServer.VERSION)));

		// Built with no check callback and used only for the download, once the Module is known.
		FirmwareChecker checker = new FirmwareChecker(ctx, null, "1.0.0.0");
		Module firmware = (Module) hear("onNewfirmwareAvailable", FirmwareChecker.FirmwareCheckCallback.class,
				cb -> new FirmwareChecker(ctx, cb, "1.0.0.0").checkFirmware(band("1.0.0.0")));
		assertEquals(FirmwareServer.VERSION, firmware.Version);

		File file = (File) hear("FirmwareDownloadComplete", FirmwareChecker.FirmwareDownloadCallback.class,
				cb -> checker.DownloadNewFirmware(firmware, cb));
		// The downloaded file's MD5 must equal the checksum the firmware server holds.
		assertEquals(server.firmware.checksum, FileUtils.calculateMD5(file));
	}

	@Test
	public void activityFileIsUploaded() throws Exception
	{
		// The uploader takes the band's data from cacheDir/nabu_data, named
		// file_<type>_<serial>.bin, so the test writes the file there itself.
		File dir = new File(ctx.getCacheDir(), "nabu_data");
		dir.mkdirs();
		File file = new File(dir, "file_fitness_" + BAND + ".bin");
		byte[] records = { 24, 5, 17, 9, 30, 0x01, 0x2C, 0, 12, 0, (byte) 200, 0, 40, 24, 5, 17, 9, 45, 0, 80, 0, 3, 0, 60, 0, 9 };
		FileOutputStream out = new FileOutputStream(file);
		out.write(records);
		out.close();

		// A one-element array lets the anonymous listener set a flag that waitFor can read.
		boolean[] done = new boolean[1];
		new FileUploader().uploadFile(ctx, BAND, FileUploader.FITNESS, new FileUploader.FileUploadResponseListener() {
			public void uploadSuccess() { done[0] = true; }
			public void uploadFail() { }
		});
		waitFor(() -> done[0]);

		// A successful upload deletes the local file. The server gets a notice naming the band,
		// the fitness type and the key under which the upload store holds the identical bytes.
		assertFalse(file.exists());
		Map<String, String> notice = server.nabu.uploadNotices.get(0);
		assertEquals(BAND, notice.get("band_id"));
		assertEquals("fitness", notice.get("data_type"));
		assertArrayEquals(records, server.upload.file(notice.get("key")));

		// The same bytes written as a raw file go through the RAW type and produce a second notice
		// with data_type raw.
		out = new FileOutputStream(new File(dir, "file_raw_" + BAND + ".bin"));
		out.write(records);
		out.close();
		hear("uploadSuccess", FileUploader.FileUploadResponseListener.class, cb -> new FileUploader().uploadFile(ctx, BAND, FileUploader.RAW, cb));
		assertEquals("raw", server.nabu.uploadNotices.get(1).get("data_type"));
	}

	@Test
	public void uploadThatCannotReachTheServerFails() throws Exception
	{
		// Points requests at port 1 on the loopback address, where the upload cannot connect and
		// must end in uploadFail.
		System.setProperty("nabu.server", "http://127.0.0.1:1");
		hear("uploadFail", FileUploader.FileUploadResponseListener.class, cb -> new FileUploader().uploadFile(ctx, BAND, FileUploader.FITNESS, cb));
		// With ConnectivityManager then reporting no active network, the upload must still end in
		// uploadFail.
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		hear("uploadFail", FileUploader.FileUploadResponseListener.class, cb -> new FileUploader().uploadFile(ctx, BAND, FileUploader.FITNESS, cb));
	}

	@Test
	public void withNoUserSignedInTheUploadFails() throws Exception
	{
		// Credentials are cleared as well as signing out, so no saved login is left to restore a
		// user.
		SynapseSDK.GetInstance().Logout();
		SynapseSDK.GetInstance().ClearSavedCredentials();
		hear("uploadFail", FileUploader.FileUploadResponseListener.class, cb -> new FileUploader().uploadFile(ctx, BAND, FileUploader.FITNESS, cb));

		VolleyError[] heard = new VolleyError[1];
		// A NotifyFileRequest added straight to the Volley queue with no user signed in must give
		// its error listener an AuthFailureError.
		MyVolley.getRequestQueue().add(new NotifyFileRequest(ctx, Request.Method.POST, Constants.MISO_SERVER_URL + Constants.NOTIFY_UPLOAD,
				new HashMap<String, String>(), null, e -> heard[0] = e));
		waitFor(() -> heard[0] != null);
		assertTrue(String.valueOf(heard[0]), heard[0] instanceof AuthFailureError);
	}

	@Test
	public void supportedAppsAreListed() throws Exception
	{
		// The list keeps the server's order. The checks cover the first entry's store and package,
		// and the third entry's social login URL.
		List<?> apps = (List<?>) ok(SupportedAppListRequestCallback.class, cb -> new SupportedAppListProcessor(ctx).request(ctx, cb));
		NabuApplication first = (NabuApplication) apps.get(0);
		assertEquals("Google Play", first.store);
		assertEquals("com.example.nabu.fitness", first.packageName);
		assertEquals("https://nabu.razersynapse.com/auth/facebook", ((NabuApplication) apps.get(2)).snsLoginUrl);
	}

	@Test
	public void aSingleIconThatFailsToDownloadReachesTheErrorPath() throws Exception
	{
		// A download from an empty URL must reach onErrorResponse.
		hear("onErrorResponse", NabuImageLoader.NabuImageLoaderListener.class, l -> new NabuImageLoader().download("", "7", "test", l));
	}

	// ---- the rules the jobs rest on

	@Test
	public void serverErrorReachesTheFailurePathWithErrorHandlersMessage() throws Exception
	{
		// A serial not associated with this account makes the server answer with an error, which
		// reaches onRequestFailed as "SERVER ERROR".
		assertEquals("SERVER ERROR", hear("onRequestFailed", BandRequestCallback.class, cb -> new BandDisociateProcessor(ctx).request(ctx, "NOT-MINE", cb)));
	}

	@Test
	public void noConnectionReachesTheFailurePathAsAConnectionError() throws Exception
	{
		// The stopped server's url now has nothing listening, so the request cannot connect and
		// reaches onRequestFailed as "CONNECTION ERROR".
		server.stop();
		System.setProperty("nabu.server", server.url);
		assertEquals("CONNECTION ERROR", hear("onRequestFailed", BandRequestCallback.class, cb -> new BandDisociateProcessor(ctx).request(ctx, BAND, cb)));
	}

	@Test
	public void firmwareWhoseChecksumDoesNotMatchIsRefused() throws Exception
	{
		Module firmware = (Module) hear("onNewfirmwareAvailable", FirmwareChecker.FirmwareCheckCallback.class,
				cb -> new FirmwareChecker(ctx, cb, "1.0.0.0").checkFirmware(band("1.0.0.0")));
		firmware.Checksum = "00000000000000000000000000000000";

		// With the Module's checksum changed, the download must fail and leave no NabuFirmware
		// file in the cache directory.
		hear("FirmwareDownloadFailed", FirmwareChecker.FirmwareDownloadCallback.class,
				cb -> new FirmwareChecker(ctx, null, "1.0.0.0").DownloadNewFirmware(firmware, cb));
		assertFalse(new File(ctx.getCacheDir(), "NabuFirmware").exists());
	}

	@Test
	public void firmwareDownloadCutOffFails() throws Exception
	{
		Module firmware = (Module) hear("onNewfirmwareAvailable", FirmwareChecker.FirmwareCheckCallback.class,
				cb -> new FirmwareChecker(ctx, cb, "1.0.0.0").checkFirmware(band("1.0.0.0")));
		// The address changes only after the check, so the Module is valid but its download cannot
		// connect.
		System.setProperty("nabu.server", "http://127.0.0.1:1");
		assertEquals("CONNECTION ERROR", hear("FirmwareDownloadFailed", FirmwareChecker.FirmwareDownloadCallback.class,
				cb -> new FirmwareChecker(ctx, null, "1.0.0.0").DownloadNewFirmware(firmware, cb)));
	}

	@Test
	public void unauthorizedRequestIsRefused() throws Exception
	{
		// With the token revoked on the account side, the pulse is refused with "AUTHENTICATION
		// FAILED" and the server records nothing.
		server.account.revoke(user.GetToken());
		assertEquals("AUTHENTICATION FAILED", hear("onRequestFailed", PulseRequestCallback.class,
				cb -> new PulseProcessor(ctx).request(ctx, BAND, new String[] { "B2" }, cb)));
		assertTrue(server.nabu.pulses.isEmpty());
	}
}
