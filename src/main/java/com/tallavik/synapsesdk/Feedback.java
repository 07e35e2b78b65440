/*
 * Builds and sends a user feedback report as one multipart POST to a fixed HTTPS endpoint. Submit
 * asks GetEntity for the form, which fills text parts from the public fields, app version, current
 * user and device info, then appends a zip of SupplementalFiles and a zip of this app's logcat
 * lines when requested. Empty or unavailable values become the "--notdefined" placeholder. Set the
 * public fields before calling Submit; SynapseSDK.AppContext must already be set, as the version
 * lookup, cache directory and memory query all read it.
 */
package com.tallavik.synapsesdk;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.util.EntityUtils;

public class Feedback {

	/**
	 * Placeholder for any text part with no value, so each text part is still sent.
	 */
	private static final String STR_EMPTY_FIELD = "--notdefined";
	private static final int BUFFSIZE = 4096;
	
	/**
	 * Files zipped into the "dxdiag" part; null or empty means that part is not sent.
	 */
	public List<File> SupplementalFiles;
	
	public String Title = STR_EMPTY_FIELD;
	public String Description = STR_EMPTY_FIELD;
	public String SupplementalData = STR_EMPTY_FIELD;
	public Category FeedbackCategory = Category.GENERAL;
	public boolean IncludeLogs = true;
	
	/**
	 * Returns the incident id the server replies with, or 0 when the request fails or the body is
	 * not a plain number; a body of "12345" gives 12345. Exceptions are logged, not thrown.
	 */
	public long Submit() {
		long incidentId = 0;
		try {
			String feedbackUrl = "https://feedback.sdk-vendor.example/report/submit";
			HttpClient httpClient = Utilities.GetHttpClient();
			HttpPost httpPost = new HttpPost(feedbackUrl); 
			httpPost.setEntity(GetEntity());
			HttpResponse httpResponse = httpClient.execute(httpPost);
			HttpEntity httpEntity = httpResponse.getEntity();
			String responseXml = EntityUtils.toString(httpEntity);
			Log.i("Feedback", "Feedback response: " + responseXml);
			try {
				incidentId = Long.valueOf(responseXml);
			} catch (Exception ex2) {
				Log.e("Feedback", "Failed to parse \"" + responseXml + "\" as a long");
			}

		} catch (Exception e) {
			Log.e("Feedback", "ExecuteRequest failed", e);
		}
		return incidentId;
	}
	
	@TargetApi(16)
	private HttpEntity GetEntity() throws UnsupportedEncodingException 
	{
		// Reset here as well as at declaration, since callers may have assigned null or "" to
		// these fields.
		if (TextUtils.isEmpty(Title)) Title = STR_EMPTY_FIELD;
		if (TextUtils.isEmpty(Description)) Description = STR_EMPTY_FIELD;
		if (TextUtils.isEmpty(SupplementalData)) SupplementalData = STR_EMPTY_FIELD;
				
		String version = STR_EMPTY_FIELD;
		try {
			Context context = SynapseSDK.AppContext;
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.w("Feedback", "Unable to retrieve version information", e);
		}
		
		RazerUser user = Authentication.GetCurrentUser();
		String ip = user == null ? null : user.GetServerIp();
		if (ip == null) ip = "0.0.0.0"; //0.0.0.0 denotes no valid server value
		
		int product = SynapseSDK.GetInstance().GetServiceCode();
		MultipartEntity te = new MultipartEntity();			
		te.addPart("category",		new StringBody(String.valueOf(Category.GetValue(FeedbackCategory))));
		// Zero-padded to four digits, so service code 7 is sent as "0007"; longer codes are sent
		// in full.
		te.addPart("product", 		new StringBody(String.format("%04d", product)));
		te.addPart("version", 		new StringBody(version));
		te.addPart("title", 		new StringBody(Title));
		te.addPart("description", 	new StringBody(Description));
		te.addPart("extra_data", 	new StringBody(SupplementalData));
		te.addPart("razer_id", 		new StringBody(user == null ? STR_EMPTY_FIELD : user.GetId()));
		te.addPart("server_ip", 	new StringBody(ip));
		te.addPart("language", 		new StringBody("en"));
		te.addPart("os", 			new StringBody(SystemInfo.GetOsName()));
		te.addPart("os_version", 	new StringBody(SystemInfo.GetOsVersion()));
		te.addPart("os_language", 	new StringBody(SystemInfo.GetLocale()));
		te.addPart("cpu_type",		new StringBody(SystemInfo.GetArchitecture()));
		te.addPart("cpu_speed",		new StringBody(STR_EMPTY_FIELD ));
		te.addPart("gpu_type",		new StringBody(STR_EMPTY_FIELD));
		te.addPart("gpu_speed",		new StringBody(STR_EMPTY_FIELD));
		te.addPart("memory_type",	new StringBody(STR_EMPTY_FIELD));
		te.addPart("memory_speed",	new StringBody(STR_EMPTY_FIELD));
		te.addPart("device",		new StringBody("0"));
		// MemoryInfo.totalMem exists only from API 16, so older devices send the placeholder
		// instead of total RAM in bytes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			ActivityManager activityManager = (ActivityManager) SynapseSDK.AppContext.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo m = new ActivityManager.MemoryInfo();
			activityManager.getMemoryInfo(m);
			long memory = m.totalMem;
			te.addPart("memory_size",	new StringBody(String.valueOf(memory)));
		}
		else {
			te.addPart("memory_size",	new StringBody(STR_EMPTY_FIELD));
		}
		
		AddFiles(te);
		AddLogs(te);
		return te;
	}
	
	/**
	 * Writes the filtered log text as one Android_razer.log entry in a temp zip in the cache
	 * directory and attaches it as "zip_log". A null from GetLogs means reading failed and nothing
	 * is attached, while an empty string still yields a zip.
	 */
	private void AddLogs(MultipartEntity te) {
		if (IncludeLogs) {
			FileOutputStream fos = null;
			try {
				String logs = GetLogs();
				if (logs != null) {
					File cdir = SynapseSDK.AppContext.getCacheDir();
					File suppFile = File.createTempFile("logs", ".zip", cdir);
					fos = new FileOutputStream(suppFile);
					ZipOutputStream zos = new ZipOutputStream(fos);
					zos.putNextEntry(new ZipEntry("Android_razer.log"));
					zos.write(logs.getBytes());
					zos.closeEntry();
					zos.close();
					
					te.addPart("zip_log", new FileBody(suppFile));
				}
			} catch (IOException e1) {
				Log.e("Feedback", "Failed to add logs to feedback report", e1);
				try {
					if (fos != null) fos.close();
				} catch (IOException e2) {
				}
			}
		}
	}
	
	/**
	 * Dumps the logcat buffer once in thread-time format and keeps lines that contain any id from
	 * GetProcessIds, matched by substring. Returns null only if the dump fails before the text is
	 * built.
	 */
	private String GetLogs() 
	{
		String logs = null;
		try {
			List<String> pids = GetProcessIds();
			
			Process process = Runtime.getRuntime().exec("logcat -d -v threadtime");        
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

			StringBuilder sb = new StringBuilder(); 
			String line;
			while ((line = bufferedReader.readLine()) != null) {   
				for (String p : pids) {
					if (line.contains(p)) {
						sb.append(line).append('\n');
					}
				}
			}
			logs = sb.toString();
		} catch (Exception e) {
			Log.e("Feedback", "Error reading logs", e);
		}
		return logs;
	}
	
	/**
	 * Takes the first run of digits from each logcat line marking a session start, then adds this
	 * process's own id. If reading fails part way, the ids found so far are returned.
	 */
	private List<String> GetProcessIds() 
	{
		List<String> pids = new ArrayList<String>();
		try {
			Process process = Runtime.getRuntime().exec("logcat -d -v process");
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
	
			String line;
			Pattern pidPattern = Pattern.compile("[0-9]+");
			while ((line = bufferedReader.readLine()) != null) {   
				if (line.contains("*** Session Start ***")) {
					final Matcher matcher = pidPattern.matcher(line);
					if (matcher.find()) {
						pids.add(matcher.toMatchResult().group());
					}
				}
			}
			
			// Added after the scan so this process's lines are kept even when no session-start
			// line was found.
			pids.add(String.valueOf(android.os.Process.myPid()));
			
		} catch (Exception e) {
			Log.e("Feedback", "Error reading logs", e);
		} 
		return pids;
	}
	
	/**
	 * Packs each supplemental file into one temp zip, one entry per file name, attached as
	 * "dxdiag". An error while copying one file, including a duplicate name that ZipOutputStream
	 * rejects, is logged and the loop goes on; a file that cannot be opened throws out of the
	 * loop, so no zip part is added.
	 */
	private void AddFiles(MultipartEntity te) {
		if (SupplementalFiles != null && SupplementalFiles.size() != 0) {
			FileOutputStream fos = null;
			try {
				File cdir = SynapseSDK.AppContext.getCacheDir();
				File suppFile = File.createTempFile("Supp", ".zip", cdir);
				fos = new FileOutputStream(suppFile);
				ZipOutputStream zos = new ZipOutputStream(fos);
	
				byte data[] = new byte[BUFFSIZE];
				for (File f : SupplementalFiles) {
					FileInputStream fis = new FileInputStream(f);
					BufferedInputStream bis = new BufferedInputStream (fis, BUFFSIZE);
					try {
						ZipEntry zipEntry = new ZipEntry(f.getName());
						zos.putNextEntry(zipEntry);
						int count;
						while ((count = bis.read(data, 0, BUFFSIZE)) != -1) 
						{ 
							zos.write(data, 0, count); 
						}
						zos.closeEntry();				
						
					} catch (Exception e) {
						Log.e("Feedback", "Failed to add " + f.getName() + " to supplemental files.", e);
					} finally {
						bis.close();
					}
				}
				
				zos.close();
				te.addPart("dxdiag", new FileBody(suppFile));	
			} catch (IOException e1) {
				Log.e("Feedback", "Failed to add logs to feedback report", e1);
				try {
					if (fos != null) fos.close();
				} catch (IOException e2) {
				}
			}
		}
	}
	
	public enum Category {
		GENERAL,
		FEATURE_REQUEST,
		BUG_REPORT;
		
		/**
		 * Numeric codes sent as "category": GENERAL 1, FEATURE_REQUEST 2, BUG_REPORT 3.
		 */
		static int GetValue(Category type) {
			int category = 1;
			switch (type) {
				case GENERAL: category = 1; break;
				case FEATURE_REQUEST: category = 2; break;
				case BUG_REPORT: category = 3; break;
			}
			return category;
		}
	}
	
}
