/*
 * Posts a list of app permissions as a JSON array body to the app permission endpoint and reports
 * back through an AppPermissionSettingCallback. The body is serialized by a static helper before
 * the BaseJsonArrayRequest superclass is built. The reply arrives as a JSONObject, is re-read by
 * Jackson into NabuStatus, and is reduced to a boolean. Any mapping or transport failure becomes
 * an ErrorHandler message passed to onRequestFailed.
 */
package com.tallavik.android.nabu.servers;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tallavik.android.nabu.listeners.AppPermissionSettingCallback;
import com.tallavik.android.nabu.models.AppPermission;
import com.tallavik.android.nabu.models.NabuStatus;
import com.tallavik.android.nabu.utilities.ErrorHandler;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AppPermissionSettingRequest extends BaseJsonArrayRequest {

    private static final String URL = "https://api.service.example/api/app_permission.json";

    public AppPermissionSettingRequest(final Context context, List<AppPermission> appPermissions, final AppPermissionSettingCallback callback) {
        // The body has to be computed by a static method because Java allows no instance calls
        // inside the argument list of super().
        super(context, Method.POST, URL, getJsonRequestBody(appPermissions), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                ObjectMapper mapper = new ObjectMapper();
                try {
                    // The JSONObject is turned back into text so that Jackson can bind it to
                    // NabuStatus. A status of 1 reports true. Any other number, such as 0 or 2,
                    // reports false and still goes through onRequestSuccess, not onRequestFailed.
                    NabuStatus s = mapper.readValue(response.toString(), NabuStatus.class);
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
                callback.onRequestFailed(ErrorHandler.getErrorMessage(context, error));
            }
        });
    }

    /**
     * Serializes the list with a new ObjectMapper. For example, a list of two permissions becomes
     * a JSON array with two objects, and an empty list becomes [].
     */
    protected static String getJsonRequestBody(List<AppPermission> appPermissions) {
        ObjectMapper mapper = new ObjectMapper();
        String json = null;
        try {
            // If writeValueAsString fails, the stack trace is printed and json keeps its initial
            // null.
            json = mapper.writeValueAsString(appPermissions);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        // Returns either the JSON text or null; the constructor passes it on unchanged as the
        // request body.
        return json;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Uses the same JSON header set as the query request, which reads the same URL with GET.
        return ServerUtility.getGeneralEmilyRequestHeaders(mContext.get(), ServerUtility.CONTENT_TYPE_JSON);
    }
}
