/*
 * Logs a user in against the server and, when needed, rebuilds the shared remote list from the
 * reply. onCreate wires the login button to DoLogin and pre-fills the email saved by the last
 * successful login. DoLogin posts the credentials, together with whether the device holds any
 * remotes and which user the stored list belongs to. On success the reply's details go into
 * AppController's preferences, the remote list is replaced if it was empty or belongs to another
 * user, and the user moves on to MainActivity. Every failure path restores the button and shows an
 * error.
 */
package com.welvito.welvito;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * Set at construction and used by the anonymous listeners; it is the activity itself.
     */
    Context context=this;

    ImageButton button;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        button = (ImageButton) findViewById(R.id.loginButton);
        progressBar = (ProgressBar) findViewById(R.id.login_progress);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Hiding the button keeps a second tap from sending another login while one is
                // pending.
                button.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                DoLogin(((EditText) findViewById(R.id.email)).getText().toString(), ((EditText) findViewById(R.id.password)).getText().toString());
            }
        });

        getLoginData();
    }

    public void ShowSignUp(View view) {
        Intent intent = new Intent(this, RegisterActivity.class);
        startActivity(intent);
        finish();
    }

    public void ShowForgotPassword(View view) {
        Intent intent = new Intent(this, ForgotPasswordActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * commit writes synchronously, so these values are already stored when MainActivity starts
     * just after this call.
     */
    private void saveLoginData(String email, int userID, String name,
                               String tokenMessage,String ussd,String sms) {

        SharedPreferences prefs = getSharedPreferences(AppController.PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("email", email);
        editor.putInt("userID", userID);
        editor.putString("name", name);
        editor.putString("tokenMessage", tokenMessage);
        editor.putString("sms", sms);
        editor.putString("ussd", ussd);

        editor.commit();
    }

    /**
     * Only the email is restored. When one is saved, focus moves to the password field so the user
     * only needs to type that.
     */
    private void getLoginData() {
        SharedPreferences settings = getSharedPreferences(AppController.PREFS_NAME, MODE_PRIVATE);

        String email = settings.getString("email","");

        if (email.length()>0)
        {
            ((EditText) findViewById(R.id.email)).setText(email);
            ((EditText) findViewById(R.id.password)).requestFocus();
        }
    }

    private void DoLogin(String loginEmail,String loginPassword) {

        final String finalEmail = loginEmail;
        final String finalPassword = loginPassword;
        // Computed once, when the request is made. It sets the getRemotes flag sent to the server
        // and also decides whether the reply's remote arrays are read.
        final boolean getRemotes = (AppController.getInstance().remotes.size()==0);

        String loginURL = "https://www.service.example/API1/Login.aspx";

        StringRequest strReq = new StringRequest(com.android.volley.Request.Method.POST,
                loginURL, new com.android.volley.Response.Listener<String>() {


            @Override
            public void onResponse(final String response1) {
                try {

                    String success;
                    String message;

                    JSONObject eventObject;
                    eventObject = new JSONObject(response1);
                    success = eventObject.getString("success");
                    message = eventObject.getString("message");

                    // Any other value, such as "false", keeps the user on this screen and shows
                    // the server's message.
                    if (success.equals("true"))
                    {
                        AppController.getInstance().isLoggedOn = true;
                        // Each of these getters throws if its key is missing. Control then reaches
                        // the catch below, which resets isLoggedOn to false even though it was
                        // just set to true.
                        String tokenMessage = eventObject.getString("tokenMessage");
                        String ussd = eventObject.getString("ussd");
                        String sms = eventObject.getString("sms");
                        saveLoginData(finalEmail,eventObject.getInt("userID"),eventObject.getString("fullName"),
                                tokenMessage,ussd,sms);

                        // checking the userID again if the remote list is for a different user update the remotes in the AppController.

                        boolean updateUserDetails = (AppController.getInstance().remoteListIsForUserID != eventObject.getInt("userID"));

                        // Example: an empty list makes getRemotes true, so the list is rebuilt. A
                        // list stored for user 5 with a reply carrying userID 7 makes
                        // updateUserDetails true, so it is rebuilt too. When neither holds, the
                        // stored list is kept unchanged.
                        if (getRemotes || updateUserDetails) {

                            // The list is cleared before the arrays are read. Both keys must be
                            // present, even as empty arrays; otherwise the JSONException path
                            // clears the list again.
                            AppController.getInstance().remotes.clear();

                            JSONArray remoteJSONArray = eventObject.getJSONArray("allocatedRemotes");
                            JSONArray ownedJSONArray = eventObject.getJSONArray("remotes");

                            if (remoteJSONArray.length()>0) {
                                for (int i = 0; i < remoteJSONArray.length(); i++) {
                                    JSONObject rec = remoteJSONArray.getJSONObject(i);

                                    // Allocated remotes take canCreateTokens and openCloseSensor
                                    // from the reply. tokenID is never read here, so it stays 0.
                                    GateRemote newRemote = new GateRemote();
                                    newRemote.remoteName = rec.getString("remoteName");
                                    newRemote.gateRemoteID = rec.getInt("gateRemoteID");
                                    newRemote.ownerUserID = rec.getInt("ownerUserID");
                                    newRemote.canCreateTokens = rec.getBoolean("canCreateTokens");
                                    newRemote.needsLocation = rec.getBoolean("needsLocation");
                                    newRemote.openCloseSensor = rec.getBoolean("openCloseSensor");
                                    AppController.getInstance().remotes.add(newRemote);
                                }
                            }

                            if (ownedJSONArray.length()>0) {
                                for (int i = 0; i < ownedJSONArray.length(); i++) {
                                    JSONObject rec = ownedJSONArray.getJSONObject(i);

                                    // Owned remotes always get canCreateTokens true, and
                                    // openCloseSensor keeps its default false. Allocated entries
                                    // are added first, so index 0 is the first allocated remote
                                    // whenever one exists.
                                    GateRemote newRemote = new GateRemote();
                                    newRemote.remoteName = rec.getString("remoteName");
                                    newRemote.gateRemoteID = rec.getInt("gateRemoteID");
                                    newRemote.ownerUserID = rec.getInt("ownerUserID");
                                    newRemote.canCreateTokens = true;
                                    newRemote.needsLocation = rec.getBoolean("needsLocation");
                                    AppController.getInstance().remotes.add(newRemote);
                                }
                            }

                            // The selection resets to the first entry because the old index may
                            // point to a different remote, or past the end, in the rebuilt list.
                            AppController.getInstance().SaveRemoteIndex(0);
                            AppController.getInstance().SaveRemoteList();
                        }

                        Intent intent = new Intent(context, MainActivity.class);
                        startActivity(intent);

                        // setPINOK is reached only on this successful path, after MainActivity has
                        // been started.
                        AppController.getInstance().setPINOK();

                        finish();
                    }
                    else
                    {
                        // Restored so the user can correct the details and tap again.
                        button.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);

                        AlertDialog alertDialog1 = new AlertDialog.Builder(LoginActivity.this).create();
                        alertDialog1.setTitle("Login Error");
                        alertDialog1.setMessage(message);

                        alertDialog1.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alertDialog1.show();
                    }
                } catch (JSONException e) {
                    button.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    e.printStackTrace();
                    // not logged in, and the remotes are fetched anew at the next try
                    AppController.getInstance().isLoggedOn = false;
                    AppController.getInstance().remotes.clear();
                    ShowError.Show("Login Error", "Illegal Data response", context);
                }
            }
        }, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                button.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                ShowError.Show("Network Error", VolleyErrorHelper.getMessage(error, context), context);

            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new HashMap<String, String>();

                params.put("email", finalEmail);
                params.put("password", finalPassword);
                params.put("getRemotes",String.valueOf(getRemotes));
                // Lets the server compare the user logging in with the user the stored remote list
                // belongs to.
                params.put("currentUserID",String.valueOf(AppController.getInstance().remoteListIsForUserID));

                return params;
            }

        };

        // Retries are set to 0, so Volley sends each login POST at most once per tap.
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppController.getInstance().addToRequestQueue(strReq);
    }
}
