/*
 * Checks that paired bands, the current band, band settings, notifications and assets survive in
 * phone storage. restart empties AppSingleton's in-memory list and current id, so any later read
 * must come from storage. Bands are written through Utility.upsertDevice or DatabaseHelper.save
 * and reloaded with Utility.loadPairedDevices. Settings go through Utility.saveSettings and
 * loadSettings.
 */
package com.tallavik.android.nabu.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tallavik.android.nabu.dao.AssetDao;
import com.tallavik.android.nabu.dao.NabuNotificationDao;
import com.tallavik.android.nabu.db.DatabaseHelper;
import com.tallavik.android.nabu.models.AppSingleton;
import com.tallavik.android.nabu.models.Asset;
import com.tallavik.android.nabu.models.Device;
import com.tallavik.android.nabu.models.NabuNotification;
import com.tallavik.android.nabu.xml.models.BandSettings;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the app keeps on the phone: paired bands, their settings, notifications and assets. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest
{
	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Sets only the MAC address and serial. Every other field keeps its default.
	 */
	private static Device device(String mac, String id)
	{
		Device d = new Device();
		d.macAddress = mac;
		d.deviceId = id;
		return d;
	}

	/** The next start of the app: nothing in memory. */
	private static void restart()
	{
		// Clears memory only. The database and preferences written by earlier steps stay, as they
		// would across an app restart.
		AppSingleton.getInstance().setPairedDeviceList(new ArrayList<Device>());
		AppSingleton.getInstance().currentDeviceID = "";
	}

	@Test
	public void pairedBandsAndTheirSettingsOutliveARestart()
	{
		restart();
		Utility.upsertDevice(ctx, device("AA:00:00:00:00:01", "NABU0001"));
		Utility.upsertDevice(ctx, device("AA:00:00:00:00:02", "NABU0002"));
		// The current band is chosen before the settings are saved. After the restart,
		// loadSettings returns what was saved here.
		Utility.setCurrentDeviceID(ctx, "NABU0002");
		BandSettings settings = new BandSettings();
		settings.BandName = "Second band";
		Utility.saveSettings(ctx, settings);

		restart();
		Utility.loadPairedDevices(ctx);
		List<Device> paired = AppSingleton.getInstance().getPairedDeviceList(ctx);
		assertEquals(2, paired.size());
		assertEquals("NABU0002", AppSingleton.getInstance().getCurrentDevice(ctx).deviceId);
		assertEquals("Second band", Utility.loadSettings(ctx).BandName);

		// a band let go is gone after the next start
		DatabaseHelper.getInstance(ctx).delete(paired.get(0));
		// The band was deleted through DatabaseHelper alone, so it is the reload after this
		// restart that shows one band left.
		restart();
		Utility.loadPairedDevices(ctx);
		assertEquals("NABU0002", AppSingleton.getInstance().getPairedDeviceList(ctx).get(0).deviceId);
		assertEquals(1, AppSingleton.getInstance().getPairedDeviceList(ctx).size());
	}

	@Test
	public void theBandLeftCurrentWhenTheCurrentOneIsRemovedStaysCurrentAfterARestart()
	{
		restart();
		Utility.upsertDevice(ctx, device("AA:00:00:00:00:01", "NABU0001"));
		Utility.upsertDevice(ctx, device("AA:00:00:00:00:02", "NABU0002"));
		Utility.setCurrentDeviceID(ctx, "NABU0001");
		// Removing the current band must move "current" to the remaining band and keep that choice
		// in storage, because restart clears currentDeviceID.
		AppSingleton.getInstance().removeDevice(ctx, device("AA:00:00:00:00:01", "NABU0001"));

		restart();
		// No loadPairedDevices call comes first, so getCurrentDevice must find the band from
		// storage on its own.
		assertEquals("NABU0002", AppSingleton.getInstance().getCurrentDevice(ctx).deviceId);
	}

	@Test
	public void aDamagedBandFileIsNotRewrittenFromThePartRead() throws Exception
	{
		DatabaseHelper db = DatabaseHelper.getInstance(ctx);
		db.save(device("AA:00:00:00:00:01", "NABU0001"));
		db.save(device("AA:00:00:00:00:02", "NABU0002"));
		// one byte of the file is damaged, at the end of the second band's block
		File file = new File(ctx.getDir("data", Context.MODE_PRIVATE), "Device.avro");
		byte[] damaged = Files.readAllBytes(file.toPath());
		// XOR with 1 flips the lowest bit of the file's last byte, inside the second band's block.
		damaged[damaged.length - 1] ^= 1;
		Files.write(file.toPath(), damaged);
		Device renamed = device("AA:00:00:00:00:01", "NABU0001");
		renamed.name = "Ann's Nabu";
		// The save must return false and leave the damaged bytes on disk exactly as they were.
		assertFalse(db.save(renamed));
		assertArrayEquals(damaged, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void notificationsAndAssetsAreKeptInTheDatabase()
	{
		NabuNotification n = new NabuNotification();
		n.text1 = "Ann";
		n.text2 = "Running late";
		NabuNotificationDao notifications = NabuNotificationDao.getInstance();
		// The notification is inserted, found, updated, then deleted by its _id. Afterwards
		// isExists must report it gone.
		notifications.insertNabuNotification(ctx, n);
		assertTrue(notifications.isExists(ctx, n));
		n.text2 = "On my way";
		notifications.updateNabuNotification(ctx, n);
		notifications.deleteNabuNotification(ctx, n._id);
		assertFalse(notifications.isExists(ctx, n));

		Asset a = new Asset();
		a.name = "steps";
		AssetDao assets = AssetDao.getInstance();
		assets.insertAsset(ctx, a);
		assertTrue(assets.isExists(ctx, a));
		// deleteAllAssetTypes removes the asset inserted above, so isExists turns false.
		assets.deleteAllAssetTypes(ctx);
		assertFalse(assets.isExists(ctx, a));
	}
}
