/*
 * Renames an existing token on the server. onCreate fills the form from the intent extras and
 * keeps tokenID. SaveToken posts userID, tokenID and the current name text, hiding the button
 * behind a spinner until a listener restores it. On success the server's message shows as a toast
 * and the screen closes; on a refusal it shows in a dialog.
 */
package com.welvito.welvito;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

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
 * Shows the token that TokenListActivity sends (name, tokenID, pin, description) and renames it.
 */
public class EditTokenActivity extends AppCompatActivity {

    Button button;
    ProgressBar spinner;
    EditText tokenName;
    /**
     * Taken from the intent; it is 0 when the extra is absent, and that 0 is what gets posted.
     */
    int tokenID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_token);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setLogo(R.drawable.ic_logotext);

        button = (Button) findViewById(R.id.saveTokenButton);
        spinner = (ProgressBar) findViewById(R.id.progress);
        tokenName = (EditText) findViewById(R.id.token_name);

        tokenID = getIntent().getIntExtra("tokenID", 0);
        // Only the name is editable and sent back; the PIN and description set below are display
        // only.
        tokenName.setText(getIntent().getStringExtra("name"));
        ((TextView) findViewById(R.id.tokenPIN)).setText(getIntent().getStringExtra("pin"));
        ((TextView) findViewById(R.id.tokenDescription)).setText(getIntent().getStringExtra("description"));
    }

    /**
     * Click handler; the view argument is not read.
     */
    public void SaveToken(View v) {
        button.setVisibility(View.GONE);
        spinner.setVisibility(View.VISIBLE);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.portal.example/API1/ChangeTokenName.aspx", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Restored before parsing, so the form is usable even if the reply cannot be read.
                button.setVisibility(View.VISIBLE);
                spinner.setVisibility(View.GONE);
                try {
                    JSONObject data = new JSONObject(response);
                    String success = data.getString("success");
                    String message = data.getString("message");

                    // Only the exact text true counts as success; the toast keeps showing after
                    // finish closes the screen.
                    if (success.equals("true")) {
                        Toast.makeText(EditTokenActivity.this, message, Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        ShowError.Show("Error", message, EditTokenActivity.this);
                    }
                } catch (JSONException e) {
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                button.setVisibility(View.VISIBLE);
                spinner.setVisibility(View.GONE);
                ShowError.Show("Network Error", VolleyErrorHelper.getMessage(error, EditTokenActivity.this), EditTokenActivity.this);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Built when Volley prepares the body, so name is whatever the field holds at send
                // time, not at the tap.
                Map<String, String> params = new HashMap<String, String>();
                params.put("userID", String.valueOf(AppController.getInstance().getUserID()));
                params.put("tokenID", String.valueOf(tokenID));
                params.put("name", tokenName.getText().toString());
                return params;
            }
        };

        // No retries; a failed rename reaches the error listener once.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(stringRequest);
    }
}
