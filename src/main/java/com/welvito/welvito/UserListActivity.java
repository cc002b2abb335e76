/*
 * Loads the users allocated to the remote at AppController's current index and toggles each one's
 * status on tap. Both calls go through Post, which adds userID and remoteID to the caller's map,
 * shows the progress bar and queues the request. Each success listener must hide the bar itself,
 * while Post's error listener does it for failures. userList is the same object the adapter
 * renders, so it is cleared and refilled in place, never replaced.
 */
package com.welvito.welvito;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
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

/**
 * Lists the users allocated to the selected remote; a tap allows or stops that user opening it.
 */
public class UserListActivity extends AppCompatActivity {

    /**
     * Shared with mAdapter by reference; replacing it would leave the adapter showing the old
     * list.
     */
    private List<AllocatedUser> userList = new ArrayList<>();
    private AllocatedUserAdapter mAdapter;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setLogo(R.drawable.ic_logotext);

        progressBar = (ProgressBar) findViewById(R.id.progress);

        mAdapter = new AllocatedUserAdapter(userList, new AllocatedUserAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(AllocatedUser item) {
                ChangeStatus(item);
            }
        });

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view_users);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.setAdapter(mAdapter);

        // Runs once per creation, after the adapter is attached, so the first notifyDataSetChanged
        // has a view to redraw.
        GetUsers();
    }

    private void Post(String url, final Map<String, String> params, Response.Listener<String> listener) {
        progressBar.setVisibility(View.VISIBLE);
        // Added after the caller's keys, so these two override any same-named key; getParams
        // returns this same map, so everything put before queueing is sent.
        params.put("userID", String.valueOf(AppController.getInstance().getUserID()));
        params.put("remoteID", String.valueOf(AppController.getInstance().remotes.get(AppController.getInstance().GetRemoteIndex()).gateRemoteID));

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                ShowError.Show("Network Error", VolleyErrorHelper.getMessage(error, UserListActivity.this), UserListActivity.this);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        };

        // No retries: each POST goes out once, and failures reach the error listener above.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(stringRequest);
    }

    private void GetUsers() {
        Post("https://api.portal.example/API1/GetAllocatedUsers.aspx", new HashMap<String, String>(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressBar.setVisibility(View.GONE);
                try {
                    JSONObject data = new JSONObject(response);
                    // Only the exact text true counts; the list is then emptied before refilling,
                    // so a reload does not duplicate rows.
                    if (data.getString("success").equals("true")) {
                        JSONArray users = data.getJSONArray("users");
                        userList.clear();
                        for (int i = 0; i < users.length(); i++) {
                            JSONObject c = users.getJSONObject(i);
                            AllocatedUser u = new AllocatedUser();
                            // Every key must be present with the right type; one bad entry throws,
                            // leaving the list partly filled and not yet redrawn.
                            u.userID = c.getInt("userID");
                            u.name = c.getString("name");
                            u.email = c.getString("email");
                            u.status = c.getInt("status");
                            u.allowTokens = c.getBoolean("allowTokens");
                            userList.add(u);
                        }
                        mAdapter.notifyDataSetChanged();
                    } else {
                        ShowError.Show("Error", data.getString("message"), UserListActivity.this);
                    }
                } catch (JSONException e) {
                }
            }
        });
    }

    private void ChangeStatus(final AllocatedUser user) {
        // 1 becomes 0 and every other value becomes 1; for example, status 0 or 2 is sent as 1.
        final int newStatus = user.status == 1 ? 0 : 1;
        Map<String, String> params = new HashMap<String, String>();
        params.put("allocatedUserID", String.valueOf(user.userID));
        params.put("status", String.valueOf(newStatus));

        Post("https://api.portal.example/API1/ChangeUserStatus.aspx", params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressBar.setVisibility(View.GONE);
                try {
                    JSONObject data = new JSONObject(response);
                    if (data.getString("success").equals("true")) {
                        // The local status changes only after the server agrees, so a refused or
                        // failed toggle leaves the row as it was; the redraw uses the index kept
                        // in selectedIndex.
                        user.status = newStatus;
                        mAdapter.notifyItemChanged(user.selectedIndex);
                    } else {
                        ShowError.Show("Error", data.getString("message"), UserListActivity.this);
                    }
                } catch (JSONException e) {
                }
            }
        });
    }
}
