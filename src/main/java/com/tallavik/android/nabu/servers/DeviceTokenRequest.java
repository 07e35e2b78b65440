/*
 * Registers a device token with the service through a form POST and reports success as a boolean
 * to a DeviceTokenRequestCallback. The constructor stores the token and the device value in fields
 * after BaseRequest is built. Volley later reads those fields through getParams to form-encode the
 * body. The reply is mapped into NabuStatus, and a status of 1 counts as success. Headers come
 * from ServerUtility with a URL-encoded content type.
 */
package com.tallavik.android.nabu.servers;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tallavik.android.nabu.listeners.DeviceTokenRequestCallback;
import com.tallavik.android.nabu.models.NabuStatus;
import com.tallavik.android.nabu.utilities.ErrorHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class DeviceTokenRequest extends BaseRequest {

    private static final String URL = "https://api.service.example/api/device_token";

    private static final String STORE = "store";
    private static final String DEVICE_TOKEN = "device_token";

    /**
     * store receives the constructor's device argument and registrationId receives
     * registrationTokenId; both start as empty strings until the constructor assigns them.
     */
    String store = "";
    String registrationId = "";

    public DeviceTokenRequest(final Context context, final String registrationTokenId, final String device, final DeviceTokenRequestCallback callback) {
        // The anonymous listeners can use only the final constructor parameters, because fields
        // cannot be set before super() returns.
        super(context, Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                ObjectMapper mapper = new ObjectMapper();
                try {
                    NabuStatus s = mapper.readValue(response, NabuStatus.class);
                    // Any status other than 1, such as 0, is delivered as false through
                    // onRequestSuccess, not onRequestFailed.
                    callback.onRequestSuccess(s.status == 1);
                } catch (JsonParseException e) {
                    callback.onRequestFailed(ErrorHandler.getErrorMessage(context, e));
                } catch (JsonMappingException e) {
                    callback.onRequestFailed(ErrorHandler.getErrorMessage(context, e));
                } catch (IOException e) {
                    callback.onRequestFailed(ErrorHandler.getErrorMessage(context, e));
                } catch (Exception e) {
                    // This also catches exceptions thrown inside onRequestSuccess and routes them
                    // to onRequestFailed.
                    callback.onRequestFailed(ErrorHandler.getErrorMessage(context, e));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onRequestFailed(ErrorHandler.getErrorMessage(context, error));
            }
        });

        // Fields are assigned after super(); getParams reads them later, when Volley builds the
        // body, so these values are the ones sent.
        store = device;
        registrationId = registrationTokenId;
    }

    @Override
    public Map<String, String> getParams() throws AuthFailureError {
        // Builds a fresh two-entry map on each call. Volley form-encodes it for the POST, giving a
        // body like device_token=<token>&store=<device>.
        Map<String, String> params = new HashMap<String, String>();
        params.put(DEVICE_TOKEN, registrationId);
        params.put(STORE, store);
        return params;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // The headers use the URL-encoded content type, which matches the form body produced from
        // getParams.
        return ServerUtility.getGeneralEmilyRequestHeaders(mContext.get(), ServerUtility.CONTENT_TYPE_URLENCODED);
    }

}
