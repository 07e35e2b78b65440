/*
 * Saves a downloaded body to destPath, overwriting what is there, and delivers the file's absolute
 * path. When a non-empty checksum is given, the saved file must match it, or it is deleted and the
 * error listener gets a ParseError.
 */
package com.tallavik.android.nabu.volley;

import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.tallavik.android.nabu.utilities.FileUtils;

import java.io.File;
import java.io.FileOutputStream;

/** Downloads a file to destPath and delivers its path; refuses it when its MD5 is not the checksum given. */
public class FileRequest extends Request<String> {
    private final String checksum;
    private final String destPath;
    private final Response.Listener<String> listener;

    public FileRequest(int method, String url, String checksum, String destPath, Response.Listener<String> listener,
                       Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.checksum = checksum;
        this.destPath = destPath;
        this.listener = listener;
        // Keeps the body out of Volley's response cache, since the saved file is already the
        // stored copy.
        setShouldCache(false);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        File file = new File(destPath);
        // Runs on Volley's network thread, so the write and MD5 check stay off the UI thread; a
        // failed write becomes a ParseError.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(response.data);
        } catch (Exception e) {
            return Response.error(new ParseError(response));
        }
        if (!TextUtils.isEmpty(checksum) && !FileUtils.checkMD5(checksum, file)) {
            file.delete();
            // The error carries a NetworkResponse built here, whose data is this message text
            // rather than the server's reply.
            return Response.error(new ParseError(new NetworkResponse("Checksum does not match.".getBytes())));
        }
        return Response.success(file.getAbsolutePath(), HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response);
    }
}
