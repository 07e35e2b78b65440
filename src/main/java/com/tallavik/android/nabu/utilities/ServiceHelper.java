/*
 * Starts and stops Android services by class through intents; getServiceHelper returns a new
 * stateless object on each call. Stopping sends a start intent carrying STOP_SERVICE = true, so
 * the target service has to check that extra itself. Context.stopService is not used here.
 */
package com.tallavik.android.nabu.utilities;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class ServiceHelper {

    private ServiceHelper() {
    }

    public static ServiceHelper getServiceHelper() {
        return new ServiceHelper();
    }

    public void startService(Context activity, Class<? extends Service> clazz) {

        Intent service = new Intent(activity, clazz);
        activity.startService(service);
    }

    public void startService(Context activity, Bundle args, Class<? extends Service> clazz) {

        Intent service = new Intent(activity, clazz);
        service.putExtras(args);
        activity.startService(service);
    }

    public void stopService(Context activity, Class<? extends Service> clazz) {
        Intent service = new Intent(activity, clazz);
        service.putExtra("STOP_SERVICE", true);

        activity.startService(service);
    }

}
