/*
 * Handles the Activate action from LockScreenNotification by sending one activation request for
 * the selected remote and reporting the outcome in a toast. onReceive loads the remote list if it
 * is empty, calls goAsync, then calls Activate. Every path through the listeners ends in
 * pendingResult.finish, which must run exactly once per broadcast. The request reads the selected
 * remote from AppController when its parameters are built, so the list must hold an entry at the
 * saved index.
 */
package com.welvito.welvito;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyReceiver extends BroadcastReceiver{

    /**
     * Kept from onReceive so the listeners, which run after onReceive has returned, can still show
     * toasts.
     */
    public Context thiscontext;
    private PendingResult pendingResult;

    @Override
    public void onReceive(Context context, Intent intent) {
        thiscontext = context;
        // the remotes are kept in memory only, so a process started for this broadcast reads them back
        if (AppController.getInstance().remotes.isEmpty())
            AppController.getInstance().RetrieveRemoteList();
        // keeps the process alive until the reply has come back
        pendingResult = goAsync();
        // "1" is sent as mainOrPedestrian; this path never passes any other value.
        Activate("1");
    }

    private void Activate(String mainOrPed)
    {
        final String isMainOrPed = mainOrPed;

        String openCloseURL = "https://www.service.example/API1/OpenClose.aspx";

        StringRequest strReq = new StringRequest(com.android.volley.Request.Method.POST,
                openCloseURL, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(final String response1) {
                try {

                    String success;
                    String message;

                    JSONObject eventObject;
                    eventObject = new JSONObject(response1);
                    success = eventObject.getString("success");
                    message = eventObject.getString("message");

                    if (success.equals("true"))
                    {
                        Toast.makeText(thiscontext,"Activation was Successful",Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        Toast.makeText(thiscontext,message,Toast.LENGTH_SHORT).show();
                    }

                }
                catch (JSONException e) {
                    // A reply that isn't JSON, or that lacks success or message, shows the
                    // parser's error text instead.
                    Toast.makeText(thiscontext,e.getMessage(),Toast.LENGTH_SHORT).show();
                }
                // Placed after the try/catch so success, a server refusal and an unreadable reply
                // all release the broadcast.
                pendingResult.finish();
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(thiscontext, error.getMessage(), Toast.LENGTH_SHORT).show();
                pendingResult.finish();
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new HashMap<String, String>();

                params.put("remoteID", String.valueOf(AppController.getInstance().remotes.get(AppController.getInstance().GetRemoteIndex()).gateRemoteID));
                params.put("userID", String.valueOf(AppController.getInstance().getUserID()));
                params.put("mainOrPedestrian", isMainOrPed);
                // Location is always sent as 0, 0 from this path, whatever the remote's
                // needsLocation holds.
                params.put("lat", "0");
                params.put("lon", "0");
                // The stored remote's tokenID is sent as it is. The login code never sets this
                // field, so remotes built there carry 0.
                params.put("tokenID", String.valueOf(AppController.getInstance().remotes.get(AppController.getInstance().GetRemoteIndex()).tokenID));

                return params;
            }

        };

        // Retries are set to 0, so one tap on Activate sends at most one activation request.
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppController.getInstance().addToRequestQueue(strReq);
    }

}
