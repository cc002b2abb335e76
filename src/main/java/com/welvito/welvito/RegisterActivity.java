/*
 * Signs a new user up with the server and then returns to the login screen. Register hides the
 * button behind a progress bar, captures the three fields and queues one POST on the shared
 * AppController queue; the listeners restore the button. On success the user must press OK on a
 * dialog, which calls BackToLogin. A refusal or network error is shown, and the form keeps its
 * input.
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
 * Creates an account with a full name, email and password, then goes back to the login screen.
 */
public class RegisterActivity extends AppCompatActivity {

    Button registerButton;
    ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        registerButton = (Button) findViewById(R.id.registerButton);
        progress = (ProgressBar) findViewById(R.id.progress);
    }

    /**
     * Starts LoginActivity and finishes this one, so Back does not return to the sign-up form; the
     * view argument is unused, which is why the dialog can pass null.
     */
    public void BackToLogin(View v) {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    public void Register(View v) {
        registerButton.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);

        // Read once at the tap into finals, which getParams later sends as they are.
        final String fullName = ((EditText) findViewById(R.id.fullName)).getText().toString();
        final String email = ((EditText) findViewById(R.id.email)).getText().toString();
        final String password = ((EditText) findViewById(R.id.password)).getText().toString();

        StringRequest strReq = new StringRequest(Request.Method.POST, "https://www.service.example/API1/Register.aspx", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Restored before parsing, so a malformed reply still leaves the form usable; such
                // a reply is only logged.
                registerButton.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);
                try {
                    JSONObject jObj = new JSONObject(response);
                    final String success = jObj.getString("success");
                    String message = jObj.getString("message");

                    // Only the exact text true counts as success; the server's message is shown in
                    // either case.
                    if (success.equals("true")) {
                        AlertDialog alertDialog = new AlertDialog.Builder(RegisterActivity.this).create();
                        alertDialog.setTitle("Sign Up");
                        alertDialog.setMessage(message);
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The screen is left only on OK, so the user reads the message
                                // first.
                                dialog.dismiss();
                                BackToLogin(null);
                            }
                        });
                        alertDialog.show();
                    } else {
                        ShowError.Show("Sign Up Error", message, RegisterActivity.this);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                registerButton.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);
                ShowError.Show("Network Error", VolleyErrorHelper.getMessage(error, RegisterActivity.this), RegisterActivity.this);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Sent as form fields under these exact keys; nothing is checked on this side, so
                // empty input still goes to the server.
                Map<String, String> params = new HashMap<String, String>();
                params.put("fullName", fullName);
                params.put("email", email);
                params.put("password", password);
                return params;
            }
        };

        // No retries: Volley sends the sign-up once, and a failure goes to the error listener.
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(strReq);
    }
}
