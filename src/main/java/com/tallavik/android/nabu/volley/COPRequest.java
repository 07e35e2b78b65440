/*
 * Builds a Volley POST whose body is the given XML sent as UTF-8. On reply the body is decoded and
 * mapped by Simple XML onto an instance of clazz, which goes to the listener. Any decoding or
 * mapping failure reaches the error listener as a ParseError.
 */
package com.tallavik.android.nabu.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

import org.simpleframework.xml.core.Persister;

/** POSTs a COP XML body and reads the XML reply into clazz. */
public class COPRequest<T> extends Request<T> {
    private final String body;
    private final Class<T> clazz;
    private final Response.Listener<T> listener;

    public COPRequest(String url, String xmlBody, Class<T> clazz, Response.Listener<T> listener,
                      Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.body = xmlBody;
        this.clazz = clazz;
        this.listener = listener;
    }

    @Override
    public String getBodyContentType() {
        return "text/xml; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        try {
            return body.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // Uses the charset named in the Content-Type header, falling back to Volley's default
            // ISO-8859-1 when none is given.
            String xml = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // The false flag reads non-strictly, so reply elements with no matching field in clazz
            // are skipped instead of failing the read.
            return Response.success(new Persister().read(clazz, xml, false), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(response));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }
}
