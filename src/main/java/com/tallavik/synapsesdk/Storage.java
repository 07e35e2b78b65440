/*
 * Keeps named settings in two places, the server and a per-user SharedPreferences file, and
 * reconciles the two by timestamp. Writes go to the server first and then store the server's
 * timestamp locally. Reads fetch the server copy, push the local copy back when its timestamp is
 * strictly newer, and otherwise cache the server data locally. Values travel and are cached as
 * Base64 text, and each setting uses two local keys ending in .DATA and .TIME, in a preferences
 * file named after the current user's username.
 */
package com.tallavik.synapsesdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.tallavik.synapsesdk.cop.DeleteSettingRequest;
import com.tallavik.synapsesdk.cop.GetSettingRequest;
import com.tallavik.synapsesdk.cop.PutSettingRequest;
import com.tallavik.synapsesdk.cop.SettingListRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class Storage
{
    /**
     * Stores the string's bytes in the platform default charset, which GetSettingAsString uses to
     * read them back.
     */
    public static void SetSetting(String setDir, String settingName, String data)
            throws CopException, InvalidTokenException
    {
        Log.i(TAG, "Setting ".concat(setDir).concat("/").concat(settingName));
        SetSetting(setDir, settingName, data.getBytes());
    }

    public static void SetSetting(String setDir, String settingName, int data)
            throws CopException, InvalidTokenException
    {
        Log.i(TAG, "Setting ".concat(setDir).concat("/").concat(settingName));
        // Stored as decimal text, so 42 becomes "42", which GetSettingAsInt parses back.
        SetSetting(setDir, settingName, String.valueOf(data));
    }

    public static void SetSetting(String setDir, String settingName, byte[] data)
            throws CopException, InvalidTokenException
    {
        // Device time is only the fallback local timestamp for when the server write fails with
        // CopException; on success the server's timestamp replaces it, so both copies compare
        // equal on the next read.
        Date t = new Date();
        long localSettingTimestamp = t.getTime();
        String encodedData = Base64.encodeToString(data, Base64.DEFAULT);
        try {
            localSettingTimestamp = SetSettingServer(setDir, settingName, encodedData);
            SetSettingLocal(setDir, settingName, encodedData, localSettingTimestamp);
        }
        catch (CopException ex) {
            // The value is still cached with device time before rethrowing, so a later read can
            // find the local copy newer and push it. InvalidTokenException is not caught here, so
            // in that case nothing is stored locally.
            SetSettingLocal(setDir, settingName, encodedData, localSettingTimestamp);
            throw ex;
        }
    }

    public static String GetSettingAsString(String setDir, String settingName)
            throws CopException, InvalidTokenException
    {
        byte[] data = GetSettingAsBytes(setDir, settingName);
        // Null passes through when GetRawSetting found no data.
        return data == null ? null : new String(data);
    }

    public static int GetSettingAsInt(String setDir, String settingName)
            throws CopException, InvalidTokenException
    {
        String strVal = GetSettingAsString(setDir, settingName);
        // Missing and non-numeric values both give 0: "42" gives 42, while "4x" logs an error and
        // gives 0.
        int val = 0;
        if (strVal != null) {
            try {
                val = Integer.parseInt(strVal);
            } catch (Exception ex) {
                Log.e(TAG, "Failed to convert " + strVal + " to an int", ex);
            }
        }
        return val;
    }

    public static byte[] GetSettingAsBytes(String setDir, String settingName)
            throws CopException, InvalidTokenException
    {
        String data = GetRawSetting(setDir, settingName);
        return data == null ? null : Base64.decode(data, Base64.DEFAULT);
    }

    public static List<Setting> GetSettingList(String setDir, String settingName)
            throws CopException, InvalidTokenException
    {
        List<Setting> settings = null;
        SettingListRequest req = new SettingListRequest(Authentication.GetCurrentUser(), setDir, settingName);
        if (!req.Execute()) {
            // This error code counts as an empty directory, so callers get an empty list instead
            // of an exception.
            if (req.GetResponse().GetFirstError() == CopException.CopError.GET_SETTING_LIST_FAILED.GetErrorCode()) {
                settings = new ArrayList<Setting>(); // no settings
            } else if (req.GetResponse().IsTokenVaid()) {
                throw new CopException(req.GetResponse());
            } else {
                throw new InvalidTokenException();
            }
        } else {
            settings = req.GetResponse().GetSettings();
        }

        return settings;
    }

    /**
     * Same reconciliation as GetRawSetting, but it wraps the result with its source and never
     * throws CopException: any failed request with a valid token falls back to the local copy, and
     * the result is null when neither side yields data.
     */
    public static SettingData GetSettingNew(String setDir, String settingName) throws InvalidTokenException
    {
        SettingData settingData = null;
        GetSettingRequest req = new GetSettingRequest(Authentication.GetCurrentUser(), setDir, settingName);
        if (!req.Execute()) {
            if (!req.GetResponse().IsTokenVaid())
                throw new InvalidTokenException();

            Log.i(TAG, "Server setting not found");
            String encodedData = GetSettingLocal(setDir, settingName);
            if(encodedData != null)
                settingData = new SettingData(encodedData, SettingData.SettingSource.LOCAL);

        } else {
            // A missing local timestamp reads as 0. Example: local 1500 and server 1200 take the
            // local branch, while local 1200 and server 1500 download.
            long localTime = GetLocalTime(setDir, settingName);
            long serverTime = req.GetResponse().GetTimestamp();
            Log.i(TAG, "Local time: " + String.valueOf(localTime) + "  Server time:" + String.valueOf(serverTime));
            if (localTime > serverTime) {
                Log.i(TAG, "Local setting is newer");

                String encodedData = GetSettingLocal(setDir, settingName);
                // Pushing the newer local copy is best effort; a failure is only logged and the
                // local value is still returned.
                try {  SetSettingServer(setDir, settingName, encodedData);  } // send local setting to server
                catch (Exception ex) { Log.w(TAG, "Failed to update server with new setting."); }
                settingData = new SettingData(encodedData, SettingData.SettingSource.LOCAL);
            } else if (localTime < serverTime) {
                Log.i(TAG, "Server setting is newer");

                byte[] data = req.GetResponse().GetData();
                if (data == null) {
                    Log.e(TAG, "Failed to retrieve setting data from server");
                } else {
                    String encodedData = new String(data);
                    // Caching with the server's timestamp makes the two timestamps equal, so the
                    // next read takes the equal branch without downloading.
                    SetSettingLocal(setDir, settingName, encodedData, req.GetResponse().GetTimestamp());
                    settingData = new SettingData(encodedData, SettingData.SettingSource.SERVER);
                }
            } else {
                Log.i(TAG, "Settings are the same; using local setting.");
                String encodedData = GetSettingLocal(setDir, settingName);
                settingData = new SettingData(encodedData, SettingData.SettingSource.LOCAL);
            }
        }

        return settingData;
    }

    /// <summary>
        /// Deletes an existing setting from the secure storage.
        /// </summary>
        /// <param name="setDir">Setting directory (i.e. the setting path)</param>
        /// <param name="settingName">Setting name (i.e. the setting key)</param>
        public static void DeleteSetting(String setDir, String settingName) throws InvalidTokenException, CopException {
            // The local copy is removed before the server call, so it is gone even when the server
            // delete then fails.
            DeleteSettingLocal(setDir, settingName);

            DeleteSettingRequest req = new DeleteSettingRequest(Authentication.GetCurrentUser(), setDir, settingName);
            if (!req.Execute()) {
                if (req.GetResponse().IsTokenVaid()) {
                    // GET_SETTING_FAILED means the server had no such setting, which counts as
                    // already deleted.
                    if (req.GetResponse().GetFirstError() != CopException.CopError.GET_SETTING_FAILED.GetErrorCode()) {
                        throw new CopException(req.GetResponse());
                    }
                } else {
                    // After a successful token refresh the whole delete is retried, including the
                    // local removal; any other refresh outcome raises InvalidTokenException.
                    if(SynapseSDK.GetInstance().RefreshToken() == RefreshTokenResponse.SUCCESS)
                        DeleteSetting(setDir, settingName);
                    else
                        throw new InvalidTokenException();
                }
            }
        }

    private static final String TAG = "Storage";

    /**
     * Returns the reconciled Base64 text or null, and rewrites the local cache whenever the server
     * copy is used.
     */
    private static String GetRawSetting(String setDir, String settingName)
            throws CopException, InvalidTokenException
    {
        String encodedData = null;
        GetSettingRequest req = new GetSettingRequest(Authentication.GetCurrentUser(), setDir, settingName);
        if (!req.Execute()) {
            // Only GET_SETTING_FAILED is taken to mean that the setting is not on the server; any
            // other error raises CopException, or InvalidTokenException when the token is bad.
            if (req.GetResponse().GetFirstError() != CopException.CopError.GET_SETTING_FAILED.GetErrorCode()) {
                if (req.GetResponse().IsTokenVaid()) {
                    throw new CopException(req.GetResponse());
                } else {
                    throw new InvalidTokenException();
                }
            }

            Log.i(TAG, "Server setting not found");
            encodedData = GetSettingLocal(setDir, settingName);
        } else if (IsLocalNewer(setDir, settingName, req.GetResponse().GetTimestamp())) {
            Log.i(TAG, "Local setting is newer");

            encodedData = GetSettingLocal(setDir, settingName);
            try {
                SetSettingServer(setDir, settingName, encodedData);
            } catch (Exception ex) {
                Log.w(TAG, "Failed to update server with new setting.");
            }
        } else {
            Log.i(TAG, "Server setting is newer");

            // Null data leaves encodedData null, so the caller sees a missing setting and the
            // cache is not touched.
            byte[] data = req.GetResponse().GetData();
            if (data == null) {
                Log.e(TAG, "Failed to retrieve setting data from server");
            } else {
                encodedData = new String(data);
                SetSettingLocal(setDir, settingName, encodedData, req.GetResponse().GetTimestamp());
            }
        }

        return encodedData;
    }

    private static String GetSettingLocal(String setDir, String settingName)
    {
        Context context = SynapseSDK.AppContext;
        // The key joins the directory and the name with no separator, e.g. "prefs/" and "volume"
        // give "prefs/volume.DATA".
        String dataKey = setDir.concat(settingName).concat(".DATA");
        SharedPreferences settings = context.getSharedPreferences(Authentication.GetCurrentUser().GetUsername(), Context.MODE_PRIVATE);
        return settings.getString(dataKey, null);
    }

    private static void SetSettingLocal(String setDir, String settingName, String data, long timestamp)
    {
        Context context = SynapseSDK.AppContext;
        String dataKey = setDir.concat(settingName).concat(".DATA");
        String timeKey = setDir.concat(settingName).concat(".TIME");
        SharedPreferences settings = context.getSharedPreferences(Authentication.GetCurrentUser().GetUsername(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(dataKey, data);
        editor.putLong(timeKey, timestamp);
        // commit writes synchronously, so the data and timestamp are persisted before the method
        // returns.
        editor.commit();
    }

    private static long SetSettingServer(String setDir, String settingName, String data)
            throws CopException, InvalidTokenException
    {
        PutSettingRequest req = new PutSettingRequest(Authentication.GetCurrentUser(), setDir, settingName, data);
        if (!req.Execute()) {
            if(req.GetResponse().IsTokenVaid()) {
                throw new CopException(req.GetResponse());
            } else {
                throw new InvalidTokenException();
            }
        }

        // The server's timestamp for this write becomes the local timestamp, so the two copies
        // match.
        return req.GetResponse().GetRequestStatus().Timestamp;
    }

    private static void DeleteSettingLocal(String setDir, String settingName)
    {
        Context context = SynapseSDK.AppContext;
        String dataKey = setDir.concat(settingName).concat(".DATA");
        String timeKey = setDir.concat(settingName).concat(".TIME");
        SharedPreferences settings = context.getSharedPreferences(Authentication.GetCurrentUser().GetUsername(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(dataKey);
        editor.remove(timeKey);
        editor.commit();
    }

    private static boolean IsLocalNewer(String setDir, String settingName, long serverTimestamp)
    {
        boolean isLocalNewer = false;
        try {
            Context context = SynapseSDK.AppContext;
            String timeKey = setDir.concat(settingName).concat(".TIME");
            SharedPreferences settings = context.getSharedPreferences(Authentication.GetCurrentUser().GetUsername(), Context.MODE_PRIVATE);
            // A missing entry reads as 0, so the server copy wins unless something was cached with
            // a larger time.
            long localTimestamp = settings.getLong(timeKey, 0);
            Log.i(TAG, "Local time: " + String.valueOf(localTimestamp) + "  Server time:" + String.valueOf(serverTimestamp));
            if (localTimestamp > serverTimestamp)
                isLocalNewer = true;
        } catch(Exception ex) {
            // Any failure is logged and treated as not newer, so the server copy is used.
            Log.e(TAG, "IsLocalNewer Failed", ex);
        }

        return isLocalNewer;
    }

    private static long GetLocalTime(String setDir, String settingName)
    {
        long localTimestamp = 0;
        try {
            Context context = SynapseSDK.AppContext;
            String timeKey = setDir.concat(settingName).concat(".TIME");
            SharedPreferences settings = context.getSharedPreferences(Authentication.GetCurrentUser().GetUsername(), Context.MODE_PRIVATE);
            localTimestamp = settings.getLong(timeKey, 0);
        } catch(Exception ex) {
            // Any failure is logged and 0 is returned, so GetSettingNew treats the server copy as
            // newer unless the server timestamp is 0 too.
            Log.e(TAG, "IsSameTime Failed", ex);
        }

        return localTimestamp;
    }
}
