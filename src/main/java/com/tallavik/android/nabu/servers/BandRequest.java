/*
 * Shared base for band association changes. Subclasses choose the HTTP method:
 * BandAssociateRequest uses PUT and BandDisociateRequest uses DELETE. Both target
 * .../api/band/<trimmed id>.json. The reply is read as NabuStatus and reduced to a boolean for a
 * BandRequestCallback. The error listener wraps its callback in try/catch, and the built URL is
 * written to Logger after construction.
 */
package com.tallavik.android.nabu.servers;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tallavik.android.nabu.listeners.BandRequestCallback;
import com.tallavik.android.nabu.models.NabuStatus;
import com.tallavik.android.nabu.utilities.ErrorHandler;
import com.tallavik.android.nabu.utilities.Logger;

import java.io.IOException;
import java.util.Map;

public class BandRequest extends BaseRequest {

    private static final String URL = "https://api.service.example/api/band/";

    String bandId;

    public BandRequest(final Context context, int methodType, String bandId, final BandRequestCallback callback) {
        // The URL is built from the trimmed bandId; for example, "X9 " with DELETE targets
        // .../api/band/X9.json. A null bandId throws a NullPointerException here.
        super(context, methodType, URL + bandId.trim() + ".json", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                ObjectMapper mapper = new ObjectMapper();
                try {
                    NabuStatus s = mapper.readValue(response, NabuStatus.class);
                    // Only a status of exactly 1 gives true; any other value is still delivered
                    // through onRequestSuccess as false.
                    callback.onRequestSuccess(s.status == 1);
                } catch (JsonParseException e) {
                    callback.onRequestFailed(ErrorHandler.getErrorMessage(context, e));
                } catch (JsonMappingException e) {
                    callback.onRequestFailed(ErrorHandler.getErrorMessage(context, e));
                } catch (IOException e) {
                    callback.onRequestFailed(ErrorHandler.getErrorMessage(context, e));
                } catch (Exception e) {
                    callback.onRequestFailed(ErrorHandler.getErrorMessage(context, e));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Unlike the success path, an exception thrown while building the message or
                // inside onRequestFailed is caught here and only printed, so it does not propagate
                // out of the error listener.
                try {
                    callback.onRequestFailed(ErrorHandler.getErrorMessage(context, error));
                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The URL is rebuilt from the same expression passed to super() and logged at error level
        // through Logger.e.
        Logger.e(URL + bandId.trim() + ".json");
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Both subclasses inherit these JSON-typed headers, whether the request is a PUT or a
        // DELETE.
        return ServerUtility.getGeneralEmilyRequestHeaders(mContext.get(), ServerUtility.CONTENT_TYPE_JSON);
    }
}
