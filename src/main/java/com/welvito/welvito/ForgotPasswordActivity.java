/*
 * Sends a password recovery request for the typed email and reports the server's answer in a
 * dialog. RecoverPassword swaps the recover button for a spinner and calls DoRecover, which posts
 * the email through AppController's shared request queue. Both the response and the error listener
 * restore the button and hide the spinner before showing anything, so the user can try again. Only
 * a reply whose success field reads "true" sends the user back to LoginActivity, and only once the
 * dialog's OK is tapped. BackToLogin makes the same move at any time and finishes this screen so
 * it doesn't stay behind the login screen.
 */
package com.welvito.welvito;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordActivity extends AppCompatActivity {

    ImageButton recoverButton;
    AutoCompleteTextView email;
    ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        recoverButton = (ImageButton) findViewById(R.id.recoverButton);
        email = (AutoCompleteTextView) findViewById(R.id.email);
        progress = (ProgressBar) findViewById(R.id.progress);
    }

    public void BackToLogin(View v)
    {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }


    public void RecoverPassword(View v)
    {
        // Hiding the button first keeps a second tap from queueing another request while this one
        // is still pending.
        recoverButton.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);

        DoRecover();
    }

    private void DoRecover()
    {
        // Read once and captured as final so getParams, which runs later when Volley builds the
        // request body, posts the text as it was at tap time.
        final String finalEmail = ((EditText) findViewById(R.id.email)).getText().toString();

        String recoverURL = "https://www.service.example/API2/RecoverPassword.ashx";

        StringRequest strReq = new StringRequest(com.android.volley.Request.Method.POST,
                recoverURL, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(final String response1) {
                try {

                    recoverButton.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.GONE);

                    String success;
                    String message;

                    JSONObject eventObject;
                    // A body that isn't a JSON object, or a missing success or message key, throws
                    // JSONException and lands in the catch below. A boolean true in the reply
                    // still reads back as the string "true".
                    eventObject = new JSONObject(response1);
                    success = eventObject.getString("success");
                    message = eventObject.getString("message");

                    AlertDialog alertDialog1 = new AlertDialog.Builder(ForgotPasswordActivity.this).create();
                    alertDialog1.setTitle("Password Recovery");
                    alertDialog1.setMessage(message);

                    final String finalsuccess = success;

                    alertDialog1.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // The dialog appears for both outcomes. Only "true" makes OK
                                    // leave for the login screen; any other value leaves the user
                                    // here to correct the email.
                                    if (finalsuccess.equals("true")) {
                                        Intent intent = new Intent(ForgotPasswordActivity.this, LoginActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                }
                            });
                    alertDialog1.show();
                } catch (JSONException e) {

                    recoverButton.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.GONE);
                    ShowError.Show("Password Recovery", "Illegal Data response", ForgotPasswordActivity.this);
                }
            }
        }, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                recoverButton.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);

                AlertDialog alertDialog1 = new AlertDialog.Builder(ForgotPasswordActivity.this).create();
                alertDialog1.setTitle("Password Recovery");
                alertDialog1.setMessage("An Error occurred sending your Request, please check your connectivity: " + error.getMessage());

                alertDialog1.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog1.show();

            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new HashMap<String, String>();

                params.put("email", finalEmail);

                return params;
            }

        };

        // Retries are set to 0, so Volley reports a failed recovery request once and never resends
        // it.
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Volley delivers the listener callbacks on the main thread, which is why they can change
        // the views directly.
        AppController.getInstance().addToRequestQueue(strReq);

    }
}
