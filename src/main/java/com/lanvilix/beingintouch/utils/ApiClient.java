/*
 * Sends requests to the web service through the application's Volley queue and hands the results
 * back to a listener. Each method builds the full address from AppConstants.getWebServiceUrl()
 * plus the given endpoint, stores the listener in a field, and enqueues the request under the tag
 * "json_obj_req". Volley later calls the anonymous listeners, which forward either the body or the
 * VolleyError. The listener fields are shared by all requests made from one instance, so a later
 * call replaces the listener that an earlier pending request reports to. The POST methods also
 * show a toast for status codes 500 to 511.
 */
package com.lanvilix.beingintouch.utils;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.SKApp;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ApiClient {

    /**
     * Listener for postForString; set on every call to it and read when that request's callbacks
     * fire.
     */
    ApiResponseListener responseListener;
    /**
     * Listener for getJson and the postWithCode methods; each call to any of them overwrites it.
     */
    ApiCodeResponseListener codeListener;

    /**
     * Plain factory; each call yields a new client with its own listener fields, so requests made
     * from separate clients do not share listeners.
     */
    public static ApiClient create() {
        return new ApiClient();
    }

    /**
     * Issues a GET and reports the JSON body as a string along with requestCode. The context must
     * implement ApiCodeResponseListener, otherwise the cast throws ClassCastException before
     * anything is sent.
     */
    public void getJson(Context context, String endPoint, final int requestCode) {

        // The endpoint is appended with no separator because the base address already ends in a
        // slash, so "users" becomes the base followed directly by "users".
        String url = AppConstants.getWebServiceUrl() + endPoint;
        codeListener = (ApiCodeResponseListener) context;
        // A null request body makes this a plain GET with no JSON payload.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject res) {
                        Logger.logDebug(ApiClient.class.getSimpleName(), "response : " + res);
                        // The JSONObject is turned into its string form so the listener gets the
                        // same String type as in the POST methods.
                        codeListener.onResponse("" + res, requestCode);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                codeListener.onError(error);
            }
        }
        );

        // Adding request to volley request queue
        SKApp.getInstance().addToRequestQueue(request, "json_obj_req");
    }

    /**
     * POSTs params as a form body and reports the raw string to an ApiResponseListener, always
     * under the fixed name "apiAuthenticateCall" whatever the endpoint; the context must implement
     * that interface.
     */
    public void postForString(final Context context, String endPoint, final Map<String, String> params) {

        String url = AppConstants.getWebServiceUrl() + endPoint;
        Logger.logDebug("volleyAllMethods", "Request url: " + url);
        Logger.logDebug("volleyAllMethods", "Request params: " + params);
        responseListener = (ApiResponseListener) context;
        StringRequest request = new StringRequest(
                Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Exceptions thrown by the listener are caught and printed, so they do not
                        // escape into Volley's delivery.
                        try {
                            Logger.logDebug(ApiClient.class.getSimpleName(), "response : " + response);
                            responseListener.onResponse(response, "apiAuthenticateCall");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                try {

                    // With no HTTP response, as on a timeout or with no connection,
                    // networkResponse is null; the resulting exception is caught below and onError
                    // still runs.
                    int statusCode = error.networkResponse.statusCode;
                    Logger.logError("Header StatusCode", "" + statusCode);

                    // 5xx server errors
                    if (statusCode == 500 || statusCode == 501 || statusCode == 502 || statusCode == 503
                            || statusCode == 504 || statusCode == 505 || statusCode == 506 || statusCode == 507
                            || statusCode == 508 || statusCode == 509 || statusCode == 510 || statusCode == 511) {
                        // Any code from 500 through 511 shows the generic server message: 503
                        // shows it, while 499 or 512 show nothing.
                        Toast.makeText(context, R.string.server_error_msg, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                responseListener.onError(error);
            }
        }
        ) {


            // Sends only an Accept header that allows any media type; unlike postWithCodeListener,
            // no auth token is added here.
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "*/*");
                return headers;
            }

            // Volley encodes this map as the form-encoded request body.
            protected Map<String, String> getParams() {
                return params;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    int statusCode = response.statusCode;
                    Logger.logError("Header StatusCode", "" + statusCode);

                    // 5xx server errors
                    if (statusCode == 500 || statusCode == 501 || statusCode == 502 || statusCode == 503
                            || statusCode == 504 || statusCode == 505 || statusCode == 506 || statusCode == 507
                            || statusCode == 508 || statusCode == 509 || statusCode == 510 || statusCode == 511) {
                        Toast.makeText(context, R.string.server_error_msg, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return super.parseNetworkResponse(response);
            }

        };

        // Adding request to volley request queue
        SKApp.getInstance().addToRequestQueue(request, "json_obj_req");
    }

    /**
     * Shortcut that passes a null listener, so the context itself must implement
     * ApiCodeResponseListener.
     */
    public void postWithCode(final Context context,final String url, final Map<String, String> params, final int requestCode) {
        postWithCodeListener(context, url , params , requestCode , null);
    }

    /**
     * POSTs params as a form body with the stored auth token header and reports the body with
     * requestCode; an explicit listener takes precedence over the context.
     */
    public void postWithCodeListener(final Context context,final String url, final Map<String, String> params,
                                     final int requestCode, ApiCodeResponseListener apiCodeResponseListener) {
        String mURL = AppConstants.getWebServiceUrl() + url;
        Logger.logDebug("volleyAllMethods", "Request url: " + mURL);
        Logger.logDebug("volleyAllMethods", "Request params: " + params);
        if (apiCodeResponseListener != null) {
            codeListener = apiCodeResponseListener;
        } else {
            codeListener = (ApiCodeResponseListener) context;
        }
        StringRequest request = new StringRequest(
                Request.Method.POST, mURL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            Logger.logDebug(ApiClient.class.getSimpleName(), "response : " + response);
                            codeListener.onResponse(response, requestCode);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    // The listener is notified before the status check, so it sees the error even
                    // when networkResponse is null.
                    codeListener.onError(error);
                    if (error.networkResponse != null) {
                        int statusCode = error.networkResponse.statusCode;
                        Logger.logError("Header StatusCode", "" + statusCode);
                        // 5xx server errors
                        if (statusCode == 500 || statusCode == 501 || statusCode == 502 || statusCode == 503
                                || statusCode == 504 || statusCode == 505 || statusCode == 506 || statusCode == 507
                                || statusCode == 508 || statusCode == 509 || statusCode == 510 || statusCode == 511) {
                            Toast.makeText(context, R.string.server_error_msg, Toast.LENGTH_LONG).show();
                        }
                    }
                    if (error != null) {
                        error.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        ) {


            protected Map<String, String> getParams() {
                return params;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    int statusCode = response.statusCode;
                    Logger.logError("Header StatusCode", "" + statusCode);

                    // 5xx server errors
                    if (statusCode == 500 || statusCode == 501 || statusCode == 502 || statusCode == 503
                            || statusCode == 504 || statusCode == 505 || statusCode == 506 || statusCode == 507
                            || statusCode == 508 || statusCode == 509 || statusCode == 510 || statusCode == 511) {
                        Toast.makeText(context, R.string.server_error_msg, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return super.parseNetworkResponse(response);
            }

            // Adds one header whose name is the pref_auth_token string and whose value is the
            // token saved under that same key, or empty when none was stored.
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                Logger.logError("pref_auth_token:", "" + PrefsUtils.readString(context.getString(R.string.pref_auth_token), ""));
                headers.put(context.getString(R.string.pref_auth_token), PrefsUtils.readString(context.getString(R.string.pref_auth_token), ""));
                return headers;
            }
        };

        // Adding request to volley request queue
        SKApp.getInstance().addToRequestQueue(request, "json_obj_req");
    }
}
