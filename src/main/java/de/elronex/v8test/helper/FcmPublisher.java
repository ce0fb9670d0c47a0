package de.elronex.v8test.helper;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.widget.EditText;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a JSON payload to the FCM send endpoint through the shared Volley queue and appends the
 * reply or error to the text field.
 */
public class FcmPublisher {
    //The link where to send the Notifications
    private final String FCM_API = "https://fcm.googleapis.com/fcm/send";
    //Content-Type for our Http Request
    private final String contentType = "application/json";

    //Tag for our log messages
    private final String TAG = "NOTIFICATION TAG";

    private final Context context;
    private final EditText etResult;
    private String serverKey;

    public FcmPublisher(Context context, EditText etResult) {
        this.context = context;
        this.etResult = etResult;
    }

    private String getServerKey() {
        // FCM expects the Authorization header as "key=" followed by the server key.
        return "key=" + serverKey;
    }


    public void publish(String serverKey, String jsonData) throws JSONException {
        // Kept in a field because getHeaders runs later, when Volley sends the request. A second
        // publish before then changes the key for both.
        this.serverKey = serverKey;
        // Throws before anything is queued if jsonData is not a JSON object.
        JSONObject notifications = new JSONObject(jsonData);
        sendNotification(notifications);
    }

    private void sendNotification(JSONObject notification) {
        // Passing a non-null body makes this a POST request.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(FCM_API, notification, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i(TAG, "onResponse: " + response.toString());
                //Display the response when successfully sent
                etResult.append(System.getProperty("line.separator"));
                // Volley delivers responses on the main thread, so the EditText can be updated
                // directly.
                etResult.append(response.toString());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i(TAG, "onErrorResponse: Didn't work");
                //Display the error message in red
                etResult.append(Html.fromHtml("<font color='red'>> " + error.getMessage() + "</font>"));
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                //Put the Server Key and the contentType in the header
                params.put("Authorization", getServerKey());
                params.put("Content-Type", contentType);
                return params;
            }
        };

        //We get the instance of our unique shared Volley Queue to add our Http Request
        MySingleton.getInstance(context).addToRequestQueue(jsonObjectRequest);
    }
}
