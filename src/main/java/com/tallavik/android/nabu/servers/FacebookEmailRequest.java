/*
 * Fetches the Facebook Graph "me" profile for an access token with a GET request and passes only
 * its email to the EmailCallback. JSON errors, any other exception in the listener and Volley
 * errors all go to onRequestFailed, with a message from ErrorHandler.
 */
package com.tallavik.android.nabu.servers;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tallavik.android.nabu.listeners.EmailCallback;
import com.tallavik.android.nabu.utilities.ErrorHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookEmailRequest extends BaseRequest {
    /**
     * The access token is appended to this query string as given, with no encoding.
     */
    private final static String URL = "https://graph.facebook.com/me?access_token=";

    public FacebookEmailRequest(final Context context, final String accessToken, final EmailCallback callback) {
        super(context, Method.GET, URL+accessToken, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // optString yields an empty string when the field is absent, so success can be
                    // reported without an email.
                    String email = json.optString("email");
                    callback.onRequestSuccess(email);
                } catch (JSONException e) {
                    callback.onRequestFailed(ErrorHandler.getErrorMessage(context, e));
                } catch (Exception e) {
                    callback.onRequestFailed(ErrorHandler.getErrorMessage(context, e));
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onRequestFailed(ErrorHandler.getErrorMessage(context, error));
            }
        });
    }
}
