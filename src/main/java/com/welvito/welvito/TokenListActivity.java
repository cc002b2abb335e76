/*
 * Shows the current user's tokens for the selected remote in a list, fetched from a web API each
 * time the screen resumes. onCreate wires a RecyclerView to a TokensAdapter that holds the same
 * tokenList object this class fills. GetTokens refreshes the display by clearing and refilling
 * that list and then calling notifyDataSetChanged. Tapping a row opens EditTokenActivity with the
 * token's name, ID, PIN and a text summary built by GetDescription. The action bar can close the
 * screen or open AddTokenActivity, and coming back from either child screen runs onResume and so a
 * fresh fetch.
 */
package com.welvito.welvito;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TokenListActivity extends AppCompatActivity {

    /**
     * Shared by reference with mAdapter. It is changed only in the GetTokens response callback,
     * and each change is followed by notifyDataSetChanged.
     */
    private List<Token> tokenList = new ArrayList<>();
    private TokensAdapter mAdapter;

    private ProgressBar progressBar;
    private AppCompatTextView noTokens;
    private String description;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_token_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setLogo(R.drawable.ic_logotext);

        progressBar = (ProgressBar) findViewById(R.id.token_list_progress);
        noTokens = (AppCompatTextView) findViewById(R.id.no_tokens);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view_tokens);
        TokensAdapter.OnItemClickListener listener;

        // Builds the extras EditTokenActivity receives. The description is computed at tap time
        // from the token's fields rather than stored.
        listener = new TokensAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Token token) {

                Intent intent = new Intent(TokenListActivity.this, EditTokenActivity.class);
                intent.putExtra("name", token.name);
                intent.putExtra("tokenID", token.tokenID);
                intent.putExtra("pin", token.pin);
                intent.putExtra("description", GetDescription(token));
                startActivity(intent);
            }
        };

        // The adapter gets tokenList itself, not a copy, so later clear and add calls on this
        // field appear once the adapter is notified.
        mAdapter = new TokensAdapter(tokenList, listener);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.add_or_back, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching here instead of in onCreate reloads the list on every return to this screen,
        // for example after adding or editing a token. The spinner is hidden again in both the
        // success and error callbacks.
        progressBar.setVisibility(View.VISIBLE);
        GetTokens();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.menu_exit) {
            finish();
            return true;
        }

        // Unlike menu_exit, this branch does not return true, so after AddTokenActivity is started
        // the item still goes to the superclass handler.
        if (id == R.id.menu_add) {
            Intent i = new Intent(this, AddTokenActivity.class);
            startActivity(i);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts the selected remote's ID and the user ID, and expects JSON with "success", "message"
     * and a "tokens" array. Only a success value equal to the string "true" touches the list. Any
     * other value leaves the list and the empty-state label as they were.
     */
    private void GetTokens()
    {

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.portal.example/API1/GetTokens.aspx", new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                progressBar.setVisibility(View.GONE);

                try {
                    JSONObject data = new JSONObject(response);
                    String success = data.getString("success");
                    String message = data.getString("message");

                    if (success.equals("true"))
                    {

                        JSONArray tokens = data.getJSONArray("tokens");
                        // Cleared before parsing so a shorter result leaves no stale rows. An
                        // empty array ends with an empty list and the no-tokens label shown.
                        tokenList.clear();

                        if (tokens.length() > 0) {

                            for (int i = 0; i < tokens.length(); i++) {

                                // A missing or mistyped field throws JSONException, which skips
                                // every later step. The list then keeps only the tokens parsed
                                // before it, which the catch below shows with an error.
                                JSONObject c = tokens.getJSONObject(i);
                                Token t = new Token();

                                t.name = c.getString("name");
                                t.pin = c.getString("pin");
                                t.tokenID = c.getInt("tokenID");
                                t.time_ranges = c.getString("time_ranges");
                                t.days_of_the_week = c.getString("days_of_the_week");
                                t.pedestrian = c.getBoolean("pedestrian");
                                t.max_use_qty = c.getInt("max_use_qty");
                                t.date_to = c.getString("date_to");
                                t.date_from = c.getString("date_from");


                                tokenList.add(t);
                            }

                        }

                        mAdapter.notifyDataSetChanged();
                        progressBar.setVisibility(View.GONE);

                        if (tokenList.size() > 0) {
                            noTokens.setVisibility(View.GONE);
                        } else {
                            noTokens.setVisibility(View.VISIBLE);
                        }

                    }

                    mAdapter.notifyDataSetChanged();


                } catch (JSONException e) {
                    // Notifying here matters because the loop may already have cleared and partly
                    // refilled tokenList before the exception.
                    mAdapter.notifyDataSetChanged();
                    ShowError.Show("Error", "Illegal Data response", TokenListActivity.this);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                ShowError.Show("Network Error", VolleyErrorHelper.getMessage(error, TokenListActivity.this), TokenListActivity.this);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();

                // Evaluated when Volley builds the POST body, so it uses the remote selected in
                // AppController at send time, not when the request was created.
                params.put("remoteID", String.valueOf(AppController.getInstance().remotes.get(AppController.getInstance().GetRemoteIndex()).gateRemoteID));
                params.put("userID", String.valueOf(AppController.getInstance().getUserID()));

                return params;
            }

        };

        // Zero initial timeout and zero retries, so a failed request goes to the error listener
        // once instead of being re-sent.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppController.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Builds a multi-line summary: start and end date with every "00:00" removed, readable
     * weekdays, the usage limit, a pedestrian note only when that flag is set, and the time range
     * last with no trailing newline. For time_ranges "08:00;17:00" the last line is "Time Range:
     * 08:00 to 17:00".
     */
    private String GetDescription(Token token)
    {
        String desc = "";

        desc += "from: " + token.date_from.replace("00:00","") + "\n";
        desc += "to " + token.date_to.replace("00:00","") + "\n";

        desc += "days allowed: " + GetWeekDays(token.days_of_the_week) + "\n";
        desc += "Max Usage: " + token.max_use_qty + "\n";

        if (token.pedestrian)  desc += "Pedestrian Only \n";

        desc += "Time Range: " + token.time_ranges.replace(";"," to ");


        return desc;
    }

    /**
     * Maps each digit 1 to 7 to a two-letter day name plus a space, Monday first, and leaves other
     * characters unchanged. The order of the replacements does not matter because the inserted
     * names contain no digits. For "135" the result is "Mo We Fr ".
     */
    private String GetWeekDays(String d)
    {

        d = d.replace("1","Mo ");
        d = d.replace("2","Tu ");
        d = d.replace("3","We ");
        d = d.replace("4","Th ");
        d = d.replace("5","Fr ");
        d = d.replace("6","Sa ");
        d = d.replace("7","Su ");



        return d;

    }

}
