/*
 * Uploads one cached band data file (fitness, sleep or raw) for a device and reports the outcome
 * through FileUploadResponseListener. The steps run in order. uploadFile logs in if needed and
 * posts a COP XML with the user's ID and token. The COP reply supplies upload form credentials,
 * and the file is posted with them. The upload reply's ETag is then checked against the file's
 * MD5, and a match triggers a notify POST to the MISO server; a status of 1 there deletes the
 * local file and ends in uploadSuccess. Context, type, device id, listener, COP reply and last MD5
 * live in fields that each uploadFile call overwrites, and all later callbacks read them.
 */
package com.tallavik.android.nabu.servers;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tallavik.android.nabu.utilities.Constants;
import com.tallavik.android.nabu.utilities.FileUtils;
import com.tallavik.android.nabu.utilities.Logger;
import com.tallavik.android.nabu.utilities.Utility;
import com.tallavik.android.nabu.volley.COPRequest;
import com.tallavik.android.nabu.volley.MyVolley;
import com.tallavik.android.nabu.volley.UploadRequest;
import com.tallavik.android.nabu.xml.XMLUtils;
import com.tallavik.android.nabu.xml.models.COP;
import com.tallavik.android.nabu.xml.models.COPResponse;
import com.tallavik.android.nabu.xml.models.Upload;
import com.tallavik.android.nabu.xml.models.UploadResponse;
import com.tallavik.android.nabu.xml.models.User;
import com.tallavik.synapsesdk.SynapseSDK;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUploader {
    /**
     * Type tags for uploadFile's type argument; getFileName and notifyUploadFile treat anything
     * other than FITNESS or SLEEP as raw.
     */
    public static final String FITNESS = "FITNESS";
    public static final String SLEEP = "SLEEP";
    public static final String RAW = "RAW";
    Context context;
    String deviceId;
    /**
     * Set only after the uploaded file's MD5 check passes.
     */
    UploadResponse uploadResponse;
    /**
     * Kept so notifyUploadFile can send the same object key the file was uploaded under.
     */
    COPResponse copResponse;
    String fileType;
    FileUploadResponseListener response;
    /**
     * ETag of the last upload with quotes stripped; the notify handler compares the file against
     * it before deleting.
     */
    String currentfileMD5 = "";

    /**
     * Stores the parameters in fields before anything else, because every later callback in the
     * chain reads them.
     */
    public void uploadFile(Context ctx, String nabuSerialNo, String type, FileUploadResponseListener resp) {
        context = ctx;
        response = resp;
        fileType = type;
        deviceId = nabuSerialNo;
        User user = new User();
        if (!Utility.isNetworkConnected(ctx)) {
            Utility.writeLog(ctx, "Upload Starting - " + type+" But No Internet Connection");
            resp.uploadFail();
        } else {
            Utility.writeLog(ctx, "Upload Starting - " + type);
            // With no current user, auto login is tried with the authenticator disabled. The user
            // is checked again below, so if no user exists by then the upload fails.
            if (SynapseSDK.GetInstance().GetCurrentUser() == null) {
                SynapseSDK.GetInstance().EnableAuthenticator(false);
                SynapseSDK.GetInstance().TryAutoLogin(null);
            }

            File dir = new File(context.getCacheDir().getAbsolutePath() +
                    "/nabu_data");
            dir.mkdirs();
            String fileName = getFileName(dir);
            File f = new File(fileName);
            Logger.e("fileName", f.getAbsolutePath() + " ");
            // An empty or missing file is only logged here and the chain still starts; the COP
            // handler checks the length again and fails the upload there.
            if (f == null || f.length() <= 0) {
                Utility.writeLog(ctx, "FAILED - " + type+" File is Null or Empty");

            }
            // The COP body carries the user's ID and token, which the COP server needs to return
            // upload credentials.
            if (SynapseSDK.GetInstance().GetCurrentUser() != null) {
                user.ID = SynapseSDK.GetInstance().GetCurrentUser().GetId();
                user.Token = SynapseSDK.GetInstance().GetCurrentUser().GetToken();
                COP cop = new COP();
                cop.User = user;
                requestCOPSettings(cop);

            } else {
                resp.uploadFail();
            }
        }
    }

    /**
     * Scans every installed application for an exact package name match. It uses the context
     * field, which only uploadFile sets, so calling it first throws NullPointerException.
     */
    public boolean isPackageExisted(String targetPackage) {
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packages = pm
                .getInstalledApplications(0);
        boolean flag = false;
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equals(targetPackage)) {
                flag = true;
                break;
            }
            flag = false;
        }
        return flag;
    }

    /**
     * Serializes the COP to XML and queues it for the COP server; the reply goes to
     * createCopResponse and errors go to the shared listener.
     */
    private void requestCOPSettings(COP copRequestXML) {
        XMLUtils xmlUtils = new XMLUtils();
        String copXMl = xmlUtils.parseXML(copRequestXML);
        COPRequest<COPResponse> copRequest = new COPRequest<COPResponse>(Constants.COP_SERVER_URL, copXMl,
                COPResponse.class, createCopResponse(), createErrorListener());
        RequestQueue rQueue = MyVolley.getRequestQueue();
        rQueue.add(copRequest);
    }

    private Response.Listener<UploadResponse> createUploadResponse() {
        return new Response.Listener<UploadResponse>() {
            @Override
            public void onResponse(final UploadResponse response) {
                Utility.writeLog(context, "Upload Success - " + fileType);

                // The ETag arrives wrapped in double quotes; removing every quote leaves the bare
                // hash that checkMD5 compares with the local file.
                String MD5 = response.ETag.replaceAll("\"", "");
                File dir = new File(context.getCacheDir().getAbsolutePath() +
                        "/nabu_data");
                dir.mkdirs();
                String fileName = getFileName(dir);
                // The path is rebuilt from fileType and deviceId instead of being passed along, so
                // those fields must still hold this upload's values.
                File f = new File(fileName);
                boolean isMD5Same = FileUtils.checkMD5(MD5, f);
                // Stored even on a mismatch; the notify handler reuses it to decide whether the
                // file may be deleted.
                currentfileMD5 = MD5;
                Utility.writeLog(context, "MD5 check - " + fileType+", "+isMD5Same);

                if (isMD5Same) {
                    Utility.writeLog(context, "MD5 check - success" + fileType);

                    uploadResponse = response;
                    notifyUploadFile(context, response);
                } else {

                    Utility.writeLog(context, "MD5 check - fail" + fileType);
                    FileUploader.this.response.uploadFail();
                }
            }
        };
    }

    private Response.Listener<String> createNotifyUploadResponse() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String resp) {
                Utility.writeLog(context, "UPLOAD SUCCESSFUL - " + fileType);

                try {
                    JSONObject object = new JSONObject(resp);
                    // Only status 1 counts as success; a missing status reads as 0 through optInt
                    // and fails the upload.
                    if (object.optInt("status") == 1) {
                        File dir = new File(context.getCacheDir().getAbsolutePath() +
                                "/nabu_data");
                        dir.mkdirs();
                        String fileName = getFileName(dir);
                        File f = new File(fileName);
                        // The file is checked against the uploaded hash again, so a file that
                        // changed since the upload is kept. The listener is told of success either
                        // way.
                        boolean isMD5EQUAL = FileUtils.checkMD5(currentfileMD5, f);
                        Utility.writeLog(context, "Checking Current File MD5 " + isMD5EQUAL);


                        if (f != null && isMD5EQUAL) {
                            f.delete();
                        }
                        response.uploadSuccess();
                    } else {
                        response.uploadFail();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    response.uploadFail();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Builds the cache path from type and device. For example, SLEEP with device id B1 gives
     * <dir>/file_sleep_B1.bin, and any type other than FITNESS or SLEEP maps to file_raw.
     */
    private String getFileName(File dir) {
        String type = null;
        switch (fileType) {
            case FITNESS:
                type = "file_fitness";
                break;
            case SLEEP:
                type = "file_sleep";
                break;
            default:
                type = "file_raw";
                break;
        }

        return dir.getAbsolutePath() + "/" + type + "_" + deviceId + ".bin";
    }

    private Response.Listener<COPResponse> createCopResponse() {
        return new Response.Listener<COPResponse>() {
            @Override
            public void onResponse(final COPResponse response) {
                // A reply without Upload credentials can't be used for the upload, so the chain
                // fails at once.
                if (response != null && response.Upload != null) {
                    // Saved for notifyUploadFile, which sends this reply's object key.
                    copResponse = response;
                    File dir = new File(context.getCacheDir().getAbsolutePath() +
                            "/nabu_data");
                    dir.mkdirs();
                    String fileName = getFileName(dir);
                    File f = new File(fileName);
                    Logger.e("fileName", f.getAbsolutePath() + " ");
                    if (f != null && f.length() > 0) {
                        // The upload is queued first; the fitness dump below only writes to the
                        // log and does not change what is sent.
                        uploadFile(context, response.Upload, f);
                        Utility.writeLog(context, "Upload File - " + fileType);

                        if (fileType.equals(FITNESS)) {
                            byte[] contents = null;
                            try {
                                contents = read(f);
                                Utility.writeLog(context, "file hex - fitness" + Utility.convertToHex(contents));
                                // i is one byte cursor shared by all records. Each record is year,
                                // month, day, hour and minute as single bytes, followed by steps,
                                // active count, distance and calories as byte pairs joined by
                                // Utility.convert: 5 + 4×2 = 13. Integer division drops a partial
                                // record at the end, so 30 bytes give 2 records and 4 ignored
                                // bytes.
                                int i = 0;
                                // Fitness records are 13 bytes each
                                for (int j = 0; j < contents.length / 13; j++) {

                                    int year = (int) contents[i++];
                                    int month = (int) contents[i++];
                                    int day = (int) contents[i++];
                                    int hh = (int) contents[i++];
                                    int mm = (int) contents[i++];
                                    // Java evaluates arguments left to right, so each pair is
                                    // passed in file order and i advances by two.
                                    int step = Utility.convert(contents[i++], contents[i++]);

                                    int activeCount = Utility.convert(contents[i++], contents[i++]);
                                    int distance = Utility.convert(contents[i++], contents[i++]);
                                    int calories = Utility.convert(contents[i++], contents[i++]);
                                    Utility.writeLog(context, "Uploading File-" + fileType);
                                    Utility.writeLog(context, day + "/" + month + "/" + year + "(" + hh + ":" + mm + ") = calories-" + calories + " distance-" + distance + " step-" + step);
                                }

                            } catch (IOException e) {
                                // A read failure only skips the log dump; the upload was already
                                // queued.
                                e.printStackTrace();
                            }
                        }
                    } else {
                        Utility.writeLog(context, "Upload Failed -" + fileType + " File is Empty");

                        FileUploader.this.response.uploadFail();
                    }
                } else {
                    FileUploader.this.response.uploadFail();
                }
            }
        };
    }

    /**
     * Reads the file with one read call into a buffer sized by its length, and throws if that read
     * reports end of stream. A failure to close is swallowed, so it cannot replace the result or
     * an earlier exception.
     */
    public byte[] read(File file) throws IOException {

        byte[] buffer = new byte[(int) file.length()];
        InputStream ios = null;
        try {
            ios = new FileInputStream(file);
            if (ios.read(buffer) == -1) {
                throw new IOException(
                        "EOF reached while trying to read the whole file");
            }
        } finally {
            try {
                if (ios != null)
                    ios.close();
            } catch (IOException e) {
            }
        }

        return buffer;
    }

    /**
     * Shared by the COP, upload and notify requests. It logs the error and calls uploadFail in
     * every case, even when error is null.
     */
    private Response.ErrorListener createErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null) {
                    Utility.writeLog(context, "Error in Uploading - " + fileType);
                    Utility.writeLog(context, error.toString());
                    // A null networkResponse, as when no reply arrived, lands in the
                    // NullPointerException catch and only prints the stack trace.
                    try {
                        String responseBody = new String(error.networkResponse.data, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                response.uploadFail();
            }
        };
    }

    /**
     * Posts the file with the COP-supplied AWS-style POST form fields (access key id, object key,
     * policy, signature, expected success status and content type); the reply goes to
     * createUploadResponse.
     */
    private void uploadFile(final Context context, Upload upload, File f) {
        Map<String, String> map = new HashMap<>();
        map.put("AWSAccessKeyId", upload.AWSAccessKeyId);
        map.put("key", upload.Key);
        map.put("policy", upload.Policy);
        map.put("signature", upload.Signature);
        map.put("success_action_status", upload.SuccessActionStatus);
        map.put("content-type", upload.ContentType);

        UploadRequest<UploadResponse> uploadRequest = new UploadRequest<UploadResponse>(upload.URL, f,
                map, UploadResponse.class, createUploadResponse(), createErrorListener());
        RequestQueue rQueue = MyVolley.getRequestQueue();
        rQueue.add(uploadRequest);
        Utility.writeLog(context, "UploadingFile - " + fileType);
    }

    /**
     * Tells the MISO server where the file was stored. It runs only after the MD5 check passes,
     * and it reads copResponse, which createCopResponse set earlier in the same chain.
     */
    private void notifyUploadFile(final Context context, UploadResponse upload) {
        Map<String, String> map = new HashMap<String, String>();
        Utility.writeLog(context, "Notifying Upload - " + fileType);

        map.put("band_id", deviceId);
        // Maps the type tag to its lowercase server value; any other tag is sent as raw, matching
        // getFileName.
        map.put("data_type", fileType.equals(FITNESS) ? "fitness" : fileType.equals(SLEEP) ? "sleep" : "raw");

        map.put("bucket", upload.Bucket);
        map.put("key", copResponse.Upload.Key);
        // The ETag is sent as received, unlike the quote-stripped copy kept in currentfileMD5.
        map.put("etag", upload.ETag);
        String timezone = Utility.getTimeZone();
        map.put("timezone", timezone);

        Logger.e(Utility.getTimeZone());
        // Uses the context field; the parameter passed in is that same field.
        NotifyFileRequest notifyFileRequest = new NotifyFileRequest(this.context, Request.Method.POST,
                Constants.MISO_SERVER_URL + Constants.NOTIFY_UPLOAD, map, createNotifyUploadResponse(), createErrorListener());
        RequestQueue rQueue = MyVolley.getRequestQueue();
        rQueue.add(notifyFileRequest);
    }

    /**
     * Every failing step calls uploadFail, and uploadSuccess comes only from the notify handler
     * after status 1.
     */
    public interface FileUploadResponseListener {
        public void uploadSuccess();

        public void uploadFail();
    }

}
