/*
 * Holds the shared Volley request queue in a lazy singleton. init must run before queue is read,
 * which is null until then; it creates the queue through MyVolley only when none exists, so
 * repeated calls keep the same one.
 */
package com.tallavik.android.nabu.utilities;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.tallavik.android.nabu.volley.MyVolley;

/** Hands the processors the app's one Volley queue (MyVolley). */
public class ConnectionHelper {
    private static ConnectionHelper instance;
    public RequestQueue queue;

    private ConnectionHelper() {
    }

    public static synchronized ConnectionHelper getInstance() {
        if (instance == null)
            instance = new ConnectionHelper();
        return instance;
    }

    public void init(Context context) {
        if (MyVolley.getRequestQueue() == null)
            MyVolley.init(context);
        queue = MyVolley.getRequestQueue();
    }
}
