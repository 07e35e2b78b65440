/*
 * Exchanges a refresh token for a Token with a form POST to the authorization endpoint and reports
 * the result to an AuthorizeRequestCallback. The constructor stores the refresh token, client id
 * and scope in fields after the superclass is built. Volley later reads those fields through
 * getParams to build the form body. On success, Jackson maps the reply into a Token. Unlike the
 * other requests in this package, headers come from ServerUtility.getFormHeaders.
 */
package com.tallavik.android.nabu.servers;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tallavik.android.nabu.listeners.AuthorizeRequestCallback;
import com.tallavik.android.nabu.models.Token;
import com.tallavik.android.nabu.utilities.ErrorHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AuthorizeRequest extends BaseRequest {

    private static final String URL = "https://auth.service.example/misoauth";

    private static final String GRANT_TYPE = "grant_type";
    private static final String REFRESH_TOKEN = "refresh_token";
    private static final String CLIENT_ID = "client_id";
    private static final String SCOPE = "scope";

    /**
     * These start as empty strings and are overwritten in the constructor. getParams runs only
     * when Volley builds the body, so the assigned values are the ones sent.
     */
    String clientId = "";
    String scope = "";
    String refToken = "";

    public AuthorizeRequest(final Context context, final String refreshToken, final String cId, final String scopeData, final AuthorizeRequestCallback callback) {
        // The listeners are anonymous classes, so they can use only the final constructor
        // parameters; instance fields cannot be assigned before super() returns.
        super(context, Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                ObjectMapper mapper = new ObjectMapper();
                try {
                    // The whole reply body must map onto Token. A parse error or a field Token
                    // cannot bind ends in onRequestFailed with an ErrorHandler message.
                    Token t = mapper.readValue(response, Token.class);
                    callback.onRequestSuccess(t);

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
                callback.onRequestFailed(ErrorHandler.getErrorMessage(context, error));
            }
        });

        // The fields are assigned here, after super(), because Java forbids touching instance
        // fields before the superclass constructor has finished.
        clientId = cId;
        scope = scopeData;
        refToken = refreshToken;
    }

    @Override
    public Map<String, String> getParams() throws AuthFailureError {
        // A fresh map is built on each call. For a POST, Volley form-encodes these four pairs into
        // the body, for example grant_type=miso_utility&refresh_token=...&client_id=...&scope=....
        Map<String, String> params = new HashMap<String, String>();
        // The grant type is a fixed literal and is the same for every instance; only the other
        // three values come from the caller.
        params.put(GRANT_TYPE, "miso_utility");
        params.put(REFRESH_TOKEN, refToken);
        params.put(CLIENT_ID, clientId);
        params.put(SCOPE, scope);
        return params;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Form headers are used here instead of the context-based headers, so this request does
        // not depend on mContext.
        return ServerUtility.getFormHeaders();
    }
}
