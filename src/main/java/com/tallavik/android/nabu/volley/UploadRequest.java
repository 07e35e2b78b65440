/*
 * Sends a multipart POST built by ValidateFileRequest, with the file added as the part named file.
 * The XML reply is mapped onto clazz the same way COPRequest does, and failures become a
 * ParseError.
 */
package com.tallavik.android.nabu.volley;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.tallavik.android.nabu.servers.ValidateFileRequest;

import java.io.File;
import java.util.Map;

import org.apache.http.entity.mime.content.FileBody;
import org.simpleframework.xml.core.Persister;

/** A browser-style upload: the form fields of ValidateFileRequest, then the file; the XML reply read into clazz. */
public class UploadRequest<T> extends ValidateFileRequest<T> {
    /**
     * Kept here because parseNetworkResponse needs the target class.
     */
    private final Class<T> clazz;

    public UploadRequest(String url, File file, Map<String, String> fields, Class<T> clazz,
                         Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(url, fields, clazz, listener, errorListener);
        this.clazz = clazz;
        entity.addPart("file", new FileBody(file));
        // The first attempt gets a 60 s timeout and there is one retry with multiplier 1. Volley
        // adds timeout times multiplier on each retry, so the retry waits up to 120 s.
        setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1));
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String xml = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            return Response.success(new Persister().read(clazz, xml, false), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(response));
        }
    }
}
