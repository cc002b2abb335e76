/*
 * Creates an access token for the remote selected in AppController and reports the PIN the server
 * returns. Layout, TokenFields and TokenAdded are the points a subclass overrides. onCreate
 * inflates whatever Layout returns, and AddToken snapshots TokenFields on the tap. On success the
 * response listener hands the PIN to TokenAdded. The request itself, the spinner handling and the
 * error dialogs stay shared by every subclass.
 */
package com.welvito.welvito;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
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
 * Creates a token for the selected remote from the Token fields; the server gives it its PIN.
 */
public class AddTokenActivity extends AppCompatActivity {

    Button button;
    ProgressBar spinner;

    /**
     * Overridable so a subclass can use its own screen; that layout must still hold views with the
     * ids addTokenButton and progress, because onCreate looks them up.
     */
    protected int Layout() {
        return R.layout.activity_add_token;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layout());
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setLogo(R.drawable.ic_logotext);

        button = (Button) findViewById(R.id.addTokenButton);
        spinner = (ProgressBar) findViewById(R.id.progress);
    }

    /** The form's fields, named as GetTokens.aspx returns them. */
    protected Map<String, String> TokenFields() {
        // Each value is the text as typed and is not checked here; the pedestrian box becomes
        // "true" or "false".
        Map<String, String> fields = new HashMap<String, String>();
        fields.put("name", ((EditText) findViewById(R.id.token_name)).getText().toString());
        fields.put("date_from", ((EditText) findViewById(R.id.date_from)).getText().toString());
        fields.put("date_to", ((EditText) findViewById(R.id.date_to)).getText().toString());
        fields.put("days_of_the_week", ((EditText) findViewById(R.id.days_of_the_week)).getText().toString());
        fields.put("time_ranges", ((EditText) findViewById(R.id.time_ranges)).getText().toString());
        fields.put("pedestrian", String.valueOf(((CheckBox) findViewById(R.id.pedestrian)).isChecked()));
        fields.put("max_use_qty", ((EditText) findViewById(R.id.max_use_qty)).getText().toString());
        return fields;
    }

    /**
     * Pressing OK both dismisses the dialog and finishes the activity, so the user lands back on
     * the previous screen.
     */
    protected void TokenAdded(String pin) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Token Added");
        alertDialog.setMessage("The PIN of this token is " + pin);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        alertDialog.show();
    }

    /**
     * The fields are read here, on the tap, into a final map, so later edits do not reach the
     * request.
     */
    public void AddToken(View v) {
        button.setVisibility(View.GONE);
        spinner.setVisibility(View.VISIBLE);
        final Map<String, String> fields = TokenFields();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.portal.example/API1/AddToken.aspx", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                button.setVisibility(View.VISIBLE);
                spinner.setVisibility(View.GONE);
                try {
                    JSONObject data = new JSONObject(response);
                    String success = data.getString("success");
                    String message = data.getString("message");

                    // Only the exact text true counts; the pin key is read only on success, and if
                    // it is missing the exception ends handling with no dialog, though the button
                    // is already back.
                    if (success.equals("true")) {
                        TokenAdded(data.getString("pin"));
                    } else {
                        ShowError.Show("Error", message, AddTokenActivity.this);
                    }
                } catch (JSONException e) {
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                button.setVisibility(View.VISIBLE);
                spinner.setVisibility(View.GONE);
                ShowError.Show("Network Error", VolleyErrorHelper.getMessage(error, AddTokenActivity.this), AddTokenActivity.this);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Copies the form fields, then adds userID and remoteID last, so those two win
                // over any same-named key a subclass puts in TokenFields. remoteID is the
                // gateRemoteID of the remote at AppController's current index, read when Volley
                // builds the body.
                Map<String, String> params = new HashMap<String, String>(fields);
                params.put("userID", String.valueOf(AppController.getInstance().getUserID()));
                params.put("remoteID", String.valueOf(AppController.getInstance().remotes.get(AppController.getInstance().GetRemoteIndex()).gateRemoteID));
                return params;
            }
        };

        // No retries, so Volley sends the POST once and a failure goes to the error listener.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(stringRequest);
    }
}
