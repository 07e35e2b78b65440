package com.tallavik.android.nabu.servers;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.lang.ref.WeakReference;

/** A request to the Nabu servers whose reply is read as text. */
public abstract class BaseRequest extends StringRequest {
    protected WeakReference<Context> mContext;

    public BaseRequest(Context context, int method, String url, Response.Listener<String> listener,
                       Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        // Held weakly so a pending request does not keep its caller alive; mContext.get() may be
        // null when the reply is handled.
        mContext = new WeakReference<Context>(context);
    }
}
