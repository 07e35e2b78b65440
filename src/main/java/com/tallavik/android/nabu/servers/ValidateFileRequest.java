/*
 * Posts a map of form fields as a multipart body and maps the JSON reply onto an instance of a
 * class the caller passes in. The constructor sets the retry policy and builds the MultipartEntity
 * once from the fields. getBody serializes that entity, and getBodyContentType returns its content
 * type. parseNetworkResponse decodes and maps the reply, and deliverResponse passes the result to
 * the listener.
 */
package com.tallavik.android.nabu.servers;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tallavik.android.nabu.utilities.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

public class ValidateFileRequest<T> extends Request<T> {
    private final Class<T> clazz;
    private final Response.Listener<T> listener;
    private final Map<String, String> formParams;
    private final int TIMEOUT = 10000;
    private final ObjectMapper mapper = new ObjectMapper();
    FormBodyPart formBody;
    /**
     * Filled once by buildFormBody in the constructor. getBody and getBodyContentType must both
     * read this same entity so the boundary in the header matches the body.
     */
    protected MultipartEntity entity = new MultipartEntity();

    /*
     * Creates a multipart POST request whose JSON response is mapped to clazz.
     */

    public ValidateFileRequest(String url, Map<String, String> params,
                               Class<T> clazz, Response.Listener<T> listener, Response.ErrorListener errListener) {
        super(Method.POST, url, errListener);
        // 10000 ms timeout, one retry, backoff multiplier 1. The retry therefore waits 10000 +
        // 10000 × 1 = 20000 ms.
        setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, 1, 1));
        Logger.e(url);
        formParams = params;
        this.clazz = clazz;
        this.listener = listener;
        // Must run after formParams is assigned, because it iterates that map. A null map would
        // throw here.
        buildFormBody();
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // getBody is overridden to write entity, so the body is built from entity, not from this
        // map.
        return formParams;
    }

    /**
     * Each entry becomes one text part. An entry whose encoding fails is only logged, so the body
     * goes out without that field.
     */
    private void buildFormBody() {
        for (Map.Entry<String, String> entry : formParams.entrySet()) {
            try {
                entity.addPart(entry.getKey(), new StringBody(entry.getValue()));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // If writing fails, whatever bytes were written before the error are still returned.
            entity.writeTo(bos);
        } catch (IOException e) {
            VolleyLog.e("IOException writing to ByteArrayOutputStream");
        }
        return bos.toByteArray();
    }

    @Override
    public String getBodyContentType() {
        return entity.getContentType().getValue();
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // HttpHeaderParser.parseCharset falls back to ISO-8859-1 when the Content-Type header
            // names no charset.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            return Response.success(mapper.readValue(json, clazz),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name becomes a ParseError. Any other failure, including a Jackson
            // mapping error, becomes a plain VolleyError carrying only the message.
            return Response.error(new ParseError(e));
        } catch (Exception e) {

            return Response.error(new VolleyError(e.getMessage()));
        }
    }
}
