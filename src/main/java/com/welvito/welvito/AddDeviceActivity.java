/*
 * Sends a serial number and a chosen name for a new opener to the server under the logged-in
 * user's ID, and reports the result. AddDevice is the button's handler. It hides the button behind
 * a spinner and queues one POST on the shared AppController queue. Either listener then puts the
 * button back. On success the user must press OK on a dialog before DeviceListActivity opens and
 * this screen closes; on a refusal or network error the form keeps its input for another try.
 */
package com.welvito.welvito;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds a gate opener to the account by the number printed on it. On success it moves on to the
 * device list, refreshed.
 */
public class AddDeviceActivity extends AppCompatActivity {

    /**
     * Hidden while a request is in flight, so a second tap cannot queue a second add; both
     * listeners show it again.
     */
    Button button;
    ProgressBar spinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setLogo(R.drawable.ic_logotext);

        button = (Button) findViewById(R.id.addDeviceButton);
        spinner = (ProgressBar) findViewById(R.id.progress);
    }

    /**
     * The tapped view is not read. Both fields are read once here into finals, so edits made while
     * the request waits do not change what is sent.
     */
    public void AddDevice(View v) {
        button.setVisibility(View.GONE);
        spinner.setVisibility(View.VISIBLE);

        final String serialNumber = ((EditText) findViewById(R.id.serialNumber)).getText().toString();
        final String remoteName = ((EditText) findViewById(R.id.device_name)).getText().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://www.service.example/API1/AddOpener.aspx", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Restored before parsing, so the form is usable again even when the reply cannot
                // be parsed or lacks a field.
                button.setVisibility(View.VISIBLE);
                spinner.setVisibility(View.GONE);
                try {
                    JSONObject data = new JSONObject(response);
                    String success = data.getString("success");
                    String message = data.getString("message");

                    // Only the exact text true counts as success; any other value shows the
                    // server's message as an error.
                    if (success.equals("true")) {
                        AlertDialog alertDialog = new AlertDialog.Builder(AddDeviceActivity.this).create();
                        alertDialog.setTitle("Device Added");
                        alertDialog.setMessage(message);
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Runs only after the user presses OK, so the message is read
                                // first; entryMode 1 is handed to DeviceListActivity, and finish
                                // removes this form from the back stack.
                                Intent i = new Intent(AddDeviceActivity.this, DeviceListActivity.class);
                                i.putExtra("entryMode", 1);
                                startActivity(i);
                                finish();
                            }
                        });
                        alertDialog.show();
                    } else {
                        ShowError.Show("Error", message, AddDeviceActivity.this);
                    }
                } catch (JSONException e) {
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                button.setVisibility(View.VISIBLE);
                spinner.setVisibility(View.GONE);
                ShowError.Show("Network Error", VolleyErrorHelper.getMessage(error, AddDeviceActivity.this), AddDeviceActivity.this);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("userID", String.valueOf(AppController.getInstance().getUserID()));
                params.put("serialNumber", serialNumber);
                params.put("remoteName", remoteName);
                return params;
            }
        };

        // No retries: Volley sends this POST once, and a failure goes straight to the error
        // listener instead of being sent again.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(stringRequest);
    }
}
