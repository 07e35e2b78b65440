/*
 * Downloads a 48x48 and a 32x32 icon in parallel through the shared FileLoader, and reports to the
 * listener once, after both have finished. The two request callbacks share this object's task_ and
 * error_ flags and its response fields. A task flag marks a size as finished or skipped, and an
 * error flag marks it as failed or absent. The listener gets an error only when both sizes fail or
 * are missing. Otherwise it gets success with whichever arrays arrived, leaving null for a size
 * that failed.
 */
package com.tallavik.android.nabu.utilities;

import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.tallavik.android.nabu.volley.FileLoader;
import com.tallavik.android.nabu.volley.MyVolley;

public class NabuImageLoader {

    boolean task_48 = false;
    boolean task_32 = false;


    boolean error_48 = false;
    boolean error_32 = false;

    byte[] response_48;
    byte[] response_32;

    NabuImageLoaderListener listener;

    /**
     * An empty ID counts that size as already finished and failed, so only the other request is
     * made. With both IDs empty, the listener gets an error with a null VolleyError and no request
     * is sent.
     */
    public void download(String iconID_48, String iconID_32, String clientID, final NabuImageLoaderListener listener) {
        this.listener = listener;

        if (TextUtils.isEmpty(iconID_32)) {
            task_32 = true;
            error_32 = true;
        }

        if(TextUtils.isEmpty(iconID_48)){
            task_48 = true;
            error_48 = true;
        }
        if(task_32 && task_48){
            invokeError(null);
            return;
        }

        FileLoader fl = MyVolley.getFileLoader();

        // URLs are built for both sizes from the client ID, but only sizes with a non-empty ID are
        // requested.
        final String iconUrl_48 = "http://icons.example/" + clientID + "/48x48/" + iconID_48;
        final String iconUrl_32 = "http://icons.example/" + clientID + "/32x32/" + iconID_32;

        if (!task_48) {
            fl.get(iconUrl_48, new FileLoader.ByteArrListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.e("48 error");
                    task_48 = true;
                    error_48 = true;
                    // Whichever callback finishes second makes the single listener call, and it
                    // reports success if at least one size downloaded.
                    if (task_32 && task_48) {
                        if (error_32 && error_48) {
                            invokeError(error);
                        } else {
                            invokeCallback();
                        }
                    }
                }

                @Override
                public void onResponse(FileLoader.ByteArrContainer response, boolean isImmediate) {
                    Logger.e("48 success");
                    task_48 = true;
                    NabuImageLoader.this.response_48 = response.getBytes();
                    if (task_32 && task_48) {
                        invokeCallback();
                    }
                }
            });

            Logger.e("Getting 48");
        }

        if (!task_32) {
            fl.get(iconUrl_32, new FileLoader.ByteArrListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.e("32 error");
                    task_32 = true;
                    error_32 = true;
                    if (task_32 && task_48) {
                        if (error_32 && error_48) {
                            invokeError(error);
                        } else {
                            invokeCallback();
                        }
                    }
                }

                @Override
                public void onResponse(FileLoader.ByteArrContainer response, boolean isImmediate) {
                    Logger.e("32 success");
                    response_32 = response.getBytes();
                    task_32 = true;
                    if (task_32 && task_48) {
                        invokeCallback();
                    }
                }
            });

            Logger.e("Getting 32");
        }
    }

    private void invokeCallback() {
        Logger.e("Sending Callback - Success");
        listener.onImageDownloadSuccess(response_48, response_32);
    }

    private void invokeError(VolleyError error) {
        Logger.e("Sending Callback - Error");
        listener.onErrorResponse(error);
    }

    public interface NabuImageLoaderListener {
        void onErrorResponse(VolleyError error);

        void onImageDownloadSuccess(byte[] response_48, byte[] response_32);
    }
}
