/*
 * Lists the gate remotes held in AppController and lets the user pick one: tapping a row saves its
 * position with SaveRemoteIndex and closes the screen. The adapter is bound to the shared
 * AppController remotes list, so Refresh only has to rebuild that list in place and notify the
 * adapter. Refresh posts the user ID to the server. On success it replaces the list with owned
 * remotes, then allocated remotes, then tokens, saves it and resets the saved index to 0. A
 * failure shows a dialog and either leaves the list as it was or reloads the last saved copy.
 */
package com.welvito.welvito;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceListActivity extends AppCompatActivity {

    private RemotesAdapter mAdapter;

    private ProgressBar spinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setLogo(R.drawable.ic_logotext);

        spinner = findViewById(R.id.list_progress);


        Intent intent = getIntent();
        // An entryMode extra of 1 refreshes when the screen opens; any other value, including a
        // missing extra, shows the saved list as it is.
        int entryMode = intent.getIntExtra("entryMode", 0);
        if (entryMode == 1) {

            // Refresh only queues the request; the reply is delivered later on the main thread,
            // after mAdapter is set below, so the callback can notify it.
            Refresh();
        }

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view_remotes);


        RemotesAdapter.OnItemClickListener onItemClickListener = new RemotesAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(int position) {

                // The position is an index into AppController.remotes, so it keeps its meaning
                // only until the next refresh rebuilds that list.
                AppController.getInstance().SaveRemoteIndex(position);
                finish();

            }
        };

        // Hands the adapter the shared remotes list object that Refresh clears and refills before
        // calling notifyDataSetChanged.
        mAdapter = new RemotesAdapter(AppController.getInstance().remotes, onItemClickListener);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);

        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerView.setAdapter(mAdapter);


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.device_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        int id = item.getItemId();

        if (id == R.id.menu_exit) {

            finish();
            return true;
        }

        // Refresh falls through to the superclass call, whose result is returned.
        if (id == R.id.menu_refresh) {

            Refresh();
        }

        return super.onOptionsItemSelected(item);
    }


    private void Refresh() {

        // The spinner stays visible until one of the two callbacks hides it.
        spinner.setVisibility(View.VISIBLE);

        StringRequest postRequest = new StringRequest(Request.Method.POST, "https://www.service.example/API1/GetOpeners.aspx",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {

                            spinner.setVisibility(View.GONE);
                            JSONObject jResponse = new JSONObject(response);

                            String success = jResponse.getString("success");
                            String message = jResponse.getString("message");

                            // Only the exact string "true" counts as success; anything else shows
                            // the server's message in a dialog and leaves the list untouched.
                            if (success.equals("true")) {

                                // Entries are appended in three groups, so positions run owned
                                // remotes first, then allocated remotes, then tokens. With 2
                                // owned, 1 allocated and 3 tokens, positions 0–1 are owned, 2 is
                                // allocated and 3–5 are tokens.
                                AppController.getInstance().remotes.clear();

                                JSONArray allocatedRemotes = jResponse.getJSONArray("allocatedRemotes");
                                JSONArray remotes = jResponse.getJSONArray("remotes");
                                JSONArray tokens = jResponse.getJSONArray("tokens");

                                if (remotes.length() > 0) {

                                    for (int i = 0; i < remotes.length(); i++) {

                                        JSONObject jo = remotes.getJSONObject(i);
                                        GateRemote gr = new GateRemote();
                                        gr.remoteName = jo.getString("remoteName");
                                        gr.gateRemoteID = jo.getInt("gateRemoteID");
                                        gr.ownerUserID = jo.getInt("ownerUserID");
                                        gr.needsLocation = jo.getBoolean("needsLocation");
                                        gr.openCloseSensor = jo.getBoolean("openCloseSensor");
                                        // Entries from this array always get canCreateTokens true,
                                        // and they are the only entries given a sensor flag and
                                        // relay names here.
                                        gr.canCreateTokens = true;
                                        gr.relay1Name = jo.getString("relay1Name");
                                        gr.relay2Name = jo.getString("relay2Name");

                                        AppController.getInstance().remotes.add(gr);
                                    }

                                }

                                if (allocatedRemotes.length() > 0) {

                                    for (int i = 0; i < allocatedRemotes.length(); i++) {

                                        JSONObject jo = allocatedRemotes.getJSONObject(i);
                                        GateRemote gr = new GateRemote();
                                        gr.remoteName = jo.getString("remoteName");
                                        gr.gateRemoteID = jo.getInt("gateRemoteID");
                                        gr.ownerUserID = jo.getInt("ownerUserID");
                                        // Allocated remotes take canCreateTokens from the server
                                        // and get no sensor flag, relay names or token ID.
                                        gr.canCreateTokens = jo.getBoolean("canCreateTokens");
                                        gr.needsLocation = jo.getBoolean("needsLocation");
                                        AppController.getInstance().remotes.add(gr);
                                    }
                                }

                                if (tokens.length() > 0) {

                                    for (int i = 0; i < tokens.length(); i++) {

                                        JSONObject jo = tokens.getJSONObject(i);
                                        GateRemote gr = new GateRemote();
                                        gr.remoteName = jo.getString("name");
                                        gr.gateRemoteID = jo.getInt("gate_openerID");
                                        gr.ownerUserID = jo.getInt("userID");
                                        // Token entries never create tokens and are the only
                                        // entries given a tokenID; their owner comes from the
                                        // token's "userID".
                                        gr.canCreateTokens = false;
                                        gr.tokenID = jo.getInt("tokenID");
                                        gr.needsLocation = jo.getBoolean("needsLocation");

                                        String userName = jo.getString("nameFromUser");
                                        // A non-empty "nameFromUser" replaces the name from
                                        // "name"; an empty one keeps it.
                                        if (userName.length() > 0) {

                                            gr.remoteName = jo.getString("nameFromUser");
                                        }

                                        AppController.getInstance().remotes.add(gr);
                                    }
                                }


                                // Saving before notifying keeps the stored list and index in step
                                // with what is shown. The index goes back to 0 because earlier
                                // positions no longer point at the same remotes.
                                AppController.getInstance().SaveRemoteList();
                                AppController.getInstance().SaveRemoteIndex(0);
                                mAdapter.notifyDataSetChanged();

                            } else {


                                AlertDialog alerter = new AlertDialog.Builder(DeviceListActivity.this).create();
                                alerter.setTitle("Refresh Error");
                                alerter.setMessage(message);
                                alerter.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();

                                            }
                                        });
                                alerter.show();

                            }

                        } catch (JSONException ex) {

                            // back to the list as last saved, which a half-read reply may have cleared
                            AppController.getInstance().RetrieveRemoteList();
                            mAdapter.notifyDataSetChanged();
                            ShowError.Show("Refresh Error", "Illegal Data response", DeviceListActivity.this);
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        spinner.setVisibility(View.GONE);
                        // VolleyErrorHelper turns the error into a message for the dialog; the
                        // list is not touched on a network failure.
                        ShowError.Show("Network Error", VolleyErrorHelper.getMessage(error, DeviceListActivity.this), DeviceListActivity.this);


                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new HashMap<String, String>();

                // Sends the stored user ID, which is 0 before login and after logout.
                params.put("userID", String.valueOf(AppController.getInstance().getUserID()));
                return params;
            }
        };
        // A timeout of 0 and a maximum of 0 retries, so Volley sends the request once and never
        // retries it.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(

                0, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppController.getInstance().addToRequestQueue(postRequest);

    }

}
