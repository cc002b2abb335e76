/*
 * Shows the settings screen for the currently selected remote as four panels: WiFi, open/close
 * notifications, names and master mobile. A bottom navigation bar switches between them by hiding
 * all four and revealing one. Each panel's button hides itself, shows its own progress bar through
 * the shared spinner field, and calls a method that posts form parameters with Volley to a server
 * endpoint. In every success, failure and parse-error path that method shows the button again and
 * hides the spinner. Every request identifies the user and the remote through AppController, using
 * the remote at GetRemoteIndex. On creation the screen fills the name fields from the stored
 * remote, loads the notification settings from the server, and asks Firebase for this device's
 * instance ID token, which the master panel later uploads.
 */
package com.welvito.welvito;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The widget fields below are null until onCreate looks them up, so every listener and request
 * method here assumes onCreate has already run.
 */
public class SettingsTabbedActivity extends AppCompatActivity {

    private TextView mTextMessage;
    private EditText device_name, relay1_name, relay2_name;
    /**
     * The four panels toggled by the navigation bar; hideAll and the navigation listener both
     * dereference all four, so each must exist in the layout.
     */
    private LinearLayoutCompat wifiSettings, openCloseNotificationSettings, nameSettings, masterSet;
    private CheckBox checkBoxOpenClose, checkBoxDryContactSensor, checkBoxOpenCloseSensor;
    /**
     * Each action button is hidden while its request is in flight and shown again by every outcome
     * path, so it cannot be tapped twice before the reply or error arrives; setAsMasterButton is
     * the exception, hidden by SaveGCMToken only after its checks pass.
     */
    private ImageButton onOffButton, changeWifiButton, saveNamesButton, setAsMasterButton, pingButton;
    /**
     * Shared slot for the progress bar of the action most recently started: each click handler
     * points it at its own bar just before calling the request method, which then copies it into a
     * local.
     */
    private ProgressBar spinner;

    private static final String TAG = "SettingsTabbedActivity";
    /**
     * Instance ID token, empty until the Firebase callback in onCreate succeeds; SaveGCMToken
     * refuses to send anything shorter than ten characters, so taps before that callback get an
     * error dialog.
     */
    private String mToken = "";


    /**
     * Returning true marks the tapped item as selected; an id not listed returns false, so the
     * item is not shown as selected, and because hideAll has already run, no panel is visible in
     * that case.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            // Clearing every panel first guarantees that exactly one panel is visible after any
            // listed id, whatever was shown before.
            hideAll();
            switch (item.getItemId()) {
                case R.id.navigation_wifi_settings:
                    wifiSettings.setVisibility(LinearLayoutCompat.VISIBLE);
                    return true;
                case R.id.navigation_notifications:
                    openCloseNotificationSettings.setVisibility(LinearLayoutCompat.VISIBLE);

                    return true;
                case R.id.navigation_edit_names:
                    nameSettings.setVisibility(LinearLayoutCompat.VISIBLE);
                    return true;
                case R.id.navigation_set_master:

                    masterSet.setVisibility(LinearLayoutCompat.VISIBLE);

                    return true;
            }
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_tabbed);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setLogo(R.drawable.ic_logotext);


        mTextMessage = (TextView) findViewById(R.id.message);
        BottomNavigationView navView = findViewById(R.id.navigation);
        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        wifiSettings = findViewById(R.id.wifiSettings);
        openCloseNotificationSettings = findViewById(R.id.openCloseNotificationSettings);
        nameSettings = findViewById(R.id.nameSettings);
        masterSet = findViewById(R.id.masterMobileSettings);


        // hideAll dereferences the four panel fields, so it must follow their lookups; the screen
        // then opens on the WiFi panel.
        hideAll();
        wifiSettings.setVisibility(LinearLayoutCompat.VISIBLE);

        //set names
        device_name=findViewById(R.id.device_name);
        // Prefills the name from the locally stored remote at the current index; SaveNames writes
        // these same three fields back after the server accepts a change, so the next opening
        // shows the saved names.
        device_name.setText(AppController.getInstance().remotes.get(AppController.getInstance().GetRemoteIndex()).remoteName);
        //relay1 names
        relay1_name=(EditText) findViewById(R.id.relay1_name);
        relay1_name.setText(AppController.getInstance().remotes.get(AppController.getInstance().GetRemoteIndex()).relay1Name);
        //relay2 names
        relay2_name=(EditText) findViewById(R.id.relay2_name);
        relay2_name.setText(AppController.getInstance().remotes.get(AppController.getInstance().GetRemoteIndex()).relay2Name);
        //NOTIFICATION CHECKBOXES
        checkBoxOpenClose = (CheckBox)findViewById(R.id.checkBoxOpenClose);
        checkBoxDryContactSensor = (CheckBox)findViewById(R.id.checkBoxDryContactSensor);
        checkBoxOpenCloseSensor = (CheckBox)findViewById(R.id.checkBoxOpenCloseSensor);

        pingButton=(ImageButton) findViewById(R.id.pingButton);
        changeWifiButton=(ImageButton)findViewById(R.id.setWiFiButton);
        saveNamesButton=(ImageButton)findViewById(R.id.saveNamesButton);
        onOffButton=(ImageButton)findViewById(R.id.setOnOffButton);
        setAsMasterButton=(ImageButton)findViewById(R.id.setMasterButton);

        pingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Claims the shared spinner for the ping bar before DoPing runs, because DoPing
                // copies whatever the field holds at its first line.
                spinner=(ProgressBar)findViewById(R.id.progressBarPing);
                pingButton.setVisibility(ImageButton.GONE);
                spinner.setVisibility(View.VISIBLE);
                DoPing();
            }
        });

        changeWifiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On this dialog BUTTON1 is the positive slot and BUTTON2 the negative one; the
                // spinner is only claimed and the button only hidden on YES, so NO or dismissing
                // the dialog leaves the panel unchanged.
                AlertDialog alertDialog = new AlertDialog.Builder(SettingsTabbedActivity.this).create();
                alertDialog.setTitle("Change Wifi Success");
                alertDialog.setMessage("Are you sure you want to change the WiFi setting?");
                alertDialog.setButton(AlertDialog.BUTTON1, "YES",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Assigned inside the YES handler rather than on the tap, because
                        // ChangeWifi must copy the WiFi progress bar, not whichever bar another
                        // action last stored.
                        spinner=(ProgressBar)findViewById(R.id.setWifi_progress);
                        changeWifiButton.setVisibility(ImageButton.GONE);
                        spinner.setVisibility(View.VISIBLE);
                        ChangeWifi();
                    }
                });
                alertDialog.setButton(AlertDialog.BUTTON2, "NO",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        });

        onOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The open/close bar is claimed before ChangeOnOffNotifications copies it; that
                // method restores the button itself if validation fails.
                spinner=(ProgressBar)findViewById(R.id.progressBarOpenClose);
                onOffButton.setVisibility(ImageButton.GONE);
                spinner.setVisibility(View.VISIBLE);
                ChangeOnOffNotifications();
            }
        });
        // Runs once per creation, and only after the checkboxes are bound, because its reply
        // handler sets them; until the reply arrives the panel shows the layout's default values.
        GetOnOffNotifications();

        saveNamesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The save-names bar is claimed before SaveNames copies it; SaveNames restores the
                // button itself on any empty field.
                spinner=(ProgressBar)findViewById(R.id.progressBarSaveNames);
                saveNamesButton.setVisibility(ImageButton.GONE);
                spinner.setVisibility(View.VISIBLE);
                SaveNames();
            }
        });

        setAsMasterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other buttons, this one is not hidden here: SaveGCMToken hides it
                // only after the login and token checks pass, so a rejected tap leaves it usable.
                spinner=(ProgressBar)findViewById(R.id.progressBarSetMaster);
                SaveGCMToken();
            }
        });

        // The token arrives asynchronously, possibly after the user has already reached the master
        // panel; on failure mToken keeps its previous value and only a warning is logged.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        mToken = task.getResult().getToken();

                        Log.d (TAG , mToken);
                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login_setting, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Exit only closes this screen; every other item falls through to the default handling,
        // which returns false for items it does not know.
        if (id == R.id.menu_exit) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    /**
     * Uses GONE rather than INVISIBLE, so hidden panels take no layout space and the one made
     * visible afterwards sits at the top of the content area.
     */
    private void hideAll(){
        wifiSettings.setVisibility(LinearLayoutCompat.GONE);
        openCloseNotificationSettings.setVisibility(LinearLayoutCompat.GONE);
        nameSettings.setVisibility(LinearLayoutCompat.GONE);
        masterSet.setVisibility(LinearLayoutCompat.GONE);

    }

    /**
     * Asks the server to ping the current remote and reports the outcome in a dialog; every path
     * restores pingButton and hides this request's spinner.
     */
    private void DoPing() {
        // this request's own spinner: another tab's request may take the field before the reply
        final ProgressBar spinner = this.spinner;
        StringRequest strReq = new StringRequest(Request.Method.POST,
                "https://api.service.example/API1/Ping.aspx", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jObj = new JSONObject(response);
                    // Both keys are read before success is checked, so a reply lacking "message"
                    // lands in the catch branch even when success is "true".
                    String success = jObj.getString("success");
                    String message = jObj.getString("message");

                    // success is compared as the text "true"; getString also turns a JSON boolean
                    // true into that text, and any other value takes the error dialog with the
                    // server's message.
                    if (success.equals("true")) {
                        pingButton.setVisibility(ImageButton.VISIBLE);
                        spinner.setVisibility(View.GONE);
                        AlertDialog alertDialog = new AlertDialog.Builder(SettingsTabbedActivity.this).create();
                        alertDialog.setTitle("Ping Success");
                        alertDialog.setMessage("The Ping was successfully replied to");
                        // BUTTON3 is the dialog's neutral slot, used here as the single OK button
                        // that only dismisses.
                        alertDialog.setButton(AlertDialog.BUTTON3, "OK",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertDialog.show();


                    } else {
                        pingButton.setVisibility(ImageButton.VISIBLE);
                        spinner.setVisibility(View.GONE);
                        AlertDialog alertDialog = new AlertDialog.Builder(SettingsTabbedActivity.this).create();
                        alertDialog.setTitle("Ping Error");
                        alertDialog.setMessage(message);
                        alertDialog.setButton(AlertDialog.BUTTON3, "OK",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertDialog.show();
                    }
                } catch (JSONException e) {
                    // A reply that is not a JSON object with both keys ends here; the user sees a
                    // fixed "Illegal Data response" message rather than the raw reply.
                    pingButton.setVisibility(ImageButton.VISIBLE);
                    spinner.setVisibility(View.GONE);
                    ShowError.Show("Ping Error", "Illegal Data response", SettingsTabbedActivity.this);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network-level failures (no reply, HTTP error status) arrive here instead of
                // onResponse and show Volley's own error message.
                pingButton.setVisibility(ImageButton.VISIBLE);
                spinner.setVisibility(View.GONE);
                AlertDialog alertDialog = new AlertDialog.Builder(SettingsTabbedActivity.this).create();
                alertDialog.setTitle("Ping Network Error");
                alertDialog.setMessage(error.getMessage());
                alertDialog.setButton(AlertDialog.BUTTON3, "OK",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Posting parameters to url
                Map<String, String> params = new HashMap<String, String>();
                // Volley calls getParams when it builds the POST body, so userID and remoteID are
                // read from AppController at send time, as decimal strings.
                params.put("userID", String.valueOf(AppController.getInstance().getUserID()));
                params.put("remoteID",String.valueOf(AppController.getInstance().remotes.get(AppController.getInstance().GetRemoteIndex()).gateRemoteID));
                return params;
            }

        };
        // Adding request to request queue
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Volley delivers the listener and error callbacks on the main thread, which is why they
        // can touch the buttons and spinner directly.
        AppController.getInstance().addToRequestQueue(strReq);
    }

    /**
     * Uploads mToken for the current user; unlike the other actions it checks its inputs before
     * touching the button or spinner.
     */
    private void SaveGCMToken() {
        // this request's own spinner: another tab's request may take the field before the reply
        final ProgressBar spinner = this.spinner;
        //check they are logged in
        if (String.valueOf (AppController.getInstance().getUserID()).equals("0")) {
            return ;
        }

        //check we have a token
        if (mToken.length() < 10) {
            AlertDialog alertDialog = new AlertDialog.Builder(SettingsTabbedActivity.this).create();
            alertDialog.setTitle("Ping Error");
            alertDialog.setMessage("Sorry, the Token for this mobile cannot be found");
            alertDialog.setButton(AlertDialog.BUTTON3, "OK",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        } else {

            // Hiding and showing happen only once a request is certain to be sent, so each path
            // that ends the request below must show the button again.
            setAsMasterButton.setVisibility(ImageButton.GONE);
            spinner.setVisibility(View.VISIBLE);

            StringRequest strReq = new StringRequest(Request.Method.POST,
                    "https://api.service.example/API1/SaveGCMToken.aspx", new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    try {
                        // Button and spinner are restored before parsing, so even a malformed
                        // reply leaves the panel usable.
                        setAsMasterButton.setVisibility(ImageButton.VISIBLE);
                        spinner.setVisibility(View.GONE);
                        JSONObject jObj = new JSONObject(response);
                        String success = jObj.getString("success");

                        // Only a "true" reply has an effect, recording the save through
                        // setGCMTokenSaved; any other reply, or a parse failure that is only
                        // printed, shows the user nothing.
                        if (success.equals("true")) {
                            AppController.getInstance().setGCMTokenSaved();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network failures restore the button and show Volley's message in a dialog.
                    setAsMasterButton.setVisibility(ImageButton.VISIBLE);
                    spinner.setVisibility(View.GONE);
                    AlertDialog alertDialog = new AlertDialog.Builder(SettingsTabbedActivity.this).create();
                    alertDialog.setTitle("Set Notify Network Error");
                    alertDialog.setMessage(error.getMessage());
                    alertDialog.setButton(AlertDialog.BUTTON3, "OK",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
            }) {

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    // Posting parameters to url
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("userID", String.valueOf (AppController.getInstance().getUserID()));
                    // mToken is read when Volley builds the body; it already passed the length
                    // check above.
                    params.put("gcmToken", mToken );
                    return params;
                }

            };
            // Adding request to request queue
            strReq.setRetryPolicy(new DefaultRetryPolicy(
                    0,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            AppController.getInstance().addToRequestQueue(strReq);
        }
    }

    /**
     * Sends the SSID and password typed in the WiFi panel to the server for the current remote and
     * reports the result in a dialog.
     */
    private void ChangeWifi() {
        // this request's own spinner: another tab's request may take the field before the reply
        final ProgressBar spinner = this.spinner;
        // Only the SSID is required; the password field is not checked and is sent as typed, even
        // when empty.
        if (((EditText)findViewById(R.id.ssid)).getText().toString().length() < 1) {
            Snackbar.make(findViewById(R.id.ssid), "Please Supply a WiFi SSID", Snackbar.LENGTH_LONG)
                    .setAction("Close", null).show();
            // Restores the button hidden by the dialog's YES handler, since no request will run to
            // do so.
            changeWifiButton.setVisibility(ImageButton.VISIBLE);
            spinner.setVisibility(View.GONE);
        } else {

            StringRequest strReq = new StringRequest(Request.Method.POST,
                    "https://api.service.example/API1/ChangeRemoteWifi.aspx", new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    try {
                        // Both keys are read before success is checked, so a reply without
                        // "message" takes the catch branch even if success is "true".
                        JSONObject jObj = new JSONObject(response);
                        String success = jObj.getString("success");
                        String message = jObj.getString("message");

                        if (success.equals("true")) {
                            changeWifiButton.setVisibility(ImageButton.VISIBLE);
                            spinner.setVisibility(View.GONE);
                            AlertDialog alertDialog = new AlertDialog.Builder(SettingsTabbedActivity.this).create();
                            alertDialog.setTitle("Chnage Wifi Success");
                            alertDialog.setMessage("Wifi has been changed");
                            alertDialog.setButton(AlertDialog.BUTTON3, "OK",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alertDialog.show();


                        } else {
                            changeWifiButton.setVisibility(ImageButton.VISIBLE);
                            spinner.setVisibility(View.GONE);
                            AlertDialog alertDialog = new AlertDialog.Builder(SettingsTabbedActivity.this).create();
                            alertDialog.setTitle("Change Wifi Error");
                            alertDialog.setMessage(message);
                            alertDialog.setButton(AlertDialog.BUTTON3, "OK",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alertDialog.show();
                        }
                    } catch (JSONException e) {
                        // Beyond the printed stack trace, the user sees only the fixed "Illegal
                        // Data response" message.
                        e.printStackTrace();
                        changeWifiButton.setVisibility(ImageButton.VISIBLE);
                        spinner.setVisibility(View.GONE);
                        ShowError.Show("Change Wifi Error", "Illegal Data response", SettingsTabbedActivity.this);
                    }


                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // HTTP errors and missing replies land here; the button is restored so the
                    // user can try again after fixing the network.
                    changeWifiButton.setVisibility(ImageButton.VISIBLE);
                    spinner.setVisibility(View.GONE);
                    AlertDialog alertDialog = new AlertDialog.Builder(SettingsTabbedActivity.this).create();
                    alertDialog.setTitle("Network Error");
                    alertDialog.setMessage(error.getMessage());
                    alertDialog.setButton(AlertDialog.BUTTON3, "OK",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
            }) {

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    // Posting parameters to url
                    Map<String, String> params = new HashMap<String, String>();
                    // Fields are read again when Volley builds the body rather than captured at
                    // the tap, so the text sent is whatever the fields hold at that moment.
                    params.put("ssid", ((EditText)(findViewById(R.id.ssid))).getText().toString());
                    params.put("password", ((EditText)findViewById(R.id.password)).getText().toString() );
                    params.put("userID", String.valueOf(AppController.getInstance().getUserID()));
                    // Uses the remote index current when the body is built, the same lookup DoPing
                    // and the other actions use.
                    params.put("remoteID",String.valueOf(AppController.getInstance().remotes.get(AppController.getInstance().GetRemoteIndex()).gateRemoteID));
                    return params;
                }

            };
            // Adding request to request queue
            strReq.setRetryPolicy(new DefaultRetryPolicy(
                    0,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            AppController.getInstance().addToRequestQueue(strReq);
        }
    }

    /**
     * Sends the open-time limit and the three notification checkbox states for the current remote;
     * GetOnOffNotifications fills the same widgets on creation.
     */
    private void ChangeOnOffNotifications() {
        // this request's own spinner: another tab's request may take the field before the reply
        final ProgressBar spinner = this.spinner;
        // Only emptiness is checked; the minutes value is sent exactly as typed, with no numeric
        // check here.
        if (((EditText)findViewById(R.id.maxOpenTime)).getText().toString().length() < 1) {
            Snackbar.make(findViewById(R.id.maxOpenTime), "Please supply an Open notification time in Minutes", Snackbar.LENGTH_LONG)
                    .setAction("Close", null).show();
            // Restores the button hidden by the click handler, since no request will finish to do
            // so.
            onOffButton.setVisibility(ImageButton.VISIBLE);
            spinner.setVisibility(View.GONE);
        } else {

            StringRequest strReq = new StringRequest(Request.Method.POST,
                    "https://api.service.example/API1/ChangeOpenCloseSettings.ashx", new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    try {
                        // A reply lacking either key throws here and is handled by the catch
                        // branch below.
                        JSONObject jObj = new JSONObject(response);
                        String success = jObj.getString("success");
                        String message = jObj.getString("message");

                        if (success.equals("true")) {
                            onOffButton.setVisibility(ImageButton.VISIBLE);
                            spinner.setVisibility(View.GONE);
                            AlertDialog alertDialog = new AlertDialog.Builder(SettingsTabbedActivity.this).create();
                            alertDialog.setTitle("Open Close settings");
                            alertDialog.setMessage("Open Close settings changed");
                            alertDialog.setButton(AlertDialog.BUTTON3, "OK",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alertDialog.show();

                        } else {
                            onOffButton.setVisibility(ImageButton.VISIBLE);
                            spinner.setVisibility(View.GONE);
                            AlertDialog alertDialog = new AlertDialog.Builder(SettingsTabbedActivity.this).create();
                            alertDialog.setTitle("Open Close settings Error");
                            alertDialog.setMessage(message);
                            alertDialog.setButton(AlertDialog.BUTTON3, "OK",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alertDialog.show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        onOffButton.setVisibility(ImageButton.VISIBLE);
                        spinner.setVisibility(View.GONE);
                        ShowError.Show("Open Close settings Error", "Illegal Data response", SettingsTabbedActivity.this);
                    }


                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network failures restore the button and show Volley's message in a dialog.
                    onOffButton.setVisibility(ImageButton.VISIBLE);
                    spinner.setVisibility(View.GONE);
                    AlertDialog alertDialog = new AlertDialog.Builder(SettingsTabbedActivity.this).create();
                    alertDialog.setTitle("Network Error");
                    alertDialog.setMessage(error.getMessage());
                    alertDialog.setButton(AlertDialog.BUTTON3, "OK",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
            }) {

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    // Posting parameters to url
                    Map<String, String> params = new HashMap<String, String>();
                    // Read when Volley builds the body, so edits made after the tap but before
                    // sending are included.
                    params.put("maxOpenTime", ((EditText)(findViewById(R.id.maxOpenTime))).getText().toString());

                    // Checkbox states go out as "true" or "false" from String.valueOf, while
                    // GetOnOffNotifications checks a box only for the text "True" when reading
                    // them back.
                    params.put("openCloseNotify", String.valueOf(checkBoxOpenClose.isChecked()));
                    params.put("dryContactSensor", String.valueOf(checkBoxDryContactSensor.isChecked()));
                    params.put("openCloseSensor", String.valueOf(checkBoxOpenCloseSensor.isChecked()));

                    params.put("userID", String.valueOf(AppController.getInstance().getUserID()));
                    params.put("remoteID",String.valueOf(AppController.getInstance().remotes.get(AppController.getInstance().GetRemoteIndex()).gateRemoteID));
                    return params;
                }

            };
            // Adding request to request queue
            strReq.setRetryPolicy(new DefaultRetryPolicy(
                    0,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            AppController.getInstance().addToRequestQueue(strReq);
        }
    }

    /**
     * Loads the current remote's notification settings into maxOpenTime and the three checkboxes;
     * it uses no button or spinner, and every failure shows the same snackbar anchored on the
     * maxOpenTime field.
     */
    private void GetOnOffNotifications() {

        StringRequest strReq = new StringRequest(Request.Method.POST,
                "https://api.service.example/API1/GetOpenCloseSettings.ashx", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {


                try {
                    JSONObject jObj = new JSONObject(response);
                    // A reply without "success" throws here and takes the catch branch, leaving
                    // every widget unchanged.
                    String success = jObj.getString("success");

                    if (success.equals("true")) {
                        ((EditText)findViewById(R.id.maxOpenTime)).setText(jObj.getString("maxOpenTime"));
                        // Only the exact text "True" checks the box; "true", "1" or anything else
                        // clears it. For example, openCloseNotify "False" with dryContactSensor
                        // "True" leaves only the second box checked.
                        if(jObj.getString("openCloseNotify").equals("True")){
                            checkBoxOpenClose.setChecked(true);
                        }else
                            checkBoxOpenClose.setChecked(false);

                        if(jObj.getString("dryContactSensor").equals("True")){
                            checkBoxDryContactSensor.setChecked(true);
                        }else
                            checkBoxDryContactSensor.setChecked(false);

                        if(jObj.getString("openCloseSensor").equals("True")){
                            checkBoxOpenCloseSensor.setChecked(true);
                        }else
                            checkBoxOpenCloseSensor.setChecked(false);

                    } else {
                        // A reply with success other than "true" changes no widget; the user keeps
                        // the layout defaults.
                        Snackbar.make(findViewById(R.id.maxOpenTime), "Could not retrieve the Open/Close Settings", Snackbar.LENGTH_LONG)
                                .setAction("Close", null).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Snackbar.make(findViewById(R.id.maxOpenTime), "Could not retrieve the Open/Close Settings", Snackbar.LENGTH_LONG)
                            .setAction("Close", null).show();

                }


            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures show the same snackbar, so the user cannot tell a network error
                // from a rejected or malformed reply.
                Snackbar.make(findViewById(R.id.maxOpenTime), "Could not retrieve the Open/Close Settings", Snackbar.LENGTH_LONG)
                        .setAction("Close", null).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Posting parameters to url
                Map<String, String> params = new HashMap<String, String>();

                // Identifies the remote by the same index used when the activity was created, so
                // the settings shown belong to the remote whose names were prefilled.
                params.put("userID", String.valueOf(AppController.getInstance().getUserID()));
                params.put("remoteID",String.valueOf(AppController.getInstance().remotes.get(AppController.getInstance().GetRemoteIndex()).gateRemoteID));
                return params;
            }

        };
        // Adding request to request queue
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                0,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The request uses zero retries, so a failed load is reported once and not repeated until
        // the activity is created again.
        AppController.getInstance().addToRequestQueue(strReq);

    }
    /**
     * Validates the three name fields, posts them for the current remote, and once the server
     * accepts them, writes them into the stored remote and persists the list.
     */
    private void SaveNames() {
        // this request's own spinner: another tab's request may take the field before the reply
        final ProgressBar spinner = this.spinner;
        // Captured once as finals, so the validated text, the posted text and the locally stored
        // text are identical even if the user edits the fields while the request is pending.
        final String deviceName=((EditText)findViewById(R.id.device_name)).getText().toString();
        final String relay1Name=((EditText)findViewById(R.id.relay1_name)).getText().toString();
        final String relay2Name=((EditText)findViewById(R.id.relay2_name)).getText().toString();

        // Checks run in order and stop at the first empty field: with device "Gate" and both relay
        // names empty, only the first-relay message appears. Each failure restores the button
        // because no request will run.
        if (deviceName.length() < 1) {
            Snackbar.make(findViewById(R.id.ssid), "Please Supply a Device Name", Snackbar.LENGTH_LONG)
                    .setAction("Close", null).show();
            saveNamesButton.setVisibility(ImageButton.VISIBLE);
            spinner.setVisibility(View.GONE);
        } else{
            if (relay1Name.length() < 1) {
                Snackbar.make(findViewById(R.id.ssid), "Please Supply a Name for the First Relay", Snackbar.LENGTH_LONG)
                        .setAction("Close", null).show();
                saveNamesButton.setVisibility(ImageButton.VISIBLE);
                spinner.setVisibility(View.GONE);
            }else {
                if (relay2Name.length() < 1) {
                    Snackbar.make(findViewById(R.id.ssid), "Please Supply a Name for the Second Relay", Snackbar.LENGTH_LONG)
                            .setAction("Close", null).show();
                    saveNamesButton.setVisibility(ImageButton.VISIBLE);
                    spinner.setVisibility(View.GONE);
                }
                else {

                    StringRequest strReq = new StringRequest(Request.Method.POST,
                            "https://api.service.example/API2/ChangeNames.ashx", new Response.Listener<String>() {


                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject jObj = new JSONObject(response);
                                String success = jObj.getString("success");
                                String message = jObj.getString("message");

                                // Local names change only after a "true" reply, so a rejected,
                                // malformed or failed request leaves the stored remote as it was.
                                if (success.equals("true")) {

                                    saveNamesButton.setVisibility(ImageButton.VISIBLE);
                                    spinner.setVisibility(View.GONE);

                                    // Updates the remote at the index current when the reply
                                    // arrives, which is the one the request was sent for as long
                                    // as the index has not changed in the meantime.
                                    AppController.getInstance().remotes.get(AppController.getInstance().GetRemoteIndex()).remoteName = deviceName;
                                    AppController.getInstance().remotes.get(AppController.getInstance().GetRemoteIndex()).relay1Name = relay1Name;
                                    AppController.getInstance().remotes.get(AppController.getInstance().GetRemoteIndex()).relay2Name = relay2Name;

                                    // Saved once after all three fields are set, so a single call
                                    // stores the complete change.
                                    AppController.getInstance().SaveRemoteList();

                                    AlertDialog alertDialog = new AlertDialog.Builder(SettingsTabbedActivity.this).create();
                                    alertDialog.setTitle("Change Names Success");
                                    alertDialog.setMessage("The Names have been updated");
                                    alertDialog.setButton(AlertDialog.BUTTON3, "OK",new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    alertDialog.show();
                                } else {
                                    saveNamesButton.setVisibility(ImageButton.VISIBLE);
                                    spinner.setVisibility(View.GONE);
                                    AlertDialog alertDialog = new AlertDialog.Builder(SettingsTabbedActivity.this).create();
                                    alertDialog.setTitle("Change Names Error");
                                    alertDialog.setMessage(message);
                                    alertDialog.setButton(AlertDialog.BUTTON3, "OK",new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    alertDialog.show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A malformed reply restores the button and leaves the stored
                                // names untouched.
                                saveNamesButton.setVisibility(ImageButton.VISIBLE);
                                spinner.setVisibility(View.GONE);
                                ShowError.Show("Change Names Error", "Illegal Data response", SettingsTabbedActivity.this);
                            }

                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Network failures restore the button and keep the stored names as
                            // they were.
                            saveNamesButton.setVisibility(ImageButton.VISIBLE);
                            spinner.setVisibility(View.GONE);
                            AlertDialog alertDialog = new AlertDialog.Builder(SettingsTabbedActivity.this).create();
                            alertDialog.setTitle("Network Error");
                            alertDialog.setMessage(error.getMessage());
                            alertDialog.setButton(AlertDialog.BUTTON3, "OK",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alertDialog.show();
                        }
                    }) {

                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError {
                            // Posting parameters to url
                            Map<String, String> params = new HashMap<String, String>();
                            // Sends the captured finals rather than rereading the fields, unlike
                            // ChangeWifi and ChangeOnOffNotifications.
                            params.put("deviceName", deviceName);
                            params.put("relay1Name", relay1Name);
                            params.put("relay2Name", relay2Name);
                            params.put("userID", String.valueOf(AppController.getInstance().getUserID()));
                            params.put("remoteID", String.valueOf(AppController.getInstance().remotes.get(AppController.getInstance().GetRemoteIndex()).gateRemoteID));
                            return params;
                        }

                    };
                    // Adding request to request queue
                    strReq.setRetryPolicy(new DefaultRetryPolicy(
                            0,
                            0,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                    // Zero retries means a failed request is reported once through the error
                    // listener and never resent, so a rename is posted at most once per tap.
                    AppController.getInstance().addToRequestQueue(strReq);
                }
            }
        }




    }
}
