package com.tallavik.android.nabu;

import android.app.Application;

import com.tallavik.android.nabu.volley.MyVolley;
import com.tallavik.synapsesdk.SynapseSDK;

/** Sets what the SDK and Volley need before any screen runs. */
public class NabuApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        SynapseSDK.AppContext = getApplicationContext();
        MyVolley.init(this);
    }
}
