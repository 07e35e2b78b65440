package com.tallavik.android.nabu.servers;

import android.content.Context;

import com.android.volley.Response;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/** Sends a JSON array and reads a JSON object back (CustomJsonArrayRequest), with the caller's context. */
public abstract class BaseJsonArrayRequest extends CustomJsonArrayRequest {
    protected WeakReference<Context> mContext;

    public BaseJsonArrayRequest(Context context, int method, String url, String jsonBody,
                                Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonBody, listener, errorListener);
        // Held weakly, so a queued request does not keep an activity alive; mContext.get() can
        // return null by the time the reply arrives.
        mContext = new WeakReference<Context>(context);
    }
}
