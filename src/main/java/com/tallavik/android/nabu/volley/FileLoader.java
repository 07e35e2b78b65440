/*
 * Queues a GET whose raw body is passed through unparsed. The caller gets a container at once, and
 * the listener later receives that same container with its bytes filled in.
 */
package com.tallavik.android.nabu.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

/** Loads the bytes at a URL, as Volley's ImageLoader loads bitmaps. */
public class FileLoader {
    private final RequestQueue queue;

    public FileLoader(RequestQueue queue) {
        this.queue = queue;
    }

    public ByteArrContainer get(String url, final ByteArrListener listener) {
        // Returned before the request runs, so getBytes gives null until deliverResponse sets it.
        final ByteArrContainer container = new ByteArrContainer();
        queue.add(new Request<byte[]>(Request.Method.GET, url, listener) {
            @Override
            protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
                return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected void deliverResponse(byte[] response) {
                container.bytes = response;
                // isImmediate is always false here, since the bytes only ever arrive from the
                // queue; failures reach the listener as an ErrorListener through the Request
                // constructor.
                listener.onResponse(container, false);
            }
        });
        return container;
    }

    public interface ByteArrListener extends Response.ErrorListener {
        void onResponse(ByteArrContainer container, boolean isImmediate);
    }

    public static class ByteArrContainer {
        private byte[] bytes;

        public byte[] getBytes() {
            return bytes;
        }
    }
}
