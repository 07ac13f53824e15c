/*
 * A JsonObjectRequest subclass that adds nothing: its constructor passes every argument unchanged
 * to Volley's, so it behaves exactly like the base request.
 */
package com.example.user.kendaigo;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

public class MyJsonObjectRequest extends JsonObjectRequest {
    public MyJsonObjectRequest(int method, String url, JSONObject jsonRequest,
                               Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }
}
