/*
 * Registers the device's push token with the restaurant server: registerToken builds a
 * form-encoded Volley POST carrying the token and hands it to the shared MySingleton queue, which
 * sends it off the main thread and reports back through the two listeners.
 */
package nl.pelmetro.uwchef;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class NetworkingHelper {

    /**
     * Posts the messaging token to the restaurant server (string app_token_url). Errors are
     * only logged.
     */
    public void registerToken(Context context, final String token) {
        StringRequest request = new StringRequest(Request.Method.POST, context.getString(R.string.app_token_url),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("APP", "token registered");
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("APP", error.toString());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", token);
                return params;
            }
        };

        // Returns at once; success or failure only ever reaches the log under tag APP.
        MySingleton.getInstance(context).addToRequestQueue(request);
    }
}
