/*
 * Lets the user claim a token by entering its PIN and a name, which are sent with the user ID to a
 * web API. UseToken, shaped as a click handler, starts the POST through AddToken, and both Volley
 * callbacks bring the button back and hide the spinner. If the reply's "success" is "true", an
 * alert confirms the addition, and its OK button opens DeviceListActivity with entryMode 1 and
 * closes this screen. Otherwise the server's message, a parse error or a network error is shown.
 */
package com.welvito.welvito;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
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

public class UseTokenActivity extends AppCompatActivity {

    Context context = this;
    ImageButton button;
    ProgressBar spinner;
    EditText token_pin, token_name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_use_token);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        button = (ImageButton) findViewById(R.id.useTokenButton);
        spinner = (ProgressBar) findViewById(R.id.token_progress);
        token_pin = (EditText) findViewById(R.id.token_pin);
        token_name = (EditText) findViewById(R.id.token_name);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.back, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.menu_exit) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Public and taking a View so its signature fits a click handler. The view itself is not used.
     */
    public void UseToken(View v) {
        AddToken();
    }

    private void AddToken() {

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.portal.example/API1/AddOthersToken.aspx", new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {

                try {
                    // Restored before parsing so the button comes back even when the reply is not
                    // valid JSON and the catch runs.
                    button.setVisibility(View.VISIBLE);
                    spinner.setVisibility(View.GONE);

                    JSONObject data = new JSONObject(response);
                    String success = data.getString("success");
                    // "message" is read on both paths. If it is missing, the exception skips the
                    // success dialog too, and the catch shows an error.
                    String message = data.getString("message");

                    // Only the exact string "true" counts as success. Any other value, including
                    // "false", shows the server's message instead.
                    if (success.equals("true")) {

                        AlertDialog alertDialog = new AlertDialog.Builder(UseTokenActivity.this).create();
                        alertDialog.setTitle("Token Added");
                        alertDialog.setMessage("The Device for this Token was Added");
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        dialog.dismiss();

                                        Intent i = new Intent(UseTokenActivity.this, DeviceListActivity.class);
                                        i.putExtra("entryMode", 1);
                                        startActivity(i);

                                        // Finishing after starting the device list takes this
                                        // screen off the back stack, so Back does not return to
                                        // the filled-in form.
                                        finish();
                                    }
                                });

                        alertDialog.show();

                    }else{

                        ShowError.Show("Error", message, UseTokenActivity.this);
                    }

                } catch (JSONException e) {
                    ShowError.Show("Error", "Illegal Data response", UseTokenActivity.this);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or HTTP failure resets the same controls as a reply does, so the user
                // can submit again.
                button.setVisibility(View.VISIBLE);
                spinner.setVisibility(View.GONE);
                ShowError.Show("Network Error", VolleyErrorHelper.getMessage(error, UseTokenActivity.this), UseTokenActivity.this);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();

                params.put("userID", String.valueOf(AppController.getInstance().getUserID()));
                // Read when Volley builds the body, so the text at send time is used. Empty fields
                // are sent as empty strings with no check here.
                params.put("pinCode", token_pin.getText().toString());
                params.put("name", token_name.getText().toString());

                return params;
            }

        };

        // Zero timeout and zero retries: a failure is reported once to the error listener, and the
        // form is not resubmitted automatically.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppController.getInstance().addToRequestQueue(stringRequest);
    }
}
