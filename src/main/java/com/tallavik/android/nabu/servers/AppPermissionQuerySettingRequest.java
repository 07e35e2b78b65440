/*
 * Fetches the list of app permissions with a GET to a fixed JSON endpoint and passes it to an
 * AppPermissionQuerySettingCallback. BaseRequest receives the method, URL and two listeners. On an
 * HTTP success, Jackson maps the string body into AppPermission objects. A mapping failure or a
 * Volley error is turned into a message by ErrorHandler and reported through onRequestFailed.
 * Headers come from ServerUtility with a JSON content type.
 */
package com.tallavik.android.nabu.servers;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tallavik.android.nabu.listeners.AppPermissionQuerySettingCallback;
import com.tallavik.android.nabu.models.AppPermission;
import com.tallavik.android.nabu.utilities.ErrorHandler;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class AppPermissionQuerySettingRequest extends BaseRequest {

    private static final String URL = "https://api.service.example/api/app_permission.json";

    public AppPermissionQuerySettingRequest(final Context context, final AppPermissionQuerySettingCallback callback) {
        super(context, Method.GET, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                ObjectMapper mapper = new ObjectMapper();
                try {
                    // The anonymous TypeReference keeps the generic element type at runtime, so
                    // Jackson builds AppPermission objects rather than plain maps. A body of []
                    // gives an empty list, which still counts as success.
                    List<AppPermission> myObjects = mapper.readValue(response, new TypeReference<List<AppPermission>>() {
                    });
                    callback.onRequestSuccess(myObjects);
                } catch (JsonParseException e) {
                    // JsonParseException and JsonMappingException are both subclasses of
                    // IOException in Jackson, so all four branches end the same way: an
                    // ErrorHandler message goes to onRequestFailed.
                    callback.onRequestFailed(ErrorHandler.getErrorMessage(context, e));
                } catch (JsonMappingException e) {
                    callback.onRequestFailed(ErrorHandler.getErrorMessage(context, e));
                } catch (IOException e) {
                    callback.onRequestFailed(ErrorHandler.getErrorMessage(context, e));
                } catch (Exception e) {
                    // This branch also catches anything thrown inside onRequestSuccess, so the
                    // callback can get onRequestFailed after its success call has started.
                    callback.onRequestFailed(ErrorHandler.getErrorMessage(context, e));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley delivers timeouts, connection failures and error statuses here instead of
                // to onResponse.
                callback.onRequestFailed(ErrorHandler.getErrorMessage(context, error));
            }
        });
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // The context is read through BaseRequest's mContext field at the moment Volley asks for
        // headers, not when the constructor runs.
        return ServerUtility.getGeneralEmilyRequestHeaders(mContext.get(), ServerUtility.CONTENT_TYPE_JSON);
    }
}
